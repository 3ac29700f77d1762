/*
 * Logs a throwable and its stack trace at error level.
 */
package T9;

import android.util.Log;

public class LogUtil {

   public static void c(Throwable e){
      Log.e("LogUtil", String.valueOf(e), e);
   }
}
