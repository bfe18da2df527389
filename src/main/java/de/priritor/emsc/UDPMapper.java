/*
 * Defines receiveFrame, which takes a connection and a frame and does nothing with them.
 */
package de.priritor.emsc;

import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

public class UDPMapper
{

	public static void receiveFrame(Connection c, Frame f)
	{
	}
}
