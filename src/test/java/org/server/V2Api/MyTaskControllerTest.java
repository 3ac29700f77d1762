/*
 * Drives MyTaskController under Robolectric against a local HTTP server that records every request
 * path and body. run stores a token containing a space and an ampersand, posts notification 7,
 * puts the server address in place of URL in the data, then handles one intent. The server answers
 * busy to the first /d post and 500 to /down, so the tests can check how many posts are made.
 */
package org.server.V2Api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyTaskControllerTest {

   /**
    * CopyOnWriteArrayList because the server's handler thread appends while the test thread reads.
    */
   private final List<String> posts = new CopyOnWriteArrayList<>();
   private final Application app = RuntimeEnvironment.getApplication();
   private final NotificationManager nm = app.getSystemService(NotificationManager.class);

   private Intent run(String data, String rAction, boolean autoCancel) throws Exception {
      // Port 0 lets the system pick a free port, which reaches the data string through getAddress.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         String path = ex.getRequestURI().getPath();
         posts.add(path + " " + new String(ex.getRequestBody().readAllBytes()));
         byte[] answer = (posts.size() == 1 && path.equals("/d") ? "busy" : "{}").getBytes();
         ex.sendResponseHeaders(path.equals("/down") ? 500 : 200, answer.length);
         ex.getResponseBody().write(answer);
         ex.close();
      });
      server.start();
      app.getSharedPreferences("H_JsonPushUtil", 0).edit().putString("firebaseToken", "a b&c").commit();
      nm.notify(7, new Notification());
      Intent intent = new Intent("H_" + app.getPackageName() + ".RUN_DATA").putExtra("notId", 7)
            .putExtra("autoCancel", autoCancel).putExtra("rAction", rAction)
            .putExtra("data", data.replace("URL", "http://127.0.0.1:" + server.getAddress().getPort()));
      // handleIntent runs the service's work on the test thread, so every post finishes before the
      // server stops.
      Robolectric.buildIntentService(MyTaskController.class, intent).create().handleIntent();
      server.stop(0);
      return intent;
   }

   @Test
   public void clickCancelsOpensAppAndSendsClick() throws Exception {
      Intent sent = run("{\"messageId\":\"42\",\"sendClicksStaticWebServiceUrl\":\"URL/c\"}", "clickAction", true);
      assertEquals(0, shadowOf(nm).size());
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(app.getPackageName(), started.getPackage());
      assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
      assertEquals(new JSONObject(sent.getStringExtra("data")).toString(), started.getStringExtra("data"));
      // The token a b&c arrives as a+b%26c, showing that both the space and the ampersand survive
      // form encoding.
      assertEquals(List.of("/c firebaseToken=a+b%26c&messageId=42"), posts);
   }

   @Test
   public void dismissSendsDismissAndTriesAgain() throws Exception {
      run("{\"messageId\":\"9\",\"sendDismissStaticWebServiceUrl\":\"URL/d\"}", "dismiss", false);
      assertEquals(1, shadowOf(nm).size());
      assertNull(shadowOf(app).getNextStartedActivity());
      // The first /d post is answered busy, so a second identical post is expected; with
      // autoCancel false the notification is still posted.
      assertEquals(Collections.nCopies(2, "/d firebaseToken=a+b%26c&messageId=9"), posts);
   }

   @Test
   public void mistakesEndQuietly() throws Exception {
      run("{not json", "clickAction", true);
      assertNull(shadowOf(app).getNextStartedActivity());
      assertTrue(posts.isEmpty());
      run("{\"messageId\":\"1\",\"sendDismissStaticWebServiceUrl\":\"URL/down\"}", "dismiss", true);
      // posts is never cleared, and the malformed run added nothing, so all four entries are /down
      // posts, each answered with 500.
      assertEquals(4, posts.size());
   }
}
