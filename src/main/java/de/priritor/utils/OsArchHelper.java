/*
 * Computes boolean flags for the operating system and CPU architecture once, when the class loads,
 * from system properties, so callers only read plain static fields.
 */
package de.priritor.utils;

/**
 * This class provides convenient static access to os.name and os.arch
 */
public abstract class OsArchHelper {
	public final static boolean windows;
	public final static boolean windows_xp;
	public final static boolean windows_vista;
	public final static boolean windows_7;
	public final static boolean windows_8;
	public final static boolean macosx;
	public final static boolean window95;
	public final static boolean window98;
	public final static boolean window2000;
	public final static boolean windowMe;
	public final static boolean windowNT;
	public static boolean linux;
	public static boolean android;

	public final static boolean amd64;
	public final static boolean armv71;

	private OsArchHelper() {
	};

	static {
		// When the os.name.override property is set, it replaces the real os.name, which lets the
		// detected platform be forced.
		String os = System.getProperty("os.name.override",
				System.getProperty("os.name"));
		// These are substring matches, so windows is true for every Windows variant alongside its
		// specific flag; "Windows 7", for example, sets both windows and windows_7.
		windows = os.contains("Windows");
		windows_xp = os.contains("Windows XP");
		windows_vista = os.contains("Windows Vista");
		windows_7 = os.contains("Windows 7");
		windows_8 = os.contains("Windows 8");
		macosx = os.contains("Mac OS X");
		window95 = os.contains("Windows 95");
		window98 = os.contains("Windows 98");
		window2000 = os.contains("Windows 2000");
		windowMe = os.contains("Windows Me");
		windowNT = os.contains("Windows NT");
		String os_arch = System.getProperty("os.arch");
		amd64 = "amd64".equals(os_arch);
		armv71 = "armv7l".equals(os_arch);
		String java_runtime_name = System.getProperty("java.runtime.name");
		// When java.runtime.name mentions Android, linux is forced off and android is set,
		// whatever os.name says; both fields are assigned in each branch.
		if (java_runtime_name != null && java_runtime_name.contains("Android")) {
			linux = false;
			android = true;
		} else {
			linux = os.contains("Linux");
			android = false;
		}
	}
}
