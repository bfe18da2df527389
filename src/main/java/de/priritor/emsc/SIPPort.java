/*
 * Offers a static entry point that accepts a Frame and does nothing with it.
 */
package de.priritor.emsc;

import de.priritor.ems.Frame;

public class SIPPort {

	public static void receiveFrame(Frame frame) {
	}

}
