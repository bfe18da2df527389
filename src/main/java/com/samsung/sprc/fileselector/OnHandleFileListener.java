package com.samsung.sprc.fileselector;

/**
 * Gets the full path chosen in a FileSelector, on the UI thread.
 */
public interface OnHandleFileListener {
	void handleFile(String filePath);
}
