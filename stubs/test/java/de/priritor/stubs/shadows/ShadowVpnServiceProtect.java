// Stand-in of the VPN device, service side: protect(int) and protect(DatagramSocket) succeed.
package de.priritor.stubs.shadows;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric's ShadowVpnService answers protect(Socket) only; protect(int) runs the framework
 * (false) and protect(DatagramSocket) needs a libcore method the JDK lacks.
 */
@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
	@Implementation
	protected boolean protect(int socket) {
		return true;
	}

	@Implementation
	protected boolean protect(DatagramSocket socket) {
		return true;
	}
}
