/*
 * Turns Frame objects into bytes and back for a byte stream, in one of two wire formats chosen by
 * newStyle at construction. The legacy format starts each frame with a 0xFF marker and a type code
 * byte, can pass the bytes through the rx/tx Disguiser objects, and resynchronises after garbage.
 * The new style writes a small header, AES-CBC-encrypted with a truncated HMAC-SHA256 tag once
 * keys are set. Received bytes build up in decoderbuffer across calls and the frame being
 * assembled lives in cleartext, tracked by ct_pos and size, so decode calls must follow stream
 * order; clearRX resets the frame state.
 */
package de.priritor.ems;

import de.priritor.Log;
import de.priritor.Misc;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CoDec_bytestream implements CoDec
{
    /**
     * Initial capacity of decoderbuffer and fixed capacity of cleartext, so 9000 bytes caps any
     * single decoded frame; the legacy decoder may grow decoderbuffer, the new-style decoder never
     * does.
     */
    public static final int BUFFERSIZE = 9000;
    /**
     * Set when the transmit disguiser fails or the decoder gives up resynchronising; badState()
     * reads and clears it, and clearRX clears it too.
     */
    volatile boolean badState;
    volatile String lastDump;
    /**
     * Collects hex dumps of input dropped as garbage until getGarbage drains it; it has its own
     * monitor because getGarbage is not synchronized on the codec.
     */
    final StringBuilder garbageBuffer = new StringBuilder();

    /**
     * In new style the same key bytes feed both this cipher and the HMAC.
     */
    final String ALG = "AES/CBC/PKCS5Padding";
    final String HMAC = "HmacSHA256";
    final SecureRandom sr = new SecureRandom();
    SecretKeySpec encryptionKeySpec = null;
    SecretKeySpec decryptionKeySpec = null;
    Cipher cipher_e = null;
    Cipher cipher_d = null;
    /**
     * Raw received bytes; the range db_pos to db_length is not yet consumed.
     */
    byte[] decoderbuffer = new byte[BUFFERSIZE];
    /**
     * The frame being assembled: ct_pos bytes are filled and size is its expected total length, 0
     * while still unknown.
     */
    byte[] cleartext = new byte[BUFFERSIZE];
    Disguiser rxd;
    Disguiser txd;
    int size;
    int ct_pos;
    int db_pos;
    int db_length;
    final boolean newStyle;

    public CoDec_bytestream(Disguiser rxd, Disguiser txd, boolean newStyle)
    {
        this.rxd = rxd;
        this.txd = txd;
        size = 0;
        ct_pos = 0;
        db_pos = 0;
        db_length = 0;
        this.newStyle = newStyle;
    }

    public CoDec_bytestream()
    {
        // No disguisers and the legacy format.
        this(null, null);
    }

    public CoDec_bytestream(Disguiser rxd, Disguiser txd)
    {
        this(rxd, txd, false);
    }

    @Override
    public synchronized void setTXDisguiser(Disguiser txd)
    {
        this.txd = txd;
    }

    @Override
    public synchronized Disguiser getTXDisguiser()
    {
        return txd;
    }

    @Override
    public synchronized void setRXDisguiser(Disguiser rxd)
    {
        this.rxd = rxd;
    }

    @Override
    public synchronized Disguiser getRXDisguiser()
    {
        return rxd;
    }

    @Override
    public synchronized void clearRX()
    {
        // Drops a partly assembled frame but keeps unread bytes in decoderbuffer, so the next
        // decode call continues with them.
        ct_pos = 0;
        size = 0;
        badState = false;
    }

    @Override
    public void clearTX()
    {
    }

    @Override
    public boolean badState()
    {
        // Read-and-clear, so each bad-state event is reported once.
        boolean bta = badState;
        if (bta)
            badState = false;
        return bta;
    }

    /**
     * Returns the hex text collected so far and empties the buffer.
     */
    public String getGarbage()
    {
        if (garbageBuffer == null)
            return null;
        synchronized (garbageBuffer)
        {
            String rv = garbageBuffer.toString();
            garbageBuffer.setLength(0);
            return rv;
        }
    }

    /**
     * Three bytes: marker 0xFF, code 0xFD, frame type; chosen for frames with no stream id,
     * sequence number or data.
     */
    private int _Server_encode_veryshort(byte[] bfr, Frame frm)
    {
        int bix = 0;
        bfr[bix++] = (byte) -1;
        bfr[bix++] = (byte) -3;
        bfr[bix++] = (byte) frm.getType();
        return bix;
    }

    /**
     * Layout 0xFF 0xFE, 2-byte total length, type, data; the length counts the 5 header bytes, so
     * 10 data bytes give 15.
     */
    private int _Server_encode_short(byte[] bfr, Frame frm)
    {
        int bix = 0, len;
        int dl = frm.getDataLength();
        if (dl > 0)
            len = dl + 5;
        else
            len = 5;
        bfr[bix++] = (byte) -1;
        bfr[bix++] = (byte) -2;
        Misc.shortToBytes((short) len, bfr, bix);
        bix += 2;
        bfr[bix++] = (byte) frm.getType();
        if (dl > 0)
        {
            System.arraycopy(frm.getDataBuffer(), 0, bfr, bix, dl);
            bix += dl;
        }
        return bix;
    }

    /**
     * Layout 0xFF 0xFF, 2-byte length, streamId, seqNo, type, data; 13 header bytes, so 100 data
     * bytes give a length of 113.
     */
    private int _Server_encode_long(byte[] bfr, Frame frm)
    {
        int bix = 0, len;
        int dl = frm.getDataLength();
        if (dl > 0)
            len = dl + 13;
        else
            len = 13;
        bfr[bix++] = (byte) -1;
        bfr[bix++] = (byte) -1;
        Misc.shortToBytes((short) len, bfr, bix);
        bix += 2;
        Misc.intToBytes(frm.getStreamId(), bfr, bix);
        bix += 4;
        Misc.intToBytes(frm.getSeqNo(), bfr, bix);
        bix += 4;
        bfr[bix++] = (byte) frm.getType();
        if (dl > 0)
        {
            System.arraycopy(frm.getDataBuffer(), 0, bfr, bix, dl);
            bix += dl;
        }
        return bix;
    }

    /**
     * Ten bytes 0xFF 0xFC, streamId, seqNo with no type byte, since the decoder infers
     * FRAME_STREAM_ACK from the code.
     */
    private int _Server_encode_ack(byte[] bfr, Frame frm)
    {
        int bix = 0;
        bfr[bix++] = (byte) -1;
        bfr[bix++] = (byte) -4;
        Misc.intToBytes(frm.getStreamId(), bfr, bix);
        bix += 4;
        Misc.intToBytes(frm.getSeqNo(), bfr, bix);
        bix += 4;
        return bix;
    }

    /**
     * Same ten-byte layout as the ack but with code 0xFB, decoded as FRAME_STREAM_RETRANSMIT.
     */
    private int _Server_encode_retransmit(byte[] bfr, Frame frm)
    {
        int bix = 0;
        bfr[bix++] = (byte) -1;
        bfr[bix++] = (byte) -5;
        Misc.intToBytes(frm.getStreamId(), bfr, bix);
        bix += 4;
        Misc.intToBytes(frm.getSeqNo(), bfr, bix);
        bix += 4;
        return bix;
    }

    @Override
    public synchronized int Server_encode(byte[] bfr, Frame frm)
    {
        // The new-style path never passes bytes through txd.
        if (newStyle)
            return newStyle_encode(bfr, frm);
        int size = 0;
        int streamId = frm.getStreamId();
        int seqNo = frm.getSeqNo();
        int type = frm.getType();
        int dl = frm.getDataLength();

        // Stream id and seqNo both 0 picks the 3- or 5-byte header by whether data exists;
        // dataless acks and retransmits get 10 bytes; everything else takes the long form.
        if (streamId == 0 && seqNo == 0)
        {
            if (dl <= 0)
                size = _Server_encode_veryshort(bfr, frm);
            else
                size = _Server_encode_short(bfr, frm);
        }
        else if (dl <= 0 && type == Frame.FRAME_STREAM_ACK)
        {
            size = _Server_encode_ack(bfr, frm);
        }
        else if (dl <= 0 && type == Frame.FRAME_STREAM_RETRANSMIT)
        {
            size = _Server_encode_retransmit(bfr, frm);
        }
        else
        {
            size = _Server_encode_long(bfr, frm);
        }
        // The disguiser scrambles the finished bytes in place; if it throws IllegalStateException,
        // 0 is returned and badState set.
        if (size > 0 && txd != null)
        {
            try
            {
                txd.encrypt(bfr, 0, size);
            } catch (IllegalStateException ex)
            {
                badState = true;
                return 0;
            }
        }
        return size;
    }

    @Override
    public Frame Client_decode(byte[] d)
    {
        // Null is passed on with length 0, which only tries to finish a frame from bytes already
        // buffered.
        if (d == null)
            return Client_decode(d, 0);
        return Client_decode(d, d.length);
    }

    @Override
    public synchronized Frame Client_decode(byte[] d, int dl)
    {
        if (newStyle)
            return newStyle_decode(d, dl);

        Frame result = null;
        if (d == null || dl == 0)
        {
        }
            // nothing to do!
        else
        {
            // If the new bytes don't fit, the buffer grows to exactly db_length + dl; once it has
            // reached 65536 bytes, the buffered and the new bytes are discarded instead and null
            // is returned.
            if (decoderbuffer.length - db_length < dl)
            {
                int maxBuffSize = 65536;
                if (decoderbuffer.length >= maxBuffSize)
                {
                    Log.getLog().debug("flushing decoder buffer, size is " + decoderbuffer.length);
                    db_length = 0;
                    db_pos = 0;
                    return null;
                }
                byte[] nb = new byte[db_length + dl];
                System.arraycopy(decoderbuffer, 0, nb, 0, db_length);
                decoderbuffer = nb;
            }
            System.arraycopy(d, 0, decoderbuffer, db_length, dl);
            db_length += dl;
        }
        // Three bytes is the smallest frame; the loop runs until the input is used up or the
        // current frame is complete.
        if (db_length >= 3)
        {
            // watchdog bounds the loop to about 1000 steps per call; skipped counts dropped bytes,
            // and more than 100 ends the call with badState set.
            int watchdog = 1000;
            int skipped = 0;
            while (db_pos < db_length && (size == 0 || ct_pos < size))
            {
                if (ct_pos == 0) // copy the magic marker
                {
                    byte b = decoderbuffer[db_pos++];
                    if (rxd != null)
                        b = rxd.decrypt(b);
                    // Only 0xFF starts a frame; any other byte is dropped one at a time.
                    if (b == -1)
                        cleartext[ct_pos++] = b;
                    else
                    {
                        if (skipped == 0)
                            Log.getLog().debug("skipping bad frame start character");
                        skipped++;
                        if (skipped > 100)
                        {
                            badState = true;
                            return null;
                        }
                    }
                }
                else if (ct_pos == 1)
                {
                    // Garbage seen before this marker is logged once the marker is found; above
                    // 100 skipped bytes the buffer is hex-dumped into garbageBuffer, reset first
                    // if it already exceeds 128K characters.
                    if (skipped > 0)
                    {
                        Log.getLog().debug("NOTE! " + skipped + " bytes of garbage skipped: " +
                                Misc.hex(decoderbuffer, db_length > 64 ? 64 : db_length));
                        if (skipped > 100)
                        {
                            synchronized (garbageBuffer)
                            {
                                if (garbageBuffer.length() > 128 * 1024)
                                    garbageBuffer.setLength(0);
                                garbageBuffer.append(Misc.hex(decoderbuffer, db_length));
                            }
                            badState = true;
                            return null;
                        }
                        skipped = 0;
                    }
                    byte b = decoderbuffer[db_pos++];
                    if (rxd != null)
                        b = rxd.decrypt(b);
                    // Accepts only codes 0xFB to 0xFF (-5 to -1); anything else restarts the
                    // marker search at the next byte, and the consumed 0xFF is lost.
                    if ((((int) b) & 255) < 255 - 4)
                    {
                        ct_pos = 0;
                        size = 0;
                        skipped++;
                        Log.getLog().debug("bad frame encapsulation type code");
                        continue;
                    }
                    cleartext[ct_pos++] = b;
                    // Fixed-size codes get their size now; long and short frames (-1, -2) keep
                    // size 0 until their length field arrives.
                    if (b == -3)
                        size = 3;
                    else if (b == -4)
                        size = 10;
                    else if (b == -5)
                        size = 10;
                }
                else if (size > 0)
                {
                    // Copies what is available, limited to what the frame still needs: size 15,
                    // ct_pos 4 and 30 unread bytes copy 11.
                    int cnt = db_length - db_pos;
                    if (cnt > size - ct_pos)
                        cnt = size - ct_pos;
                    if (cnt > 0 && cnt <= cleartext.length - ct_pos)
                    {

                        if (rxd != null)
                            rxd.decrypt(decoderbuffer, db_pos, cnt, cleartext, ct_pos);
                        else
                            System.arraycopy(decoderbuffer, db_pos, cleartext, ct_pos, cnt);
                        db_pos += cnt;
                        ct_pos += cnt;
                    } else
                    {
                        ct_pos = 0;
                        size = 0;
                        Log.getLog().debug("overly long frame cnt=" + cnt);
                        break;
                    }
                }
                else
                {
                    // Reads length bytes 2 and 3 one at a time; on the step after ct_pos reaches
                    // 4, size comes from them, so 0x00 0x0F gives 15.
                    if (ct_pos < 4)
                    {
                        byte c = decoderbuffer[db_pos++];
                        if (rxd != null)
                            c = rxd.decrypt(c);
                        cleartext[ct_pos++] = c;
                    } else
                        size = Misc.bytesToShort(cleartext, 2) & 0xffff;
                    badState = false;
                }

                // A length beyond cleartext's 9000 bytes can't be assembled, so the frame is
                // abandoned and scanning restarts at the next unread byte.
                if (size > cleartext.length || ct_pos >= cleartext.length)
                {
                    ct_pos = 0;
                    size = 0;
                    skipped++;
                    Log.getLog().debug("variable length frame is oversized");
                }
                else
                    watchdog--;

                if (watchdog < 0)
                {
                    Log.getLog().debug("CoDec_bytestream protection violation, decoderbuffer dump follows");
                    Misc.hexdump("decoderbuffer", decoderbuffer, db_pos);
                    badState = true;
                    return null;
                }
            }
        }
        // On completion the unread bytes move to the front of decoderbuffer and a Frame is built
        // from cleartext according to the code in byte 1. One frame is returned per call; later
        // frames stay buffered for following calls.
        if (ct_pos >= size && size != 0)
        {
            if (db_pos < db_length)
            {
                System.arraycopy(decoderbuffer, db_pos, decoderbuffer, 0, db_length - db_pos);
                db_length -= db_pos;
                db_pos = 0;
            } else
            {
                db_length = 0;
                db_pos = 0;
            }
            switch (cleartext[1])
            {
                case -1:
                    // Long frame: streamId at bytes 4-7, seqNo at 8-11, type at 12, payload from
                    // 13 to size.
                    if (size - 13 >= 0)
                    {
                        int streamid = Misc.bytesToInt(cleartext, 4);
                        int seqno = Misc.bytesToInt(cleartext, 8);
                        result = Frame.getInstance(cleartext[12], streamid, seqno,
                                Arrays.copyOfRange(cleartext, 13, size));
                        result.getDataBuffer();
                    }
                    break;
                case -2:
                    // Short frame: type at byte 4, payload from 5 to size; the result is dropped
                    // if its data buffer is shorter than the payload.
                    if (size - 5 >= 0)
                    {
                        int payloadLength = size - 5;
                        if (payloadLength >= 0 && payloadLength <= 65535)
                        {
                            result = Frame.getInstance(cleartext[4] & 255, Arrays.copyOfRange(cleartext, 5, size));
                            byte[] b = result.getDataBuffer();
                            if (payloadLength > 0 && payloadLength > b.length)
                                result = null;
                        }
                    }
                    break;
                case -3:
                    // Very short frame carries only the type, in byte 2.
                    result = Frame.getInstance(((int) cleartext[2]) & 255);
                    break;
                case -4:
                    // Ack and retransmit carry streamId at bytes 2-5 and seqNo at 6-9.
                    result = Frame.getInstance(Frame.FRAME_STREAM_ACK,
                            Misc.bytesToInt(cleartext, 2),
                            Misc.bytesToInt(cleartext, 6));
                    break;
                case -5:
                    result = Frame.getInstance(Frame.FRAME_STREAM_RETRANSMIT,
                            Misc.bytesToInt(cleartext, 2),
                            Misc.bytesToInt(cleartext, 6));
                    break;
                default:
                    break;
            }
            size = 0;
            ct_pos = 0;
        }
        return result;
    }

    @Override
    public int Client_encode(byte[] bfr, Frame frm)
    {
        // Both directions share one format and one state, so the client and server entry points
        // differ only in name.
        return Server_encode(bfr, frm);
    }

    @Override
    public Frame Server_decode(byte[] d)
    {
        return Client_decode(d);
    }

    @Override
    public Frame Server_decode(byte[] d, int dl)
    {
        return Client_decode(d, dl);
    }

    /**
     * Installs the AES key, which newStyle_encode also uses for the HMAC; the cipher is created
     * once and reused. A null key removes key and cipher, after which frames go out in plain
     * layout. A failure to get the cipher is only logged.
     */
    public synchronized void newStyle_setEncryptionKey(byte[] fkey)
    {
        if (fkey != null)
        {
            encryptionKeySpec = new SecretKeySpec(fkey, "AES");

            if (cipher_e == null)
                try
                {
                    cipher_e = Cipher.getInstance(ALG);
                } catch (NoSuchAlgorithmException ex)
                {
                    Log.getLog().debug("No such algorithm: " + ALG);
                } catch (NoSuchPaddingException ex)
                {
                    Log.getLog().debug("No such padding: " + ALG);
                }
        }
        else
        {
            encryptionKeySpec = null;
            cipher_e = null;
        }
    }

    /**
     * Mirror of the encryption setter for received data; a null key makes newStyle_decode take the
     * plain path.
     */
    public synchronized void newStyle_setDecryptionKey(byte[] fkey)
    {
        if (fkey != null)
        {
            decryptionKeySpec = new SecretKeySpec(fkey, "AES");

            if (cipher_d == null)
                try
                {
                    cipher_d = Cipher.getInstance(ALG);
                } catch (NoSuchAlgorithmException ex)
                {
                    Log.getLog().debug("No such algorithm: " + ALG);
                } catch (NoSuchPaddingException ex)
                {
                    Log.getLog().debug("No such padding: " + ALG);
                }
        }
        else
        {
            decryptionKeySpec = null;
            cipher_d = null;
        }
    }

    /**
     * Draws random 16-byte IVs, one AES block, until one is not all zeros.
     */
    byte[] genIV()
    {
        byte[] iv = new byte[16];
        while (true)
        {
            sr.nextBytes(iv);
            for (int i = 0; i < 16; i++)
            {
                if (iv[i] != 0)
                {
                    return iv;
                }
            }
        }
    }
    
    /**
     * Types whose new-style header carries streamId and seqNo, adding 8 bytes.
     */
    boolean isStreamRelated(int type)
    {
        switch(type)
        {
            case Frame.FRAME_OPEN_STREAM:
            case Frame.FRAME_STREAM_DATA:
            case Frame.FRAME_STREAM_ACK:
            case Frame.FRAME_CLOSE_STREAM:
            case Frame.FRAME_REJECT_STREAM:
            case Frame.FRAME_URGENT_DATA:
            case Frame.FRAME_STREAM_RETRANSMIT:
                return true;
            default:
                return false;
        }
    }
    
    public int newStyle_encode(byte[] buf, Frame frm)
    {
        // A keepalive is a single zero byte, which newStyle_decode recognises by a leading 0.
        if (frm.getType() == Frame.FRAME_KEEPALIVE)
        {
            buf[0] = (byte)0;
            return 1;
        }
        boolean isStreamOriented = isStreamRelated(frm.getType());
        int dl = frm.getDataLength();
        // A stream-related frame with 100 data bytes gives 4 + 8 + 100 = 112.
        int outl = 4 + (isStreamOriented?8:0) + dl;
        byte obfr[] = null;

        // When encrypting, the plaintext is built in its own array because the ciphertext goes
        // into buf at offset 32.
        if (encryptionKeySpec != null)
            obfr = new byte[outl];
        else
            obfr = buf;

        // Header: type, a zero byte, then the data length as 16 bits big-endian.
        obfr[0] = (byte)frm.getType();
        obfr[1] = (byte)0;
        obfr[2] = (byte)((dl>>8) & 0xff);
        obfr[3] = (byte)(dl & 0xff);
        int bix = 4;
        if (isStreamOriented)
        {
            Misc.intToBytes(frm.getStreamId(), obfr, bix);
            bix += 4;
            Misc.intToBytes(frm.getSeqNo(), obfr, bix);
            bix += 4;
        }
        if (dl > 0)
        {
            System.arraycopy(frm.getDataBuffer(), 0, obfr, bix, dl);
        }
        if (encryptionKeySpec == null)
            return outl;


        // A fresh IV per message, so equal frames encrypt differently.
        byte[] iv = genIV();
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
               cipher_e.init(Cipher.ENCRYPT_MODE, encryptionKeySpec, ivSpec);
        } catch (InvalidKeyException ex) {
               Log.getLog().debug("Invalid key exception");
               return 0;
        } catch (InvalidAlgorithmParameterException ex) {
               Log.getLog().debug("Invalid algorithm parameter exception");
               return 0;
        }

        int ctLength = 0;
        try {
               // PKCS5 pads up to the next 16-byte multiple: outl 4 gives 16 bytes of ciphertext,
               // outl 24 gives 32.
               ctLength = cipher_e.doFinal(obfr, 0, outl, buf, 32);
        } catch (ShortBufferException ex) {
               Log.getLog().debug("Short buffer exception");
               return 0;
        } catch (IllegalBlockSizeException ex) {
               Log.getLog().debug("Illegal block size exception");
               return 0;
        } catch (BadPaddingException ex) {
            Log.getLog().debug("Bad padding excpetione");
            return 0;
        }

        System.arraycopy(iv, 0, buf, 16, 16);

        // Final layout: bytes 0-1 ciphertext length, 2-15 the first 14 bytes of the HMAC over the
        // ciphertext, 16-31 the IV, ciphertext from 32; any failure returns 0.
        buf[0] = (byte)((ctLength>>8) & 0xff);
        buf[1] = (byte)(ctLength & 0xff);
        
        Mac hmac = null;
        try {
           hmac = Mac.getInstance(HMAC);
           hmac.init(encryptionKeySpec);
        } catch (NoSuchAlgorithmException ex) {
            Log.getLog().debug("No such algorithm exception: " + HMAC);
            return 0;
        } catch (InvalidKeyException ex) {
            Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
            return 0;
        }
        
        hmac.update(buf, 32, ctLength);
        byte[] digest = hmac.doFinal();

        System.arraycopy(digest, 0, buf, 2, 14);
        return ctLength + 32;
    }
    
    public Frame newStyle_decode(byte[] buf, int len)
    {
        // decoderbuffer never grows here: input that doesn't fit the free space is rejected whole
        // and null returned.
        if (len > 0)
        {
            if (len > decoderbuffer.length - db_length)
            {
                Log.getLog().debug("decoderbuffer overrun");
                return null;
            }
            System.arraycopy(buf, 0, decoderbuffer, db_length, len);
            db_length += len;
        }
        
        if (db_length <= 0)
            return null;

        // A keepalive consumes just its one byte.
        if (decoderbuffer[0] == 0)
        {
            System.arraycopy(decoderbuffer, 1, decoderbuffer, 0, db_length - 1);
            db_length -= 1;
            return Frame.getInstance(Frame.FRAME_KEEPALIVE);
        }

        if (decryptionKeySpec != null)
        {
            // 48 is the 32-byte prefix plus one AES block, the shortest encrypted message; then it
            // waits until msgSize + 32 bytes are present.
            if (db_length < 48)
                return null;
            int msgSize = Misc.bytesToShort(decoderbuffer) & 0xffff;
            if (msgSize + 32 > db_length)
                return null;
            // msg is there complete

            Mac hmac = null;
            try {
               hmac = Mac.getInstance(HMAC);
               hmac.init(decryptionKeySpec);
            } catch (NoSuchAlgorithmException ex) {
                Log.getLog().debug("No such algorithm exception: " + HMAC);
                return null;
            } catch (InvalidKeyException ex) {
                Log.getLog().debug("Invalid key exception, unsuitable for HMAC");
                return null;
            }

            // The HMAC over the ciphertext is compared with the 14 stored bytes; a mismatch drops
            // the whole message.
            hmac.update(decoderbuffer, 32, msgSize);
            byte[] digest = hmac.doFinal();
            boolean match = true;
            for (int i = 0; i < 14; i++)
            {
                if (digest[i] != decoderbuffer[i + 2])
                {
                    match = false;
                    break;
                }
            }
            if (!match)
            {
                Log.getLog().debug("Bad HMAC received");
                System.arraycopy(decoderbuffer, msgSize+32, decoderbuffer, 0, db_length-(msgSize+32));
                db_length -= msgSize+32;
                return null;
            }
            // The IV sits at bytes 16-31.
            IvParameterSpec ivSpec = new IvParameterSpec(decoderbuffer, 16, 16);

            try {
               cipher_d.init(Cipher.DECRYPT_MODE, decryptionKeySpec, ivSpec);
            } catch (InvalidKeyException ex) {
               Log.getLog().debug("Invalid key exception");
               return null;
            } catch (InvalidAlgorithmParameterException ex) {
               Log.getLog().debug("Invalid algorithm parameter exception");
               return null;
            }

            // Plaintext goes to cleartext with its length in size; the finally block removes the
            // message from decoderbuffer whether or not decryption succeeds.
            try {
               size = cipher_d.doFinal(decoderbuffer, 32, msgSize, cleartext, 0);
            } catch (ShortBufferException ex) {
               Log.getLog().debug("Short buffer exception");
               return null;
            } catch (IllegalBlockSizeException ex) {
               Log.getLog().debug("Illegal block size exception");
               return null;
            } catch (BadPaddingException ex) {
               Log.getLog().debug("Bad padding excpetione");
               return null;
            }
            finally
            {
                System.arraycopy(decoderbuffer, msgSize+32, decoderbuffer, 0, db_length-(msgSize+32));
                db_length -= msgSize+32;
            }
            return null;
        }

        if (db_length < 4)
            return null;
        // A stream data frame with length field 100 gives size 4 + 100 + 8 = 112; the message is
        // copied to cleartext and removed from decoderbuffer.
        int msgSize = Misc.bytesToShort(decoderbuffer, 2) & 0xffff;
        int ctSize = isStreamRelated(decoderbuffer[0])?msgSize+8:msgSize;
        size = 4 + ctSize;
        // A message bigger than cleartext is refused and left in decoderbuffer.
        if (size > cleartext.length)
        {
            Log.getLog().debug("cleartext buffer overrun");
            return null;
        }
        if (size > db_length)
            return null;
        System.arraycopy(decoderbuffer, 0, cleartext, 0, size);
        System.arraycopy(decoderbuffer, size, decoderbuffer, 0, db_length - size);
        db_length -= size;
        return null;
    }
}
