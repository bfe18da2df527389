package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

/**
 * Base of the transports this build does not carry (get, udp, dns, ftp, echo): starting one logs
 * that it is not available and stops the connection; nothing is sent or received.
 */
abstract class EMSC_SC_unavailable extends EMSC_SC {

    EMSC_SC_unavailable(EMS ems, Connection c, String test_server) {
        super(ems, c, test_server);
    }

    @Override
    protected void startConnection() {
        final String msg = "transport " + getProtoName() + " is not available in this build";
        Log.getLog().error(msg);
        TimeOuterFirer.fire(new Runnable() {
            @Override
            public void run() {
                ems.stop(msg);
            }
        });
    }

    @Override
    public boolean sendFrame(Frame frame, int urgent, boolean bysequence) {
        sendFrame_dump(frame);
        return sendq.enqueue(frame, null, urgent, bysequence);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void stopLink() {
        sendq.stop();
    }

    @Override
    boolean avoidServerHopping() {
        return false;
    }

    @Override
    public String getAdditionalConnectionInfo() {
        return null;
    }

    @Override
    public String getServerConnectionLocalIP() {
        return null;
    }

    @Override
    public boolean protocolUsesIVInsteadOfRekey() {
        return false;
    }

    @Override
    void triggerTX() {
    }
}
