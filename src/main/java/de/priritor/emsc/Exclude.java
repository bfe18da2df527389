/*
 * Holds an IPv4 range as a pair of unsigned 32-bit values kept in longs, built from a prefix, a
 * netmask, two bounds or one address. sort_excludes orders and merges a list of ranges in place.
 * getRoutes and print_routes then walk the whole address space from 0 and cover everything outside
 * the ranges with aligned blocks, using _excl to test a block and _exp and _size to pick block
 * sizes. reduce_route_complexity widens the smallest ranges to aligned blocks, so a later walk
 * needs fewer routes.
 */
package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

public class Exclude {
	public Exclude(String address,int vlsm) {
		start = Misc.IPToInt(address) & 0xffffffffL;
		// A prefix length of 0 means a single address here, not the whole space.
		if(vlsm==0) {
			end = start;
			return;
		}
		long mask = 0xffffffff00000000L >> vlsm;
		mask &= 0xffffffffL;
		start = start & mask;
		end = start | (~mask);
		end &= 0xffffffffL;
	}
	public Exclude(long start,long end) {
		this.start = start & 0xffffffffL;
		this.end = end & 0xffffffffL;
	}
	public Exclude(String start,String netmask) {
		long addr = Misc.IPToInt(start) & 0xffffffffL;
		long mask = Misc.IPToInt(netmask) & 0xffffffffL;
		addr &= mask;
		this.start = addr;
		this.end = addr | (~mask);
		this.end &= 0xffffffffL;
	}
	public Exclude(String startEndIp) {
		long addr = Misc.IPToInt(startEndIp) & 0xffffffffL;
		start = end = addr;
	}
	long start,end;
	public long size() {
		long l = (end-start+1) & 0x1ffffffffL;
		return l;
	}
	@Override
	public String toString() {		
		return "Exclude "+Misc.intToIP((int)start)+ " - "+Misc.intToIP((int)end);		
	}
	static void sort_excludes(ArrayList<Exclude> ex) {
		if(ex.isEmpty())return;
		int n = ex.size();
		Exclude a[] = new Exclude[n];
		ex.toArray(a);
		for(int i=0;i<n-1;i++) {
			for(int j=i+1;j<n;j++) {
				if(a[i].start>a[j].start) {
					Exclude aj = a[i];
					a[i]=a[j];
					a[j]=aj;
				}
			}
		}
		// merge simple
		ArrayList<Exclude> result = new ArrayList<Exclude>();
		Exclude last = null;
		for(int i=0;i<n;i++) {
			Exclude ei = a[i];
			if(last==null) {
				result.add(ei);
				last = ei;
				continue;
			}
			if(ei.start>=last.start && ei.start<=last.end+1) {
				// merge $ei with $last				
				if(ei.end>last.end) {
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
		final String ip;
		final int vlsm;
		Route(String ip,int vlsm) {
			this.ip = ip;
			this.vlsm = vlsm;
		}
	}
	static ArrayList<Route> getRoutes(ArrayList<Exclude> vpngw) {
		ArrayList<Route> routes = new ArrayList<Route>(128);
		long num = 0;
		// Here vlsm indexes _size, so a block at index v is a /(v+1) route. Index 0 is half the
		// space, which is why the emitted prefix is vlsm+1.
		int vlsm = 0;
		while(num<0x100000000L) {
			long addr = _excl(vpngw,num, vlsm);
			if(addr>0) {
				vlsm = _exp(addr);
				num = addr;
			} else if(addr>=0) {
				routes.add(new Route(Misc.intToIP((int)num), vlsm+1));
				num = (num + _size(vlsm)) ;
				addr = num;
				vlsm = _exp(addr);				
			} else {
				vlsm++;
				if(vlsm>32)break;
			}
		}
		return routes;
	}
	static ArrayList<long[]> print_routes(ArrayList<Exclude> vpngw) {
		ArrayList<long[]> routes = new ArrayList<long[]>(128);
		long num = 0;
		int vlsm = 0;
		while(num<0x100000000L) {
			long addr = _excl(vpngw,num, vlsm);
			if(addr>0) {
				vlsm = _exp(addr);
				num = addr;
			} else if(addr>=0) {
				long size = _size(vlsm);
				long mask = ~(size-1);
				routes.add(new long[] {num,mask});
				num = (num + size) ;
				addr = num;
				vlsm = _exp(addr);				
			} else {
				vlsm++;
				if(vlsm>32)break;
			}
		}
		return routes;
	}

	private static int _exp(long addr) {
		for(int vlsm = 0;vlsm<32;vlsm++) {
			long m = ~(_size(vlsm)-1);
			m = m & 0xffffffffL;
			m = m & addr;
			if(m==addr) {
				return vlsm;
			}
		}
		return 32;
	}

	private static long _excl(ArrayList<Exclude> vpngw, long num, int vlsm) {		
		long maxend = 0;
		long last = num + _size(vlsm)-1;
		boolean hasClash = false;
		for(int i=0;i<vpngw.size();i++) {
			Exclude a = vpngw.get(i);
			if(a.start==num) {
				if(((a.end+1) & 0xffffffffL) > maxend) {
					maxend = a.end+1;
				}
			}
			if(a.start <=last && a.start >=num) {
				hasClash = true;
			}
			if(a.end >= num && a.start <= last) {
				hasClash = true;
			}			
		}
		if(maxend!=0) {
			// skip past the exclusion starting at num
			return maxend;
		}
		if(hasClash) {
			return -1;
		}
		return 0;
	}
	
	static boolean reduce_route_complexity(ArrayList<Exclude> cex) {
		Log.getLog().info(Xlate.get("OPENVPN_REDCOMP"));
		// find smallest size in cex
		long smallest = Integer.MAX_VALUE;
		for(int i=0;i<cex.size();i++) {
			Exclude ce = cex.get(i);
			long s = ce.size();
			if(s<smallest)smallest = s;
		}
		if(smallest==0) {
			return false;
		}
		// all with smallest size now into a new array
		ArrayList<Exclude> a = new ArrayList<Exclude>();
		for(int i=0;i<cex.size();i++) {
			Exclude ce = cex.get(i);
			if(ce.size()==smallest) {
				a.add(ce);
			}
		}
		// widen each of them to the enclosing aligned block
		long found = 0x100000000L;
		while(found>smallest) {
			found >>= 1;
		}
		long ff = (found<<1)-1;
		for(int i=0;i<a.size();i++) {
			Exclude ce = a.get(i);
			ce.start = ce.start & (0xffffffffffffffffL ^ ff);
			ce.end =  ce.end | ff;
		}
		return true;
	}
	private static long _size(int vlsm) {
		if(vlsm==32) return 1;
		return 1L<<(31-vlsm);
	}
}
