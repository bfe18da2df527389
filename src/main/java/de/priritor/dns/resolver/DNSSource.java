package de.priritor.dns.resolver;

import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

class DNSSource implements TimeOutable {

	final WeakReference<DNSResolver> w_resolver;
	final InetAddress ia;	// address of nameserver to use
	final int port;			// port of nameserver (usually 53)
	boolean illegal;
	Socket ts;				// for sending and receiving via TCP - time out after uninteresting period of time
	DatagramSocket ds;		//                                   or if the connection is dropped from the other end

	TimeOuter to_ts;
	TimeOuter to_ds;

	volatile boolean terminated = false;
	int priority;			// higher means better
	boolean sentThroughTCP;	// if we already are using TCP, don't ask again if it's truncated
	final boolean tryTCP;	// originally also use TCP if reply is truncated

	static final int DEFAULT_PORT = 53;
	static final boolean DEFAULT_TRY_TCP = true;

	static final int UDP_SOCKET_TIMEOUT = 60000;
	static final int TCP_SOCKET_TIMEOUT = 60000;

	static final int MAX_DGRAM_SIZE = 65535;
	int last_id;			// used if we need to send a RST for a socket connection

	DNSSource( DNSResolver resolver, String name, int port, boolean try_tcp ){
		w_resolver = new WeakReference<DNSResolver>( resolver );
		InetAddress ia = null;
		illegal = true;
		try {
			ia = InetAddress.getByName( name );
			illegal = false;
		}catch( UnknownHostException e ){
		}
		this.ia = ia;
		this.port = (port == 0) ? DEFAULT_PORT : port;
		this.tryTCP = try_tcp;
	}

	DNSSource( DNSResolver resolver, String name ){
		this( resolver, name, DNSSource.DEFAULT_PORT, DNSSource.DEFAULT_TRY_TCP );
	}

	synchronized void resetState(){
		terminated = false;
		sentThroughTCP = false;
		illegal = false;
	}

	synchronized void stop(){
		try{ ds.close(); }catch( Exception e ){}
		ds = null;

		try{ ts.close(); }catch( Exception e ){}
		ts = null;

		try{ to_ts.clear(); }catch( Exception e ){}
		to_ts = null;

		try{ to_ds.clear(); }catch( Exception e ){}
		to_ds = null;

		this.illegal = true;
	}
	
	/**
	 * equality shall be for addresses and its port - irrespective of the name though
	 */
	public boolean equals( Object o ){
		if( o instanceof DNSSource ){
			DNSSource os = (DNSSource)o;
			if( this.port != os.port ){
				return false;
			}
			if( ! this.ia.equals( os.ia ) ){
				return false;
			}
			return true;
		}
		return false;
	}

	public int hashCode(){
		return ia.hashCode() ^ (port << 16);
	}
	
	boolean isIllegal(){
		return illegal;
	}
	
	void sendRequest( DNSRequest request, boolean try_tcp ){
		
		last_id = request.id;
		if( ! try_tcp ){
			sendThroughUDP( new DatagramPacket( request.getRaw(), request.getRawLength(), ia, port ) );
		}else{
			sentThroughTCP = true;
			sendThroughTCP( request.getRaw(), request.getRawLength() );
		}
	}

	synchronized void sendThroughUDP( DatagramPacket dp ){
		if( illegal ){
			return;
		}
		if( ds == null ){
			try {
				ds = new DatagramSocket();
			}catch( SocketException e ){
				this.stop();
				return;
			}
			TimeOuterFirer.fire( new Runnable(){
				public void run(){
					ds_listener();
				}
			});
		}
		try {
			ds.send( dp );
		}catch( IOException e ){}
	}

	void ds_listener(){
		byte[] buf;
		int len;
		DatagramPacket recv_dp;

		to_ds = TimeOuterFactory.create( "DNSSource UDP timeout" );
		to_ds.init( this );
		to_ds.reschedule( UDP_SOCKET_TIMEOUT );
		
		recv_dp = new DatagramPacket( buf = new byte[MAX_DGRAM_SIZE], MAX_DGRAM_SIZE );

		while( true ){
			try {
				ds.receive( recv_dp );
				to_ds.reschedule( UDP_SOCKET_TIMEOUT );
			}catch( Exception e ){
				synchronized( this ){
					ds = null;
				}
				return;
			}
			buf = recv_dp.getData();
			len = recv_dp.getLength();
			// ignore datagrams too short to hold a reply
			if( len < 20 ){
				continue;
			}
			// ignore datagrams that do not come from the nameserver we queried
			if( ! ia.equals( recv_dp.getAddress() ) || recv_dp.getPort() != port ){
				continue;
			}
			
			tellResolverAboutReply( buf, 0, len );
		}
	}

