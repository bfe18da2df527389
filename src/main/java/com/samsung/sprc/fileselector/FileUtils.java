package com.samsung.sprc.fileselector;

import java.io.File;

/**
 * Utility class to provide filtering.
 */
public class FileUtils {

    public static final String FILTER_ALLOW_ALL = "*.*";

    /**
     * Filters the file according to the selected filter. The only
     * supported semantics is *.type (a plain suffix match); directories
     * are always accepted.
     */
    public static boolean accept(File pathname, String filter) {
        // The literal "*.*" is matched before the directory check, so it accepts every path
        // without touching the file system.
        if (0 == filter.compareTo(FILTER_ALLOW_ALL)) {
            return true;
        }
        if (pathname.isDirectory()) {
            return true;
        }
        String name = pathname.getName();
        String suffix = filter.startsWith("*") ? filter.substring(1) : filter;
        // Plain suffix match: a filter of "txt" also accepts "notatxt", and a filter like "*.txt"
        // has its leading star dropped and matches names ending in ".txt".
        if (name.endsWith(suffix)) {
            return true;
        }
        return false;
    }

}
