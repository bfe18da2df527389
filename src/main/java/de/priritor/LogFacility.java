/*
 * Output target for Log; a minimum level of -1 defers to Log's.
 */
package de.priritor;

abstract public interface LogFacility {
  public abstract int getMinLevel();
  public abstract void log(int level, String message);
}
