/*
 * Sends a map of parameters as a URL-encoded form body in an HTTP POST and returns the response
 * body decoded as UTF-8; an error status surfaces as an IOException rather than a result.
 */
package T9;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

   public static String e(String url, Map<String, String> params) throws IOException {
      StringBuilder body = new StringBuilder();
      for(Map.Entry<String, String> p : params.entrySet()){
         // An ampersand goes before every pair but the first, so {a=1, b=2} yields a=1&b=2, with
         // pair order following the map's iteration order.
         if(body.length() > 0){body.append('&');}
         body.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
      }
      HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      con.getOutputStream().write(body.toString().getBytes("UTF-8"));
      // getInputStream throws an IOException for an HTTP error status
      try(InputStream in = con.getInputStream()){
         ByteArrayOutputStream answer = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         for(int n; (n = in.read(buf)) != -1;){answer.write(buf, 0, n);}
         return answer.toString("UTF-8");
      }
   }
}
