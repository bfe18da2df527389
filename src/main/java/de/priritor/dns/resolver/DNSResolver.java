package de.priritor.dns.resolver;

import de.priritor.ems.Dump;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class to send DNS queries with a retry mechanism while
 * using a set of NameServers.
 */
public class DNSResolver {

	final ArrayList<DNSSource> sources = new ArrayList<DNSSource>();
	final DNSCache cache = new DNSCache();

	public final HashMap<Integer,DNSRequest> requests = new HashMap<Integer,DNSRequest>();

	public static final int DEFAULT_REQUERY_DELAY = 3000;		// time to wait until query the first nameserver twice
	public static final int DEFAULT_ALTERNATIVE_DELAY = 1000;	// time to wait until trying the next nameserver
	public static final int DEFAULT_QUERY_TIMEOUT = 5000;		// time to wait until we terminated our queries
	public static final int DEFAULT_QUERY_TIMES = 3;			// how often to query each DNS server (nameserver)

	public static final boolean DEFAULT_ALLOW_TCP = true;		// retry with TCP connection if reply is truncated
	public static final boolean DEFAULT_RECURSE_CNAME = true;	// follow replies that are CNAMEs
	public static final boolean DEFAULT_RECURSE_NAMESERVERS = true;	// if no answer is received, see if NS may help us

	int query_times = DEFAULT_QUERY_TIMES;		// query each DNS server n times
	int requery_delay = DEFAULT_REQUERY_DELAY;		// delay in msec between repeating a query to a nameserver
	int alternative_delay = DEFAULT_ALTERNATIVE_DELAY;		// delay in msec until next nameserver is queried if no response yet
	int query_timeout = DEFAULT_QUERY_TIMEOUT;

	boolean allow_tcp = DEFAULT_ALLOW_TCP;		// allow using TCP to get the full reply
	boolean recurse_cname = DEFAULT_RECURSE_CNAME;
	boolean recurse_nameservers = DEFAULT_RECURSE_NAMESERVERS;
	int edns = 4096;		// UDP payload size announced with EDNS0, 0 for plain queries
	
	public DNSResolver(){
	}

	/**
	 * add a name server / DNS source to our list of sources.
	 * We use the default port 53.
	 * @param ia
	 */
	public boolean addSource( InetAddress ia ){
		return addSource( ia.getHostAddress() );
	}

	/**
	 * add a name server / DNS source to our list of sources.
	 * We use the default port 53.
	 * This may be an IPv4/IPv6 literal or a hostname. For hostnames, DNS will be used to resolve it.
	 * @param name
	 */
	public boolean addSource( String name ){
		return addSource( name, 0 );
	}

	/**
	 * add a name server / DNS source to our list of sources,
	 * specifying a port.
	 * This is typically used with local binaries listening for DNS requests on 127.0.0.1 or ::1
	 * @param name
	 * @param port the port, 0 for the default port 53
	 * @return true if the source could be added
	 */
	public boolean addSource( String name, int port ){
		DNSSource ds = new DNSSource( this, name, port, allow_tcp );
		if( ds.isIllegal() ){
			return false;
		}
			
		synchronized( sources ){
			if( sources.contains( ds ) ){
				return false;
			}
			sources.add( ds );
		}
		return true;
	}

	/**
	 * drop all sources
	 */
	public void removeAllSources(){
		synchronized( sources ){
			Iterator<DNSSource> it = sources.iterator();
			while( it.hasNext() ){
				DNSSource ds = it.next();
				ds.stop();
				it.remove();
			}
		}
		
	}

	
	/**
	 * re-query delay is the delay between query of a nameserver and re-query of that same nameserver.
	 * This is a very important setting. Good values are 0.5s to 3s.
	 * The slower this value is selected the longer it will take to resolve domains.
	 * 
	 * @param requery_delay time in msec to wait until trying a nameserver again
	 */
	public void setRequeryDelay( int requery_delay ){
		if( requery_delay < 0 ){
			throw new IllegalArgumentException( "requery delay obviously cannot be negative");
		}
		this.requery_delay = requery_delay;
	}

	/**
	 * set how often to query each name server for one request.
	 * Typically values 1, 2, 3 are used whereby 3 is quite common.
	 * @param query_times how often to query each name server.
	 */
	public void setQueryTimes( int query_times ){
		if( query_times < 1 ){
			throw new IllegalArgumentException( "setting query times smaller than 1 is obviously nonsense");
		}
		this.query_times = query_times;
	}

	/**
	 * set the value delay until the next name server gets queried.
	 * @param alternative_delay the time in msec until the next name server is being tried while waiting for reply
	 */
	public void setAlternativeDelay( int alternative_delay ){
		if( alternative_delay < 0 ){
			throw new IllegalArgumentException( "negative delays are rubbish");
		}
		this.alternative_delay = alternative_delay;
	}

	/**
	 * set how long we wait for a reply until we give up entirely.
	 * @param query_timeout
	 */
	public void setTimeout( int query_timeout ){
		if( query_timeout < 1 ){
			throw new IllegalArgumentException( "not waiting after sending queries is obviously nonsense");
		}
		this.query_timeout = query_timeout;
	}

	/**
	 * change whether we allow TCP connections to quer a name server.
	 * This must be set *BEFORE* adding sources!
	 * @param allow_tcp whether or not to allow the use of TCP to the name servers.
	 */
	public void setAllowTCP( boolean allow_tcp ){
		this.allow_tcp = allow_tcp;
	}
	
	/**
	 * change whether to follow CNAME lookups
	 * @param recurse_cname
	 */
	public void setRecurseCNAMEs( boolean recurse_cname ){
		this.recurse_cname = recurse_cname;
	}

