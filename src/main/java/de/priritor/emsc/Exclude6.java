/*
 * Holds an IPv6 range as two unsigned BigInteger bounds and repeats the IPv4 range logic for
 * 128-bit addresses. A range can be built from a prefix, from bounds or from one address, and a
 * list can be sorted and merged in place. The space is walked from :: to cover it with aligned
 * blocks that avoid every range, and the smallest ranges can be widened to cut the route count.
 * Unlike the IPv4 code, _size(v) here is 2^(128-v), so a block index equals its prefix length and
 * the whole space is index 0.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Exclude6 {

	public Exclude6(String address,int vlsm) {
		byte startb[] = Misc.extractIP6(address);
		BigInteger pos = BigInteger.ZERO;
		// A vlsm of 0 leaves pos at 0, giving a single address rather than ::/0.
		if(vlsm>0) {
				// Bytes past the prefix are zeroed, and the partial byte keeps only its top bits.
				// For /36, byte 4 is masked with 0xf0, bytes 5 to 15 are cleared, and end is start
				// plus 2^92-1.
				int begin = vlsm/8;
				int bitsleft = vlsm-8*begin;				
				if(bitsleft !=0) {
					// keep only the prefix bits of the partial byte
					bitsleft = (0xff << (8-bitsleft)) & 0xff;
					startb[begin] = (byte) (startb[begin] & bitsleft);
					begin++;
				}
				for(int i=begin;i<startb.length;i++) {
					startb[i]=0;
				}
				pos = TWO.pow(128-vlsm);
				pos = pos.subtract(BigInteger.ONE);
		}
		// Signum 1 reads the bytes as unsigned, so addresses with the top bit set stay positive.
		start = new BigInteger(1,startb);
		end = start.add(pos);
	}

	public Exclude6(String start, String end) {
		byte s[] = Misc.extractIP6(start);
		this.start = new BigInteger(1,s);
		byte e[] = Misc.extractIP6(end);
		this.end = new BigInteger(1,e);
	}

	public Exclude6(String startEndIp) {
		byte s[] = Misc.extractIP6(startEndIp);
		start = end = new BigInteger(1,s);
	}

	BigInteger start,end;

	public BigInteger size() {
		BigInteger l = end.subtract(start).add(BigInteger.ONE);
		return l;
	}

	protected static final BigInteger TWO = BigInteger.valueOf(2);
	protected static final BigInteger TWOPOW128 = TWO.pow(128);
	protected static final BigInteger MAX = TWOPOW128.subtract(BigInteger.ONE);

	/**
	 * BigInteger.toByteArray drops leading zero bytes and may add a sign byte. Short arrays are
	 * therefore padded on the left, and a 17-byte array keeps its last 16 bytes.
	 */
	protected static byte[] expandTo16Bytes(byte a[]) {
		int l = a.length;
		if(l==16) return a;
		byte[] b = new byte[16];
		if(l<16) {
			System.arraycopy(a, 0, b, 16-l, l);
		}
		else {
			System.arraycopy(a, l-16, b, 0, 16);
		}
		return b;
	}

	@Override
	public String toString() {
		return "Exclude "+ Misc.IPv6BytesToColoned(expandTo16Bytes(start.toByteArray()),0)
			+" - "+ Misc.IPv6BytesToColoned(expandTo16Bytes(end.toByteArray()),0);
	}

	static void sort_excludes(ArrayList<Exclude6> ex) {
		if(ex.isEmpty())return;
		int n = ex.size();
		Exclude6 a[] = new Exclude6[n];
		ex.toArray(a);
		for(int i=0;i<n-1;i++) {
			for(int j=i+1;j<n;j++) {
				if(a[i].start.compareTo(a[j].start)>0) {
					Exclude6 aj = a[i];
					a[i]=a[j];
					a[j]=aj;
				}
			}
		}
		// merge simple
		ArrayList<Exclude6> result = new ArrayList<Exclude6>();
		Exclude6 last = null;
		for(int i=0;i<n;i++) {
			Exclude6 ei = a[i];
			if(last==null) {
				result.add(ei);
				last = ei;
				continue;
			}
			// Overlapping or adjacent ranges are joined, and the surviving object's end is
			// replaced in place.
			if(ei.start.compareTo(last.start)>=0 && ei.start.compareTo(last.end.add(BigInteger.ONE))<=0   ) {
				// merge $ei with $last
				if(ei.end.compareTo(last.end)>0) {
					last.end = ei.end;
				}

				// ignore ei
				continue;
			}
			result.add(ei);
			last = ei;
		}
		ex.clear();
		ex.addAll(result);
		return;
	}
	static class Route {
		final InetAddress ip;
		final int vlsm;
		Route(InetAddress ip,int vlsm) {
			this.ip = ip;
			this.vlsm = vlsm;
		}
	}
	static List<Route> getRoutes(List<Exclude6> vpngw) {
		ArrayList<Route> routes = new ArrayList<Route>(128);
		BigInteger num = BigInteger.ZERO;
		// Starting at index 0 tests the whole space, so an empty list yields the single route
		// ::/0.
		int vlsm = 0;
		while(TWOPOW128.compareTo(num)>0) {
			// num2 is positive to jump past an exclusion starting at num, zero when the block is
			// free and becomes a route, and -1 when it overlaps, so the block is halved by raising
			// vlsm. When excluding 2001:db8::/32, blocks /0 to /2 clash and ::/3 is emitted first,
			// then the walk continues from 2000::.
			BigInteger num2 = _excl(vpngw,num, vlsm);
			if(num2.compareTo(BigInteger.ZERO)>0) {
				vlsm = _exp(num2);
				num = num2;
			} else if(num2.compareTo(BigInteger.ZERO)>=0) {
				byte b[] = expandTo16Bytes(num.toByteArray());
				InetAddress ia = null;
				try {
					ia = Inet6Address.getByAddress(b);
				} catch(UnknownHostException uhe) {					
				}
				routes.add(new Route(ia, vlsm));
				num = (num.add( _size(vlsm)) );
				   num2 = num;
				vlsm = _exp(num2);				
			} else {
				vlsm++;
				if(vlsm>128)break;
			}
		}
		return routes;
	}
	/**
	 * Returns the smallest index whose block addr is aligned to. An odd address gives 128, and
	 * 2^128 itself, reached at the end of the walk, also gives 128.
	 */
	private static int _exp(BigInteger addr) {
		for(int vlsm = 0;vlsm<128;vlsm++) {
			BigInteger m = _size(vlsm);
			m = m.subtract(BigInteger.ONE);
			m = m.not();
			m = m.and(MAX);
			m = m.and(addr);
			if(m.compareTo(addr)==0 ) {
				return vlsm;
			}
		}
		return 128;
	}

	private static BigInteger _excl(List<Exclude6> vpngw, BigInteger num, int vlsm) {
		BigInteger maxend = BigInteger.ZERO;
		BigInteger last = num.add(_size(vlsm)).subtract(BigInteger.ONE);
		boolean hasClash = false;
		for(int i=0;i<vpngw.size();i++) {
			Exclude6 a = vpngw.get(i);
			// aend is end+1, so an exclusion reaching the top address yields 2^128 and ends the
			// walk.
			BigInteger aend = a.end.add(BigInteger.ONE);
			if(a.start.compareTo(num)==0) {
				if(aend.compareTo(maxend)>0) {
					maxend = a.end.add(BigInteger.ONE);
				}
			}
			if(a.start.compareTo(last)<=0 && a.start .compareTo(num)>=0) {
				hasClash = true;
			}
			if(a.end.compareTo(num)>=0 && a.start .compareTo(last)<=0) {
				hasClash = true;
			}
		}
		if(maxend.compareTo(BigInteger.ZERO)!=0) {
			// skip past the exclusion starting at num
			return maxend;
		}
		if(hasClash) {
			return BigInteger.valueOf(-1);
		}
		return BigInteger.ZERO;
	}
	
	static boolean reduce_route_complexity(ArrayList<Exclude6> cex) {
		Log.getLog().info(Xlate.get("OPENVPN_REDCOMP"));
		// find smallest size in cex
		BigInteger smallest = MAX;
		for(int i=0;i<cex.size();i++) {
			Exclude6 ce = cex.get(i);
			BigInteger s = ce.size();
			if(s.compareTo(smallest)<0)smallest = s;
		}
		if(smallest.compareTo(BigInteger.ZERO)==0) {
			return false;
		}
		// all with smallest size now into a new array
		ArrayList<Exclude6> a = new ArrayList<Exclude6>();
		for(int i=0;i<cex.size();i++) {
			Exclude6 ce = cex.get(i);
			if(ce.size().compareTo(smallest)==0) {
				a.add(ce);
			}
		}
		// widen each of them to the enclosing aligned block
		BigInteger found = TWOPOW128;
		while(found.compareTo(smallest)>0) {
			found = found.divide(TWO);
		}
		BigInteger ff = found.multiply(TWO).subtract(BigInteger.ONE);
		for(int i=0;i<a.size();i++) {
			Exclude6 ce = a.get(i);
			ce.start = ce.start.andNot(ff);
			ce.end =  ce.end.or(ff);
		}
		return true;
	}
	private static BigInteger _size(int vlsm) {
		return TWOPOW128.divide(TWO.pow(vlsm));
	}

}
