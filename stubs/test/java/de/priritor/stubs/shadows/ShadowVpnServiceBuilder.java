// Stand-in of the VPN device, Builder side: String overloads on the InetAddress ones, establish() hands out a TunDevice.
package de.priritor.stubs.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import de.priritor.stubs.TunDevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Under Robolectric the String overloads need libcore's InetAddress.parseNumericAddress (missing),
 * and establish() asks a system service that answers null. Here establish() opens a new
 * TunDevice (TunDevice.last) and returns the app's end of it.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject
	VpnService.Builder builder;

	/** The IPv4 address the app last gave its interface (the source of packets a run sends). */
	public static volatile String address;

	static InetAddress numeric(String address) {
		if (address.isEmpty() || !(Character.digit(address.charAt(0), 16) >= 0 || address.charAt(0) == ':'))
			throw new IllegalArgumentException("Not a numeric address: " + address);
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException("Not a numeric address: " + address, e);
		}
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		if (address.indexOf(':') < 0)
			ShadowVpnServiceBuilder.address = address;
		return builder.addAddress(numeric(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder.addRoute(numeric(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder.addDnsServer(numeric(address));
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		try {
			return TunDevice.open().appEnd;
		} catch (IOException e) {
			return null;
		}
	}
}