	public void setRecurseNS( boolean recurse_nameservers ){
		this.recurse_nameservers = recurse_nameservers;
	}

	/**
	 * set the UDP payload size our queries announce with EDNS0.
	 * @param edns size in bytes, 0 to send plain queries without EDNS0
	 */
	public void setEDNS( int edns ){
		this.edns = edns;
	}
	
	/**
	 * Resolve
	 * @param domainName the domain name to resolve
	 * @param type the query type (A, AAAA, CNAME, MX, NS, ...)
	 * @param dnsClass 
	 * @return the full DNS reply or null
	 */
	public DNSReply query( String domainName, final int type, final int dnsClass ){
		return query( domainName, type, dnsClass, 10 );
	}

	/**
	 * @param domainName
	 * @param type
	 * @param dnsClass
	 * @param recurse_limit number to limit our recursion if anything was queried that'd recurse
	 * @return the full DNS reply or null
	 */
	public DNSReply query( String domainName, final int type, final int dnsClass, int recurse_limit ){
		DNSReply reply = cache.get( domainName, type, dnsClass );
		if( reply == null ){
			reply = _query( domainName, type, dnsClass, recurse_limit );
			if( reply != null ){
				cache.put( domainName, type, dnsClass, reply );
			}
		}
		if( reply != null ){
			Dump dump = Dump.getGlobalDump();
			if( dump != null ){
				dump.dump( "DNS reply", reply.toString() );
				dump.dump( "DNS raw", reply.getRaw() );
			}
		}else{
			Dump dump = Dump.getGlobalDump();
			if( dump != null ){
				dump.dump( "DNS reply", "(none received)" );
			}
		}
		return reply;
	}
	
	DNSReply _query( String domainName, final int type, final int dnsClass, int recurse_limit ){
		DNSReply reply;
		DNSReply cname_reply;
		List<DNSRR> ars;

		ars = new ArrayList<DNSRR>();
		if( edns > 0 ){
			ars.add( DNSRR.makeEDNS0( edns ) );
		}
		DNSRequest request = DNSRequest.make( domainName, type, dnsClass, true, ars );
		request.setQueryTimes( query_times );
		request.setRequeryDelay( requery_delay );
		request.setAlternativeDelay( alternative_delay );
		request.setTimeout( query_timeout );

		synchronized( sources ){
			request.setSources( sources );
		}

		synchronized( requests ){
			requests.put( request.id, request );
		}
		
		request.runQueries();
		
		synchronized( requests ){
			if( requests.get( request.id ) == request ){
				requests.remove( request.id );
			}
		}
		
		if( request.receivedReply != null ){
			reply = request.receivedReply;
			
			if( type != DNSRR.TYPE_CNAME && recurse_cname && reply.ancount == 1 ){
				DNSRR rr = reply.rr_an.get( 0 );
				if( rr.type == DNSRR.TYPE_CNAME ){
					if( recurse_limit == 0 ){
						return null;
					}
					cname_reply = _query( rr.getDomainName(), type, dnsClass, recurse_limit - 1 );
					return cname_reply;
				}
			}else if( recurse_nameservers && reply.ancount == 0 && reply.nscount > 0 ){
				if( recurse_limit == 0 ){
					return null;
				}
				InetAddress ia;
				
				DNSResolver new_resolver = this.cloneResolver();

				for( DNSRR rr : reply.rr_ns ){
					String name = rr.getDomainName();
					if( name == null ){
						continue;
					}
					ia = findInList( reply.rr_ar, name );
					if( ia == null ){
						DNSReply dr = query( name, DNSRR.TYPE_A, dnsClass, recurse_limit - 1 );
						if( dr != null ){
							//TODO this could be a cname which we should resolve; but then we'd use this set of source
							for( DNSRR rr_a : dr.rr_an ){
								ia = rr_a.getInetAddress();
								if( ia != null ){
									new_resolver.addSource(ia);
								}
							}
						}
					}else{
						new_resolver.addSource( ia );
					}
				}

				if( ! new_resolver.sources.isEmpty() ){
					return new_resolver._query( domainName, type, dnsClass, recurse_limit - 1 );
				}else{
					return null;
				}
			}

			return reply;
		}else{
			return null;
		}
	}
	
	InetAddress findInList( List<DNSRR> list, String name ){
		for( DNSRR rr : list ){
			if( rr.name.equalsIgnoreCase( name ) ){
				return rr.getInetAddress();
			}
		}
		return null;
	}
	
	DNSRequest getRequest( int id ){
		synchronized( requests ){
			return requests.get( id );
		}
	}

	void receivedReply( DNSReply reply ){
		DNSRequest req = getRequest( reply.id );
		if( req == null ){
			return;
		}
		if( req.receivedReply( reply ) ){
			synchronized( requests ){
				requests.remove( reply.id );
			}
		}
	}

	public void periodic(){
		synchronized( sources ){
			for( DNSSource ds : sources ){
				ds.periodic();
			}
		}
		
		this.cache.periodic();
	}
	
	DNSResolver cloneResolver(){
		DNSResolver dr = new DNSResolver();
		
		dr.query_times = this.query_times;
		dr.requery_delay = this.requery_delay;
		dr.alternative_delay = this.alternative_delay;
		dr.query_timeout = this.query_timeout;
		dr.allow_tcp = this.allow_tcp;
		dr.recurse_cname = this.recurse_cname;
		dr.recurse_nameservers = this.recurse_nameservers;
		dr.edns = this.edns;
		
		return dr;
	}

}
