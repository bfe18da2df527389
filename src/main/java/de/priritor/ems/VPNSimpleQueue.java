/*
 * Sends each buffer at once as a VPN data frame on the connection rather than holding it; init and
 * stop do nothing.
 */
package de.priritor.ems;

public class VPNSimpleQueue implements VPNQueue {
    final Connection c;
    public  VPNSimpleQueue(Connection connection){
        c = connection;
    }
    @Override
    public Frame enqueue(byte[] buffer, int length) {
        Frame tframe;
        tframe = Frame.getInstance(Frame.FRAME_VPN_DATA, buffer, length);
        c.sendFrame(tframe, 0, false);
        return tframe;
    }
    @Override
    public void init() {}
    @Override
    public void stop() {}
}
