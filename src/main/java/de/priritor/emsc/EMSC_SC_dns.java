package de.priritor.emsc;

import de.priritor.ems.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Transport over DNS queries through name servers; not available in this build (see
 * EMSC_SC_unavailable).
 */
public class EMSC_SC_dns extends EMSC_SC_unavailable {

    /** Tunnel domains offered in the settings; none are part of this build. */
    public static final String[] DOMAIN_LIST = {};

    /** Name servers the queries go to; VPN keeps them out of the tunnel. */
    final List<DNSServer> nameservers = new ArrayList<DNSServer>();

    public EMSC_SC_dns(EMS ems, Connection c, String test_server) {
        super(ems, c, test_server);
    }

    @Override
    public String getProtoName() {
        return "dns";
    }
}
