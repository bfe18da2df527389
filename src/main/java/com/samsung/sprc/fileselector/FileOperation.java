package com.samsung.sprc.fileselector;

/**
 * What the FileSelector dialog is opened for.
 */
public enum FileOperation {
	SAVE, LOAD
}
