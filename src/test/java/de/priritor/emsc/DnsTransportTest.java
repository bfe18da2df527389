package de.priritor.emsc;

import static org.junit.Assert.assertEquals;

import de.priritor.yf_android.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** EMS against the tunnel stand-in over the dns transport, with the VPN device stand-in. */
@RunWith(HttpClientTestRunner.class)
public class DnsTransportTest extends TunnelFixture {

	/**
	 * "Whatever works", plain 512-byte answers: from the pair that worked last, the client moves on
	 * to the domain the stand-in serves and remembers it; then pings come back over every query type.
	 */
	@Test
	public void pingsComeBackOverEveryQueryType() throws Exception {
		server = server("dns_port", "0", "dns_domains", EMSC_SC_dns.DOMAIN_LIST[1]);
		ems = ems("dns", "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getDnsPort());
		ems.newConfig.set(Config.DNS_DOMAIN, "");
		ems.newConfig.set(Config.DNS_QUERY_TYPE, 0);
		ems.newConfig.set(Config.WHAT_WORKED_DNS_DOMAIN, EMSC_SC_dns.DOMAIN_LIST[0]);
		ems.newConfig.set(Config.WHAT_WORKED_DNS_QUERY_TYPE, 28);
		ems.newConfig.set(Config.DNS_AVOID_EDNS, true);
		startVpn(ems, "dns");
		EMSC_SC_dns sc = (EMSC_SC_dns) ems.c.sc;
		assertEquals("127.0.0.1", sc.nameservers.get(0).ia.getHostAddress());
		assertEquals(EMSC_SC_dns.DOMAIN_LIST[1], ems.newConfig.get(Config.WHAT_WORKED_DNS_DOMAIN));
		assertEquals(Integer.valueOf(10), ems.newConfig.get(Config.WHAT_WORKED_DNS_QUERY_TYPE));
		ping("NULL", 1, 60);
		int seq = 2;
		for (int t : new int[] {16, 11, 15, 28, 5, 255}) {
			sc.type = t;
			ping("type " + t, seq++, 300);
		}
		// a ping of many blocks each way, in CNAME answers with Base64 and with base32 names
		sc.type = 5;
		ping("CNAME Base64", seq++, 1900);
		sc.case_insensitive = true;
		ping("CNAME base32", seq, 1900);
		assertEquals(EMS.STATE_VPN, ems.figureOutState());
	}
}
