/*
 * Defines frame coding with separate client and server entry points and one Disguiser per
 * direction. The encode methods fill a caller buffer, and in the UDP codec they return the number
 * of bytes written.
 */
package de.priritor.ems;

public interface CoDec {
	public void setTXDisguiser(Disguiser d);

	public Disguiser getTXDisguiser();

	public void setRXDisguiser(Disguiser d);

	public Disguiser getRXDisguiser();

	public Frame Client_decode(byte[] buffer);

	public Frame Client_decode(byte[] buffer, int len);

	public int Client_encode(byte[] buffer, Frame frame);

	public Frame Server_decode(byte[] buffer);

	public Frame Server_decode(byte[] buffer, int len);

	public int Server_encode(byte[] buffer, Frame frame);

	public void clearRX();

	public void clearTX();

	public boolean badState();
}
