/*
 * Static helper for a thread's stack trace text; it returns null for any thread.
 */
package de.priritor;

public class ThreadManagement
{
	public static String threadStackTrace(Thread t)
	{
		return null;
	}
}
