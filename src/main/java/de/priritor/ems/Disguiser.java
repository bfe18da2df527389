/*
 * Keyed byte transform with running state: a seed call sets the key and stream start, then encrypt
 * and decrypt process bytes in order, in place or into a destination array.
 */
package de.priritor.ems;

public interface Disguiser {
	long seed(String passphrase, byte[] sid, byte[] nonbin, int nonbinLen);
	long seed(String passphrase, byte[] sid, int localCounter);
	long seed(String passphrase);
	
	byte encrypt(byte b);
	void encrypt(byte[] b);
	void encrypt(byte[] b, int off, int len);
	void encrypt(byte[] b, int off, int len, byte[] dest, int destOff);

	byte decrypt(byte b);
	void decrypt(byte[] b);
	void decrypt(byte[] b, int off, int len);
	void decrypt(byte[] b, int off, int len, byte[] dest, int destOff);
}
