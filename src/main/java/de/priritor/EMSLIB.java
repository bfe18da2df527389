/*
 * Holds one public mutable flag, available, which starts out true.
 */
package de.priritor;

public class EMSLIB 
{
	public static boolean available = true;
}
