/*
 * Mutable holder for one received packet's lengths, addresses and TOS byte.
 */
package de.priritor.sockets;

import java.net.InetAddress;

public class ICMPSocketReceiveData {
	public int length, iphdrlen;
	public InetAddress srcaddr, dstaddr;
	public byte tos;
}
