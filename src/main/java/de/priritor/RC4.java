/*
 * Keyed RC4 keystream: prepare runs the key schedule over a 256-byte permutation, and doCrypto
 * XORs the keystream into data in place. iptr and jump persist between calls, so processing data
 * in pieces matches a single call over the whole, and applying the same key twice restores the
 * input.
 */
package de.priritor;

import de.priritor.utils.Charsets;

/* implements the RC4 stream cipher */
public class RC4 {
    byte[] key;
    byte[] cipherbytes;
    int iptr;
    int jump;

    public RC4(byte[] keybytes) {
        prepare(keybytes);
    }

    public RC4(String keystring) {
        prepare(keystring.getBytes(Charsets.US_ASCII));
    }

    private void prepare(byte[] keybytes) throws IllegalArgumentException {
        int i;

        // Keys of 1 to 256 bytes are accepted; an empty key reaches i % 0 and throws
        // ArithmeticException.
        if (keybytes == null || keybytes.length > 256) {
            throw new IllegalArgumentException("key needs to be defined and max 256 bytes long");
        }

        /* prep the keystream */
        key = new byte[256];
        cipherbytes = new byte[256];
        i = 0;

        while (i < 256) {
            key[i] = keybytes[i % keybytes.length];
            cipherbytes[i] = (byte) i;
            ++i;
        }

        i = 0;
        int j = 0;

        while (i < 256) {
            byte tmp;

            j = j + cipherbytes[i] + key[i] & 0xff;
            tmp = cipherbytes[i];
            cipherbytes[i] = cipherbytes[j];
            cipherbytes[j] = tmp;
            ++i;
        }

        /* initialize the pointers */
        jump = 0;
        iptr = 0;
    }

    public void doCrypto(byte[] data) {
        doCrypto(data, 0, data.length);
    }

    public void doCrypto(byte[] data, int offset, int length) {
        int i;
        int max = offset + length;
        int j;

        for (i = offset; i < max; i++) {
            /* compute j */
            byte tmp;

            iptr = (iptr + 1) & 0xff;
            j = ((cipherbytes[iptr] & 0xff) + jump) & 0xff;
            jump = j;
            // The index sum is taken before the swap; because it is symmetric in the two swapped
            // entries, the output byte matches taking it after.
            j = (cipherbytes[j] + cipherbytes[iptr]) & 0xff;

            /* swap ciphertext bytes iptr and jump */
            tmp = cipherbytes[iptr];
            cipherbytes[iptr] = cipherbytes[jump];
            cipherbytes[jump] = tmp;

            /* apply a byte of the key */
            data[i] ^= cipherbytes[j & 0xff];
        }
    }
}
