package de.priritor.activelog;

/**
 * Receives the records of an ActiveLog, always on the log's own notification thread.
 */
public interface ActiveLogWatcher {
	void appended(LogRecord lr);

	void removed(LogRecord lr);
}
