/*
 * Writes debug messages to logcat under the tag ExampleMap.
 */
package app.welroro;

import android.util.Log;

public class MapLog {

  public static void log(String msg) {
    Log.d("ExampleMap", msg);
  }
}
