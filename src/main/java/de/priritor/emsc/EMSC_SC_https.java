package de.priritor.emsc;

import de.priritor.ems.Connection;

/**
 * The default transport: the http tunnel (EMSC_SC_http) on the https port. With HTTPS_SSL set,
 * both requests run inside TLS (protocol SSLPROTO); without it they go as plain HTTP.
 */
public class EMSC_SC_https extends EMSC_SC_http {

    public EMSC_SC_https(EMS ems, Connection conn, String session_id) {
        super(ems, conn, session_id);
    }

    @Override
    void setUpProtocol(WebConnection co) {
        if (ems.newConfig.get(Config.HTTPS_SSL, false)) {
            co.setProtocol("https");
            co.setSSLProtocol(ems.newConfig.get(Config.SSLPROTO));
        } else {
            co.setProtocol("http");
        }
    }

    @Override
    public String getProtoName() {
        return "https";
    }

    // Runs inside the superclass constructor, so it reads the config directly.
    @Override
    public String getAdditionalConnectionInfo() {
        return ems.newConfig.get(Config.HTTPS_SSL, false) ? "SSL" : null;
    }
}
