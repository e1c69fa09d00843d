/*
 * Forwards messages to android.util.Log at debug or error level under one fixed tag.
 */
package xs.printer;

import android.util.Log;

public class Logger {
  /**
   * Both levels log under the tag XsGLog, so filter logcat by that tag.
   */
  public static void debug(String msg){
    Log.d("XsGLog",msg);
  }

  public static void error(String msg){
    Log.e("XsGLog",msg);
  }
}
