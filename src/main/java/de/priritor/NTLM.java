/*
 * Builds the client side of an NTLM handshake: a Type 1 negotiate message, parsing of the server's
 * Type 2 challenge, and a Type 3 reply carrying LM and NT responses. The constructor stores the
 * uppercased host and domain and builds Type 1. parseType2Msg fills t2flags, challenge and the
 * optional target fields, and calcType3Msg then reads them, so a successful parse must come before
 * generateType3Msg. The nested Responses class derives the DES- and HMAC-MD5-based responses from
 * the password and challenge. The private helpers write and read every multi-byte header field
 * little-endian.
 */
package de.priritor;

import de.priritor.utils.Charsets;

import java.security.Key;
import java.security.MessageDigest;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encapsulates handling of the Type 1, Type 2, and Type 3 messages in an NTLM or LMv2
 * identification handshake.
 *
 * The general handshake approach is:
 *   create an NTLM object.
 *
 *   Run {@link #generateType1Msg()}, and send the result to the server. This is a Base64
 *   encoded string.
 *
 *   Take the resulting Type 2 message from the server, and run
 *   {@link #parseType2Msg(String)} on it. Usually throw an exception if this fails.
 *
 *   Run {@link #generateType3Msg()} and send the result to the server.
 */
public class NTLM {
    static final boolean DEBUG = false;
    static final boolean USE_V2 = false;

    /**
     * Flags offered in Type 1; calcType3Msg ANDs them with t2flags, so Type 3 carries only flags
     * that both sides set.
     */
    int t1flags;
    /**
     * Flags from the server's Type 2 message; bit 0 selects UTF-16LE strings and bit 1 selects
     * ASCII strings, both for parsing and for building Type 3.
     */
    int t2flags;

    /**
     * Set from the Type 2 target name buffer only when flag bit 0x00800000 is set; otherwise it
     * stays null.
     */
    String target_name;
    /**
     * Raw target information bytes from Type 2, or null when the message is under 48 bytes or the
     * flag is clear.
     */
    byte[] target_information;
    /**
     * Eight-byte server challenge copied from Type 2 offsets 24 to 31; the LM and NT responses
     * encrypt it.
     */
    byte[] challenge;
    byte[] client_challenge;

    String host;
    String domain;
    String username;
    String password;

    /**
     * Raw Type 1 and Type 3 bytes; the public generate methods Base64-encode them.
     */
    byte[] type1msg;
    byte[] type3msg;

    /**
     * host and domain are uppercased once here and must be non-null, since toUpperCase is called
     * on them; Type 1 is built at once, and generateType1Msg rebuilds it from the same fields.
     */
    public NTLM(String host, String domain, String userName, String password) {
        this.host = host.toUpperCase();
        this.domain = domain.toUpperCase();
        this.username = userName;
        this.password = password;
        calcType1Msg();
    }

    private void calcType1Msg() {
        // negotiate flags sent in the type 1 message
        t1flags = 0xb207;

        // A 32-byte header followed by domain then host, one byte per character. Example: domain
        // CORP and host PC1 give 39 bytes, with the domain at 32..35 and the host at 36..38.
        type1msg = new byte[32 + domain.length() + host.length()];

        // signature
        type1msg[0] = (byte) 'N';
        type1msg[1] = (byte) 'T';
        type1msg[2] = (byte) 'L';
        type1msg[3] = (byte) 'M';
        type1msg[4] = (byte) 'S';
        type1msg[5] = (byte) 'S';
        type1msg[6] = (byte) 'P';
        type1msg[7] = (byte) 0;

        // identifier
        type1msg[8] = (byte) 1;
        type1msg[9] = (byte) 0;
        type1msg[10] = (byte) 0;
        type1msg[11] = (byte) 0;

        // flags
        intToLSBbytes(t1flags, type1msg, 12);

        // offsets and lengths for domain string and host string
        short sofar = 32;
        // sofar tracks the next payload offset; each security buffer holds the length, the same
        // length again as the maximum, then a 32-bit offset.
        short flen = (short) domain.length();

        // domain string security buffer
        shortToLSBbytes(flen, type1msg, 16);
        shortToLSBbytes(flen, type1msg, 18);
        intToLSBbytes(sofar, type1msg, 20);
        // Advance past the domain so the host offset lands right after it, at 36 in the CORP
        // example.
        sofar += flen;

        // host string security buffer
        flen = (short) host.length();
        shortToLSBbytes(flen, type1msg, 24);
        shortToLSBbytes(flen, type1msg, 26);
        intToLSBbytes(sofar, type1msg, 28);

        // domain and host are sent as ASCII after the header
        System.arraycopy(domain.getBytes(Charsets.US_ASCII), 0, type1msg, 32, domain.length());
        System.arraycopy(host.getBytes(Charsets.US_ASCII), 0, type1msg, 32 + domain.length(), host.length());
    }

    /* helper function to pull a string out of the security buffer */
    /* returns the string */
    private String getStringFromSecurityBuffer(byte[] b, int l) throws Exception {
        // The security buffer at l holds a 16-bit length, then a 32-bit offset at l+4; the mask
        // turns the signed short into 0..65535.
        int strLen = LSBbytesToShort(b, l) & 0xffff;
        int strBase = LSBbytesToInt(b, l + 4);
        String unicodeOrOemType;

        // Decoding follows t2flags, so parseType2Msg must set t2flags before calling here;
        // UnicodeLittleUnmarked is the JDK name for UTF-16LE without a byte order mark.
        if ((t2flags & 1) != 0) { // NTLM_NEGOTIATE_UNICODE?
            unicodeOrOemType = "UnicodeLittleUnmarked";
        }
        else {
            if ((t2flags & 2) != 0) { // NTLM_NEGOTIATE_OEM?
                unicodeOrOemType = "US-ASCII";
            }
            else {
                System.out.println("bad T2 message, string format unknown");
                unicodeOrOemType = null;
            }
        }

        return new String(b, strBase, strLen, unicodeOrOemType);
    }

    /* writes an int as 4 little endian bytes */
    private void intToLSBbytes(int x, byte b[], int offset) {
        // The unsigned shift and mask keep one byte per slot, lowest first: 0x12345678 becomes 78
        // 56 34 12.
        b[offset + 0] = (byte) ((x >>> 0) & 0xff);
        b[offset + 1] = (byte) ((x >>> 8) & 0xff);
        b[offset + 2] = (byte) ((x >>> 16) & 0xff);
        b[offset + 3] = (byte) ((x >>> 24) & 0xff);
    }

    private void shortToLSBbytes(short x, byte b[], int offset) {
        b[offset + 0] = (byte) ((x >>> 0) & 0xff);
        b[offset + 1] = (byte) ((x >>> 8) & 0xff);
    }

    /* convert 4 little endian bytes from byte array starting at array[offset]
       to an integer, as little endian. eg
       b1 b2 b3 b4 -> int (as little endian)
    */
    private int LSBbytesToInt(byte array[], int offset) {
        // Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
        // into the higher bits; bytes 34 12 00 00 give 0x1234.
        return (0xff & array[offset + 0]) |
               ((0xff & array[offset + 1]) << 8) |
               ((0xff & array[offset + 2]) << 16) |
               ((0xff & array[offset + 3]) << 24);
    }

    private short LSBbytesToShort(byte array[], int offset) {
        // The result is signed; callers mask it with 0xffff, so bytes FF FF read as -1 here and as
        // 65535 after the mask.
        return (short) ((0xff & array[offset + 0]) | ((0xff & array[offset + 1]) << 8));
    }

    /* parse T2, return true if we like the parse, else complain */
    private boolean parseType2Msg(byte[] msg) throws Exception {
        /* check signature NTLMSSP\0, return boolean in case signature does not match */
        if (msg[0] != 'N') {
            return false;
        }
        if (msg[1] != 'T') {
            return false;
        }
        if (msg[2] != 'L') {
            return false;
        }
        if (msg[3] != 'M') {
            return false;
        }
        if (msg[4] != 'S') {
            return false;
        }
        if (msg[5] != 'S') {
            return false;
        }
        if (msg[6] != 'P') {
            return false;
        }
        if (msg[7] != 0) {
            return false;
        }

        /* type */
        if (msg[8] != 2) {
            return false;
        }
        if (msg[9] != 0) {
            return false;
        }
        if (msg[10] != 0) {
            return false;
        }
        if (msg[11] != 0) {
            return false;
        }

        /* parse out the main bit of this message */
        t2flags = LSBbytesToInt(msg, 20);

        /* parse out the target name string, if any */
        if ((t2flags & 0x00800000) != 0) {
            // The target name security buffer starts at offset 12.
            target_name = getStringFromSecurityBuffer(msg, 12);
        }

        /* get the challenge */
        challenge = new byte[8];
        System.arraycopy(msg, 24, challenge, 0, 8);

        /* get the target information string, if present (flag NTLMSSP_NEGOTIATE_TARGET_INFO) */
        if (msg.length < 48 || (t2flags & 0x00800000) == 0) {
            // A message shorter than 48 bytes cannot hold the target information buffer at offsets
            // 40 to 47, so target_information stays null.
            return true; /* no target_information, so everything is ok */
        }

        // Target information buffer: 16-bit length at 40 and 32-bit offset at 44; the copy below
        // needs offset plus length to stay within the message.
        int tiLen = LSBbytesToShort(msg, 40) & 0xffff;
        int tiBase = LSBbytesToInt(msg, 44);

        if (tiLen >= 0x10000) { // the header field is only 16 bits, so length should be too
            return false; // parse failure
        }
        target_information = new byte[tiLen];
        System.arraycopy(msg, tiBase, target_information, 0, tiLen);

        return true;
    }

    /**
     * Fills client_challenge with eight bytes from java.util.Random; calcType3Msg calls this at
     * the start of each Type 3 build.
     */
    private void makeClientChallenge() {
        client_challenge = new byte[8];

        new Random().nextBytes(client_challenge);
    }

    /* build T3 */
    private boolean calcType3Msg() throws Exception {
        byte[] host_b, domain_b, user_b, lm_response, ntlm_response;
        short hlen, dlen, ulen, lmlen, ntlmlen;
        int hoff, doff, uoff, lmoff, ntlmoff;
        String unicodeOrOemType;

        makeClientChallenge();

        /* calculate the responses */
        lm_response = calcLMresponse();
        ntlm_response = calcNTresponse();

        /* does the server prefer strings in UNICODE or OEM? */
        if ((t2flags & 1) != 0) { // NTLM_NEGOTIATE_UNICODE
            unicodeOrOemType = "UnicodeLittleUnmarked";
            domain_b = domain.getBytes(unicodeOrOemType);
            user_b = username.getBytes(unicodeOrOemType);
            host_b = host.getBytes(unicodeOrOemType);
        }
        else {
            if ((t2flags & 2) != 0) { // NTLM_NEGOTIATE_OEM
                unicodeOrOemType = "US-ASCII";
                domain_b = domain.getBytes(unicodeOrOemType);
                user_b = username.getBytes(unicodeOrOemType);
                host_b = host.getBytes(unicodeOrOemType);
            }
            else {
                System.out.println("bad T2 message, don't know which string type to use");
                return false;
            }
        }

        /* payload order after the 72 byte header: domain, user, host, lm response, ntlm response */
        hlen = (short) host_b.length;
        hoff = 72 + domain_b.length + user_b.length;

        dlen = (short) domain_b.length;
        doff = 72;

        ulen = (short) user_b.length;
        uoff = 72 + dlen;

        lmlen = (short) lm_response.length;
        lmoff = 72 + dlen + ulen + hlen;

        ntlmlen = (short) ntlm_response.length;
        ntlmoff = 72 + dlen + ulen + hlen + lmlen;

        /* build the message */
        type3msg = new byte[72 + dlen + ulen + hlen + lmlen + ntlmlen];

        /* signature */
        type3msg[0] = (byte) 'N';
        type3msg[1] = (byte) 'T';
        type3msg[2] = (byte) 'L';
        type3msg[3] = (byte) 'M';
        type3msg[4] = (byte) 'S';
        type3msg[5] = (byte) 'S';
        type3msg[6] = (byte) 'P';
        type3msg[7] = (byte) 0;

        /* type */
        type3msg[8] = (byte) 3;
        type3msg[9] = (byte) 0;
        type3msg[10] = (byte) 0;
        type3msg[11] = (byte) 0;

        /* lan manager response */
        shortToLSBbytes(lmlen, type3msg, 12);
        shortToLSBbytes(lmlen, type3msg, 14);
        intToLSBbytes(lmoff, type3msg, 16);

        /* windows nt response */
        shortToLSBbytes(ntlmlen, type3msg, 20);
        shortToLSBbytes(ntlmlen, type3msg, 22);
        intToLSBbytes(ntlmoff, type3msg, 24);

        /* domain */
        shortToLSBbytes((short) domain_b.length, type3msg, 28);
        shortToLSBbytes((short) domain_b.length, type3msg, 30);
        intToLSBbytes(doff, type3msg, 32);

        /* user */
        shortToLSBbytes((short) user_b.length, type3msg, 36);
        shortToLSBbytes((short) user_b.length, type3msg, 38);
        intToLSBbytes(uoff, type3msg, 40);

        /* host */
        shortToLSBbytes((short) host_b.length, type3msg, 44);
        shortToLSBbytes((short) host_b.length, type3msg, 46);
        intToLSBbytes(hoff, type3msg, 48);

        // Only flags present in both Type 1 and Type 2 are echoed, at offset 60.
        intToLSBbytes(t2flags & t1flags, type3msg, 60);

        /* domain, user, host, lmresponse, ntlmresponse */
        System.arraycopy(domain_b, 0, type3msg, 72, domain_b.length);
        System.arraycopy(user_b, 0, type3msg, 72 + domain_b.length, user_b.length);
        System.arraycopy(host_b, 0, type3msg, 72 + domain_b.length + user_b.length, host_b.length);
        // The copies use the same offset sums as the header fields, so the payload and the
        // security buffers agree.
        System.arraycopy(lm_response, 0, type3msg, 72 + domain_b.length + user_b.length + hlen, lmlen);
        System.arraycopy(ntlm_response, 0, type3msg, 72 + domain_b.length + user_b.length + hlen + lmlen, ntlmlen);

        return true;
    }

    private byte[] calcLMresponse() throws Exception {
        // Uses the challenge parsed from Type 2, which is null until parseType2Msg has run.
        return Responses.getLMResponse(password, challenge);
    }

    private byte[] calcNTresponse() throws Exception {
        return Responses.getNTLMResponse(password, challenge);
    }

    /**
     * Rebuilds Type 1 from the stored fields, so repeated calls return the same string.
     */
    public String generateType1Msg() throws Exception {
        calcType1Msg();
        return MyBase64.byteArrayToBase64(type1msg);
    }

    /**
     * Decodes the Base64 text and then parses it; false means a signature or type byte did not
     * match.
     */
    public boolean parseType2Msg(String type2message) throws Exception {
        return parseType2Msg(MyBase64.base64ToByteArray(type2message));
    }

    /**
     * The exception replaces calcType3Msg's false result, which comes only from a Type 2 that set
     * neither string-format flag.
     */
    public String generateType3Msg() throws Exception {
        if (!calcType3Msg()) {
            throw new Exception("bad T2 message, don't know which string type to use");
        }
        return MyBase64.byteArrayToBase64(type3msg);
    }

    /**
     * Stateless response calculators; each takes the 8-byte server challenge, and the v2 and
     * session variants also take a client challenge.
     */
    public static class Responses {
        public static byte[] getLMResponse(String password, byte[] challenge) throws Exception {
            // LM response: the DES-based lmHash of the password, spread over three keys by
            // lmResponse.
            return lmResponse(lmHash(password), challenge);
        }

        public static byte[] getNTLMResponse(String password, byte[] challenge) throws Exception {
            // The same three-key DES step as the LM response, keyed by the MD4-based hash instead.
            return lmResponse(ntlmHash(password), challenge);
        }

        public static byte[] getNTLMv2Response(String target, String user, String password, byte[] targetInfo, byte[] challenge, byte[] clientChallenge) throws Exception {
            // NTLMv2: HMAC-MD5 over the server challenge and a blob holding a timestamp, the
            // client challenge and the target info, followed by the blob itself.
            byte[] ntlmv2hash = ntlmv2Hash(target, user, password);
            byte[] blob = createBlob(targetInfo, clientChallenge);
            return lmv2Response(ntlmv2hash, blob, challenge);
        }

        public static byte[] getLMv2Response(String target, String user, String password, byte[] challenge, byte[] clientChallenge) throws Exception {
            byte[] ntlmv2hash = ntlmv2Hash(target, user, password);
            // LMv2 uses the client challenge itself as client data, so an 8-byte client challenge
            // gives 16 MAC bytes plus 8, which is 24.
            return lmv2Response(ntlmv2hash, clientChallenge, challenge);
        }

        public static byte[] getNTLM2SessionResponse(String password, byte[] challenge, byte[] clientChallenge) throws Exception {
            byte[] ntlmHash = ntlmHash(password);
            // The first 8 bytes of MD5 over the server challenge and then the client challenge
            // take the place of the server challenge in the three-key DES step.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(challenge);
            messageDigest.update(clientChallenge);
            byte[] digest = messageDigest.digest();
            byte[] sessionHash = new byte[8];
            System.arraycopy(digest, 0, sessionHash, 0, 8);
            return lmResponse(ntlmHash, sessionHash);
        }

        private static byte[] lmHash(String password) throws Exception {
            // The password is uppercased, ASCII-encoded, then cut or zero-padded to 14 bytes;
            // characters beyond the fourteenth do not affect the hash.
            byte[] pw = password.toUpperCase().getBytes("US-ASCII");
            int len = Math.min(pw.length, 14);
            byte[] key = new byte[14];
            System.arraycopy(pw, 0, key, 0, len);

            // Bytes 0..6 and 7..13 each become a DES key.
            Key lowKey = createDESKey(key, 0);
            Key highKey = createDESKey(key, 7);
            // Each key encrypts this fixed 8-byte string; NoPadding needs exactly one 8-byte
            // block.
            byte[] magic = "KGS!@#$%".getBytes("US-ASCII");
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            byte[] encrypted;

            // Mode 1 is Cipher.ENCRYPT_MODE.
            des.init(1, lowKey);
            encrypted = des.doFinal(magic);
            byte[] lowHash = encrypted;

            des.init(1, highKey);
            encrypted = des.doFinal(magic);
            byte[] highHash = encrypted;

            // The 16-byte hash is the low-key block followed by the high-key block.
            byte[] lmHash = new byte[16];
            System.arraycopy(lowHash, 0, lmHash, 0, 8);
            System.arraycopy(highHash, 0, lmHash, 8, 8);

            return lmHash;
        }

        private static byte[] ntlmHash(String password) throws Exception {
            // MD4 runs over the UTF-16LE password bytes, without uppercasing.
            byte[] data = password.getBytes("UnicodeLittleUnmarked");
            MD4 md4 = new MD4();
            md4.engineUpdate(data, 0, data.length);
            return md4.engineDigest();
        }

        private static byte[] ntlmv2Hash(String target, String user, String password) throws Exception {
            byte[] ntlmHash = ntlmHash(password);
            // Only the user and target are uppercased; the password goes through ntlmHash as
            // given, and that hash keys HMAC-MD5 over the identity bytes.
            String identity = user.toUpperCase() + target.toUpperCase();
            byte[] data = identity.getBytes("UnicodeLittleUnmarked");
            return hmacMD5(data, ntlmHash);
        }

        private static byte[] lmResponse(byte[] hash, byte[] challenge) throws Exception {
            // The 16-byte hash is zero-padded to 21 bytes so it splits into three 7-byte DES keys
            // at 0, 7 and 14; the last key holds hash bytes 14 and 15 plus five zeros.
            byte[] hashPadded = new byte[21];
            System.arraycopy(hash, 0, hashPadded, 0, 16);

            Key key1 = createDESKey(hashPadded, 0);
            Key key2 = createDESKey(hashPadded, 7);
            Key key3 = createDESKey(hashPadded, 14);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            byte[] response1;
            byte[] response2;
            byte[] response3;

            // The challenge must be exactly 8 bytes, one DES block without padding; the three
            // 8-byte outputs make the 24-byte response.
            des.init(1, key1);
            response1 = des.doFinal(challenge);

            des.init(1, key2);
            response2 = des.doFinal(challenge);

            des.init(1, key3);
            response3 = des.doFinal(challenge);

            byte[] response = new byte[24];
            System.arraycopy(response1, 0, response, 0, 8);
            System.arraycopy(response2, 0, response, 8, 8);
            System.arraycopy(response3, 0, response, 16, 8);

            return response;
        }

        /* HMAC-MD5 over the server challenge and the client data, keyed with the
           given hash, followed by the client data.
        */
        private static byte[] lmv2Response(byte[] hash, byte[] clientData, byte[] challenge) throws Exception {
            byte[] data = new byte[challenge.length + clientData.length];
            System.arraycopy(challenge, 0, data, 0, challenge.length);
            System.arraycopy(clientData, 0, data, challenge.length, clientData.length);
            byte[] mac = hmacMD5(data, hash);
            // The result length is 16 MAC bytes plus the client data length.
            byte[] lmv2Response = new byte[mac.length + clientData.length];
            System.arraycopy(mac, 0, lmv2Response, 0, mac.length);
            System.arraycopy(clientData, 0, lmv2Response, mac.length, clientData.length);

            return lmv2Response;
        }

        private static byte[] createBlob(byte[] targetInfo, byte[] challenge) {
            // Blob layout: signature, 4 zero bytes, 8-byte timestamp, client challenge, 4 zero
            // bytes, target info, 4 zero bytes; with an 8-byte challenge the blob is 32 bytes plus
            // the target info length.
            byte[] blobSignature = {
                (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00
            };
            byte[] reserved = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            };
            byte[] unknown1 = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            };
            byte[] unknown2 = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
            };
            // milliseconds since 1601-01-01, in 100ns units
            long temp = System.currentTimeMillis();
            temp += 11644473600000L;
            temp *= 10000;
            byte[] timestamp = new byte[8];
            int i = 0;

            // Writes the 64-bit timestamp lowest byte first; the unsigned shift brings each next
            // byte down.
            while (i < 8) {
                timestamp[i] = (byte) temp;
                temp = temp >>> 8;
                i++;
            }

            int blobLength = blobSignature.length + reserved.length + timestamp.length + challenge.length + unknown1.length + targetInfo.length + unknown2.length;
            byte[] blob = new byte[blobLength];
            int index = 0;

            System.arraycopy(blobSignature, 0, blob, index, blobSignature.length);
            index += blobSignature.length;

            System.arraycopy(reserved, 0, blob, index, reserved.length);
            index += reserved.length;

            System.arraycopy(timestamp, 0, blob, index, timestamp.length);
            index += timestamp.length;

            System.arraycopy(challenge, 0, blob, index, challenge.length);
            index += challenge.length;

            System.arraycopy(unknown1, 0, blob, index, unknown1.length);
            index += unknown1.length;

            System.arraycopy(targetInfo, 0, blob, index, targetInfo.length);
            index += targetInfo.length;

            System.arraycopy(unknown2, 0, blob, index, unknown2.length);

            return blob;
        }

        private static byte[] hmacMD5(byte[] data, byte[] key) throws Exception {
            // HMAC-MD5 with a 64-byte block: the key is XORed into pads of 0x36 and 0x5C, then MD5
            // of ipad plus data, then MD5 of opad plus that inner hash; the key must be at most 64
            // bytes, and callers pass 16-byte hashes.
            byte[] ipad = new byte[64];
            byte[] opad = new byte[64];
            int i;
            i = 0;

            while (i < 64) {
                ipad[i] = (byte) 0x36;
                opad[i] = (byte) 0x5C;
                ++i;
            }

            // Pad bytes past the key length keep their fill values, which is the same as
            // zero-padding the key.
            i = key.length - 1;

            while (i >= 0) {
                ipad[i] ^= key[i];
                opad[i] ^= key[i];
                --i;
            }

            int length = ipad.length + data.length;
            byte[] content = new byte[length];
            System.arraycopy(ipad, 0, content, 0, ipad.length);
            System.arraycopy(data, 0, content, ipad.length, data.length);
            // One MessageDigest serves both passes, because digest() resets it.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hash1 = messageDigest.digest(content);
            content = new byte[opad.length + hash1.length];
            System.arraycopy(opad, 0, content, 0, opad.length);
            System.arraycopy(hash1, 0, content, opad.length, hash1.length);

            return messageDigest.digest(content);
        }

        /**
         * Spreads 56 bits from the 7 bytes at offset across 8 bytes, 7 bits each in the high
         * positions, leaving bit 0 of each byte for parity.
         */
        private static Key createDESKey(byte[] bytes, int offset) {
            byte[] des70bit = new byte[7];
            System.arraycopy(bytes, offset, des70bit, 0, des70bit.length);

            byte[] desMarkup = new byte[8];
            desMarkup[0] = des70bit[0];
            // Byte 1 takes the low bit of source byte 0 as its top bit and the top 7 bits of
            // source byte 1 below it; the 0xFF mask stops sign extension in the right shift.
            desMarkup[1] = (byte)(des70bit[0] << 7 | (des70bit[1] & 0xFF) >>> 1);
            desMarkup[2] = (byte)(des70bit[1] << 6 | (des70bit[2] & 0xFF) >>> 2);
            desMarkup[3] = (byte)(des70bit[2] << 5 | (des70bit[3] & 0xFF) >>> 3);
            desMarkup[4] = (byte)(des70bit[3] << 4 | (des70bit[4] & 0xFF) >>> 4);
            desMarkup[5] = (byte)(des70bit[4] << 3 | (des70bit[5] & 0xFF) >>> 5);
            desMarkup[6] = (byte)(des70bit[5] << 2 | (des70bit[6] & 0xFF) >>> 6);
            desMarkup[7] = (byte)(des70bit[6] << 1);

            oddParity(desMarkup);

            return new SecretKeySpec(desMarkup, "DES");
        }

        /**
         * Sets bit 0 so each byte has an odd number of one bits: the XOR of bits 7..1 is 0 for an
         * even count, which calls for a 1. Example: 0x00 becomes 0x01, while 0xFE, with seven
         * ones, stays 0xFE.
         */
        private static void oddParity(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                boolean needsParity = (((b >>> 7) ^ (b >>> 6) ^ (b >>> 5) ^ (b >>> 4) ^
                    (b >>> 3) ^ (b >>> 2) ^ (b >>> 1)) & 0x01) == 0;

                if (needsParity) {
                    bytes[i] |= (byte) 0x01;
                }
                else {
                    bytes[i] &= (byte) 0xFE;
                }
            }
        }
    }
}
