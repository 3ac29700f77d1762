/*
 * Opens the app's own launcher activity in a new task and hands it the stored JSON as a string
 * extra named data; the caller supplies the context and data, then calls b.
 */
package ca;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class PushClickHandler {

   private final Context context;
   private final JSONObject data;

   public PushClickHandler(Context context, JSONObject data){
      this.context = context;
      this.data = data;
   }

   public void b(){
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setPackage(context.getPackageName());
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("data", data.toString());
      context.startActivity(intent);
   }
}
