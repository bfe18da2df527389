package de.priritor.ems;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DomainCoder {
	private final static String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-";
	private final static long MAXIP = 0xe0000000L;			// everything 224.0.0.0 and up is the multicast range

	private final static int MODULO = CHARS.length();		// number of possible values of a single char in the domain name
	private final static int MAXVAL = MODULO*MODULO*MODULO
			*MODULO*MODULO;									// maximum number of possible domain names
	
	private static byte charToIdx[];						// mapping of a character to it's numeric value
	
	/**
	 * Encodes a domain name as an IP address.
	 * The domain name is expected to be in the form of <tt>abc.de</tt>, where only
	 * letters, digits and a hyphen are valid characters.
	 * The dot has to occur at index 3 of the string.
	 * @param domain The domain to convert to an IP address
	 * @return <tt>null</tt> in case an invalid domain was given, or an byte
	 *   array containing the IP address for the domain otherwise.
	 */
	public byte[] domainToA(String domain) {
		if (charToIdx == null) {
			charToIdx = new byte[128];
			Arrays.fill(charToIdx, (byte)-1);
			
			for (int i=0; i<MODULO; i++)
				charToIdx[(byte)CHARS.charAt(i)] = (byte)i;
		}

		if (domain.length() != 6) return null;
		if (domain.charAt(3) != '.') return null;

		String dom = domain.toLowerCase();

		int val=0;
		for (int i=5; i>=0; i--) {
			if (i == 3) continue;			// don't encode the dot
			
			char c = dom.charAt(i);
			if (c >= charToIdx.length) return null;
			byte cc = charToIdx[c];
			if (cc== -1) return null;
			val = val*MODULO + cc;
		}
		
		int multiples = (int)(MAXIP/(long)MAXVAL);
		long r = new Random().nextInt(multiples);
		long ip = r*MAXVAL + val;

		byte[] ipData = new byte[4];
		for (int i=3; i>=0; i--) {
			ipData[i] = (byte)(ip & 0xff);
			ip >>= 8;
		}
		
		return ipData;
	}
	
	/**
	 * Converts a human readable IP address to the textual representation of the
	 * domain name.
	 * @param iphr The IP address as it can be read and understood by humans.
	 * @return The domain associated with that IP address, or <tt>null</tt> in
	 *   case the IP address doesn't consist of four parts.
	 */
	public String aToDomain(String iphr) {
		String[] fragments = iphr.split("\\.");
		if (fragments.length != 4) return null;
		
		byte[] fragmentBytes = new byte[fragments.length];
		for (int i=0; i<fragmentBytes.length; i++)
			fragmentBytes[i] = (byte)Integer.parseInt(fragments[i]);
		
		return aToDomain(fragmentBytes);
	}
	
	/**
	 * Converts a byte array containing an IP address to the textual representation of the
	 * domain name.
	 * @param data The IP address to convert.
	 * @return The domain associated with that IP address.
	 */
	public String aToDomain(byte[] data) {
		long value = 0;
		for (int i=0; i<=3; i++)
			value = (value<<8) + (data[i]&0xff);
		
		long domainValue = value%MAXVAL;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<5; i++) {
			int x = (int)(domainValue%MODULO);
			domainValue = domainValue/MODULO;
			sb.append(CHARS.charAt(x));
			if (i == 2) sb.append('.');
		}
		
		return sb.toString();
	}
	
	public String test() {
		byte[] data = domainToA("abc.de");
		String host = (data[0]&0xff) + "." + (data[1]&0xff) + "." + (data[2]&0xff) + "." + (data[3]&0xff);
		String result = aToDomain(data);
		
		return "abc.de -> "+host+" -> "+result;
	}
	
	public String encodeList(List<String> domains) {
		StringBuilder sb = new StringBuilder();
		
		for (String domain : domains) {
			byte[] data = domainToA(domain);
			if (data == null) continue;
			
			sb.append("\t\tIN\tA\t\t");
			String host = (data[0]&0xff) + "." + (data[1]&0xff) + "." + (data[2]&0xff) + "." + (data[3]&0xff);
			sb.append(host);
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
