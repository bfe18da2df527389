package de.priritor.emsc;

import de.priritor.ems.Connection;

/**
 * Transport over FTP file transfers; not available in this build (see EMSC_SC_unavailable).
 */
public class EMSC_SC_ftp extends EMSC_SC_unavailable {

    public EMSC_SC_ftp(EMS ems, Connection c, String test_server) {
        super(ems, c, test_server);
    }

    @Override
    public String getProtoName() {
        return "ftp";
    }
}
