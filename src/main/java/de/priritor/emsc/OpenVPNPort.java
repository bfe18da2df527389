package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.ems.Frame;

/**
 * OpenVPN port of the desktop client. Android has none, so its frames (type 24) are dropped.
 */
public class OpenVPNPort {
	public static void receiveFrame(Frame f) {
		Log.getLog().debug("OpenVPN frame dropped, no OpenVPN port on this client");
	}
}
