/*
 * Sends Log messages to the Android system log under a fixed tag, mapping each Log level to an
 * android.util.Log priority. A shared instance comes from getInstance. Its minimum level starts at
 * -1, so Log's own minimum level filters it until setMinLevel is called.
 */
package de.priritor;

public class LogFacilityAndroid implements LogFacility {
  static final String TAG = "YF";
  int minlevel = -1;  // -1: use the minimum level of Log
  final static LogFacilityAndroid singleton = new LogFacilityAndroid();
  boolean showlevel;

  public static LogFacilityAndroid getInstance() {
    return singleton;
  }

  protected LogFacilityAndroid() {
    this(false);
  }

  protected LogFacilityAndroid(boolean showlevel) {
    this.showlevel = showlevel;
  }

  @Override public int getMinLevel() {
    return minlevel;
  }

  public void setMinLevel(int minlevel) {
    this.minlevel = minlevel;
  }

  @Override public void log(int level, String message) {
    switch (level) {
    case Log.LEVEL_DEBUG:
      android.util.Log.d(TAG, message);
      break;
    case Log.LEVEL_INFO:
      android.util.Log.i(TAG, message);
      break;
    // NOTICE is written as an Android warning, and WARN and ERROR both as Android errors.
    case Log.LEVEL_NOTICE:
      android.util.Log.w(TAG, message);
      break;
    case Log.LEVEL_WARN:
      android.util.Log.e(TAG, message);
      break;
    case Log.LEVEL_ERROR:
      android.util.Log.e(TAG, message);
      break;
    // Levels outside 0 to 4 go to wtf.
    default:
      android.util.Log.wtf(TAG, message);
    }
  }
}
