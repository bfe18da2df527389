/*
 * Dispatches messages to registered LogFacility targets, filtering each by level. All callers
 * share one Log from getLog, created on first use through a holder interface. Every convenience
 * method converts its buffer or picks a level and then delegates to log(int,String). A facility
 * receives a message when its own minimum level, or Log's when it reports -1, is at most the
 * message level.
 */
package de.priritor;

import java.util.ArrayList;
import java.util.List;

public class Log {

  public static final int LEVEL_DEBUG = 0;
  public static final int LEVEL_INFO = 1;
  public static final int LEVEL_NOTICE = 2;
  public static final int LEVEL_WARN = 3;  // for warning
  public static final int LEVEL_ERROR = 4;
  private static final String[] lstr_defaults = {
    "DEBUG",
    "INFO",
    "NOTICE",
    "WARN",
    "ERROR",
  };
  /**
   * Level names indexed by the LEVEL_ constants, starting as a copy of the defaults so
   * setLevelName can rename levels while getDefaultLevelName still returns the originals.
   */
  public static final String[] lstr = new String[lstr_defaults.length];

  static {
    System.arraycopy(lstr_defaults, 0, lstr, 0, lstr_defaults.length);
  }

  private interface LoggerHolder {
    Log instance = new Log();
  }
  /**
   * LEVEL_DEBUG lets every level through for facilities that defer to Log.
   */
  int minlevel = LEVEL_DEBUG;
  final List<LogFacility> facilities;

  private Log() {
    facilities = new ArrayList<LogFacility>();
  }

  public static Log getLog() {
    return LoggerHolder.instance;
  }

  protected static void setLevelName(int level, String name) {
    if (level >= 0 && level < lstr.length) {
      lstr[level] = name;
    }
  }

  public static String getDefaultLevelName(int level) {
    if (level >= 0 && level < lstr.length) {
      return lstr_defaults[level];
    } else {
      return null;
    }
  }

  public void setMinLevel(int level) {
    this.minlevel = level;
  }

  /**
   * Messages given without a level are logged as debug.
   */
  public void log(String s) {
    log(LEVEL_DEBUG, s);
  }

  public void log(int level, String s) {
    // Iterating under the facilities lock, which add and remove also take, keeps the list from
    // changing mid-loop; facilities are called while that lock is held.
    synchronized (facilities) {
      for (LogFacility f : facilities) {
        // E.g. a facility reporting WARN (3) receives only WARN and ERROR, whatever setMinLevel
        // was given.
        int minlevel = f.getMinLevel();
        // a facility minimum level of -1 means: use the minimum level of this Log
        if (minlevel != -1 ? level >= minlevel : level >= this.minlevel) {
          f.log(level, s);
        }
      }
    }
  }

  public void log(int level, StringBuffer sb) {
    log(level, sb.toString());
  }

  public void log(int level, StringBuilder sb) {
    log(level, sb.toString());
  }

  public void error(String s) {
    log(LEVEL_ERROR, s);
  }

  public void error(StringBuffer sb) {
    log(LEVEL_ERROR, sb);
  }

  public void error(StringBuilder sb) {
    log(LEVEL_ERROR, sb);
  }

  public void warn(String s) {
    log(LEVEL_WARN, s);
  }

  public void warn(StringBuffer sb) {
    log(LEVEL_WARN, sb);
  }

  public void warn(StringBuilder sb) {
    log(LEVEL_WARN, sb);
  }

  public void notice(String s) {
    log(LEVEL_NOTICE, s);
  }

  public void notice(StringBuffer sb) {
    log(LEVEL_NOTICE, sb);
  }

  public void notice(StringBuilder sb) {
    log(LEVEL_NOTICE, sb);
  }

  public void info(String s) {
    log(LEVEL_INFO, s);
  }

  public void info(StringBuffer sb) {
    log(LEVEL_INFO, sb);
  }

  public void info(StringBuilder sb) {
    log(LEVEL_INFO, sb);
  }

  public void debug(String s) {
    log(LEVEL_DEBUG, s);
  }

  public void debug(StringBuffer sb) {
    log(LEVEL_DEBUG, sb);
  }

  public void debug(StringBuilder sb) {
    log(LEVEL_DEBUG, sb);
  }

  public synchronized void add(LogFacility o) {
    synchronized (facilities) {
      facilities.add(o);
    }
  }

  public synchronized void remove(LogFacility o) {
    synchronized (facilities) {
      facilities.remove(o);
    }
  }
}
