package de.priritor;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Misc {
    //stuff that does not really fit anywhere else

    static final int SERVERSOCKETS_START = 60000;
    static final int SERVERSOCKETS_END = 64999;
    static final int SERVERSOCKETS_TRIES = 100;
    static FieldFormatter ff2;
    private static final Random randomGenerator;
    static FieldFormatter ff3 = null;
    private static boolean ff3Swedish = false;
    static FieldFormatter ff1 = null;
    private static boolean ff1Swedish = false;
    static final char[] hexchar = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static final HashMap<String, byte[]> hex2byte_cache = new HashMap();
    static final ArrayList<InetAddress> allLocalIPs = new ArrayList();
    static final ArrayList<Inet4Address> allLocalIPsv4 = new ArrayList();
    static final ArrayList<Inet6Address> allLocalIPsv6 = new ArrayList();

    public static int randomInt() {
        return Misc.randomGenerator.nextInt();
    }

    public static float randomFloat() {
        return Misc.randomGenerator.nextFloat();
    }

    public static int randomInt(int max) {
        return Misc.randomGenerator.nextInt(max);
    }

    public static void nextRandomBytes(byte[] pBytes) {
        Misc.randomGenerator.nextBytes(pBytes);
    }

    public static String randomWord(int min, int max, boolean bFirstCharUpperCase) {
        StringBuilder result = new StringBuilder(max);
        int end = min;
        if (max > min) {
            end += (Misc.randomGenerator.nextInt() & Integer.MAX_VALUE) % (max - min);
        }

        for(int i = end; i > 0; --i) {
            char c = (char)((Misc.randomGenerator.nextInt() & Integer.MAX_VALUE) % 26 + 97);
            if (bFirstCharUpperCase) {
                c = Character.toUpperCase(c);
                bFirstCharUpperCase = false;
            }

            result.append(c);
        }

        return result.toString();
    }

    public static String removeLeadingWhitespace(String pString) {
        int start = 0;

        int end;
        for(end = pString.length(); start < end && Character.isWhitespace(pString.charAt(start)); ++start) {
        }

        return start > 0 ? pString.substring(start) : pString;
    }

    public static String removeTrailingWhitespace(String pString) {
        int end = pString.length();

        int start = end - 1;
        while(start >= 0 && Character.isWhitespace(pString.charAt(start))) {
            --start;
        }

        if (start < end) {
            pString = pString.substring(0, start + 1);
        }

        return pString;
    }

    public static String removeFramingWhitespace(String pString) {
        return removeTrailingWhitespace(removeLeadingWhitespace(pString));
    }

    public static String[] StringSplitWhitespace(String s, int maxEntries) {
        int len = s.length();
        int countEntries = 0;
        int i;
        for(i = 0; i < len; ++i) {
            if (Character.isWhitespace(s.charAt(i))) {
                do {
                    ++i;
                } while(i < len && Character.isWhitespace(s.charAt(i)));

                if (i < len) {
                    ++countEntries;
                }
            }
        }

        ++countEntries;
        if (maxEntries != 0 && countEntries > maxEntries) {
            countEntries = maxEntries;
        }

        String[] result = new String[countEntries];
        i = 0;

        for(countEntries = 0; countEntries < result.length; ++countEntries) {
            int hit;
            if (countEntries == result.length - 1) {
                for(hit = len - 1; hit > i && Character.isWhitespace(s.charAt(hit)); --hit) {
                }

                result[countEntries] = s.substring(i, hit + 1);
            } else {
                for(hit = i; hit < len && !Character.isWhitespace(s.charAt(hit)); ++hit) {
                }

                result[countEntries] = s.substring(i, hit);

                while(hit < len && Character.isWhitespace(s.charAt(hit))) {
                    ++hit;
                }

                i = hit;
            }
        }

        return result;
    }

    public static String[] StringSplitWhitespace(String s) {
        return StringSplitWhitespace(s, 0);
    }

    public static String[] StringSplit(String s, char ch, int maxEntries) {
        if (s == null) {
            return null;
        } else {
            int len = s.length();
            int countEntries = 0;
            int i;
            for(i = 0; i < len; ++i) {
                if (s.charAt(i) == ch) {
                    ++countEntries;
                }
            }

            ++countEntries;
            if (maxEntries != 0 && countEntries > maxEntries) {
                countEntries = maxEntries;
            }

            String[] result = new String[countEntries];
            i = -1;

            for(int j = 0; j < result.length; ++j) {
                int start = i + 1;
                if (j == result.length - 1) {
                    i = len;
                } else {
                    i = s.indexOf(ch, start);
                }

                result[j] = s.substring(start, i);
            }

            return result;
        }
    }

    public static String[] StringSplit(String s, char ch) {
        return StringSplit(s, ch, 0);
    }

    public static String[] StringSplit(String s, String regex, int limit) {
        Pattern pattern = Pattern.compile(regex);
        return pattern.split(s, limit);
    }

    public static String[] StringSplit(String s, String regex) {
        return StringSplit(s, regex, 0);
    }

    public static String StringRemoveLinefeeds(String pText) {
        if (pText == null) {
            return null;
        } else {
            int len = pText.length();
            StringBuilder result = new StringBuilder(len);

            int nl;
            int start = 0;
            while((nl = pText.indexOf('\n', start)) >= 0) {
                result.append(pText.substring(start, nl));
                if (nl > 0 && !Character.isWhitespace(pText.charAt(nl - 1))) {
                    result.append(' ');
                }

                start = nl;

                while(start < len && pText.charAt(start) == '\n') {
                    ++start;
                }
            }

            result.append(pText.substring(start));
            return result.toString();
        }
    }

    public static String StringRemoveHTMLTags(String pText) {
        if (pText == null) {
            return null;
        } else {
            int len = pText.length();
            StringBuilder result = new StringBuilder(len);
            int end = 0;

            while(end < len) {
                int tagStart = pText.indexOf('<', end);
                if (tagStart < 0) {
                    result.append(pText.substring(end));
                    break;
                }

                result.append(pText.substring(end, tagStart));
                end = pText.indexOf('>', tagStart);
                if (end < 0) {
                    break;
                }

                ++end;
            }

            return result.toString();
        }
    }

    public static String StringSplitIntoChunks(String pText, int nChunkSize, String pSeparator) {
        int len = pText.length();
        StringBuilder result = new StringBuilder();
        int start = 0;

        while(start < len) {
            if (result.length() != 0) {
                result.append(pSeparator);
            }

            int end = start + nChunkSize;
            if (end > len) {
                end = len;
            }

            result.append(pText.substring(start, end));
            start = end;
        }

        return result.toString();
    }

    public static int extractInt(String s) {
        return extractInt(s, 0);
    }

    public static int extractInt(String s, int startIndex) {
        int len = s.length();
        return extractInt(s, startIndex, len);
    }

    public static int extractInt(String s, int i, int end) {
        int result = 0;
        if (s != null && s.length() > i) {
            char ch = s.charAt(i);
            boolean bMinus = false;
            if (ch == '-') {
                bMinus = true;
                if (++i < end) {
                    ch = s.charAt(i);
                }
            }

            while(i < end && ch >= '0' && ch <= '9') {
                result *= 10;
                result += ch - 48;
                ++i;
                if (i < end) {
                    ch = s.charAt(i);
                }
            }

            if (bMinus) {
                result = -result;
            }
        }

        return result;
    }

    public static int extractInt(byte[] ab, int i, int end) {
        byte ch = ab[i];
        boolean bMinus = false;
        if (ch == 45) {
            bMinus = true;
            if (++i < end) {
                ch = ab[i];
            }
        }

        int result = 0;

        while(i < end && ch >= 48 && ch <= 57) {
            result *= 10;
            result += ch - 48;
            ++i;
            if (i < end) {
                ch = ab[i];
            }
        }

        if (bMinus) {
            result = -result;
        }

        return result;
    }

    public static int extractIntFromHex(String pText) {
        int len = pText.length();
        int result = 0;

        for(int i = 0; i < len; ++i) {
            byte b = unhex(pText.charAt(i));
            if (b < 0) {
                break;
            }

            result = result << 4 | b;
        }

        return result;
    }

    public static long extractLong(String s) {
        return extractLong(s, 0);
    }

    public static long extractLong(String s, int startIndex) {
        int len = s.length();
        return extractLong(s, startIndex, len);
    }

    public static long extractLong(String s, int i, int end) {
        long result = 0L;
        char ch = s.charAt(i);
        boolean bMinus = false;
        if (ch == 45) {
            bMinus = true;
            if (++i < end) {
                ch = s.charAt(i);
            }
        }

        while(i < end && ch >= 48 && ch <= 57) {
            result *= 10L;
            result += ch - 48;
            ++i;
            if (i < end) {
                ch = s.charAt(i);
            }
        }

        if (bMinus) {
            result = -result;
        }

        return result;
    }

    public static long extractLong(byte[] ab, int i, int end) {
        byte ch = ab[i];
        long result = 0L;
        boolean bMinus = false;
        if (ch == 45) {
            bMinus = true;
            if (++i < end) {
                ch = ab[i];
            }
        }

        while(i < end && ch >= 48 && ch <= 57) {
            result *= 10L;
            result += ch - 48;
            ++i;
            if (i < end) {
                ch = ab[i];
            }
        }

        if (bMinus) {
            result = -result;
        }

        return result;
    }

    public static float extractFloat(String pText) {
        return extractFloat(pText, 0);
    }

    public static float extractFloat(String pText, int start) {
        int len = pText.length();
        return extractFloat(pText, start, len);
    }

    public static float extractFloat(String pText, int start, int len) {
        return (float)extractDouble(pText, start, len);
    }

    public static double extractDouble(String pText) {
        return extractDouble(pText, 0);
    }

    public static double extractDouble(String pText, int start) {
        int len = pText.length();
        return extractDouble(pText, start, len);
    }

    public static double extractDouble(String pText, int start, int len) {
        boolean bDecimalPt = false;
        boolean bExp = false;
        boolean bSign = false;

        while(start < len) {
            char ch = pText.charAt(start);
            if (ch != ' ' && ch != '\t') {
                break;
            }

            ++start;
        }

        if (start >= len) {
            return 0.0D;
        } else {
            char ch = pText.charAt(start);
            int end;
            if (ch != '-' && ch != '+') {
                end = start;
            } else {
                end = start + 1;
            }

            while(true) {
                while(end < len) {
                    char ch1 = pText.charAt(end);
                    if (ch1 >= '0' && ch1 <= '9') {
                        ++end;
                    } else if (ch1 == '.' && !bDecimalPt) {
                        ++end;
                        bDecimalPt = true;
                    } else if ((ch1 == 'e' || ch1 == 'E') && !bExp) {
                        ++end;
                        bExp = true;
                    } else {
                        if (ch1 != '-' && ch1 != '+' || !bExp || bSign || pText.charAt(end - 1) != 'e' && pText.charAt(end - 1) != 'E') {
                            if (start != 0 || end < len) {
                                pText = pText.substring(start, end);
                            }

                            return Double.parseDouble(pText);
                        }

                        ++end;
                        bSign = true;
                    }
                }

                if (start != 0 || end < len) {
                    pText = pText.substring(start, end);
                }

                return Double.parseDouble(pText);
            }
        }
    }

    public static boolean extractBoolean(String pText) {
        return extractBoolean(pText, 0);
    }

    public static boolean extractBoolean(String pText, int start) {
        int len = pText.length();
        return extractBoolean(pText, start, len);
    }

    public static boolean extractBoolean(String pText, int start, int len) {
        if (len <= start) {
            return false;
        } else {
            if (len < pText.length() || start != 0) {
                pText = pText.substring(start, len);
            }

            if (pText.contains("true")) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static String join(String delim, String[] pArray) {
        return join(delim, pArray, 0);
    }

    public static String join(String delim, String[] pArray, int offset) {
        if (pArray == null) {
            return "(null)";
        } else if (pArray.length <= offset) {
            return "";
        } else {
            int i = 0;

            int len;
            for(len = offset; len < pArray.length; ++len) {
                i += pArray[len].length();
            }

            len = delim.length();
            i += len * (pArray.length - 1 - offset);
            if (i < 0) {
                i = 16;
            }

            StringBuilder result = new StringBuilder(i);

            for(i = offset; i < pArray.length; ++i) {
                if (i > offset) {
                    result.append(delim);
                }

                result.append(pArray[i]);
            }

            return result.toString();
        }
    }

    public static String join(String delim, List<String> pList) {
        if (pList == null) {
            return "(null)";
        } else if (pList.isEmpty()) {
            return "";
        } else {
            int i = 0;

            int len;
            for(len = 0; len < pList.size(); ++len) {
                i += pList.get(len).length();
            }

            len = delim.length();
            i += len * (pList.size() - 1);
            if (i < 0) {
                i = 16;
            }

            StringBuilder result = new StringBuilder(i);

            for(i = 0; i < pList.size(); ++i) {
                if (i > 0) {
                    result.append(delim);
                }

                result.append(pList.get(i));
            }

            return result.toString();
        }
    }

    public static int count(String s, char c) {
        if (s == null) {
            return 0;
        } else {
            int len = s.length();
            int result = 0;

            for(int i = 0; i < len; ++i) {
                if (s.charAt(i) == c) {
                    ++result;
                }
            }

            return result;
        }
    }

    public static boolean containsNonASCII(String s) {
        int len = s.length();

        for(int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch < ' ' || ch > '~') {
                return true;
            }
        }

        return false;
    }

    public static String foldLines(String pText, int nMaxLineLength, int nSpaceIntend) {
        int len = pText.length();
        StringBuilder result = new StringBuilder(len + 32);
        int start = 0;

        while(start < len) {
            if (start != 0 && nSpaceIntend > 0) {
                result.append(System.getProperty("line.separator"));

                for(int i = 0; i < nSpaceIntend; ++i) {
                    result.append(' ');
                }
            }

            int end = start + nMaxLineLength;
            end = Math.min(end, len);
            result.append(pText.substring(start, end));
            start = end;
        }

        return result.toString();
    }

    public static boolean looksLikeIP(String pIP) {
        if (pIP == null) {
            return false;
        } else {
            String[] stringParts = StringSplit(pIP, '.', 5);
            if (stringParts.length != 4) {
                return false;
            } else {
                for(int part = 0; part < 4; ++part) {
                    String stringPart = stringParts[part];
                    int size = stringPart.length();
                    if (size >= 1 && size <= 3) {
                        if (size == 3 && stringPart.charAt(0) > '2') {
                            return false;
                        }

                        for(int i = 0; i < size; ++i) {
                            char ch = stringPart.charAt(i);
                            if (ch < '0' || ch > '9') {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    public static int extractIP(String pIP) {
        if (pIP == null) {
            return 0;
        } else {
            int bytesInStringRemaining = 4;
            int len = pIP.length();
            int ipgrow = 0;
            int i = 0;

            while(bytesInStringRemaining > 0 && i < len) {
                int num = extractInt(pIP, i, len);
                if (num >= 0 && num <= 255) {
                    ipgrow = ipgrow << 8 | num & 255;
                    --bytesInStringRemaining;
                    if (bytesInStringRemaining > 0) {
                        while(i < len && pIP.charAt(i) != '.') {
                            ++i;
                        }

                        ++i;
                    }
                } else {
                    return 0;
                }
            }

            return ipgrow;
        }
    }

    public static int ensureNetworkByteOrder(int i) {
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            return i;
        } else {
            int b = i >> 24 & 255;
            int c = i >> 8 & '\uff00';
            int d = i << 8 & 16711680;
            int a = (i & 255) << 24;
            return a | b | c | d;
        }
    }

    public static String intToIP(int i) {
        StringBuilder result = new StringBuilder(16);
        int mask = -16777216;

        for(int bits = 24; bits >= 0; bits -= 8) {
            int part = (mask & i) >> bits & 255;
            result.append(part);
            if (bits > 0) {
                result.append('.');
            }

            mask >>= 8;
        }

        return result.toString();
    }

    public static int IPToInt(String s) {
        String[] digits = StringSplit(s, '.');
        if (digits.length != 4) {
            return 0;
        } else {
            int result = 0;

            for(int i = 0; i < 4; ++i) {
                result <<= 8;
                int q = extractInt(digits[i]);
                if (q < 0 || q > 255) {
                    return 0;
                }

                result |= q & 255;
            }

            return result;
        }
    }

    public static String VLSMToMask(int bits) {
        if (bits >= 0 && bits <= 32) {
            long mask = 4294967295L;
            mask <<= 32 - bits;
            mask &= 4294967295L;
            return intToIP((int)mask);
        } else {
            return null;
        }
    }

    public static boolean extractQuadrupel(String pIP, byte[] pResultBuffer, int nOffset) {
        if (pIP == null) {
            return false;
        } else {
            int bytesInStringRemaining = 4;
            int len = pIP.length();
            int i = 0;

            while(bytesInStringRemaining > 0 && i < len) {
                int q = extractInt(pIP, i, len);
                if (q < 0 || q > 255) {
                    return false;
                }

                pResultBuffer[nOffset++] = (byte)q;
                --bytesInStringRemaining;
                if (bytesInStringRemaining > 0) {
                    while(i < len && pIP.charAt(i) != '.') {
                        ++i;
                    }

                    ++i;
                }
            }

            return bytesInStringRemaining == 0;
        }
    }

    public static byte[] IPDottedToBytes(String pIP) {
        if (pIP == null) {
            return null;
        } else {
            byte[] resultBuffer = new byte[4];
            return !extractQuadrupel(pIP, resultBuffer, 0) ? null : resultBuffer;
        }
    }

    public static boolean IPDottedToBytes(String pIP, byte[] pResultBuffer, int nOffset) {
        return pIP == null ? false : extractQuadrupel(pIP, pResultBuffer, nOffset);
    }

    public static String IPBytesToDotted(byte[] pIP) {
        return IPBytesToDotted(pIP, 0);
    }

    public static String IPBytesToDotted(byte[] pIP, int nOffset) {
        return pIP.length - nOffset < 4 ? null : String.valueOf(pIP[nOffset] + 256 & 255) + "." + (pIP[nOffset + 1] + 256 & 255) + "." + (pIP[nOffset + 2] + 256 & 255) + "." + (pIP[nOffset + 3] + 256 & 255);
    }

    public static byte[] IPIntToBytes(int ip) {
        byte[] result = new byte[4];
        int mask = -16777216;
        int bits = 24;

        int i;
        for(i = 0; bits >= 0; ++i) {
            int part = (mask & ip) >> bits & 255;
            result[i] = (byte)part;
            bits -= 8;
            mask >>= 8;
        }

        return result;
    }

    public static boolean looksLikeHostName(String pHostName) {
        if (pHostName == null) {
            return false;
        } else if (pHostName.length() > 255) {
            return false;
        } else {
            String[] hostnameParts = StringSplit(pHostName, '.');
            Pattern p1 = Pattern.compile("[a-zA-Z0-9][-a-zA-Z0-9]*[a-zA-Z0-9]");
            Pattern p2 = Pattern.compile("[a-zA-Z0-9]");

            for(String hostnamePart : hostnameParts) {
                int size = hostnamePart.length();
                if (size >= 1 && size <= 63) {
                    Matcher m1 = p1.matcher(hostnamePart);
                    if (!m1.matches()) {
                        Matcher m2 = p2.matcher(hostnamePart);
                        if (!m2.matches()) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }

            p1 = Pattern.compile("[a-zA-Z]*");
            Matcher m = p1.matcher(hostnameParts[hostnameParts.length - 1]);
            return m.matches();
        }
    }

    public static byte[] longToBytes(long x) {
        byte[] bytes = new byte[8];
        longToBytes(x, bytes, 0);
        return bytes;
    }

    public static void longToBytes(long x, byte[] bytes, int nOffset) {
        bytes[nOffset + 0] = (byte)((int)(x >> 56 & 255L));
        bytes[nOffset + 1] = (byte)((int)(x >> 48 & 255L));
        bytes[nOffset + 2] = (byte)((int)(x >> 40 & 255L));
        bytes[nOffset + 3] = (byte)((int)(x >> 32 & 255L));
        bytes[nOffset + 4] = (byte)((int)(x >> 24 & 255L));
        bytes[nOffset + 5] = (byte)((int)(x >> 16 & 255L));
        bytes[nOffset + 6] = (byte)((int)(x >> 8 & 255L));
        bytes[nOffset + 7] = (byte)((int)(x & 255L));
    }

    public static long bytesToLong(byte[] bytes) {
        return bytesToLong(bytes, 0);
    }

    public static long bytesToLong(byte[] bytes, int nOffset) {
        long l1 = (long)(bytes[nOffset + 0] & 255) << 56;
        l1 |= ((long)(bytes[nOffset + 1] & 255) << 48);
        l1 |= ((long)(bytes[nOffset + 2] & 255) << 40);
        l1 |= ((long)(bytes[nOffset + 3] & 255) << 32);
        l1 |= ((long)(bytes[nOffset + 4] & 255) << 24);
        l1 |= ((long)(bytes[nOffset + 5] & 255) << 16);
        l1 |= ((long)(bytes[nOffset + 6] & 255) << 8);
        l1 |= (long)(bytes[nOffset + 7] & 255);
        return l1;
    }

    public static void intToBytes(int x, byte[] bytes, int nOffset) {
        bytes[nOffset + 0] = (byte)(x >> 24 & 255);
        bytes[nOffset + 1] = (byte)(x >> 16 & 255);
        bytes[nOffset + 2] = (byte)(x >> 8 & 255);
        bytes[nOffset + 3] = (byte)(x & 255);
    }

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    public static int bytesToInt(byte[] bytes, int nOffset) {
        int l1 = (bytes[nOffset + 0] & 255) << 24;
        l1 |= (bytes[nOffset + 1] & 255) << 16;
        l1 |= (bytes[nOffset + 2] & 255) << 8;
        l1 |= bytes[nOffset + 3] & 255;
        return l1;
    }

    public static void shortToBytes(short x, byte[] bytes, int nOffset) {
        bytes[nOffset + 0] = (byte)(x >> 8 & 255);
        bytes[nOffset + 1] = (byte)(x & 255);
    }

    public static short bytesToShort(byte[] bytes) {
        return bytesToShort(bytes, 0);
    }

    public static short bytesToShort(byte[] bytes, int nOffset) {
        short l1 = (short)((short)bytes[nOffset + 0] & 255);
        l1 = (short)(l1 << 8);
        l1 = (short)(l1 | (short)bytes[nOffset + 1] & 255);
        return l1;
    }

    public static String numberformatter(long bignum, int fixedLen, String extracharonzero, boolean swedish) {
        return numberformatter(bignum, fixedLen, extracharonzero, swedish, (String)null);
    }

    public static String numberformatter_1024(long bignum, int fixedLen, String extracharonzero, boolean swedish) {
        return numberformatter_1024(bignum, fixedLen, extracharonzero, swedish, (String)null);
    }

    public static String numberformatter_1024(long bignum, int fixedLen, String extracharonzero, boolean swedish, String pSpecificUnit) {
        if (bignum == 0L && extracharonzero != null) {
            return stringformatter(extracharonzero, fixedLen);
        } else {
            int unit = 0;
            if ("k".equals(pSpecificUnit)) {
                unit = 1;
            } else if ("M".equals(pSpecificUnit)) {
                unit = 2;
            } else if ("G".equals(pSpecificUnit)) {
                unit = 3;
            }

            if (ff3 == null || ff3Swedish != swedish) {
                ff3 = new FieldFormatter(1024, '\u0000', '.', swedish);
                ff3Swedish = swedish;
            }

            return ff3.format(bignum, fixedLen, fixedLen, unit);
        }
    }

    public static String numberformatter(long bignum, int fixedLen, String extracharonzero, boolean swedish, String pSpecificUnit) {
        if (bignum == 0L && extracharonzero != null) {
            return stringformatter(extracharonzero, fixedLen);
        } else {
            int unit = 0;
            if ("k".equals(pSpecificUnit)) {
                unit = 1;
            } else if ("M".equals(pSpecificUnit)) {
                unit = 2;
            } else if ("G".equals(pSpecificUnit)) {
                unit = 3;
            }

            if (ff1 == null || ff1Swedish != swedish) {
                ff1 = new FieldFormatter(1000, '\u0000', '.', swedish);
                ff1Swedish = swedish;
            }

            return ff1.format(bignum, fixedLen, fixedLen, unit);
        }
    }

    public static String numberformatter(long bignum, int fixedLen, String extracharonzero) {
        return numberformatter(bignum, fixedLen, extracharonzero, false, (String)null);
    }

    public static String numberformatter(long bignum, int fixedLen, String extracharonzero, String pSpecificUnit) {
        return numberformatter(bignum, fixedLen, extracharonzero, false, pSpecificUnit);
    }

    public static String numberformatter(long bignum, int fixedLen) {
        if (ff2 == null) {
            ff2 = new FieldFormatter(1024, '\u0000', '.', false);
        }

        return ff2.format(bignum, fixedLen, fixedLen, 0);
    }

    public static String numberformatter(long bignum, int fixedLen, String specificUnit, int radix) {
        String result = null;
        boolean swedishStyled = false;
        FieldFormatter newFormatter = new FieldFormatter(radix, '\u0000', '.', swedishStyled);
        int unit = 0;
        if ("k".equals(specificUnit)) {
            unit = 1;
        } else if ("M".equals(specificUnit)) {
            unit = 2;
        } else if ("G".equals(specificUnit)) {
            unit = 3;
        }

        result = newFormatter.format(bignum, fixedLen, fixedLen, unit);
        return result;
    }

    public static String numberformatter(long bignum, int fixedLen, String specificUnit, int radix, String pRoundedPostfix) {
        String result = null;
        boolean swedishStyled = false;
        FieldFormatter newFormatter = new FieldFormatter(radix, '\u0000', '.', swedishStyled);
        newFormatter.setInset(pRoundedPostfix);
        int unit = 0;
        if ("k".equals(specificUnit)) {
            unit = 1;
        } else if ("M".equals(specificUnit)) {
            unit = 2;
        } else if ("G".equals(specificUnit)) {
            unit = 3;
        }

        result = newFormatter.format(bignum, fixedLen, fixedLen, unit);
        return result;
    }

    public static String numberformatter(double pFloatNum, int pWishedLength, int pWishedMaximumDigitsAfterDecimalPoint) {
        String s = Double.toString(pFloatNum);
        int decimalFirst = s.indexOf(46);
        int endIndex;
        if (decimalFirst >= 0 && pWishedMaximumDigitsAfterDecimalPoint > 0) {
            endIndex = decimalFirst + (pWishedMaximumDigitsAfterDecimalPoint + 1);
            if (endIndex < s.length()) {
                s = s.substring(0, endIndex);
            }
        }

        if (pWishedLength > 0 && s.length() > pWishedLength) {
            endIndex = pWishedLength < decimalFirst ? decimalFirst : pWishedLength;
            s = s.substring(0, endIndex);
        }

        return s;
    }

    public static String stringformatter(String s, int fixedLen) {
        if (s == null) {
            s = "(null)";
        }

        if (s.length() > fixedLen) {
            s = s.substring(0, fixedLen);
        } else if (s.length() < fixedLen) {
            StringBuilder result = new StringBuilder(fixedLen);
            result.append(s);

            while(result.length() < fixedLen) {
                result.append(' ');
            }

            s = result.toString();
        }

        return s;
    }

    public static String floatformatter(double pFloat, int pWishedLength, int nDigitsPost) {
        int nFactor = 1;
        if (nDigitsPost > 0) {
            nFactor = 10;

            for(int i = nDigitsPost - 1; i > 0; --i) {
                nFactor *= 10;
            }
        }

        double nFactorF = (double)nFactor;
        double nRoundDouble = 0.5D;
        double nMultipliedFloat = pFloat * nFactorF + nRoundDouble;
        long nRounded = (long)nMultipliedFloat;
        double nRoundedFloat = (double)nRounded;
        double nUnmultipliedFloat = nRoundedFloat / nFactorF;
        String resultingString = ((Double)nUnmultipliedFloat).toString();
        StringBuilder builder = new StringBuilder(resultingString);

        while(builder.length() < pWishedLength) {
            builder.insert(0, ' ');
        }

        if (builder.length() > pWishedLength) {
            builder.setLength(pWishedLength);
        }

        return builder.toString();
    }

    public static void hexdump(String comment, byte[] buffer) {
        int defaultLength = 0;
        if (buffer != null) {
            defaultLength = buffer.length;
        }

        hexdump(comment, buffer, defaultLength);
    }

    public static void hexdump(String comment, byte[] buffer, int len) {
        hexdump(comment, buffer, 0, len);
    }

    public static synchronized void hexdump(String comment, byte[] buffer, int start, int len) {
        if (comment != null) {
            System.out.println("-- " + comment);
        }

        if (buffer == null) {
            System.out.println("no data");
        } else {
            StringBuilder builder = new StringBuilder(128);

            for(int i = 0; i < len; i += 24) {
                int ri = start + i;
                int endIndex = i + 24;
                int endIndexInBytes = start + 0;
                if (endIndex < len) {
                    endIndexInBytes = ri + 24;
                } else {
                    endIndexInBytes = start + len;
                }

                appendHexDumpLine(builder, buffer, i, ri, endIndexInBytes, (String)null);
                System.out.print(builder.toString());
                builder.setLength(0);
            }

            System.out.flush();
        }
    }

    public static void appendHexInt(StringBuilder builder, int integer) {
        appendHexShort(builder, (short)(integer >> 16));
        appendHexShort(builder, (short)(integer & '\uffff'));
    }

    public static void appendHexShort(StringBuilder builder, short s) {
        appendHexByte(builder, (byte)(s >> 8));
        appendHexByte(builder, (byte)(s & 255));
    }

    public static void appendHexByte(StringBuilder builder, byte b) {
        builder.append(hexchar[b >> 4 & 15]);
        builder.append(hexchar[b & 15]);
    }

    public static void appendHexDump(StringBuilder builder, byte[] buffer, String pStringPrefix) {
        int defaultLength = 0;
        if (buffer != null) {
            defaultLength = buffer.length;
        }

        appendHexDump(builder, buffer, 0, defaultLength, pStringPrefix);
    }

    public static void appendHexDump(StringBuilder builder, byte[] buffer, int start, int len, String pStringPrefix) {
        if (buffer == null) {
            builder.append("(null)\n");
        } else {
            for(int i = 0; i < len; i += 24) {
                int ri = start + i;
                int endIndex = i + 24;
                int endIndexInBytes = start + 0;
                if (endIndex < len) {
                    endIndexInBytes = ri + 24;
                } else {
                    endIndexInBytes = start + len;
                }

                appendHexDumpLine(builder, buffer, i, ri, endIndexInBytes, pStringPrefix);
            }

        }
    }

    public static void appendHexString(StringBuilder pBuilder, byte[] pData, int pOffset, int pLen) {
        if (pData == null) {
            pBuilder.append("(null)");
        } else {
            for(int i = pOffset; i < pOffset + pLen; ++i) {
                appendHexByte(pBuilder, pData[i]);
            }

        }
    }

    static void appendHexDumpLine(StringBuilder builder, byte[] buffer, int i, int ri, int endIndexInBytes, String pStringPrefix) {
        if (pStringPrefix != null) {
            builder.append(pStringPrefix);
        }

        appendHexShort(builder, (short)(i & '\uffff'));

        int j;
        for(j = 0; j < 24; ++j) {
            if (j % 8 == 0) {
                builder.append(' ');
            }

            int idx24 = j + ri;
            if (idx24 < endIndexInBytes) {
                appendHexByte(builder, buffer[idx24]);
            } else {
                builder.append(' ');
                builder.append(' ');
            }
        }

        builder.append(' ');

        for(j = 0; j < 24; ++j) {
            int idx24 = j + ri;
            if (idx24 < endIndexInBytes) {
                char ch = (char)buffer[idx24];
                if (ch >= ' ' && ch <= '~') {
                    builder.append(ch);
                } else {
                    builder.append('.');
                }
            }
        }

        builder.append('\n');
    }

    public static byte unhex(char high, char low) {
        byte nHigh = unhex(high);
        byte nLow = unhex(low);
        byte result = (byte)(nHigh << 4 | nLow);
        return result;
    }

    public static byte[] unhexString(String pHexString) {
        int len = pHexString.length() / 2;
        byte[] result = new byte[len];

        for(int i = 0; i < len; ++i) {
            result[i] = unhex(pHexString.charAt(i * 2), pHexString.charAt(i * 2 + 1));
        }

        return result;
    }

    public static String hex(short s) {
        StringBuilder builder = new StringBuilder(8);
        appendHexByte(builder, (byte)(s >> 8));
        appendHexByte(builder, (byte)s);
        return builder.toString();
    }

    public static String hex(int integer) {
        StringBuilder builder = new StringBuilder(8);
        appendHexByte(builder, (byte)(integer >> 24));
        appendHexByte(builder, (byte)(integer >> 16));
        appendHexByte(builder, (byte)(integer >> 8));
        appendHexByte(builder, (byte)integer);
        return builder.toString();
    }

    public static String hex(long integer) {
        StringBuilder builder = new StringBuilder(8);
        appendHexByte(builder, (byte)((int)(integer >> 56)));
        appendHexByte(builder, (byte)((int)(integer >> 48)));
        appendHexByte(builder, (byte)((int)(integer >> 40)));
        appendHexByte(builder, (byte)((int)(integer >> 32)));
        appendHexByte(builder, (byte)((int)(integer >> 24)));
        appendHexByte(builder, (byte)((int)(integer >> 16)));
        appendHexByte(builder, (byte)((int)(integer >> 8)));
        appendHexByte(builder, (byte)((int)integer));
        return builder.toString();
    }

    public static String hex(byte singlebyte) {
        StringBuilder builder = new StringBuilder(2);
        appendHexByte(builder, singlebyte);
        return builder.toString();
    }

    public static String hex(byte[] bytearray) {
        return hex(bytearray, bytearray.length);
    }

    public static String hex(byte[] bytearray, int len) {
        return hex(bytearray, 0, len);
    }

    public static String hex(byte[] bytearray, int start, int len) {
        StringBuilder builder = new StringBuilder(len * 2);

        for(int i = 0; i < len; ++i) {
            builder.append(hex(bytearray[i + start]));
        }

        return builder.toString();
    }

    public static int find_bytes(byte[] pSearchForBytes, int nSearchForBytesStart, int nSearchForBytesEnd, byte[] pSearchinBytes, int nSearchinBytesStart, int nSearchinBytesEnd) {
        return find_bytes(pSearchForBytes, nSearchForBytesStart, nSearchForBytesEnd, pSearchinBytes, nSearchinBytesStart, nSearchinBytesEnd, false);
    }

    public static int find_bytes(byte[] pSearchForBytes, int nSearchForBytesStart, int nSearchForBytesEnd, byte[] pSearchinBytes, int nSearchinBytesStart, int nSearchinBytesEnd, boolean bCaseInsensitive) {
        int maxIdx = nSearchForBytesEnd - (nSearchinBytesEnd - nSearchinBytesStart - 1);

        for(int i = nSearchForBytesStart; i < maxIdx; ++i) {
            int j;
            int k = i;
            for(j = nSearchinBytesStart; j < nSearchinBytesEnd && (!bCaseInsensitive && pSearchForBytes[k] == pSearchinBytes[j] || bCaseInsensitive && lc(pSearchForBytes[k]) == pSearchinBytes[j]); ++j, ++k) {
            }

            if (j == nSearchinBytesEnd) {
                return i;
            }
        }

        return -1;
    }

    public static int find_bytes(byte[] buffer, int i, int len, byte[] pattern, int pattern_len) {
        return find_bytes(buffer, i, len, pattern, 0, pattern_len);
    }

    public static int find_bytes(byte[] buffer, int i, int len, byte[] pattern, int pattern_len, boolean bCaseInsensitive) {
        return find_bytes(buffer, i, len, pattern, 0, pattern_len, bCaseInsensitive);
    }

    public static int find_bytes(byte[] buffer, int i, int len, byte[] pattern) {
        return find_bytes(buffer, i, len, pattern, pattern.length);
    }

    public static int find_bytes(byte[] buffer, int i, int len, byte[] pattern, boolean bCaseInsensitive) {
        return find_bytes(buffer, i, len, pattern, pattern.length, bCaseInsensitive);
    }

    public static int find_any_byte(byte[] buffer32, int nStartIndex, int nLen, byte[] bytes) {
        int i = nStartIndex;

        int len;
        for(len = nLen; i < len; ++i) {
            for(byte b : bytes) {
                if (buffer32[i] == b) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static boolean match_bytes(byte[] bufferA, byte[] bufferB, int len) {
        for(int i = 0; i < len; ++i) {
            try {
                if (bufferA[i] != bufferB[i]) {
                    return false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }

        return true;
    }

    public static boolean match_bytes(byte[] bufferA, byte[] bufferB) {
        return match_bytes(bufferA, bufferB, bufferA.length);
    }

    public static byte[] hex2byte(String pString) throws IllegalArgumentException {
        if (pString == null) {
            return null;
        } else {
            int nLen = pString.length();
            if ((nLen & 1) != 0) {
                throw new IllegalArgumentException("string length needs to be an even numer");
            } else {
                byte[] bytes = new byte[nLen / 2];
                int pos = 0;
                int i = 0;

                while(pos < nLen) {
                    bytes[i] = unhex(pString.charAt(pos), pString.charAt(pos + 1));
                    pos += 2;
                    ++i;
                }

                return bytes;
            }
        }
    }

    public static boolean hexMatchByte(byte[] pWithBytes, String pString) {
        byte[] bytes;
        int ib;
        synchronized(hex2byte_cache) {
            bytes = hex2byte_cache.get(pString);
            if (bytes == null) {
                bytes = hex2byte(pString);
                hex2byte_cache.put(pString, bytes);
            }

            ib = 0;
        }

        int len = bytes.length;
        if (len > pWithBytes.length) {
            return false;
        } else {
            if (len > 0) {
                do {
                    if (bytes[ib] != pWithBytes[ib]) {
                        return false;
                    }

                    ++ib;
                } while(ib < len);
            }

            return true;
        }
    }

    public static boolean arraycompare(byte[] data, int byteoffset, byte[] compare, int cmpOffset, int len, boolean isConstantTimed) {
        if (data.length - byteoffset < len) {
            return false;
        } else if (cmpOffset < 0 || compare.length - cmpOffset < len) {
            return false;
        } else {
            if (isConstantTimed) {
                boolean result = false;

                for(int i = 0; i < len; ++i) {
                    result |= data[i + byteoffset] != compare[i + cmpOffset];
                }

                return !result;
            } else {
                for(int i = 0; i < len; ++i) {
                    if (data[i + byteoffset] != compare[i + cmpOffset]) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    public static ServerSocket getServerSocket(InetAddress adr, int backlog) {
        int port = randomInt(5000) + 60000;

        for(int i = 100; i-- > 0; ++port) {
            try {
                ServerSocket newSock = new ServerSocket(port, backlog, adr);
                return newSock;
            } catch (IOException e) {
            }
        }

        return null;
    }

    public static String removeURLPercentEscapes(String pURL) {
        int len = pURL.length();
        StringBuilder result = new StringBuilder(len);
        int i = 0;

        while(i < len) {
            char ch = pURL.charAt(i++);
            if (ch == '%') {
                if (len - i < 2) {
                    return null;
                }

                byte b = unhex(pURL.charAt(i), pURL.charAt(i + 1));
                result.append((char)(b & 255));
                ++i;
                ++i;
            } else {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static boolean smellsLikeIPv6(String pIPText) {
        if (pIPText != null && pIPText.length() != 0) {
            char ch = pIPText.charAt(0);
            String[] ipSegments;
            if (ch == '[') {
                int closing = pIPText.indexOf(93);
                if (closing < 0) {
                    return false;
                }

                pIPText = pIPText.substring(1, closing);
            }

            ipSegments = StringSplit(pIPText, ':');
            if (ipSegments.length < 2) {
                return false;
            } else {
                for(String ipSegment : ipSegments) {
                    int len = ipSegment.length();
                    if (len > 4) {
                        return false;
                    }

                    ipSegment = ipSegment.toLowerCase();

                    for(int i = 0; i < len; ++i) {
                        ch = ipSegment.charAt(i);
                        if (ch < '0') {
                            return false;
                        }

                        if (ch > 'f') {
                            return false;
                        }

                        if (ch > '9' && ch < 'a') {
                            return false;
                        }
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public static byte[] extractIP6(String pIPText) {
        if (pIPText == null) {
            return null;
        } else {
            int len = pIPText.length();
            if (len < 2) {
                return null;
            } else {
                String[] ipSegments;
                int p;
                if (pIPText.charAt(0) == '[' && pIPText.charAt(len - 1) == ']') {
                    pIPText = pIPText.substring(1, len - 1);
                }

                int dds = pIPText.indexOf("::");
                if (dds >= 0) {
                    int counti = 0;

                    for(int i = 0; i < dds; ++i) {
                        if (pIPText.charAt(i) == ':') {
                            ++counti;
                        }
                    }

                    int d1 = dds + 2;
                    int countd = 0;
                    len = pIPText.length();

                    for(p = d1; p < len; ++p) {
                        if (pIPText.charAt(p) == ':') {
                            ++countd;
                        }
                    }

                    StringBuilder b = new StringBuilder();
                    String pIPText_prefix = pIPText.substring(0, dds + 1);
                    b.append(pIPText_prefix);
                    // fill the "::" gap with zero groups up to eight groups in total
                    p = 6 - counti - countd;

                    for(int k = 0; k < p; ++k) {
                        b.append("0:");
                    }

                    String pIPText_suffix = pIPText.substring(d1);
                    if (pIPText_suffix.length() > 0) {
                        b.append(pIPText.substring(d1));
                    } else {
                        b.append("0");
                    }

                    pIPText = b.toString();
                }

                if ((ipSegments = StringSplit(pIPText, ':')).length != 8) {
                    return null;
                } else {
                    byte[] result = new byte[16];

                    for(p = 0; p < ipSegments.length; ++p) {
                        String ipSegment = ipSegments[p];
                        int segment = p << 1;
                        if (!extractHexBytes(ipSegment, result, 2, segment)) {
                            return null;
                        }
                    }

                    return result;
                }
            }
        }
    }

    public static String IPv6BytesToColoned(byte[] padr, int nOffset) {
        StringBuilder result = new StringBuilder(40);

        for(int i = 0; i < 16; i += 2) {
            if (i != 0) {
                result.append(':');
            }

            result.append(hex(padr, nOffset + i, 2));
        }

        return result.toString();
    }

    public static boolean extractHexBytes(String pIPTextSegment, byte[] result, int maxcount, int nOffset) {
        String ipSegmentLower = pIPTextSegment.toLowerCase();
        int len = ipSegmentLower.length();
        if (len > maxcount * 2) {
            return false;
        } else {
            for(; len / 2 < maxcount; ++len) {
                ipSegmentLower = "0" + ipSegmentLower;
            }

            int i = 0;

            while(i < len) {
                int nValue0 = ipSegmentLower.charAt(i++);
                if (nValue0 < 48) {
                    return false;
                }

                if (nValue0 > 102) {
                    return false;
                }

                if (nValue0 <= 57) {
                    nValue0 -= 48;
                } else {
                    if (nValue0 < 97) {
                        return false;
                    }

                    nValue0 = nValue0 - 97 + 10;
                }

                nValue0 <<= 4;
                int nValue1 = ipSegmentLower.charAt(i++);
                if (nValue1 < 48) {
                    return false;
                }

                if (nValue1 > 102) {
                    return false;
                }

                if (nValue1 <= 57) {
                    nValue1 -= 48;
                } else {
                    if (nValue1 < 97) {
                        return false;
                    }

                    nValue1 = nValue1 - 97 + 10;
                }

                byte unhexByte = (byte)(nValue0 | nValue1);
                result[nOffset++] = unhexByte;
            }

            return true;
        }
    }

    public static String compressIPv6(String pUncompressedIP) {
        String result = compressIPv6(pUncompressedIP, ":0:0:0:0:0:");
        if (result != null) {
            return result;
        } else {
            result = compressIPv6(pUncompressedIP, ":0:0:0:0:");
            if (result != null) {
                return result;
            } else {
                result = compressIPv6(pUncompressedIP, ":0:0:0:");
                if (result != null) {
                    return result;
                } else {
                    result = compressIPv6(pUncompressedIP, ":0:0:");
                    if (result != null) {
                        return result;
                    } else {
                        result = compressIPv6(pUncompressedIP, ":0:");
                        if (result != null) {
                            return result;
                        } else {
                            return pUncompressedIP;
                        }
                    }
                }
            }
        }
    }

    private static String compressIPv6(String pUncompressedIP, String pMultiGroupToCompress) {
        int pos = pUncompressedIP.indexOf(pMultiGroupToCompress);
        if (pos >= 0) {
            String result = pUncompressedIP.substring(0, pos) + "::";
            pos += pMultiGroupToCompress.length();
            result = result + pUncompressedIP.substring(pos);
            return result;
        } else {
            return null;
        }
    }

    public static List<String> getLocalIPs6() {
        ArrayList allIPs = new ArrayList();

        Enumeration interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }

        if (interfaces == null) {
            return null;
        } else {
            while(interfaces.hasMoreElements()) {
                NetworkInterface nif = (NetworkInterface)interfaces.nextElement();
                Enumeration addrs = nif.getInetAddresses();

                while(addrs.hasMoreElements()) {
                    InetAddress oAddr = (InetAddress)addrs.nextElement();
                    if (oAddr instanceof Inet6Address) {
                        Inet6Address oIPv6 = (Inet6Address)oAddr;
                        if (!oIPv6.isLoopbackAddress() && !oIPv6.isLinkLocalAddress() && !oIPv6.isSiteLocalAddress()) {
                            String sAddrString = oAddr.getHostAddress();
                            // strip the scope id suffix
                            int pos = sAddrString.indexOf(37);
                            if (pos >= 0) {
                                sAddrString = sAddrString.substring(0, pos);
                            }

                            sAddrString = compressIPv6(sAddrString);
                            allIPs.add(sAddrString);
                        }
                    }
                }
            }

            return allIPs;
        }
    }

    public static List<InetAddress> getAllLocalIPs() {
        synchronized(allLocalIPs) {
            if (!allLocalIPs.isEmpty()) {
                return allLocalIPs;
            } else {
                ArrayList allIPs = new ArrayList();

                Enumeration interfaces;
                try {
                    interfaces = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e) {
                    return null;
                }

                if (interfaces == null) {
                    return null;
                } else {
                    allLocalIPs.clear();

                    while(interfaces.hasMoreElements()) {
                        NetworkInterface nif = (NetworkInterface)interfaces.nextElement();
                        Enumeration addrs = nif.getInetAddresses();

                        while(addrs.hasMoreElements()) {
                            InetAddress oAddr = (InetAddress)addrs.nextElement();
                            if (oAddr instanceof Inet6Address) {
                                Inet6Address oIPv6 = (Inet6Address)oAddr;
                                if (oIPv6.isLoopbackAddress() || oIPv6.isLinkLocalAddress() || oIPv6.isSiteLocalAddress()) {
                                    continue;
                                }
                            } else if (oAddr instanceof Inet4Address) {
                                Inet4Address oIPv4 = (Inet4Address)oAddr;
                                if (oIPv4.isLoopbackAddress() || oIPv4.getHostAddress().startsWith("169.254.")) {
                                    continue;
                                }
                            }

                            allLocalIPs.add(oAddr);
                        }
                    }

                    return allLocalIPs;
                }
            }
        }
    }

    public static List<Inet4Address> getAllLocalIPs_v4() {
        synchronized(allLocalIPsv4) {
            if (!allLocalIPsv4.isEmpty()) {
                return allLocalIPsv4;
            } else {
                Enumeration interfaces;
                try {
                    interfaces = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e) {
                    return null;
                }

                if (interfaces == null) {
                    return null;
                } else {
                    allLocalIPsv4.clear();

                    while(interfaces.hasMoreElements()) {
                        NetworkInterface nif = (NetworkInterface)interfaces.nextElement();
                        Enumeration addrs = nif.getInetAddresses();

                        while(addrs.hasMoreElements()) {
                            InetAddress oAddr = (InetAddress)addrs.nextElement();
                            if (oAddr instanceof Inet4Address) {
                                Inet4Address oIPv4 = (Inet4Address)oAddr;
                                if (!oIPv4.isLoopbackAddress() && !oIPv4.getHostAddress().startsWith("169.254.")) {
                                    allLocalIPsv4.add(oIPv4);
                                }
                            }
                        }
                    }

                    return allLocalIPsv4;
                }
            }
        }
    }

    public static List<Inet6Address> getAllLocalIPsv6() {
        synchronized(allLocalIPsv6) {
            if (!allLocalIPsv6.isEmpty()) {
                return allLocalIPsv6;
            } else {
                Enumeration interfaces;
                try {
                    interfaces = NetworkInterface.getNetworkInterfaces();
                } catch (SocketException e) {
                    return null;
                }

                if (interfaces == null) {
                    return null;
                } else {
                    allLocalIPsv6.clear();

                    while(interfaces.hasMoreElements()) {
                        NetworkInterface nif = (NetworkInterface)interfaces.nextElement();
                        Enumeration addrs = nif.getInetAddresses();

                        while(addrs.hasMoreElements()) {
                            InetAddress oAddr = (InetAddress)addrs.nextElement();
                            if (oAddr instanceof Inet6Address) {
                                Inet6Address oIPv6 = (Inet6Address)oAddr;
                                if (!oIPv6.isLoopbackAddress() && !oIPv6.isLinkLocalAddress() && !oIPv6.isSiteLocalAddress()) {
                                    allLocalIPsv6.add(oIPv6);
                                }
                            }
                        }
                    }

                    return allLocalIPsv6;
                }
            }
        }
    }

    public static byte[] intToBytes(int x) {
        byte[] bytes = new byte[]{(byte)(x >> 24 & 255), (byte)(x >> 16 & 255), (byte)(x >> 8 & 255), (byte)(x & 255)};
        return bytes;
    }

    public static boolean isASCIILetter(byte x) {
        if (x >= 97 && x <= 122) {
            return true;
        } else {
            return x >= 65 && x <= 90;
        }
    }

    private static byte lc(byte x) {
        if (x >= 65 && x <= 90) {
            x = (byte)(x + 32);
        }

        return x;
    }

    public static byte[] shortToBytes(short x) {
        byte[] bytes = new byte[]{(byte)(x >> 8 & 255), (byte)(x & 255)};
        return bytes;
    }

    public static byte unhex(char c) {
        byte result = -1;
        if (c >= '0' && c <= '9') {
            result = (byte)(c & 15);
        }

        if (c >= 'A' && c <= 'F') {
            result = (byte)(c - 65 + 10 & 15);
        }

        if (c >= 'a' && c <= 'f') {
            result = (byte)(c - 97 + 10 & 15);
        }

        return result;
    }

    static {
        randomGenerator = new Random();
    }
}
