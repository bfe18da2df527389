package de.priritor.emsc;

/**
 * Bridge to an OpenVPN process of the desktop client. Android uses VPN instead, and nothing
 * creates an OpenVPN here (EMS.startOpenVPN returns null).
 */
public class OpenVPN {
	volatile boolean connected;

	public void stop() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public String toString() {
		return "OpenVPN " + (connected ? "connected" : "not connected");
	}
}
