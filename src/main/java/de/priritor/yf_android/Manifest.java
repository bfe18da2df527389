/*
 * Exposes the app's VPN_CONTROL permission name as a string constant.
 */
package de.priritor.yf_android;

public final class Manifest {
	public static final class permission {
		public static final String VPN_CONTROL = "de.priritor.yf_android.VPN_CONTROL";
	}
}
