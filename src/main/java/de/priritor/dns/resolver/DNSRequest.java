package de.priritor.dns.resolver;

import de.priritor.Misc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DNSRequest extends DNSPacket {
	
	static final int REQUEST_MAX_PACKET_SIZE = 512;

	final AtomicInteger gen_id = new AtomicInteger(new SecureRandom().nextInt());

	int query_times;		// how often should we query each nameserver (initial + re-queries)
	int requery_delay;		// initial time in msec in between first and second query
	int alternative_delay;	// time in msec until next nameserver is queried
	int query_timeout;		// time in msec until we give up

	final List<Source> sources = new ArrayList<Source>();
	DNSReply receivedReply;

	static class Source implements Comparable<Source> {
		DNSSource dnsSource;
		long nextTime;
		int count;

		public int compareTo( Source s ){
			if( dnsSource.priority < s.dnsSource.priority ){
				return 1;
			}else if( dnsSource.priority > s.dnsSource.priority ){
				return -1;
			}else{
				if( hashCode() < s.hashCode() ){
					return -1;
				}else if( hashCode() > s.hashCode() ){
					return 1;
				}else{
					return 0;
				}
			}
		}
	}

	DNSRequest(){
		raw = new byte[ REQUEST_MAX_PACKET_SIZE ];
		while( id == 0 ){
			id = obfuscate( gen_id.incrementAndGet() & 0xffff );
		}
	}



	/**
	 * Make a DNS request packet.
	 * The raw bytes of the returned request should be used to send the actual network request.
	 * @param domainName to resolve
	 * @param type of request (A, CNAME, ...)
	 * @param dnsClass (IN, ...)
	 * @param recursion_desired meaning the name server will be asked to recurse
	 * @param ars additional records to append, may be null
	 * @return the request holding the packet ready for sending
	 */
	static DNSRequest make( String domainName, int type, int dnsClass, boolean recursion_desired, List<DNSRR> ars ){
		DNSRequest packet;
		
		packet = new DNSRequest();
		packet._make( domainName, type, dnsClass, recursion_desired, ars );
		return packet;
	}
	
	void _make( String domainName, int type, int dnsClass, boolean recursion_desired, List<DNSRR> ars ){
		int p;
		
		raw[0] = (byte)( id >> 8 );
		raw[1] = (byte)id;
		raw[2] = (byte)( recursion_desired ? 1 : 0 );
		raw[3] = 0;
		
		raw[4] = 0;
		raw[5] = 1;
		
		raw[6] = 0;
		raw[7] = 0;
		
		raw[8] = 0;
		raw[9] = 0;
		
		int arcount = (ars == null) ? 0 : ars.size();
		raw[10] = (byte)( arcount >> 8 );
		raw[11] = (byte)arcount;
		
		// question section starts right after the 12 byte header
		p = DNSRR.fillInCompressedName( domainName, raw, 12 );

		//set type
		raw[p++] = (byte)(( type >> 8 ) & 0xff );
		raw[p++] = (byte)( type & 0xff );
		
		//set class
		raw[p++] = (byte)(( dnsClass >> 8 ) & 0xff );
		raw[p++] = (byte)( dnsClass & 0xff );
		
		if( ars != null ){
			for( DNSRR rr : ars ){
				p = rr.fillIn( raw, p );
			}
		}
		len = p;
	}
	
	void setQueryTimes( int query_times ){
		this.query_times = query_times;
	}
	
	void setRequeryDelay( int requery_delay ){
		this.requery_delay = requery_delay;
	}
	
	void setAlternativeDelay( int alternative_delay ){
		this.alternative_delay = alternative_delay;
	}
	
	void setTimeout( int query_timeout ){
		this.query_timeout = query_timeout;
	}
	
	void setSources( List<DNSSource> dns_sources ){
		for( DNSSource ds : dns_sources ){
			Source s = new Source();
			s.dnsSource = ds;
			sources.add( s );
		}
		Collections.<Source>sort( sources );
	}
	
	boolean receivedReply( DNSReply reply ){
		if( ! reply.valid ){
			return false;
		}
		if( reply.truncated ){
			// a truncated reply is not accepted here
			return false;
		}
		// a reply must answer the question asked, the same name and type (a reset carries none)
		DNSRR.NameData q = DNSRR.extractName( raw, 12, len );
		if( reply.qname != null && ( ! reply.qname.equalsIgnoreCase( q.name )
				|| reply.qtype != ( Misc.bytesToShort( raw, q.newptr ) & 0xffff ) ) ){
			return false;
		}
		
		synchronized( this ){
			receivedReply = reply;
			notify();
		}
		return true;
	}
	
	void runQueries(){
		long time = System.currentTimeMillis(), delay;
		
		final long to_time = time + query_timeout;
		
		long t = time;
		
		for( Source q : sources ){
			q.nextTime = t;
			t += alternative_delay;
		}
		
		while( time < to_time ){
			// send queries
			for( Source f : sources ){
				if( f.nextTime == Long.MAX_VALUE ){
					--f.dnsSource.priority;
					// still never due again, but the priority drops only once
					f.nextTime = Long.MAX_VALUE - 1;
				}
				if( f.nextTime > time ){
					continue;
				}
				f.dnsSource.sendRequest( this, false );
				
				if( ++f.count < query_times ){
					f.nextTime += requery_delay;
				}else{
					f.nextTime = Long.MAX_VALUE;
				}
			}
			
			// wake at the next send time of a live source, at the latest at the timeout
			t = to_time;
			boolean alive = false;
			for( Source f : sources ){
				if( ! f.dnsSource.terminated ){
					alive = true;
					if( f.nextTime < t ){
						t = f.nextTime;
					}
				}
			}
			if( ! alive ){
				break;
			}
			synchronized( this ){
				time = System.currentTimeMillis();
				if( t > time ){
					if( receivedReply == null ){
						delay = t - time;
						try {
							wait( delay );
						} catch( InterruptedException e ){
							return;
						}
					}
				}
				
				if( receivedReply != null ){
					if( receivedReply.source.terminated ){
						return;
					}else{
						++receivedReply.source.priority;
						return;
					}
				}
			}
			time = System.currentTimeMillis();
		}
	}

	// scrambles the sequential ids so that consecutive requests do not get consecutive ids
	final int obfuscate( int value ){
		int mixed = value ^ 0xabcd;
		return ( mixed & 0xf0f0 ) >> 4 | ( mixed & 0x0f0f ) << 4;
	}

}
