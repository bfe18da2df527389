/*
 * Runs the client side of one tunnel connection: it builds a random session id, answers the
 * server's challenge with a hashed login plus an RSA-encrypted random secret, routes each incoming
 * frame to a stream, a VPN handler or a message handler, and sizes the send queue and buffers from
 * the profile's bandwidth and the measured send rate. Several TimeOuter timers, bound to this
 * object by startConnection(), fire into timeout(), which resends challenge, server-info, profile
 * or authentication requests until the answers arrive. The usual order is: construct,
 * startConnection(), scheduleReRequests(), then a CHALLENGE frame triggers sendAuthentication(),
 * an AUTH_OK note starts the profile requests, and a "profile" message starts VPN handling. stop()
 * shuts streams, timers, the link and the send queue down once, guarded by the stopping flag.
 * Subclasses supply the transport through sendFrame(Frame, int, boolean), stopLink(), isActive(),
 * triggerTX() and the other abstract methods.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RSATool;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.ems.Disguiser;
import de.priritor.ems.Frame;
import de.priritor.ems.FrameQueue;
import de.priritor.ems.Profile;
import de.priritor.ems.RTPForwarder;
import de.priritor.ems.SpeedTest;
import de.priritor.ems.Stream;
import de.priritor.ems.StreamRegister;
import de.priritor.ems.StreamRegisterConcurrent;
import de.priritor.ems.Streams;
import de.priritor.ems.StreamsFactory;
import de.priritor.ems.TMessage;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Shared base for the protocol-specific connection classes; it is its own TimeOutable for the
 * timers, a listener for statistics updates and a Runq_Runnable for state-change hints.
 */
