/*
 * Contract for turning VPN packet bytes into frames, with init and stop hooks.
 */
package de.priritor.ems;

public interface VPNQueue {
    void init();
    Frame enqueue(byte[] buffer, int length);
    void stop();
}