	synchronized void sendThroughTCP( byte[] raw, int raw_size ){
		if( illegal ){
			return ;
		}
		int tries = 2;
		byte[] sendBuf;

		// connect
		while( --tries >= 0 ){
			if( ts == null ){
				try {
					ts = new Socket( ia, port );
					TimeOuterFirer.fire( new Runnable(){
						public void run(){
							ts_listener();
						}
					});
				}catch( SocketException e ){
					tellResolverAboutRST();
					this.stop();
					return;
				}catch( IOException e ){
					tellResolverAboutRST();
					try{ ts.close(); }catch( Exception f ){}
					ts = null;
				}
			}
			if( ts == null ){
				continue;
			}

			// Socket is connected. Now set up payload
			sendBuf = new byte[raw_size + 2];
			sendBuf[0] = (byte)( raw_size >> 8 );
			sendBuf[1] = (byte)raw_size;
			System.arraycopy( raw, 0, sendBuf, 2, raw_size );
			
			try {
				ts.getOutputStream().write( sendBuf, 0, sendBuf.length );
				break;
			}catch( Exception e ){
				try{ ts.close(); }catch( Exception f ){}
				ts = null;
			}

			// sent otherwise retry
	
		}
	}

	// the content of ts inside this loop must never be used to keep synchronized() short
	void ts_listener(){
		int received = 0;
		int want;
		int len;
		int radius = 0;
		InputStream is;
		byte[] buf;

		to_ts = TimeOuterFactory.create( "DNSSource TCP timeout" );
		to_ts.init( this );
		to_ts.reschedule( TCP_SOCKET_TIMEOUT );

		try {
			// we must initialize inputStream before entering loop
			// otherwise we get a null pointer exception when we set ts=null synchronized
			// Note that sending data happens synchronized
			buf = new byte [MAX_DGRAM_SIZE + 2];
			try {
				is = ts.getInputStream();
				to_ts.reschedule( TCP_SOCKET_TIMEOUT );
			}catch( Exception e ){
				synchronized( this ){
					try{ ts.close(); }catch( IOException|NullPointerException e1 ){}
					ts = null;
					try{ to_ts.cancel(); }catch( NullPointerException npe ){}
				}
				tellResolverAboutRST();
				return;
			}

			// we must read always into our large buffer since we can receive more than one packet (streaming!)
			// the way we implement attribute reading for streaming is to read as much as long as we have
			// at least 2 bytes (to determine length) and as much as we want to be in our buffer.
			// If we have that we have a full packet. If we subsequently have receive more than that read it,
			// shift the additional data in buf to index 0 and repeat the early attempts at finding how much we want.
			while( true ){
				radius = MAX_DGRAM_SIZE + 2 - received;
				try {
					len = is.read( buf, received, radius );
					if( len < 0 ){
						throw new IOException();
					}else if( len == 0 ){
						throw new IOException( "zero length buffer");
					}
				}catch( IOException e ){
					synchronized( this ){
						try{ ts.close(); }catch( IOException|NullPointerException e1 ){}
						ts = null;
						try{ to_ts.cancel(); }catch( NullPointerException npe ){}
					}
					if( received == 0 ){
						tellResolverAboutRST();
					}
					return;
				}
				received += len;

				// need more than the two length bytes before looking at the length
				if( received <= 2 ){
					continue;
				}
				want = ((((int)buf[0])&255) << 8) | (((int)buf[1])&255);
				if( received < (2+want) ){
					continue;
				}

				// Good - we have a full reply. Now use it as soon as possible and start processing the subsequent data
				len = want;
				if( ! tellResolverAboutReply( buf, 2, len ) ){
					break;
				}
				received -= (want + 2);
				System.arraycopy( buf, want + 2, buf, 0, received );
			}
		}catch( RuntimeException | Error e ){
			synchronized( this ){
				try{ ts.close(); }catch( IOException|NullPointerException e1 ){}
				ts = null;
				try{ to_ts.cancel(); }catch( NullPointerException npe ){}
			}
			if( received == 0 ){
				tellResolverAboutRST();
			}
			throw e;
		}

		// an unusable reply ends the connection
		synchronized( this ){
			try{ ts.close(); }catch( IOException|NullPointerException e1 ){}
			ts = null;
			try{ to_ts.cancel(); }catch( NullPointerException npe ){}
		}
		tellResolverAboutRST();
	}
	
	void tellResolverAboutRST(){
		terminated = true;
		DNSResolver resolver = w_resolver.get();
		if( resolver == null ){
			return;
		}
		DNSReply reply = new DNSReply( this, last_id );
		resolver.receivedReply( reply );
	}
	
	boolean tellResolverAboutReply( byte[] buf, int offset, int len ){
		DNSReply reply = new DNSReply( buf, offset, len, this );
		if( ! reply.valid ){
			return false;
		}
		DNSResolver resolver = w_resolver.get();
		if( resolver == null ){
			return false;
		}
		if( reply.valid && reply.truncated && ! sentThroughTCP && tryTCP ){
			DNSRequest req = resolver.getRequest( reply.id );
			if( req != null ){
				sendRequest( req, true );
			}
			return true;
		}
		resolver.receivedReply( reply );
		return true;
	}
	
	public void timeout( TimeOuter timeOuter ) {
		synchronized( this ){
			if( timeOuter == this.to_ts ){
				try{ ts.close(); }catch( Exception e ){}
				ts = null;
				to_ts = null;
			}
			if( timeOuter == this.to_ds ){
				try{ ds.close(); }catch( Exception e ){}
				ds = null;
				to_ds = null;
			}
		}
	}
	
	public String toString(){
		return "DNSSource ia=" + ia + " port=" + port;
	}

	void periodic(){
		// reducing priority by half should move old information away
		priority /= 2;
	}
}