public abstract class EMSC_SC implements TimeOutable, ConnectionStatisticsListener, Runq_Runnable
	{
  	/**
  	 * Lower bound of the session id length; generateSessionId picks a length from this value up to
  	 * its max argument, inclusive.
  	 */
  	static final int SESSION_ID_MINCHARS = 9;

    /**
     * Default upper bound of the session id length, returned by maxSessionIdLength() unless a
     * subclass overrides it.
     */
    static final int SESSION_ID_MAXCHARS = 12;

  	static final int SESSION_ID_MAXCHARS_BYTEBLOCK = 11;

  	/**
  	 * Selects the public key asset "keys/public-" + KEYTAG + ".der" and is also written into the
  	 * authentication frame, so both must match for the server.
  	 */
  	static final String KEYTAG="2016021001";

    static final String MODULUS_STRING = "23533495619196730910250646207757210966795472617665495557284414870219325803486801748417924527714142409282356462972545548520267445848156196243053796161192893736399043352015466198594559106006960808999434215944094474038922342733486997904287069675944069454457699123323671496577499913115247559719643050466514840015900696889375678820509879684388562210016344330888264552594006187333083967725834546968489788336916927093229502842489527935456762415037061516259092624729501189671850065062976768376888535590617427113836994858786352321992080242082503556553820504199549613870104684385008318477470175424107987541303819273049624260979";

    static final BigInteger MODULUS = new BigInteger(MODULUS_STRING);
    static final BigInteger EXPONENT = new BigInteger("65537");

    static final boolean DEBUG_CONNECTION_OPTIONS = false;
    static final boolean DUMP_RECV_FRAMES = false;
    static final boolean DUMP_SENT_FRAMES = false;
    static final int DUMP_EVERY = 0;
    /**
     * Default size in bytes of encryption_secret, used by the constructors that take no
     * secretSize.
     */
    static final int ENCRYPTION_SECRET_BYTES = 32;
    /**
     * 86400000 ms is 24 hours; checkIfProfileExpiresSoon runs its check at most this often.
     */
    static final int EXPIRY_CHECK_EVERY = 86400000;
    /**
     * Compared with profile.expiresIn(), which the countdown split in checkIfProfileExpiresSoon
     * treats as seconds, so 432000 gives a five-day warning window.
     */
    static final int EXPIRY_NOTICE_PERIOD = 432000;
    /**
     * Hint value passed to TimeOuterFirer.fire(this, ...) and matched in runq_run to call
     * ems.connectionStateChanged().
     */
    static final int HINT_CONNECTION_STATE_CHANGED = 65537;
    /**
     * sendAuthFrame reschedules itself while reauth_count is at most this value, so one
     * authentication cycle sends the frame at most 11 times.
     */
    static final int MAX_NUMBER_OF_REAUTHS = 10;
    static final int MIN_QUEUESIZE = 30;
    static final int ONLY_CHANGE_AFTER = 60000;
    static final int QUEUESIZE_FACTOR = 8192;
    /**
     * 300000 ms is five minutes between rekey flags set in streamsPeriodic.
     */
    static final int REKEY_EVERY = 300000;
    /**
     * streamsPeriodic runs RTPForwarder.periodic and ems.portsPeriodic once per this many
     * milliseconds.
     */
    static final int RTPPERIODIC_EVERY = 60000;

    static final int _MIN_BUFFERSIZE = 128;
    /**
     * Instance copy of the buffer floor; sendParams may raise it from the configured minimum, and
     * calcTxBufferSize clamps buffersize to it.
     */
    public int MIN_BUFFERSIZE = 128;
    static final int _MAX_BUFFERSIZE = 8192;
    /**
     * Ceiling for buffersize in calcTxBufferSize; also used as-is whenever a VPN is active.
     */
    public int MAX_BUFFERSIZE = 8192;
    static final int _MAX_QUEUESIZE = 120;
    /**
     * Upper cap for desirableQueueSize; calcTxBufferSize uses it as the queue size whenever a VPN
     * is active.
     */
    int MAX_QUEUESIZE = 120;

    static final int MAXIMUM_KEEPALIVE_INTERVAL = 120000;
    static final int MINIMUM_KEEPALIVE_INTERVAL = 500;

    /**
     * Created lazily on the first generateRekeyFrame call and then reused by every instance.
     */
    static SecureRandom rnd;

    final EMS ems;
    Connection c;
    public final String username;
    public final String password;
    /**
     * Lowercase letters from generateSessionId; fed into rxd.seed on rekey and included in the
     * connection-method report.
     */
    String session_id;
    /**
     * When set, an "identity" message is logged but no longer overwrites current_server.
     */
    boolean dont_update_servername;
    /**
     * Set only when a test server is given; most send and message methods return early while it is
     * true.
     */
    boolean flag_test;
    String test_server;
    /**
     * A sorted concurrent set, so connectedVia() joins the entries in natural order and a repeated
     * entry is stored once.
     */
    final ConcurrentSkipListSet<String> connectedVia = new ConcurrentSkipListSet<String>();

    /**
     * Starts at 20 (10 for the dns and echo subclasses) and is recomputed by calcTxBufferSize; it
     * sizes sendq and each stream's queues.
     */
    int desirableQueueSize = 20;
    /**
     * Zero means not yet computed; txBufferSize() then computes it through calcTxBufferSize.
     */
    int buffersize = 0;
    volatile Profile profile = null;
    /**
     * Desired bandwidth set before any profile arrived; applied to the profile and reset to zero
     * when the "profile" message is processed.
     */
    int _profile_downlink_bw = 0;
    int _profile_uplink_bw = 0;
    /**
     * Last bandwidth sent to the server; -1 means none yet, so a repeated value is not sent twice.
     */
    volatile int last_bw_uplink = -1;
    volatile int last_bw_downlink = -1;
    volatile String runq_name;
    volatile int runq_state;
    volatile String connmethod_string;
    volatile boolean connMethodReported;

    /**
     * Previous isActive() and profile state, compared by signalConnectionStateChanged so the hint
     * fires only on a change.
     */
    volatile boolean last_isActive;
    volatile boolean last_hasProfile;
    volatile long last_signaled;

    OpenVPN openvpn;
    VPN vpn;
    /**
     * rxd is reseeded by processRekey; txd must be non-null before AUTH_OK enables periodic
     * rekeying.
     */
    Disguiser rxd;
    Disguiser txd;
    /**
     * Zero means rekeying is not scheduled; otherwise streamsPeriodic sets rekeyFlag once this
     * time has passed and moves it REKEY_EVERY ahead.
     */
    volatile long rekeyAt;
    volatile boolean rekeyFlag;
    /**
     * Starts at zero, so the first streamsPeriodic call runs the RTP and port periodic work at
     * once.
     */
    volatile long rtpAt;
    /**
     * Round-trip time in ms from the last PONG frame, computed in receiveFrameNotStream.
     */
    int rtt;
    /**
     * Time of the last rate update in streamsPeriodic; reset to zero when the clock goes back or
     * the gap grows beyond four periods.
     */
    volatile long stats_last_updated;
    /**
     * Milliseconds between statistics updates in streamsPeriodic; the reset rule there uses four
     * times this value.
     */
    public volatile int update_stats_every = 1000;

    /**
     * System property keys written as key=value lines by reportConnectionMethod when present.
     */
    String[] props = {
        "os.name",
        "os.version",
        "os.arch",
        "java.runtime.version"
        };

    /**
     * Picks the server (the test server when one is given), creates the stream register, logs the
     * chosen server, builds the session id and sizes sendq. getProtoName(),
     * getAdditionalConnectionInfo() and maxSessionIdLength() are called from here, before any
     * subclass field initializers run, so overrides must not rely on subclass fields.
     */
    public EMSC_SC(EMS ems, Connection c, String test_server, int secretSize)
    	{
      this.username = ems.newConfig.get(Config.USERNAME).toLowerCase();
      this.password = ems.newConfig.get(Config.PASSWORD);
      this.test_server = test_server;
      if(test_server != null)
      	flag_test = true;
      this.ems = ems;
      this.c = c;
      if(flag_test)
      	current_server = test_server;
      else
      	current_server = ems.getAlternativeServer();

			// Cleared here and filled later by the "external_ip" and "country" messages;
			// cancelInfoRequests waits for both.
			current_server_external_ip = null;
      current_server_country_code = null;
      streams = new StreamRegisterConcurrent();
      if(!flag_test)
	      {
	      ems.signalServerInfoMayHaveChanged();
	      StringBuilder sb = new StringBuilder(64);
	      sb.append("Will use server ");
	      sb.append(current_server);
	      sb.append(" and connection type ");
	      sb.append(getProtoName());
	      String s = getAdditionalConnectionInfo();
	      if(s != null)
	      	sb.append(' ').append(s);
	      Log.getLog().debug(sb);

	      String tweaks = ems.newConfig.get(Config.TWEAKS);
	      if(tweaks != null && !"".equals(tweaks))
					Log.getLog().debug("Tweaks: " + tweaks);
	      }

			// Uses the overridable length bound so subclasses can force shorter ids.
			generateSessionId(maxSessionIdLength());


      // Allocated once with the requested size; its bytes are refilled with fresh random data on
      // each makeNewAuthFrame call.
      this.encryption_secret = new byte[secretSize];


      // The dns and echo subclasses start with a queue of 10 instead of 20.
      if(this instanceof EMSC_SC_dns)
      	desirableQueueSize = 10;
      else if(this instanceof EMSC_SC_echo)
      	desirableQueueSize = 10;

			// Created with the initial desirableQueueSize; adjustQueues resizes it later.
			this.sendq = new FrameQueue(desirableQueueSize);

      // Fair queueing stays on until a profile arrives, after which adjustQueues follows
      // profile.fairqueue.
      this.sendq.fairqueue(true);

      // The timers are only created here; startConnection() must bind them with init(this) before
      // they can fire into timeout().
      to_retry = TimeOuterFactory.create("EMSC_SC retry");
      to_sp = TimeOuterFactory.create("EMSC_SC sp");
      to_requestProfile = TimeOuterFactory.create("EMSC_SC requestProfile");
      to_requestChallenge = TimeOuterFactory.create("EMSC_SC requestChallenge");
      to_reauth = TimeOuterFactory.create("EMSC_SC reauth");
      to_requestServerInfo = TimeOuterFactory.create("EMSC_SC requestVersion");
      to_rtt = TimeOuterFactory.create("EMSC_SC rtt");
      to_connmethod = TimeOuterFactory.create("EMSC_SC connmethod");
      }


    public EMSC_SC(EMS ems, Connection c)
        {
        // No test server and the default 32-byte secret.
        this(ems, c, null);
        }


    public EMSC_SC(EMS ems, Connection c, String test_server)
      {
      this(ems, c, test_server, ENCRYPTION_SECRET_BYTES);
      }

    /**
     * Binds every timer to this object so timeout() can tell them apart by identity, and starts
     * to_sp, which drives streamsPeriodic every SP_EVERY (1000 ms). Must run before any timer is
     * scheduled.
     */
    protected void startConnection()
    	{
      to_retry.init(this);
			to_retry.setPrecision(345);
      to_sp.init(this);
      to_reauth.init(this);
      to_requestServerInfo.init(this);
      to_requestChallenge.init(this);
      to_requestProfile.init(this);
      to_rtt.init(this);
      to_connmethod.init(this);
      to_sp.autoReschedule(SP_EVERY);

      // Zero, the default, turns periodic statistics logging in streamsPeriodic off.
      log_stats_every = ems.newConfig.get(Config.LOG_STATS_EVERY, Integer.valueOf(0)).intValue();
    	}

    /**
     * Starts the repeating challenge (every 6 s) and server-info (every 10 s) requests; the
     * matching answers cancel them.
     */
    protected void scheduleReRequests()
    	{
      to_requestChallenge.periodic(REQUEST_CHALLENGE_DELAY);
      to_requestServerInfo.periodic(REQUEST_VERSION_DELAY);
      }

    /**
     * Returns true, after logging and stopping the connection, when ems.check_tcp25() reports
     * true; an exception from that check is passed to Barfers and counts as false, so the
     * connection may run.
     */
    protected boolean refuseToRun()
    	{
			boolean b;
			try
					{
					b = ems.check_tcp25();
					}
			catch(Exception e)
					{
					Barfers.barf("check_tcp25", e);
					b = false;
					}
			if(b)
				{
				Log.getLog().error("Refusing to start the connection. If you cannot resolve this, contact support.");
				stop();
				}
			return b;
    	}

    /**
     * Looks the name up in three steps: a registered Integer config value that is set wins;
     * otherwise, if a tweaks string is configured, its "other" entry of that name is parsed with
     * Misc.extractInt; otherwise defaultValue. A name that is not registered goes straight to the
     * tweaks.
     */
    protected final int getConfigValue(String s, int defaultValue)
    	{
			Config.ValueDef vd;
			Object o = Config.globalReg.get(s);
			if((o != null) && (o instanceof Config.ValueDef))
				{
				vd = (Config.ValueDef) o;
				if(Integer.class.isAssignableFrom(vd.getType()))
					{
					Integer I = ((Integer) ems.newConfig.get(vd));
					if(I != null)
						return I.intValue();
					}
				}
			String tweaks = ems.newConfig.get(Config.TWEAKS);
			if(tweaks != null && !"".equals(tweaks))
				{
				Tweaks x = Tweaks.get(tweaks);
				String t = x.getOther(s);
				if(t != null)
					{
					return Misc.extractInt(t);
					}
				}
			return defaultValue;
      }

    final void generateSessionId()
    	{
    	generateSessionId(SESSION_ID_MAXCHARS);
    	}
    /**
     * Length is uniform in [SESSION_ID_MINCHARS, max]: for max 12, nextInt(4) yields 0..3, giving
     * 9 to 12 letters 'a'..'z'. max below 9 makes the nextInt bound zero or negative, which throws
     * IllegalArgumentException.
     */
    final void generateSessionId(int max)
    	{
    	SecureRandom r = new SecureRandom();
    	int chars = (r.nextInt(max - SESSION_ID_MINCHARS + 1))
	    		+ SESSION_ID_MINCHARS;
			char[] sb = new char[chars];
    	for(int i = 0; i < chars; i++)
				{
    		sb[i] = (char)('a' + r.nextInt(26));
				}
    	session_id = new String(sb);
    	}

    /**
     * Subclasses may override this to shorten the id; the constructor calls it.
     */
    protected int maxSessionIdLength()
    	{
    	return SESSION_ID_MAXCHARS;
    	}

    /**
     * Called on each statistics update and also directly by streamsPeriodic after updateRates(),
     * so queue sizes follow the current send rate.
     */
    @Override
		public void connectionStatisticsUpdated()
			{
      adjustQueues();
			}

    /**
     * True only when there are no streams, no UDP forwarders and no associations.
     */
    boolean nothing_active()
    	{
        if(streams.size() > 0)
            return false;
        if(UDPForwarder.numberOfForwarders() > 0)
            return false;
        if(OpenVPNAssociation.numberOfAssociations() > 0)
            return false;
        return true;
    	}

    /**
     * Counts challenge requests; requestChallenge stops the connection on the 21st.
     */
    volatile int request_challenge_count;
    /** Whether the client has been authenticated. */
    volatile boolean authenticated;
    /**
     * Kept so the to_reauth timer can resend the same frame without building a new secret.
     */
    Frame authFrame;
    volatile int request_profile_count;
    volatile int request_version_count;
    public String current_server;
    public String current_server_external_ip;
    public String current_server_country_code;
    /**
     * Set once by stop(); request and reauth methods check it and cancel their timers instead of
     * sending.
     */
    volatile boolean stopping;
    final StreamRegister streams;
    protected final byte[] encryption_secret;
    /** Challenge received from the server, used to build the authentication frame. */
    volatile String challenge;

    /**
     * Without a challenge the connection is stopped and null is returned; sendAuthentication tells
     * this case apart by looking at challenge again.
     */
    protected Frame makeAuthenticationFrame()
        {
        if(challenge == null)
        	{
        	Log.getLog().error("Did not receive challenge from server, cannot authenticate.");
        	stop();
        	return null;
        	}
        return makeNewAuthFrame();
        }

    /**
     * Builds "NEW user:hash:clid:KEYTAG:secret", where hash is Base64 of MD5(challenge +
     * MD5(username + password)) and secret is a fresh random encryption_secret encrypted with the
     * bundled public key. Returns null when the key asset cannot be read or loaded.
     */
    private Frame makeNewAuthFrame()
        {
        MD5 md5;
        md5 = new MD5();
        md5.init();
        md5.updateUTF8(username);
        md5.updateUTF8(password);
        md5.finish();
        byte[] t = md5.digestBits;

        // The second MD5 pass binds the credential hash to this challenge, so a captured frame
        // only matches one challenge.
        md5 = new MD5();
        md5.init();
        md5.updateUTF8(challenge);
        md5.update(t);
        md5.finish();
        t = md5.digestBits;

        StringBuilder s = new StringBuilder(256);

        s.append("NEW ");
        s.append(username);
        s.append(':');
        s.append(MyBase64.byteArrayToBase64(t));
        s.append(':');
        s.append(ems.getCLID());
        s.append(':');
        s.append(KEYTAG);
        s.append(':');

        // Overwrites the shared encryption_secret; processRekey later seeds rxd with these same
        // bytes.
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(encryption_secret);
        RSATool rsatool;

        // encrypt encryption_secret with the server's public key
        {
        rsatool = new RSATool();

        // A read failure leaves is null, which the check below turns into a logged error and a
        // null frame.
        InputStream is = null;
        try
        	{
	        is = ems.readAsset(EMS.class, "keys/public-" + KEYTAG + ".der");
	        }
        catch(IOException e)
	        {
	        }
        if(is == null || !rsatool.loadPublicKeyFromDERInputStream(is))
        	{
        	Log.getLog().error("public key missing, cannot authenticate");
        	return null;
        	}
        }
        byte[] encrypted_secret = rsatool.encrypt(encryption_secret);

        String a = MyBase64.byteArrayToBase64(encrypted_secret);
        s.append(a);

        // authentication frame
        Frame frame = Frame.getInstance(Frame.FRAME_USERPASS, s.toString());

        return frame;
        }

    volatile int reauth_count;
    /**
     * Cancels challenge requests, builds the frame and queues it with the parameters and barf
     * data; test connections send nothing.
     */
    protected void sendAuthentication()
        {
        if(flag_test)
            return;

        if(to_requestChallenge.scheduled())
                to_requestChallenge.cancel();
        // Cleared here and set again only when an AUTH_OK note arrives.
        authenticated = false;

        Frame authenticationFrame = makeAuthenticationFrame();
        // A null frame while a challenge exists means the public key step failed.
        if(authenticationFrame == null && challenge != null)
            {
            stop();
            return;
            }
        // No challenge at all: the stop is reported through ems.receivedStop on the
        // TimeOuterFirer, and the connection is stopped.
        if(authenticationFrame == null)
            {
            Log.getLog().error("could not send authentication, not challenged by the server");

						TimeOuterFirer.fire(
							new Runnable()
								{
								@Override
								public void run()
									{
				  				try
				    					{
				  						ems.receivedStop("MSG_AUTH_FAILED_NO_CHALLENGE");
				    					}
									catch(Exception e)
				    					{
				  						Barfers.barf("EMS.sendAuthentication", e);
				    					}
									}
								});
            stop();
            return;
            }
        authFrame = authenticationFrame;

        // Restarts the resend budget so this cycle gets its own 10 reschedules.
        reauth_count = 0;
        // The authentication frame is queued first so the parameter and barf frames follow it.
        sendAuthFrame();
        sendParams();
        sendBarf();
        }

    /**
     * Sends authFrame and, for non-HTTP(S) links, reschedules itself through to_reauth after
     * REAUTH_DELAY. Trace: the count goes 1..10 with a reschedule each time; the 11th send makes
     * it 11 and stops the cycle unless noMoreReauth cancelled it earlier.
     */
    protected void sendAuthFrame()
    	{
      if(stopping)
      	{
        to_reauth.cancel();
        return;
      	}
      Log.getLog().debug("sending authentication as user " + ems.newConfig.get(Config.USERNAME));
      // For HTTP and HTTPS links the frame is sent once and any pending resend is cancelled.
      sendFrame(authFrame);
      // no reauthentication over HTTP(S)
      if(this instanceof EMSC_SC_https
      || this instanceof EMSC_SC_http)
      	{
      	to_reauth.cancel();
      	}
      else
      	{
	      reauth_count++;
	      if(reauth_count <= MAX_NUMBER_OF_REAUTHS)
	      	{
	      	to_reauth.reschedule(REAUTH_DELAY);
	      	}
      	}
    	}

    /**
     * Fired by to_requestProfile, which AUTH_OK starts with a 6000 ms period; the count is sent as
     * the payload. Calls 1..20 send a request, and the 21st stops the whole EMS.
     */
    protected void requestProfile()
    	{
    	if(stopping)
    		{
    		try
    			{
    			to_requestProfile.cancel();
    			}
    		catch(NullPointerException e)
    			{
    			}
 	    	return;
    		}
    	Log.getLog().debug("requesting profile since we haven't received it yet");
      request_profile_count++;
      if(request_profile_count <= 20)
	      {
	      sendMessage("send_profile", Misc.intToBytes(request_profile_count));
	      }
      else
	      {
				Log.getLog().error("no profile received, stopping connection");
	      ems.stop("no profile received");
	      }
    	}

    /**
     * Same scheme as requestProfile for the challenge: up to 20 requests carrying their count,
     * then ems.stop on the 21st.
     */
    protected void requestChallenge()
    	{
    	if(stopping)
    		{
    		to_requestChallenge.cancel();
    		return;
    		}
    	Log.getLog().debug("requesting challenge since we haven't received it yet");
    	request_challenge_count++;
    	if(request_challenge_count <= 20)
    		{
      	sendMessage("send_challenge", Misc.intToBytes(request_challenge_count));
    		}
    	else
    		{
    		Log.getLog().error("no challenge received, stopping connection");
      	ems.stop("no challenge received");
    		}
    	}

    /**
     * Requests server info up to 20 times; cancelInfoRequests ends the cycle once server name,
     * external IP and country are all known.
     */
    protected void requestVersion()
    	{
     	if(stopping)
    		{
    		to_requestServerInfo.cancel();
    		return;
    		}
     	Log.getLog().debug("requesting version and other server info since we haven't received it yet");
    	request_version_count++;
    	if(request_version_count <= 20)
    		{
      	sendMessage("send_version", Misc.intToBytes(request_version_count));
    		}
    	else
    		{
    		Log.getLog().error("no version and other server info received, stopping connection");
      	ems.stop("no version/country/extip received");
    		}
    	}

    /**
     * Sends min_buffersize only when configured above zero, capping it at 1400 for UDP links, and
     * always sends flatten_bursts, true or false. Example: a configured 2000 on UDP becomes 1400,
     * and that value also becomes the floor used by calcTxBufferSize.
     */
    void sendParams()
    	{
	    int i = ems.newConfig.get(Config.MIN_BUFFERSIZE, Integer.valueOf(0)).intValue();
	    if(this instanceof EMSC_SC_udp && i > 1400)
	    	{
	    	i = 1400;
	    	}
	    if(i > 0)
	      	{
	    		MIN_BUFFERSIZE = i;
	        Log.getLog().debug("sending parameter: min_buffersize "  + i);
	        sendConfigParameter("min_buffersize", i);
	      	}
	    boolean b = ems.newConfig.get(Config.FLATTEN_BURSTS, Boolean.valueOf(false)).booleanValue();
	    sendConfigParameter("flatten_bursts", b);
    	}

    /**
     * Zero until a profile has arrived.
     */
    public int txBandwidth()
    	{
    	return (profile != null) ? profile.actual_bw_uplink : 0;
    	}

    public int rxBandwidth()
    	{
    	return (profile != null) ? profile.actual_bw_downlink : 0;
    	}


  	/**
  	 * Each timer is matched by identity in timeout(); all are bound in startConnection and
  	 * cancelled in stop().
  	 */
  	final TimeOuter to_retry;
    final TimeOuter to_requestChallenge;
    final TimeOuter to_requestProfile;
    final TimeOuter to_reauth;
    final TimeOuter to_requestServerInfo;
    final TimeOuter to_sp;
    final TimeOuter to_rtt;
    final TimeOuter to_connmethod;

    static final int REQUEST_CHALLENGE_DELAY = 6000;
    static final int REQUEST_PROFILE_DELAY = 6000;
    static final int REQUEST_VERSION_DELAY = 10000;
    static final int REAUTH_DELAY = 6000;
    /**
     * 180000 ms, the delay that resetRetryTimeout gives to_retry.
     */
    static final int RETRY_TIMEOUT = 180000;
    static final int SP_EVERY = 1000;
    static final int MIN_RTT_INTERVAL = 500;
    static final int INITIAL_RTT_DELAY = 10000;
    /**
     * Five minutes; a larger gap between detectStandby calls counts as a wake-up from standby.
     */
    static final int STANDBY_DETECTION_TIME = 5 * 60000;
    volatile long lastCheckedForStandby;
    static final int MINIMUM_TIMEOUT_INTERVAL = 3000;


    /**
     * Pushes to_retry out to RETRY_TIMEOUT from now.
     */
    void resetRetryTimeout()
        {
        to_retry.reschedule(RETRY_TIMEOUT);
        }

    void cancelRetryTimeout()
        {
        to_retry.cancel();
        }

    public Profile getProfile()
        {
        return profile;
        }

		public Stream getStream(int sid)
    	{
        return streams.get(sid);
    	}

		/**
		 * Counts non-null, non-fake streams and skips only those whose remote end is both port
		 * 1112 and host 127.0.0.1.
		 */
		public int getNumOfStreams()
    	{
        int i = 0;
        for(Stream stream : streams.getAll())
            {
            if(stream != null && !stream.isFake())
	            {
	            int p = stream.get_remoteport();
	            String host = stream.get_remotehost();
	            // local streams to port 1112 are not counted
	            if(p != 1112 || !"127.0.0.1".equals(host))
                    i++;
	            }
            }
        return i;
    	}

		public Stream[] getStreams()
    	{
        return streams.getAll();
    	}

		/**
		 * The register's new count is pushed to ems.cs; the method returns true in every case.
		 */
		public boolean registerStream(Stream stream)
    	{
        int numb = streams.add(stream);
        if(ems.cs != null)
        	{
        	ems.cs.setOpenStreams(numb);
        	}

        return true;
    	}

		public void unregisterStream(Stream stream)
    	{
        int numb = streams.remove(stream);
        if(ems.cs != null)
                {
                ems.cs.setOpenStreams(numb);
                }
    	}

		/**
		 * Empties the register, then reports the size that is left.
		 */
		public void unregisterAllStreams()
    	{
        streams.removeAll();
        if(ems.cs != null)
                {
                ems.cs.setOpenStreams(streams.size());
                }
    	}



    /**
     * Outgoing frame queue, sized by desirableQueueSize and stopped in stop().
     */
    final FrameQueue sendq;

    /** Append 'frame' to the send queue (asynchronously). */
		public void sendFrame(Frame frame)
        {
        sendFrame(frame, 0);
        }

    /** Append 'frame' to the send queue (asynchronously). */
		public void sendFrame(Frame frame, int urgent)
        {
        sendFrame(frame, urgent, false);
        }

		/**
		 * Transport-specific enqueue or send; urgent defaults to 0 and bysequence to false in the
		 * overloads above.
		 */
		public abstract boolean sendFrame(Frame frame, int urgent, boolean bysequence);

    /**
     * Dumps an outgoing frame under the "S->Y" tag when dumping is on; incoming frames use "Y->C".
     */
    protected void sendFrame_dump(Frame frame)
    	{
    	if(ems.dump == null)
        	return;
    	ems.dump.dump("S->Y", frame);
    	}

		public boolean isStopping()
    	{
        return stopping;
    	}

		public abstract boolean isActive();

		/**
		 * Delegates to sendq's backlog.
		 */
		public void backlog(Runq_Runnable frame)
    	{
        sendq.backlog(frame);
    	}

		public void removeFromBacklog(Runq_Runnable frame)
    	{
        sendq.removeFromBacklog(frame);
    	}


    /**
     * Dispatches by type: for positive types, VPN frames go to vpn (dropped while none is
     * running), OpenVPN frames go to OpenVPNPort, frames with a non-zero stream id go to that
     * stream, and the rest go to receiveFrameNotStream. For types of zero or below, only
     * FRAME_KEEPALIVE is acted on.
     */
    protected void receiveFrame(Frame frame)
    	{
        int ft = frame.getType();
        if(ft > 0)
        	{
            if(ft == Frame.FRAME_VPN_CONTROL || ft == Frame.FRAME_VPN_DATA)
            	{
	            if(vpn != null)
	            	{
	            	vpn.vpnReceiveFrame(frame);
	            	}
            	return;
            	}

            if(ft == Frame.FRAME_OPENVPN)
            	{
							if(this.ems.dump != null)
								this.ems.dump.dump("Y->C", frame);
            	OpenVPNPort.receiveFrame(frame);
            	return;
            	}

            // Stream id zero marks control frames that belong to no stream.
            int streamID = frame.getStreamId();
            if(streamID != 0)
            	{
	            if(ems.dump != null)
	            	{
	            	// Data, urgent-data and ack frames are not written to the dump; other stream
	            	// frames are.
	            	if(ft != Frame.FRAME_STREAM_DATA && ft != Frame.FRAME_URGENT_DATA && ft != Frame.FRAME_STREAM_ACK)
	            		{
	            		if(ems.dump != null)
	            			{
		            		ems.dump.dump("Y->C", frame);
	            			}
	            		}
	            	}
            	Stream stream = streams.get(streamID);
	            if(stream != null)
                {
	              // A reject for a known stream is logged as host:port plus the server's reason
	              // before the stream handles it.
	              if(ft == Frame.FRAME_REJECT_STREAM)
	              	{
	              	String s = frame.getString();
	              	if(s != null)
		              	{
	              		StringBuilder sb = new StringBuilder(128);
	              		sb.append(stream.get_remotehost()).append(':').append(stream.get_remoteport()).append(' ').append(s);
	              		Log.getLog().info(sb.toString());
		              	}
	              	}
	            	stream.receiveFrame(frame);
                }
            	else if(ft == Frame.FRAME_OPEN_STREAM)
                {
                	Stream Y = streams.get(frame.getStreamId());
                	if(Y != null)
		            	{
	            		Y.resendOpenAcknowledge();
		            	}
                	else
		            	{
		            	// An open request for an unknown id creates a new stream through the
		            	// default StreamsFactory.
		            	StreamsFactory.getDefault().openStream(c, frame);
		            	}
                }
            	else if(ft == Frame.FRAME_REJECT_STREAM)
	            	{
            		// A reject for an id with no local stream is handled by Streams.rejectStream.
            		Streams.rejectStream(ems.c, frame);
	            	}
            	}
            else
            		{
	                if(ems.dump != null)
	                	{
	            		ems.dump.dump("Y->C", frame);
	                	}
	              receiveFrameNotStream(frame);
            		}
        	}
        else
        	{
          if(ems.dump != null)
          	{
          	ems.dump.dump("Y->C", frame);
          	}
        	if(ft == Frame.FRAME_KEEPALIVE)
        		{
          	process_keepalive();
        		}
        	}
    	}

		/** Handles frames that do not belong to a stream. */
		private void receiveFrameNotStream(Frame frame)
			{
	    // Handles control frames by type; types not listed here are ignored.
	    int ft = frame.getType();
	    if(ft == Frame.FRAME_SERVERS)
	    	{
				processServers(frame);
	    	}
	    else if(ft == Frame.FRAME_UDP_MAPPED)
	    	UDPMapper.receiveFrame(c, frame);
	    else if(ft == Frame.FRAME_KEEPALIVE_INTERVAL)
	    	processKeepaliveInterval(frame);
	    else if(ft == 27)
	    	{
				// The frame's string is passed to the voucher dialog handler.
				String s = frame.getString();
				processVoucherDialog(s);
	    	}
	    else if(ft == Frame.FRAME_TMSG)
	    	{
	    	 processTMessage(frame);
	    	}
	    else if(ft == Frame.FRAME_SPEEDTEST_CTRL)
	    	{
	    	SpeedTest S = ems.speedtest;
	    	if(S != null)
	    		{
	    		S.receiveCtrlFrame(frame);
	    		}
	    	}
	    else if(ft == Frame.FRAME_SPEEDTEST_DATA)
	    	{
	    	SpeedTest S = ems.speedtest;
	    	if(S != null)
	    		{
	    		S.receiveDataFrame(frame);
	    		}
	    	}
	    else if(ft == Frame.FRAME_MESSAGE)
	    	{
	    	// message: zero-terminated type followed by the payload
	    	byte[] bb = frame.getDataBuffer();
	    	// FRAME_MESSAGE payload is type bytes, a zero byte, then the message. Example:
	    	// "note\0X" has length 6, j stops at 4, rest is 1 and the message is "X". With no zero
	    	// byte j reaches len, rest is -1 and the frame is dropped.
	    	int len = frame.getDataLength();
	    	int j;
	    	for(j = 0; j < len; j++)
	    		if(bb[j] == 0) break;
	    	int rest = len - j - 1;
	    	if(rest < 0)
	    		return;
	    	String type = new String(bb, 0, j, Charsets.UTF_8);
	    	byte[] message = new byte[rest];
	    	System.arraycopy(bb, j + 1, message, 0, rest);
	    	processMessage(type, message);
	    	}
	    else if(ft == Frame.FRAME_UDP)
	        UDPForwarder.receiveFromConnection(frame);
	    else if(ft == Frame.FRAME_ALTERNATIVES)
	    	{
	    	processAlternatives(frame);
	    	}
	    else if(ft == Frame.FRAME_CHALLENGE)
	    	{
				// The challenge is stored first because makeAuthenticationFrame reads it;
				// authentication follows at once.
				challenge = frame.getString();
	      sendAuthentication();
	    	}
	    // answer version inquiries immediately
	    else if(ft == Frame.FRAME_PING)
	    	sendFrame(Frame.getInstance(Frame.FRAME_PONG, frame.getDataBuffer(), frame.getDataLength()));
	    else if(ft == Frame.FRAME_PONG)
	    	{
	    	// PING frames above are answered by echoing their payload as a PONG. A PONG carries
	    	// the millisecond timestamp written by measure_rtt; payloads shorter than 8 bytes are
	    	// ignored.
	    	byte[] bb = frame.getDataBuffer();
	    	if(frame.getDataLength() >= 8)
	    		{
		    	long l = Misc.bytesToLong(bb);
	    		// Example: a timestamp of 1000 read back at time 1042 gives an rtt of 42 ms.
	    		rtt = (int)(System.currentTimeMillis() - l);
	    		StringBuilder s = new StringBuilder(64).append("Current RTT").append(": ").append(rtt).append(" ms");
	    		Log.getLog().info(s);
	    		}
	    	}
			else if(ft == Frame.FRAME_REKEY)
				{
				processRekey(frame);
				}
	    else if(ft == Frame.FRAME_SIP)
	    	{
	    	SIPPort.receiveFrame(frame);
	    	}
	  	}

    /**
     * Reseeds the receive-side Disguiser with the session id, the shared secret and the frame's
     * bytes, the counterpart of generateRekeyFrame. Protocols that use an IV instead reject the
     * frame with a logged error.
     */
    private void processRekey(Frame frame)
    	{
      if(protocolUsesIVInsteadOfRekey())
      	{
        Log.getLog().error("protocol violation: received REKEY frame (ignored)");
        return;
      	}
      Disguiser d = rxd;
      if(d == null)
      	return;
      d.seed(session_id, encryption_secret, frame.getDataBuffer(), frame.getDataLength());
    	}

    /** when profile expiry was last checked */
		static volatile long lastTimeExpiryChecked;

    /**
     * Warns at most once per EXPIRY_CHECK_EVERY, either that the package has expired or, if
     * profile.expiry_warning is set and at most EXPIRY_NOTICE_PERIOD is left, how long it has
     * left.
     */
    private void checkIfProfileExpiresSoon()
    	{
      if(profile == null)
      	return;

			long now = System.currentTimeMillis();

			// The timestamp is stored only after this check passes, so a check skipped for a null
			// profile does not count.
			if(now - lastTimeExpiryChecked < EXPIRY_CHECK_EVERY)
        return;

      lastTimeExpiryChecked = now;

      String s = null;
      int t = profile.expiresIn();
      if(t <= 0)
          {
          s = Xlate.get("YourPackageHasExpired", profile.name);
          }
      else if(profile.expiry_warning && t <= EXPIRY_NOTICE_PERIOD)
        {
    		// Splits the remaining seconds. Example: 200000 becomes 3333 minutes, minutes 33; 55
    		// hours, hours 7; days 2.
    		t /= 60;
      	int minutes = t % 60;
    		t /= 60;
      	int hours = t % 24;
    		t /= 24;
      	int days = t;
        s = Xlate.get("YourPackageWillExpireSoon", profile.name, days, hours, minutes);
        }
      if(s != null)
          {
          final String message = s;
          // The text is delivered through the TimeOuterFirer with exceptions passed to Barfers,
          // not by calling ems directly here.
          TimeOuterFirer.fire(
                  new Runnable()
                      {
                      @Override
                      public void run()
	                      {
	                      try
	                          {
	                          ems.userMessage(message);
	                          }
	                      catch(Exception e)
	                          {
	                          Barfers.barf("EMS.checkIfProfileExpiresSoon", e);
	                          }
	                      }
                      });
          }

    	}

		static final boolean DEBUG_REKEY = false;

		/**
		 * Parses the frame into text, arguments and level and hands them to ems.tmessage through
		 * the TimeOuterFirer.
		 */
		private void processTMessage(Frame frame)
			{
      TMessage tm = new TMessage(frame);
      final String message = tm.getMessage();
      final Object[] args = tm.getArgs();
      final int level = tm.getLevel();
      // A frame without message text is logged and dropped.
      if(message == null)
      	{
        Log.getLog().notice("received bad tmessage frame");
        return;
      	}
      TimeOuterFirer.fire(
              new Runnable()
                  {
                  @Override
                  public void run()
	                  {
	                  try
	                      {
	                      ems.tmessage(message, args, level);
	                      }
	                  catch(Exception e)
	                      {
	                      Barfers.barf("EMS.processTMessage", e);
	                      }
	                  }
                  });
			}

    /** Interprets a message received from the server. */
    private void processMessage(String type, byte[] message)
        {
        // Test connections ignore all server messages.
        if(flag_test)
            return;
        String s;
        // A profile stops the reauth and profile-request timers, applies any bandwidth chosen
        // before it arrived, notifies EMS, checks expiry and then starts the VPN parts.
        if("profile".equals(type))
            {
            if(to_reauth != null && to_reauth.scheduled())
                {
                to_reauth.cancel();
                }
            if(to_requestProfile.scheduled())
                {
                to_requestProfile.cancel();
                }
            // Stored in the volatile field first so calcTxBufferSize, txBandwidth and the sleep
            // calculations see it.
            profile = Profile.unpack(message);
            Log.getLog().debug(profile.dump());

            if(_profile_uplink_bw != 0)
                {
                profile.setDesiredUplinkBandwidth(_profile_uplink_bw);
                _profile_uplink_bw = 0;
                }
            if(_profile_downlink_bw != 0)
                {
                profile.setDesiredDownlinkBandwidth(_profile_downlink_bw);
                _profile_downlink_bw = 0;
                }
            ems.signalReceivedProfile(profile);
            signalConnectionStateChanged();
	        checkIfProfileExpiresSoon();

            try
            	{
            ems.check_tcp25();
            	}
            catch(NullPointerException e)
	            {
					    Barfers.barf("check_tcp25", e);
	            }

            // The returned objects are kept so receiveFrame can route VPN frames and
            // calcTxBufferSize can switch to the maximum sizes.
            openvpn = ems.startOpenVPN();
            vpn = ems.startVPN();
            }
        else if("note".equals(type))
            {
            // A note is "name\0value"; without a zero byte the whole payload is the name and the
            // value is empty. Example: "AUTH_OK" alone gives name AUTH_OK and value "".
            int j;
            for(j = 0; j < message.length; j++)
                if(message[j] == 0) break;
            s = new String(message, 0, j);
            String value = "";
            if(j < message.length)
            	{
            	value = new String(message, j + 1, message.length - j - 1);
            	}
            StringBuilder sb = new StringBuilder(128);
            sb.append(s);
            if(!"".equals(value))
            	sb.append(':').append(' ').append(value);
            sb.insert(0, "notification: ");
            Log.getLog().debug(sb);
            processNote(s, value);
            }
        else if("version".equals(type))
          	{
			    // Each answer to a server-info request tries to cancel the timer, which only
			    // happens once all three fields are known.
			    String sv = new String(message);
			    StringBuilder sb = new StringBuilder(64).append("Server version: ").append(sv);
			    Log.getLog().info(sb);
		      cancelInfoRequests();
          	}
        else if("stop".equals(type))
            {
            // The server's stop reason is forwarded as "MSG_" plus its text.
            final String msg = new String(message);
            TimeOuterFirer.fire(
                    new Runnable()
                        {
                        @Override
                        public void run()
	                        {
	                        try
	                            {
	                            ems.receivedStop("MSG_" + msg);
	                            }
	                        catch(Exception e)
	                            {
	                            Barfers.barf("EMS.processMessage 1", e);
	                            }
	                        }
                        });
            }
        else if("usermessage".equals(type))
          	{
            final String msg = new String(message);
            Log.getLog().info(msg);
            TimeOuterFirer.fire(
                    new Runnable()
                        {
                        @Override
                        public void run()
	                        {
	                        try
	                            {
	                            ems.receivedUserMessage(msg);
	                            }
	                        catch(Exception e)
	                            {
	                            Barfers.barf("EMS.processMessage 2", e);
	                            }
	                        }
                        });
          	}
        else if("error".equals(type))
          	{
            final String msg = new String(message);
            Log.getLog().error(msg);
            TimeOuterFirer.fire(
                    new Runnable()
                        {
                        @Override
                        public void run()
	                        {
	                        try
	                            {
	                            ems.receivedErrorMessage(msg);
	                            }
	                        catch(Exception e)
	                            {
	                            Barfers.barf("EMS.processMessage 3", e);
	                            }
	                        }
													});
          	}
        else if("identity".equals(type))
            {
            // The identity is "name" or "name:alternative"; with AVOID_DNS set and two parts
            // present, the second part becomes current_server.
            String servername = new String(message);
			    StringBuilder sb = new StringBuilder(128).append("Received server identity: ").append(servername);
			    Log.getLog().info(sb);
		      cancelInfoRequests();
			    String[] t = Misc.StringSplit(servername, ':');
			    if(!dont_update_servername)
            	{
				  current_server = t[0];
	          	if(ems.newConfig.get(Config.AVOID_DNS, Boolean.valueOf(false)).booleanValue() && t.length >= 2)
	          	  {
	          	  current_server = t[1];
	          	  }
				  ems.signalServerInfoMayHaveChanged();
          	}
        } // identity
        else if("external_ip".equals(type))
          {
          // The payload is raw address bytes turned into dotted form.
          current_server_external_ip = Misc.IPBytesToDotted(message);
          ems.signalServerInfoMayHaveChanged();
		      cancelInfoRequests();
          }
        else if("country".equals(type))
          {
          current_server_country_code = new String(message);
          ems.signalServerInfoMayHaveChanged();
		      cancelInfoRequests();
          }
        else if("cli_ver".equals(type))
          {
          ems.receivedClientVersionsMessage(message);
          }
        else if("clid_problem".equals(type))
        	{
          sendCLIDProblem();
        	}
        } // processMessage()

    /**
     * Cancels the repeating server-info request only when server name, external IP and country
     * code are all non-null.
     */
    private void cancelInfoRequests()
			{
      if(current_server == null)
        return;
      if(current_server_external_ip == null)
        return;
      if(current_server_country_code == null)
        return;
      if(to_requestServerInfo.scheduled())
        to_requestServerInfo.cancel();
			}
    /**
     * Called on AUTH_OK so neither the timer nor queued copies resend authentication after
     * success.
     */
    void noMoreReauth()
      {
      if(to_reauth != null && to_reauth.scheduled())
              to_reauth.cancel();
      // drop queued authentication frames
      sendq.removeFrameType(7);
      }

    /**
     * Handles notes by name: the four authentication failures report a stop and stop the
     * connection, AUTH_OK (any case) finishes login, and any other note is logged plain or with
     * its translated dialog.
     */
    void processNote(final String message, String dialog)
        {
        if(flag_test)
            return;
        if("NOT_AUTH".equals(message) || "AUTH_BAD".equals(message) || "AUTH_INVALID".equals(message) || "AUTH_INVALID_COUNTRY".equals(message))
            {
            TimeOuterFirer.fire(
                    new Runnable()
                        {
                        @Override
                        public void run()
	                        {
	                        try
	                            {
	                            ems.receivedStop("MSG_" + message);
	                            }
	                        catch(Exception e)
	                            {
	                            Barfers.barf("EMS.processNote", e);
	                            }
	                        }
                        });
            // Not graceful, so stop() also sends a "stop" message to the server.
            stop(false);
            }
        else if(message.equalsIgnoreCase("AUTH_OK"))
            {
            noMoreReauth();
            to_requestProfile.periodic(REQUEST_PROFILE_DELAY);
            // Periodic rekeying starts only with a transmit Disguiser, the REKEY option on and a
            // protocol that does not use IVs; triggerTX lets the sender act on the flag.
            if(txd != null && ems.newConfig.get(Config.REKEY, Boolean.valueOf(false)).booleanValue() && !protocolUsesIVInsteadOfRekey())
            	{
              rekeyAt = System.currentTimeMillis() + REKEY_EVERY;
              rekeyFlag = true;
              triggerTX();
            	}
            // The first RTT measurement follows INITIAL_RTT_DELAY (10 s) after login.
            authenticated = true;
	    		to_rtt.reschedule(INITIAL_RTT_DELAY);

			// A configured keepalive of zero leaves the interval unchanged even when a tweak is
			// set; otherwise the smaller of the two is used. Example: config 30000 with tweak
			// 10000 gives 10000.
			int ki = ems.newConfig.get(Config.KEEPALIVE_INTERVAL, Integer.valueOf(0)).intValue();
			if(tweak_keepalive > -1)
				{
				if(ki != 0)
					{
					if(ki > tweak_keepalive)
						setKeepaliveInterval(tweak_keepalive);
					else
						setKeepaliveInterval(ki);
					}
				}
			else
				{
				if(ki != 0)
					setKeepaliveInterval(ki);
	    	}
            }
        else if(dialog == null || "".equals(dialog))
            {
            // Notes with no dialog are only logged.
            Log.getLog().info(message);
            }
        else
            {
            // The dialog's first word is the translation key and the rest are its parameters.
            // Example: "ACCESS_DENIED 80" gives key ACCESS_DENIED and parameters [80].
            String[] dialogs = Misc.StringSplitWhitespace(dialog);
            Object[] parms = new Object[dialogs.length - 1];
            for(int j = 0; j < parms.length; j++)
                parms[j] = dialogs[j + 1];
            // For these four keys the first parameter is turned into an int before translation.
            if("ACCESS_DENIED".equals(dialogs[0]) && parms.length >= 1)
                {
                parms[0] = Misc.extractInt((String) parms[0]);
                }
            else if("BLOCKED_PROTOCOL".equals(dialogs[0]) && parms.length >= 1)
                {
                parms[0] = Misc.extractInt((String) parms[0]);
                }
            else if("INBOUND_PENDING_STREAMS_LIMIT_EXCEEDED".equals(dialogs[0]) && parms.length >= 1)
                {
                parms[0] = Misc.extractInt((String) parms[0]);
                }
            else if("INBOUND_STREAMS_LIMIT_EXCEEDED".equals(dialogs[0]) && parms.length >= 1)
                {
                parms[0] = Misc.extractInt((String) parms[0]);
                }
            String translatedMessage = Xlate.get(dialogs[0], parms);
            Log.getLog().info(message + ": " + translatedMessage);
            }
        }

    /**
     * Same as stop(false), which also sends a stop message to the server.
     */
    public void stop()
        {
        stop(false);
        }


    /**
     * Runs at most once per instance: it stops the VPN parts and streams, waits for streams to
     * close, sends the stop message unless graceful, then cancels timers, stops the link and the
     * send queue and detaches from the statistics.
     */
    public void stop(boolean graceful)
        {
        // A second call returns at once, so the shutdown steps never run twice.
        if(stopping)
            return;
        stopping = true;
        if(!flag_test)
            {
            if(vpn != null)
                {
                vpn.vpn_stop();
                vpn = null;
                }
            if(openvpn != null)
              	{
              openvpn.stop();
              openvpn = null;
              }
            // Each stream is first stopped with the caller's graceful flag, giving it the chance
            // to close by itself.
            Stream streams[] = this.streams.getAll();
            for(Stream stream : streams)
                {
                if(stream != null)
                  	{
                  stream.stop(graceful);
                  }
                Thread.yield();
                }
            Thread.yield();
            {
            // wait up to 6 seconds for the streams to go away
            int count = 0;
            // Polls every 500 ms, up to 12 times, about 6 seconds; an interrupted sleep still
            // counts as one try.
            do
                {
                streams = this.streams.getAll();
                if(streams.length > 0)
                    {
                    try
                        {
                        Thread.sleep(500);
                        }
                    catch(InterruptedException ie)
                        {
                        }
                    count++;
                    }
                }
            while(streams.length > 0 && count < 12);
            }
            // Streams still present after the wait are stopped once more with true and then
            // dropped from the register.
            for(Stream stream : streams)
                {
                if(stream != null)
                  	{
                  stream.stop(true);
                  }
                Thread.yield();
                }
            this.streams.removeAll();
            }
        // The stop message is queued before stopLink and sendq.stop, which come later in this
        // method.
        if(!graceful)
        	{
          sendStop();
        	}

        to_requestChallenge.cancel();
        to_requestServerInfo.cancel();
        to_reauth.cancel();
        try
        	{
          to_requestProfile.cancel();
        	}
        catch(NullPointerException e)
        	{
        	}
        stopLink();
        to_sp.cancel();
        cancelRetryTimeout();

        try
        	{
          sendq.stop();
        	}
        catch(NullPointerException e)
        	{
        	}

			// Detaching the listener ends the statistics callbacks into adjustQueues.
			if(ems.cs != null)
				{
				ems.cs.removeConnectionStatisticsListener(this);
				}

	    ems.signalServerInfoMayHaveChanged();
        }

    /** Stops the connection if a long gap between checks indicates a wake-up from standby. */
    boolean detectStandby()
        {
        // Android is exempt; the first call only records the time.
        if(OsArchHelper.android)
            return false;
        long last = lastCheckedForStandby;
        long now = System.currentTimeMillis();
        // Example: with the last check at time T and now T + 300000 ms or later, the gap counts as
        // standby and the connection stops.
        if((last != 0) && ((now - last) >= STANDBY_DETECTION_TIME))
            {
            Log.getLog().info("detected standby wake-up, stopping connection");
            stop(false);
            return true;
            }
        lastCheckedForStandby = now;
        return false;
        }

    public Config getConfig()
        {
        return ems.newConfig;
        }

    /**
     * Sends frame type 27 with "username\ncode", the username lowercased.
     */
    public void sendVoucherCode(String code)
        {
        sendFrame(Frame.getInstance(27, new StringBuilder(64).append(ems.newConfig.get(Config.USERNAME).toLowerCase()).append('\n').append(code).toString().getBytes(Charsets.UTF_8)));
        }

    public void sendConfigParameter(String param, boolean b)
        {
        sendConfigParameter(param, "" + b);
        }
    public void sendConfigParameter(String param, int i)
        {
        Log.getLog().debug("sending " + param + "=" + i);
        sendConfigParameter(param, "" + i);
        }
    /**
     * Sends "param value" as UTF-8, e.g. "flatten_bursts false"; a null name or value sends
     * nothing.
     */
    public void sendConfigParameter(String param, String s)
        {
        if(param == null || s == null)
          	{
          return;
          	}
        sendFrame(Frame.getInstance(Frame.FRAME_PARAM, new StringBuilder(64).append(param).append(' ').append(s).toString().getBytes(Charsets.UTF_8)));
        }

    /**
     * Uses the layout receiveFrameNotStream parses: type bytes, a zero byte, then the payload.
     * Example: sendStop produces "stop\0", five bytes.
     */
    void sendMessage(String type, byte[] message)
    	{
      if(flag_test)
      	{
      	return;
      	}
      byte[] type_bytes = type.getBytes(Charsets.UTF_8);
      byte[] data = new byte[(type_bytes.length + 1 + message.length)];
      System.arraycopy(type_bytes, 0, data, 0, type_bytes.length);
      data[type.length() + 0] = 0;
      System.arraycopy(message, 0, data, (type.length() + 1), message.length);
      sendFrame(Frame.getInstance(Frame.FRAME_MESSAGE, data));
    	}

    /**
     * A pending CLID problem is reported right after the version.
     */
    void sendVersion()
        {
        if(flag_test)
        	{
        	return;
        	}
	      String s = EMS.getClientVersion();
	      Log.getLog().debug("sending client version: " + s);
	      sendMessage("version", s.getBytes(Charsets.UTF_8));
        if(ems.have_clid_problem)
        	{
          sendCLIDProblem();
        	}
        }

    /**
     * Sends the value only when it differs from the last one sent; before a profile exists it is
     * kept in _profile_uplink_bw and applied when the profile arrives.
     */
    public void sendBandwidthUplink(int val)
        {
        if(flag_test)
            return;
        if(val == last_bw_uplink)
            return;
        last_bw_uplink = val;
        sendMessage("setbwup", Misc.intToBytes(val));
        if(profile != null)
                profile.setDesiredUplinkBandwidth(val);
        else
                _profile_uplink_bw = val;
        }

    /**
     * Downlink counterpart of sendBandwidthUplink, with the same dedupe and pending rule.
     */
    public void sendBandwidthDownlink(int val)
        {
        if(flag_test)
            return;
        if(val == last_bw_downlink)
            return;
        last_bw_downlink = val;
        sendMessage("setbwdn", Misc.intToBytes(val));
        if(profile != null)
                profile.setDesiredDownlinkBandwidth(val);
        else
                _profile_downlink_bw = val;
        }

    /**
     * Sends the first two characters of the language as bytes, or two zero bytes for null, empty
     * or "default"; any other language must have at least two characters.
     */
    public void sendLanguage()
    	{
        if(flag_test)
            return;
        String language = Xlate.getCurrent().getLanguage();
        byte[] languageCode = new byte[2];
        if(language == null || language.equals("") || language.equals("default"))
          	{
            languageCode[0] = 0;
            languageCode[1] = 0;
          	}
        else
          	{
            languageCode[0] = (byte)language.charAt(0);
            languageCode[1] = (byte)language.charAt(1);
          	}
        Log.getLog().debug("sending language code: " + language);
        sendMessage("language", languageCode);
    	}

    /**
     * Payload is empty; the server gets only the "stop" type.
     */
    public void sendStop()
    	{
        sendMessage("stop", new byte[0]);
    	}

    /** Tells any listeners that connection state has changed. */
    public void signalConnectionStateChanged()
        {
        if(flag_test)
            return;
        // Fires HINT_CONNECTION_STATE_CHANGED only when isActive() or the presence of a profile
        // changed since the last call, and then records both values either way.
        boolean this_isActive = this.isActive();
        boolean this_hasProfile = (getProfile() != null);
        if(last_isActive != this_isActive || this_hasProfile != last_hasProfile)
            {
            TimeOuterFirer.fire(this, HINT_CONNECTION_STATE_CHANGED);
            }
        last_isActive = this_isActive;
        last_hasProfile = this_hasProfile;
        }

    /**
     * Cancels RTT probing and empties the stream register; test connections skip this.
     */
    protected void stopThreads()
    	{
        if(flag_test)
            return;

		if(to_rtt != null)
			to_rtt.cancel();

        unregisterAllStreams();
    	}

    protected void receivedBytes(int len)
    	{
        if(flag_test)
            return;
        if(ems.cs != null)
            ems.cs.receivedBytes(len);
    	}

    protected void sentBytes(int len)
    	{
        if(flag_test)
            return;
        if(ems.cs != null)
            ems.cs.sentBytes(len);
    	}

    /**
     * Computes on first use; later calls return the cached value until calcTxBufferSize runs
     * again.
     */
    protected int txBufferSize()
        {
        if(buffersize == 0)
        	{
          calcTxBufferSize();
        	}
        return buffersize;
        }

    /**
     * With a connected OpenVPN or any VPN, uses the maximum queue and buffer sizes. Otherwise bw
     * starts at the profile's uplink (65536 without one) and is replaced by 32768 + rate when it
     * is 0 or more than four times the send rate times 8.
     */
    protected void calcTxBufferSize()
        {
        OpenVPN M = openvpn;
        if((M != null && M.isConnected()) || vpn != null)
	        {
          desirableQueueSize = MAX_QUEUESIZE;
          buffersize = MAX_BUFFERSIZE;
	        }
        else
	        {
            int bw;

            // start with the bandwidth announced by the server; if that is far above
            // the rate actually used, base the calculation on the used rate instead
            bw = 65536;
            if(profile != null)
                {
                bw = profile.actual_bw_uplink;
                }
            // Example: profile bw 1000000 and rate 400000 keep bw, since 250000 is not above the
            // rate; with rate 0 bw becomes 32768.
            int rate = ems.cs != null ? (ems.cs.getSendRate() * 8) : 0;

            if(bw == 0 || bw / 4 > rate)
            	{
              bw = 32 * 1024 + rate;
            	}

            int nqs;
            // Adds one queue slot per 8192 of bw. Example: bw 32768 gives 34; bw 1000000 gives
            // 152, capped to 120.
            nqs = 30 + (bw / (8 * 1024));

            if(profile != null && profile.fairqueue)
                nqs *= 2;
            if(nqs > MAX_QUEUESIZE)
                nqs = MAX_QUEUESIZE;
						desirableQueueSize = nqs;

						int bs;
						// Example: bw 1000000 gives 7812, within the 128..8192 range; bw 32768
						// gives 256.
						bs = bw / 128;

            Integer I;
            // The configured minimum, if set, raises bs before the instance floor and ceiling
            // clamp it.
            I = ems.newConfig.get(Config.MIN_BUFFERSIZE, Integer.valueOf(0));
            if(I.intValue() != 0 && bs < I.intValue())
              {
              bs = I;
              }

            if(bs < MIN_BUFFERSIZE)
              bs = MIN_BUFFERSIZE;
            else if(bs > MAX_BUFFERSIZE)
              bs = MAX_BUFFERSIZE;


            buffersize = bs;
	        }
        }



    public int getDesirableQueueSize()
    	{
    	return desirableQueueSize;
    	}

    /**
     * Recomputes sizes, resizes sendq, follows the profile's fair-queue setting and passes the
     * queue size to every stream.
     */
    protected void adjustQueues()
        {
        calcTxBufferSize();
        sendq.setSize(desirableQueueSize);
        if(profile != null)
                sendq.fairqueue(profile.fairqueue);
        for(Stream stream : getStreams())
            {
            if(stream != null)
            	stream.adjustQueues(desirableQueueSize);
            }
        }

    /*
     * TimeOutable methods
     *
     */


	@Override
	public void timeout(TimeOuter outer)
		{
		// Routes each fired timer by identity. The RTT timer measures and repeats only when
		// RTT_INTERVAL is positive, at least 500 ms; a configured 200 becomes 500, and 0 leaves
		// only the one probe started on AUTH_OK.
		if(outer == to_rtt)
			{
	    measure_rtt();
			int rtt_delay = ems.newConfig.get(Config.RTT_INTERVAL, Integer.valueOf(0)).intValue();

	    if(rtt_delay > 0)
        	{
		      if(rtt_delay < MIN_RTT_INTERVAL)
		        {
		        rtt_delay = MIN_RTT_INTERVAL;
		        }
		      to_rtt.reschedule(rtt_delay);
        	}
			}
		else if(outer == to_sp)
			{
			streamsPeriodic();
			}
		else if(outer == to_connmethod)
			{
			reportConnectionMethod_delayed();
			}
		else if(outer == to_reauth)
			{
			sendAuthFrame();
			}
    else if(outer == to_requestProfile)
    	{
    	requestProfile();
    	}
		else if(outer == to_requestChallenge)
			{
			requestChallenge();
			}
		else if(outer == to_requestServerInfo)
			{
			requestVersion();
			}
		}

    /**
     * The payload is the send time as a long; the PONG echo lets receiveFrameNotStream compute
     * rtt.
     */
    public void measure_rtt()
        {
        sendFrame(Frame.getInstance(Frame.FRAME_PING, Misc.longToBytes(System.currentTimeMillis())));
        }

    /**
     * Closes the transport; stop() calls it after cancelling the request timers.
     */
    public abstract void stopLink();

    /** Tells all streams that the communications link has been re-established. */
    protected void tellSessionsLinkReestablished()
        {
        // Test connections leave streams untouched.
        if(flag_test)
            return;
        Stream[] streamlist = getStreams();
        for(int i = 0; i < streamlist.length; i++)
            {
            streamlist[i].resetDequeueOnNextAck();
            }
        }

    volatile long last_dump;

	/**
	 * Empty here; receiveFrame calls it for keepalive frames.
	 */
	protected void process_keepalive ()
		{
		}

    /**
     * Empty here; receiveFrameNotStream calls it for keepalive-interval frames.
     */
    void processKeepaliveInterval(Frame frame)
    	{
    	}

    void setKeepaliveInterval(int interval)
    	{
    	}

    /**
     * Milliseconds between statistics log lines; zero disables them.
     */
    int log_stats_every = 0;
    volatile long log_stats_last;
    /**
     * -1 means no keepalive tweak; processNote then uses the configured interval as is.
     */
    volatile int tweak_keepalive = -1;

    /**
     * Logs open streams, received bytes and rate, sent bytes and rate through the LOG_STATS
     * translation; does nothing while ems.cs is null.
     */
    protected void log_stats()
    	{
    	ConnectionStatistics cs = ems.cs;
    	if(cs == null)
    		return;
    	String s = Xlate.get("LOG_STATS", Integer.valueOf(cs.getOpenStreams()), Long.valueOf(cs.getReceivedBytes()),
    			Integer.valueOf(cs.getReceiveRate()), Long.valueOf(cs.getSentBytes()),
    			Integer.valueOf(cs.getSendRate()));
    	Log.getLog().info(s);
    	}

  	/**
  	 * True makes processAlternatives ignore server recommendations.
  	 */
  	abstract boolean avoidServerHopping();

    /**
     * Parses whitespace-separated "server:load[:country]" entries, registers each with EMS and
     * finds the lowest non-negative load, and the load listed for the current external IP. A
     * restart happens only after all the checks below pass.
     */
    void processAlternatives(Frame in)
    	{
      if(flag_test)
	      {
	      return;
	      }
      if(avoidServerHopping())
        return;
      if(!ems.followServerRecommendations())
        return;
      String servers = in.getString();
			if(servers == null || servers.length() == 0)
				{
				return;
				}
      String[] toks = Misc.StringSplitWhitespace(servers);
      StringBuilder message = new StringBuilder(64);
      int num_alternatives = toks.length;
      // b holds the best load so far, a its token index, and d the current server's load, 0 when
      // it is not listed.
      int b = Integer.MAX_VALUE;
      int a = 0;
      int d = 0;
      for(int i = 0; i < num_alternatives; i++)
	      {
	      String t = toks[i];
	      String[] toks2 = Misc.StringSplit(t, ':');
	      if(toks2.length >= 2)
		      {
					int l;
					// A load that is not a number becomes Integer.MAX_VALUE, so it is registered
					// but never chosen as best.
					try
	  	  	  	{
				l = Integer.parseInt(toks2[1]);
	  	  	  	}
					catch(NumberFormatException e)
	  	  	  	{
						l = Integer.MAX_VALUE;
	  	  	  	}
		      if(l >= 0 && l < b)
			      {
                            a = i;
                            b = l;
                            }
                        String country = null;
                        if(toks2.length >= 3)
                          country = toks2[2];
                        // Every entry with at least two fields is registered, including ones with
                        // negative or unparsable loads.
                        ems.registerAlternativeServer(toks2[0], country, l);
                        message.append(" ALT: ");
                        message.append(toks2[0]);
                        if(toks2.length >= 3)
                            message.append(':').append(toks2[2]);
                        message.append(' ');
                        message.append(l);
                        Log.getLog().debug(message);
                        message.setLength(0);
                        if(toks2[0].equals(current_server_external_ip))
                            d = l;
                        }
                    }
                if(b == Integer.MAX_VALUE) // no alternatives given
                    return;
                // Open streams block a restart.
                if(streams.size() > 0)
                    return; // not safe to restart connection at this time
                long now = System.currentTimeMillis();
                // At most one server change per minute through this path.
                if(ems.whenLastServerChange != 0 && now - ems.whenLastServerChange < 60000)
                    return; // last server change was less than a minute ago
                // Holding the forwarder set's lock keeps it from changing between the emptiness
                // check and the restart.
                synchronized(UDPForwarder.forwarders)
                    {
                    if(UDPForwarder.forwarders.size() > 0)
                        return;
                    if(Misc.StringSplit(toks[a], ';')[0].equals(current_server_external_ip))
                        return;
                    // Example: current load 900 and best 300 differ by 600, so the connection
                    // restarts; if the current server is not listed d is 0 and the difference is
                    // negative, so nothing changes.
                    if(d - b < 500)
                        return; // only change if the best alternative is at least 500 better
                	// The time is recorded before the restart so the one-minute guard applies to
                	// the next recommendation.
                	ems.whenLastServerChange = now;
                	ems.restartConnection();
                	return;
                    }
		} // processAlternatives ()

    /**
     * Each line is split on ':'; lines with fewer than three fields are skipped. Fields 2 and 0,
     * and 3 when present, go to ConnectionOption.feed, and field 1 parsed as an int is set as the
     * load of the option named by field 2.
     */
    void processServers(Frame in)
    	{
      String server_list = in.getString();
      if(server_list == null)
      	{
      	return;
      	}
      String[] a1 = Misc.StringSplit(server_list, '\n');
      for(int i = 0; i < a1.length; i++)
      	{
        String[] a2 = Misc.StringSplit(a1[i], ':');
        if(a2.length >= 3)
            {
            if(a2.length == 3)
              {
                ConnectionOption.feed(ems.connections, a2[2], a2[0]);
              }
            else
              {
              ConnectionOption.feed(ems.connections, a2[2], a2[0], a2[3]);
              }
              ConnectionOption.setLoad(ems, ems.connections, a2[2], Misc.extractInt(a2[1]));
            }
        }
    	}

		/**
		 * The name used in log lines and in the connection-method report.
		 */
		public abstract String getProtoName();
    public abstract String getAdditionalConnectionInfo();
    public abstract String getServerConnectionLocalIP();
    /**
     * True means REKEY frames are refused and no periodic rekey is scheduled.
     */
    public abstract boolean protocolUsesIVInsteadOfRekey();

    /**
     * Runs every SP_EVERY through to_sp: stream housekeeping, statistics updates, rekey timing,
     * RTP and port periodic work, and the profile expiry check.
     */
    void streamsPeriodic()
    	{
  		long now = System.currentTimeMillis();
  		streams.doPeriodic(now);
    	if(ems.cs != null)
    		{
    		// A clock that went back, or a gap longer than four periods (e.g. 5000 ms when the
    		// period is 1000), resets the timestamp so the update below runs at once.
    		if(now < stats_last_updated || (now - stats_last_updated) > update_stats_every * 4)
    			{
    			stats_last_updated = 0;
    			}
    		if((now - stats_last_updated) >= update_stats_every)
    			{
    			stats_last_updated = now;
    			ems.cs.updateRates();
    			connectionStatisticsUpdated();

    			// log_stats runs only during a rate update, so its spacing rounds up to the update
    			// period.
    			if(log_stats_every > 0 && (now - log_stats_last >= log_stats_every))
    				{
    				log_stats_last = now;
    				log_stats();
    				}
    			}
    		}
      // Only sets the flag; the transmit side acts on rekeyFlag, and rekeyAt moves REKEY_EVERY
      // ahead.
      if(!protocolUsesIVInsteadOfRekey() && rekeyAt != 0 && rekeyAt < now)
      	{
        rekeyFlag = true;
        rekeyAt = now + REKEY_EVERY;
      	}
      // Example: with rtpAt at 0 the first call runs at once and the next one comes 60000 ms
      // later.
      if(rtpAt < now)
      	{
	  		RTPForwarder.periodic(now);
	  		ems.portsPeriodic(now);
        rtpAt = now + RTPPERIODIC_EVERY;
      	}
  		if(now - lastTimeExpiryChecked >= EXPIRY_CHECK_EVERY)
        	{
	        checkIfProfileExpiresSoon();
        	}
    	}

    /**
     * Writes the statistics text to the dump under "connection stats"; nothing happens unless
     * dumping is on.
     */
    void dumpConnectionStats()
    	{
    	if(ems.dump == null)
    		return;
    	StringBuilder sb = new StringBuilder();
    	dumpConnectionStats(sb);
    	// strip a trailing line break
    	int len = sb.length();
    	if(len >= 2 && sb.charAt(len - 2) == '\r' && sb.charAt(len - 1) == '\n')
    		{
    		sb.setLength(len - 2);
    		}
    	ems.dump.dump("connection stats", sb.toString());
    	}

    /**
     * Each line ends with "\r\n"; the OpenVPN, SendQ, ConnStats and BW lines appear only when
     * their source is present.
     */
    void dumpConnectionStats(StringBuilder sb)
    	{
    	if(openvpn != null)
    		{
    		sb.append("OpenVPN: ");
    		sb.append(openvpn.toString());
    		sb.append("\r\n");
    		}
    	sb.append("Streams: ");
    	sb.append(getNumOfStreams());
    	sb.append("\r\n");
    	if(sendq != null)
    		{
    		sb.append("SendQ: ");
    		sb.append("size=");
    		sb.append(sendq.getSize());
    		sb.append(" entries=");
    		sb.append(sendq.size());
    		sb.append(" headroom=");
    		sb.append(sendq.headroom());
    		sb.append("\r\n");
    		}
    	sb.append("AdjQ: ");
    	sb.append("buffersize=");
    	sb.append(buffersize);
    	sb.append(" desirableQueueSize=");
    	sb.append(desirableQueueSize);
    	sb.append("\r\n");
    	if(ems.cs != null)
    		{
    		sb.append("ConnStats: ");
    		// The lock on ems.cs keeps the four counters from one consistent moment.
    		synchronized(ems.cs)
    			{
    			sb.append("rxrate=");
    			sb.append(ems.cs.getReceiveRate());
    			sb.append(" txrate=");
    			sb.append(ems.cs.getSendRate());
    			sb.append(" rxbytes=");
    			sb.append(ems.cs.getReceivedBytes());
    			sb.append(" txbytes=");
    			sb.append(ems.cs.getSentBytes());
    			}
    		sb.append("\r\n");
    		}
    	if(profile != null)
    		{
    		sb.append("BW: ");
    		sb.append("uplink=");
    		sb.append(profile.bw_uplink);
    		sb.append(" downlink=");
    		sb.append(profile.bw_downlink);
    		sb.append("\r\n");
    		}
    	}

    /**
     * The 16 random bytes become the seed that processRekey feeds into the receiving side's
     * Disguiser.
     */
    Frame generateRekeyFrame()
    	{
    	if(rnd == null)
    		rnd = new SecureRandom();
    	byte[] seed = new byte[16];
    	rnd.nextBytes(seed);
    	return Frame.getInstance(Frame.FRAME_REKEY, seed);
    	}

  	/**
  	 * Returns how many milliseconds to wait before sending a frame of l bytes, zero without a
  	 * profile or when the next queued frame is not big. With FLATTEN_BURSTS the wait is at least
  	 * 6*l*1000/bw ms; UDP links use 4096*1024 when the profile bandwidth is zero.
  	 */
  	protected int calculateSleep(Frame frame1, int dataLength)
  		{
  		int ms = 0;
  		if(profile != null && !sendq.nextFrameIsNotBig())
	  		{
	  		int l = dataLength;
	  		if(l == 0 && frame1 != null)
	  			l = frame1.getDataLength();
	  		ms = profile.policeFrameUplink(frame1, l);

	  		if(ems.newConfig.get(Config.FLATTEN_BURSTS, Boolean.valueOf(false)).booleanValue()
	  		  && (profile.actual_bw_uplink > 0 || this instanceof EMSC_SC_udp))
	  			{
	  			int bw = 0;
	  			if(profile.actual_bw_uplink != 0)
	  				{
	  				bw = profile.actual_bw_uplink;
	  				}
	  			else bw = 4096 * 1024;

	  			// Example: l = 1400 and bw = 1000000 give 8400000/1000000 = 8 ms, and UDP then
	  			// waits 7. The product 6*l*1000 stays within int range only for l up to 357913.
	  			int soll_ms = 6 * l * 1000 / bw;

	  			if(ms < soll_ms)
	  				{
	  				ms = soll_ms;
	  				}
	  			if(ms > 1)
	  				{
	  				// UDP links wait one unit less whenever the wait exceeds one.
	  				if(this instanceof EMSC_SC_udp)
	  					{
	  					ms--;
	  					}
	  				}
	  			}
	  		}
			return ms;
  		}

  	/**
  	 * Nanosecond version of calculateSleep, with the same rules computed in long arithmetic.
  	 */
  	protected long calculateSleepNanos(Frame frame1, int dataLength)
  		{
  		long ms = 0;
  		if(profile != null && !sendq.nextFrameIsNotBig())
			  {
			  int l = dataLength;
			  if(l == 0 && frame1 != null)
				  l = frame1.getDataLength();
			  ms = profile.policeFrameUplinkNanos(frame1, l);

			  if(ems.newConfig.get(Config.FLATTEN_BURSTS, Boolean.valueOf(false)).booleanValue()
			    && (profile.actual_bw_uplink > 0 || this instanceof EMSC_SC_udp))
				  {
				  int bw = 0;
				  if(profile.actual_bw_uplink != 0)
					  {
					  bw = profile.actual_bw_uplink;
					  }
				  else bw = 4096 * 1024;

				  // Example: l = 1400 and bw = 1000000 give 8400000 ns, 8.4 ms, before the UDP
				  // adjustment of one nanosecond.
				  long soll_ms = 6L * l * 1000000000L / (long) bw;

				  if(ms < soll_ms)
					  {
					  ms = soll_ms;
					  }
				  if(ms > 1)
					  {
					  if(this instanceof EMSC_SC_udp)
						  {
						  ms--;
						  }
					  }
				  }
			  }
			  return ms;
			}

		/**
		 * State slot kept for the run queue; this class only stores it.
		 */
		public int getRunqState() {
			return runq_state;
		}

		public void setRunqState(int i) {
			runq_state = i;
		}

		@Override
		public String runq_getName() {
			return runq_name;
		}

		/**
		 * Only HINT_CONNECTION_STATE_CHANGED, fired by signalConnectionStateChanged, leads to work
		 * here.
		 */
		@Override
		public void runq_run(int reason)
			{
			if(reason == HINT_CONNECTION_STATE_CHANGED)
				{
				ems.connectionStateChanged();
				}
			}

		@Override
		public void runq_setName(String s) {
			runq_name = s;
		}

		public int getMaxBufferSize() {
			return MAX_BUFFERSIZE;
		}
		public int getMinBufferSize() {
			return MIN_BUFFERSIZE;
			}

		public EMS getEMS() {
			return ems;
		}

		/**
		 * Joins the entries with ';', e.g. "a;b".
		 */
		public String connectedVia()
			{
			StringBuilder s = new StringBuilder();
			Iterator<String> ii = connectedVia.iterator();
			while(ii.hasNext())
				{
				if(s.length() > 0)
					s.append(';');
				s.append(ii.next());
				}
			return s.toString();
			}

		/**
		 * A ';'-separated value is split and each part added on its own, so "a;b" adds "a" and
		 * "b"; null is ignored.
		 */
		public void addConnectedVia(String s)
			{
			if(s == null)
				return;
			if(s.indexOf(';') >= 0)
				{
				String[] z = Misc.StringSplit(s, ';');
	      for(int i = 0; i < z.length; i++)
	      	{
	      	addConnectedVia(z[i]);
	      	}
				return;
				}
			connectedVia.add(s);
			}

    /**
     * Builds and schedules the report without any extra leading lines.
     */
    void reportConnectionMethod()
    	{
      if(connMethodReported)
      	return;
      StringBuilder b = new StringBuilder();
      reportConnectionMethod(b);
    	}

    /**
     * Appends key=value lines for the listed system properties, user, server, port, protocol, via,
     * session, debug, tweaks and additional info, then sends them DELAY_CONNMETHOD later. The flag
     * is set first, so only the first call per connection builds a report.
     */
    protected void reportConnectionMethod(StringBuilder b)
    	{
      if(connMethodReported)
      	return;
      connMethodReported = true;

			Properties p = System.getProperties();
			for(int i = 0; i < this.props.length; i++)
				{
				String key = this.props[i];
				String s = (String) p.get(key);
				if(s != null)
					{
					b.append(key).append('=').append(s).append('\n');
					}
				}

      b.append("username").append('=').append(username).append('\n');

      b.append("server").append('=').append(current_server).append('\n');

      b.append("port").append('=').append((Object) ems.newConfig.get(Config.TUNNELPORT, Integer.valueOf(0))).append('\n');
      b.append("protocol").append('=').append(this.getProtoName()).append('\n');
      b.append("via").append('=').append(this.connectedVia()).append('\n');

      b.append("session").append('=').append(this.session_id).append('\n');
			if(ems.debug_info != null)
      	{
	      b.append("debug").append('=').append(ems.debug_info).append('\n');
      	}

			String s = ems.newConfig.get(Config.TWEAKS);
			if(s != null && !"".equals(s))
				{
				b.append("tweaks").append('=').append(s).append('\n');
				}

			s = ems.getAdditionalConnectionInfo();
			if(s != null)
				{
				b.append("additional").append('=').append(s).append('\n');
				}
			// Stored for reportConnectionMethod_delayed, which sends and clears it.
			connmethod_string = b.toString();
			to_connmethod.reschedule(DELAY_CONNMETHOD);
    	}

    /**
     * 20000 ms between building the report and sending it.
     */
    static final int DELAY_CONNMETHOD = 20000;

    /**
     * Sends the stored report once and clears it, so a second timer firing sends nothing.
     */
    private void reportConnectionMethod_delayed()
    	{
      String cm = connmethod_string;
      if(cm == null)
      	return;
			// UTF-8 support is required of every Java platform, so the catch below does not run in
			// practice.
			try
				{
				sendFrame(Frame.getInstance(Frame.FRAME_CONNMETHOD, cm.getBytes("UTF-8")));
				}
			catch(UnsupportedEncodingException e)
				{
				}
			connmethod_string = null;
    	}

    /**
     * Prefixes the web connection's host, port, success flag, local end and any Via reply header,
     * then appends the standard report. A null wc sends nothing and leaves connMethodReported
     * unset.
     */
    protected void reportConnectionMethod(WebConnection wc)
    	{
      if(connMethodReported)
      	return;

			StringBuilder b = new StringBuilder();

			if(wc != null)
				{
				b.append("wc_host=").append(wc.getHost()).append('\n');
				b.append("wc_port=").append(wc.getPort()).append('\n');
				b.append("wc_worked=").append(wc.worked()).append('\n');
				String s = ems.getAdditionalConnectionInfo();
				if(s != null)
					{
					b.append(s);
					}
				b.append('\n');
				b.append("wc_localhost=").append(wc.getLocalHost()).append('\n');
				b.append("wc_localport=").append(wc.getLocalPort()).append('\n');
				Map<String, Object> hdrs = wc.getReplyHeaders();
				if(hdrs != null)
					{
					s = (String) hdrs.get("Via");
					if(s != null)
						{
						b.append("wc_via=").append(s).append('\n');
						}
					}
        this.reportConnectionMethod(b);
				}
    	}

    /**
     * Reports the EMS's CLID problem text as a "clid_problem" message when one exists.
     */
    void sendCLIDProblem()
    	{
    	String problem = ems.getCLIDProblem();
    	if(problem == null)
    		return;
    	sendMessage("clid_problem", problem.getBytes(Charsets.UTF_8));
    	}

    void processVoucherDialog(String s)
    	{
    	ems.processVoucherDialog(s);
    	}

    /**
     * Sends the text as a type 27 frame, the same type used for voucher codes.
     */
    public void sendVoucherDialog(String s)
    	{
    	sendFrame(Frame.getInstance(27, s.getBytes(Charsets.UTF_8)));
    	}

    /**
     * Drains the BARF config list: each entry is removed before it is decoded and sent, so an
     * entry that fails to decode is lost and the entries after it stay queued.
     */
    void sendBarf()
    	{
    	try
    		{
    		if(ems == null)
    			return;
    		if(ems.newConfig == null)
    			return;
    		Iterator ii = ems.newConfig.get(Config.BARF).iterator();
    		while(ii.hasNext())
    			{
    			String s = (String) ii.next();
    			ii.remove();
    			sendFrame(Frame.getInstance(Frame.FRAME_BARF, MyBase64.base64ToByteArray(s)));
    			}
    		}
    	catch(IllegalArgumentException e)
    		{
    		// stop at an entry that cannot be decoded
    		}
    	}

    /**
     * Builds 6 to 30 random letters whose character-code sum is divisible by mod and not by
     * notMod. With z true the test is only a multiple of 200; with z false the sum must be a
     * multiple of 100 but not of 200, so 700 passes and 600 is retried.
     */
    protected String genSidTag(boolean z)
    	{
    	Random r = new Random();
    	StringBuilder sb = new StringBuilder(64);
    	int mod = 200;
    	int notMod;
    	if(z)
    		{
    		notMod = 1000000000;
    		}
    	else
    		{
    		notMod = 200;
    		mod = 100;
    		}
    	int sum;
    	// the character sum must be divisible by mod but not by notMod
    	do
    		{
    		sum = 0;
    		sb.setLength(0);
    		// Letters are added until there are at least six and the sum fits mod, or until 30
    		// letters; the outer loop retries whenever the final sum fails either test.
    		while((sb.length() < 6 || sum % mod != 0) && sb.length() < 30)
    			{
    			char ch = (char)('a' + r.nextInt(26));
    			sb.append(ch);
    			sum += ch;
    			}
    		}
    	while(sum % mod != 0 || sum % notMod == 0);
    	return sb.toString();
    	}

    /**
     * Applies the same character-code sum test as genSidTag to an existing string.
     */
    protected boolean modTest(StringBuilder sb, int mod)
    	{
    	int sum = 0;
    	for(int i = 0; i < sb.length(); i++)
    		{
    		sum += sb.charAt(i);
    		}
    	return sum % mod == 0;
    	}

    /**
     * A set, in-range Integer config value wins; otherwise an in-range tweak; otherwise
     * defaultValue. Example: with min 1 and max 10, a config value of 20 is skipped and the tweak
     * is tried.
     */
    protected int getIntFromConfigOrTweaks(String s, Config config, Tweaks tweaks, int defaultValue, int min, int max)
    	{
    	Object o = Config.globalReg.get(s);
    	if(config != null && o != null && o instanceof Config.ValueDef)
    		{
    		Config.ValueDef vd = (Config.ValueDef) o;
    		if(Integer.class.isAssignableFrom(vd.getType()))
    			{
    			Integer I = (Integer) config.get(vd);
    			if(I != null && I.intValue() >= min && I.intValue() <= max)
    				return I;
    			}
    		}
    	if(tweaks != null)
    		{
    		int v = tweaks.getOtherInt(s);
    		if(v >= min && v <= max)
    			return v;
    		}
    	return defaultValue;
    	}

    /**
     * Float version of getIntFromConfigOrTweaks; a NaN tweak counts as absent.
     */
    protected float getFloatFromConfigOrTweaks(String s, Config config, Tweaks tweaks, float defaultValue, float min, float max)
    	{
    	Object o = Config.globalReg.get(s);
    	if(config != null && o != null && o instanceof Config.ValueDef)
    		{
    		Config.ValueDef vd = (Config.ValueDef) o;
    		if(Float.class.isAssignableFrom(vd.getType()))
    			{
    			Float F = (Float) config.get(vd);
    			if(F != null && F >= min && F <= max)
    				return F;
    			}
    		}
    	if(tweaks != null)
    		{
    		float v = tweaks.getOtherFloat(s);
    		if(!Float.isNaN(v) && v >= min && v <= max)
    			return v;
    		}
    	return defaultValue;
    	}

    /**
     * A configured false cannot be overridden by the tweaks.
     */
    protected boolean getBooleanFromConfigOrTweaks(String s, Config config, Tweaks tweaks, boolean defaultValue)
    	{
    	return getBooleanFromConfigOrTweaks(s, config, tweaks, defaultValue, false);
    	}

    /**
     * A set config true is returned at once; a set config false is returned too unless
     * tweaksMayOverrideFalse, in which case false becomes the default and a tweak may decide. A
     * negative tweak result counts as no tweak.
     */
    protected boolean getBooleanFromConfigOrTweaks(String s, Config config, Tweaks tweaks, boolean defaultValue, boolean tweaksMayOverrideFalse)
    	{
    	Object o = Config.globalReg.get(s);
    	if(config != null && o != null && o instanceof Config.ValueDef)
    		{
    		Config.ValueDef vd = (Config.ValueDef) o;
    		if(Boolean.class.isAssignableFrom(vd.getType()))
    			{
    			Boolean B = (Boolean) config.get(vd);
    			if(B != null)
    				{
    				if(B || !tweaksMayOverrideFalse)
    					return B;
    				defaultValue = B;
    				}
    			}
    		}
    	if(tweaks != null)
    		{
    		int v = tweaks.getOtherBoolean(s);
    		if(v >= 0)
    			return v > 0;
    		}
    	return defaultValue;
    	}

		/**
		 * Default hooks with no behaviour; subclasses may replace them.
		 */
		public boolean fast_retransmit() {
			return false;
		}

		public void underlyingNetworkHasChanged() {
		}

		boolean hasRestartConnection() {
			return false;
		}

		void restartConnection() {
		}

		/**
		 * Asks the transmit side to act, e.g. on a newly set rekeyFlag.
		 */
		abstract void triggerTX();

	 /**
	  * Logs one speed test summary; dtNanos is shown in seconds and avgDelay divided by 1E06 as
	  * milliseconds. Example: 2500000000 ns prints as 2.500 s.
	  */
	 public void speedTestStats(boolean rx, long dtNanos, int packets, long avgDelay, double standardDeviation)
			{
			double dtSecs = dtNanos;
			double avgMilliSecs = avgDelay;

			Object args[] = new Object[5];
			args[0] = rx ? "remote" : "local";
			args[1] = dtSecs / 1E09;
			args[2] = packets;
			args[3] = avgMilliSecs / 1E06;
			args[4] = standardDeviation;

			String S = String.format("%s speedtest stats:  Runtime: %.3f s  Packets: %d  avg delay: %.2f ms  variance: %.2f", args);
			Log.getLog().info(S);
			}

		/**
		 * Delegates to the send queue's own level.
		 */
		public int getQueueLevel()
    	{
	  	return sendq.getQueueLevel();
			}

		}
