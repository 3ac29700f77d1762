/*
 * Handles this app's notification run-data intents by cancelling the notification, parsing the
 * "data" extra as JSON and then taking either a dismiss path or a click path chosen by "rAction".
 * The dismiss path sends messageId and the stored firebaseToken to sendDismissStaticWebServiceUrl.
 * The click path passes the data to PushClickHandler and then sends the same pair to
 * sendClicksStaticWebServiceUrl. IntentService handles each intent on its worker thread, one at a
 * time, so the blocking retries and sleeps stay off the main thread.
 */
package org.server.V2Api;

import T9.HttpUtil;
import T9.LogUtil;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ca.PushClickHandler;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskController extends IntentService {

   /** @noinspection unused*/
   public MyTaskController() {
      super("TaskControllerIntentService");
   }

   @Override
   protected void onHandleIntent(Intent intent){
      if(intent == null){return;}
      final String action = intent.getAction();
      if(action == null){return;}

      // The action string includes the package name, so only this app's action is handled and any
      // other action is ignored without a trace.
      if(action.equals("H_"+getApplicationContext().getPackageName()+".RUN_DATA")){
         NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

         boolean autoCancel = intent.getBooleanExtra("autoCancel", true);
         // With autoCancel left at its default and no notId extra, notification id 0 is cancelled.
         int notId = intent.getIntExtra("notId", 0);

         if(autoCancel && notificationManager != null)
            notificationManager.cancel(notId);

         // Without an "rAction" extra the intent counts as a click
         boolean isClick = !intent.hasExtra("rAction") || intent.getStringExtra("rAction").equals("clickAction");
         if(!intent.hasExtra("data")){return;}
         final String serializedData = intent.getStringExtra("data");

         // Empty or absent data ends handling before any report is sent.
         if(serializedData == null || serializedData.isEmpty()){return;}
         JSONObject data;
         try{
            data = new JSONObject(serializedData);
         }catch(JSONException e){
            LogUtil.c(e);
            return;
         }


         // The dismiss path always returns, so a dismissal never reaches the click handler.
         if(!isClick){
            try{
               if(data.has("sendDismissStaticWebServiceUrl")){
                  String url = data.getString("sendDismissStaticWebServiceUrl");
                  if(url.isEmpty())
                     return;
                  // A missing messageId throws JSONException, which the outer catch takes and
                  // which skips the report.
                  String messageId = data.getString("messageId");
                  HashMap<String, String> params = new HashMap<>();
                  params.put("messageId", messageId);
                  SharedPreferences prefs = getSharedPreferences("H_JsonPushUtil", Context.MODE_PRIVATE);
                  // A token that was never stored is sent as an empty string.
                  params.put("firebaseToken", prefs.getString("firebaseToken", ""));
                  // iTry runs from 0 to 3, which gives four attempts 100 ms apart. An attempt
                  // counts as a success only when the reply parses as a JSON object, and after the
                  // fourth failure the loop ends with nothing raised.
                  for(int iTry = 0; iTry <= 3; iTry++){
                     try{
                        new JSONObject(HttpUtil.e(url, params));
                        return;
                     }catch(IOException|JSONException e){
                        try{
                           Thread.sleep(100);
                        }catch(InterruptedException ie){
                           ie.printStackTrace();
                        }
                     }
                  }
               }
            }catch(JSONException e){
               LogUtil.c(e);
            }
            return;
         }

         try{
            // Any exception from the click handler is swallowed, so the click report below still
            // runs.
            new PushClickHandler(getApplicationContext(), data).b();
         }catch(Exception ignore){}

         try{
            if(data.has("sendClicksStaticWebServiceUrl")){
               String url = data.getString("sendClicksStaticWebServiceUrl");
               if(url.isEmpty())
                  return;
               String messageId = data.getString("messageId");
               HashMap<String,String> params = new HashMap<>();
               params.put("messageId", messageId);
               SharedPreferences prefs = getSharedPreferences("H_JsonPushUtil", Context.MODE_PRIVATE);
               params.put("firebaseToken", prefs.getString("firebaseToken", ""));
               // This is the same four-attempt retry as the dismiss path, and break has the same
               // effect as return because nothing follows the loop.
               for(int iTry = 0; iTry <= 3; iTry++){
                  try{
                     new JSONObject(HttpUtil.e(url, params));
                     break;
                  }catch(IOException|JSONException e){
                     try{
                        Thread.sleep(100);
                     }catch(InterruptedException ie){
                        ie.printStackTrace();
                     }
                  }
               }
            }
         }catch(JSONException e){
            LogUtil.c(e);
         }
      }
   }

}
