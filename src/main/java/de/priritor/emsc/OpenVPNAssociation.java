package de.priritor.emsc;

/**
 * Associations of OpenVPN sessions of the desktop client with the tunnel; there are none on
 * Android.
 */
public class OpenVPNAssociation {
	public static int numberOfAssociations() {
		return 0;
	}
}
