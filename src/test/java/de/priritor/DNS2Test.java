package de.priritor;

import static org.junit.Assert.assertNull;

import de.priritor.dns.resolver.DNSRR;

import org.junit.Test;

public class DNS2Test {
	@Test
	public void withoutNameserversALookupFindsNothing() {
		assertNull(DNS2.getDNSResolver(null).query("host.example", DNSRR.TYPE_A, DNSRR.CLASS_IN));
	}
}
