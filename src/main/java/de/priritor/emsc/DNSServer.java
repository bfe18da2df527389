package de.priritor.emsc;

import java.net.InetAddress;

/**
 * A name server the dns transport talks to.
 */
class DNSServer {
	final InetAddress ia;

	DNSServer(InetAddress ia) {
		this.ia = ia;
	}
}
