package de.priritor.ems;

/**
 * The VPN uplink queue used when the profile asks for fair queueing; the connection's FrameQueue
 * does the fair scheduling, so this queue behaves as the simple one.
 */
public class VPNFairQueue extends VPNSimpleQueue {
	public VPNFairQueue(Connection c) {
		super(c);
	}
}
