/*
 * Runs the app's background service, which owns the single tunnel connection, starts and stops it,
 * and shows its state in a foreground notification and in broadcasts to home-screen widgets.
 * onCreate loads Config, checks for root, then calls initFromConfig. After that, connection work
 * arrives from onStartCommand actions, TimeOuter callbacks routed through timeout(),
 * network-change broadcasts (networkInfoChanged, doAutomation, scheduledAutomationFired) and calls
 * from the connection object itself. Server messages, profile updates and state changes are passed
 * on to the bound frontends, which are held weakly in a list guarded by its own monitor. Shared
 * state includes the volatile connection field c, where null means closed, and lastState and
 * future, which are guarded by this.
 */
package de.priritor.emsc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build.VERSION;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;

import de.priritor.Barfers;
import de.priritor.CyclicLIFO;
import de.priritor.DNS2;
import de.priritor.Log;
import de.priritor.LogFacilityAndroid;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.activelog.ActiveLog;
import de.priritor.blockit.Blacklist;
import de.priritor.blockit.IPBlacklist;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.ems.Dump;
import de.priritor.ems.Policer;
import de.priritor.ems.Profile;
import de.priritor.ems.SpeedTest;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsc.specific.Protocols;
import de.priritor.sockets.ICMPSocket;
import de.priritor.utils.Charsets;
import de.priritor.yf_android.AlertDialogFromService;
import de.priritor.yf_android.GoogleBilling;
import de.priritor.yf_android.R;
import de.priritor.yf_android.StatusActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * TimeOutable lets each TimeOuter owned here call back into timeout(), and
 * ConnectionStatisticsListener feeds the bandwidth histories through connectionStatisticsUpdated.
 */
public class EMS extends Service implements TimeOutable, ConnectionStatisticsListener {

	/**
	 * Computed once when the class loads; startDumping creates the directory with mkdirs before it
	 * opens a dump file there.
	 */
	static final String DUMP_DIRECTORY = Environment.
	  getExternalStorageDirectory().getPath() + "/Your Freedom Dumps";

	/**
	 * All values are in milliseconds. The service exits 1 s after the last unbind, an unrooted
	 * device is re-checked every 5 min (300,000) and a rooted one every 3 days (3*24*60*60*1000 =
	 * 259,200,000, which still fits in an int).
	 */
	static final int
	 EXIT_DELAY = 1000,
	 CHECK_FOR_ROOT_EVERY = 5*60*1000,
	 VERIFY_ROOT_EVERY = 3*24*60*60*1000;
	
	/**
	 * When true, _getInstallationSource reports GOOGLE_PLAY for every non-null installer package.
	 */
	private static final boolean FORCE_GOOGLE_PLAY = false;

	static final boolean DEBUG_CLID = false;
	
/**
 * Assigned in the constructor and cleared in onDestroy; getClientVersion and the replaced save
 * task test it for null.
 */
public static EMS instance = null;

/**
 * figureOutState derives one of these values, and showNotificationIcon maps each one to a text and
 * an icon.
 */
public static final int
  STATE_CLOSED = 0,
  STATE_CONNECTING = 1,
  STATE_CONNECTED = 2,
  STATE_VPN = 3;

/**
 * The live connection. Null means closed, and non-null means connecting or connected. It is
 * volatile because start, stop and the automation read and write it from pool threads and
 * receivers.
 */
public volatile EMSC_ServerConnection c;
public List<ConnectionOption> connections;
public final ConnectionStatistics cs = new ConnectionStatistics();

/**
 * Filled lazily by getCLID or getCLIDAlternativeMethod and cached for the service's lifetime.
 */
String clid;
volatile String ip;
String debug_info;
public boolean have_clid_problem;	// problems we had with the clid calculation method

/** single thread used to delay the exit of the service */
final static ScheduledExecutorService scheduler =
    Executors.newScheduledThreadPool(1);
/**
 * The pending exit task, guarded by this. While it is non-null, scheduleExitService does not queue
 * a second exit.
 */
ScheduledFuture<?> future;
/**
 * When this fires, timeout() calls start(). It is used for connect-on-startup (500 ms) and for
 * reconnecting after a server stop (30 s).
 */
final TimeOuter to_reconnect = TimeOuterFactory.create("EMS start connection");

public volatile Dump dump;
public Profile profile;
public volatile boolean enable_dns_blacklist, enable_ip_blacklist;
public final Blacklist dns_blacklist;
public final IPBlacklist ip_blacklist;
public final ActiveLog blockit_log = new ActiveLog();
public volatile boolean rightToLeft;
public boolean hasRoot;

final Runnable exitServiceTask = new Runnable(){
	@Override
	public void run(){
		exitService();
	}
};

String client_version = "?";

/**
 * Each history keeps the last 1000 samples, in bits per second. They are filled by
 * connectionStatisticsUpdated and cleared on every start().
 */
final CyclicLIFO<Integer>
  history_send_rate = new CyclicLIFO<Integer>(1000),
  history_receive_rate = new CyclicLIFO<Integer>(1000);

public Policer policer;
final LogBuffer logbuffer = new LogBuffer();

public Config newConfig;

/**
 * Caps processPurchases at three rounds; nothing in this class resets it.
 */
private volatile int iap_count; // how often processed

/**
 * The network* fields hold the current network seen by networkInfoChanged, and the last* fields
 * hold the values doAutomation acted on last. A difference between them is what triggers
 * automation.
 */
volatile String networkInfo;
volatile String networkSSID;
/**
 * Holds one of the NETWORK_* constants below; doAutomation compares it with NETWORK_UNKNOWN to
 * decide the all-network start and stop.
 */
volatile int networkType;
volatile String lastNetworkName;
volatile String lastNetworkSSID;
volatile int lastNetworkType;
volatile boolean isRoaming, lastIsRoaming;
volatile String networkName;
/**
 * Set only on API 31 and later; on older devices it stays false, so every Wi-Fi network counts as
 * encrypted for the "open"/"encrypted" rules.
 */
volatile boolean lastIsOpen;

/** the various network types */
static final int
  NETWORK_NONE = -1,
  NETWORK_UNKNOWN = 0,
  NETWORK_OTHER = 1,		// neither mobile nor wifi
  NETWORK_MOBILE = 2,
  NETWORK_WIFI = 3,
  
  /** the time to wait for actually starting (or stopping) the connection */
  AUTOMATION_DELAY = 5000,
  
  PROCESS_IAP_EVERY = 30*1000,
  MIN_THREADS = 50;

/**
 * Bit flags combined into whatScheduled. CHANGE alone means "tell the running connection the
 * network changed", and START or STOP replaces CHANGE.
 */
static final int
	SCHEDULED_START = 1,
	SCHEDULED_STOP = 2,
	SCHEDULED_CHANGE = 4;

/**
 * Written by doAutomation, then read and reset to 0 by scheduledAutomationFired when to_automation
 * fires.
 */
volatile int whatScheduled;
public long whenLastServerChange;
/**
 * Armed by not_idle for IDLE_KILL ms; when it fires, timeout() stops the connection.
 */
final TimeOuter to_idle;
final TimeOuter to_iap = TimeOuterFactory.create("In-App Purchases");
final TimeOuter to_automation;

/**
 * Last state drawn in the notification, guarded by this. showNotificationIconIfChanged compares
 * against it to skip redundant redraws.
 */
private int lastState;

/** the frontends currently bound, held weakly */
private final List<WeakReference<EMS_Frontend>> frontends = new ArrayList<WeakReference<EMS_Frontend>>();

/** VPN part */
private final VPN vpn = new VPN();

/**
 * Compile-time switch; while true, state changes and bandwidth samples are broadcast to widget
 * receivers.
 */
private static final boolean UPDATE_BANDWIDTH_WIDGETS = true;

String lastText;
long lastTextWhen;

BillingClient billingClient;
public static final String CHANNEL_ID = "YourFreedom";
public static final String CHANNEL_GROUP = "EMS";

/**
 * Guards registerReceiver and unregisterReceiver so each happens once, since unregistering a
 * receiver that is not registered throws.
 */
volatile boolean br_cmr_isRegistered;
final BroadcastReceiver br_cmr = new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent){
		networkInfoChanged();
	}
};

static final int SIZE_OF_HISTORY = 1000;

private final IBinder binder = new EMSBinder();

/**
 * Voucher managers held weakly; cleared references are pruned lazily whenever the list is walked.
 */
final ArrayList<WeakReference<VoucherMgr>> vmgrs = new ArrayList<WeakReference<VoucherMgr>>();

/**
 * The blacklists are built here from their config keys but get their contents in initFromConfig.
 * instance is published before onCreate runs.
 */
public EMS(){
	enable_dns_blacklist = false;
	enable_ip_blacklist = false;
	dns_blacklist = new Blacklist(Config.BLOCKIT_DNSBLACKLIST);
	ip_blacklist = new IPBlacklist(Config.BLOCKIT_DESTIPBLACKLIST);
	to_idle = TimeOuterFactory.create("idle_kill");
	to_automation = TimeOuterFactory.create("EMS automation schedule");
	instance = this;
}

@Override
public void onCreate(){
	super.onCreate();
	// Xlate needs the context before Config and the locale code below use translations.
	Xlate.setContext(this);
	newConfig = new Config(this);
	newConfig.preload();
	LogFacilityAndroid lf = LogFacilityAndroid.getInstance();
	// Removing before adding keeps a single copy of the Android log facility if the service is
	// created again in the same process.
	Log.getLog().remove(lf);
	Log.getLog().add(lf);
	try{
		final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		client_version = pi.versionName;
	}catch (android.content.pm.PackageManager.NameNotFoundException e){ }
	
	// Preloading runs in the background, so every Config.get after this point must wait for it to
	// finish.
	newConfig.waitUntilPreloadFinished();
	
	// getCLID may fall back to storing a random clid in Config, which is why it runs only after
	// the config is loaded.
	getCLID();	// do this here for side effects
	GoogleBilling.createSingleton(this);
	
	final long whenCheckedLast = newConfig.get(Config.WHEN_LAST_CHECKED_FOR_ROOT, (long) 0);
	hasRoot = newConfig.get(Config.HAS_ROOT, false);
	final long now = System.currentTimeMillis();
	// whenCheckedLast defaults to 0, so the first run always checks. Example: rooted and last
	// checked one day ago gives 86,400,000 < 259,200,000, so no check; unrooted and last checked 6
	// min ago gives 360,000 >= 300,000, so root is probed again.
	if(now - whenCheckedLast >= (hasRoot?VERIFY_ROOT_EVERY:CHECK_FOR_ROOT_EVERY)){
		hasRoot = ICMPSocket.initAndroidRootEnvironment(this);
		newConfig.set(Config.HAS_ROOT, hasRoot);
		newConfig.set(Config.WHEN_LAST_CHECKED_FOR_ROOT, now);
	}
	// Root-only sanity checks and protocols are added only after root has been confirmed or
	// re-verified.
	if(hasRoot){
		newConfig.sanityChecksRoot();
		Protocols.addProtocolsAvailableOnlyAsRoot();
	}
	
	// Installed before initFromConfig so that any save triggered from there already writes through
	// this service's config.
	overrideSaveConfigTask();
	initFromConfig();
}

/**
 * Re-applies the configuration. deinit cancels the timers and the network receiver, and
 * initFromConfig re-registers them. The dump and the log buffer are left as they are.
 */
public void reinit(){
	deinit();
	initFromConfig();
}

void deinit(){
	stopAutomation();
	to_idle.cancel();
	to_reconnect.cancel();
}

/**
 * Loads settings into fields and timers. It is safe to call repeatedly because the log buffer and
 * the receiver are removed or guarded before they are added again.
 */
void initFromConfig(){
	enable_dns_blacklist = newConfig.get(Config.BLOCKIT_BY_FQDN, false);
	enable_ip_blacklist = newConfig.get(Config.BLOCKIT_BY_DESTIP, false);
	dns_blacklist.readFromConfig(newConfig);
	ip_blacklist.readFromConfig(newConfig);

	/* restore persistent logbuffer */
	final List<String> v = newConfig.get(Config.LOGBUFFER);
	// The stored lines are cleared after restoring so they are not restored twice; onDestroy
	// writes the buffer back into this same list.
	if(v.size()>0){
		logbuffer.restoreFromList(v);
		v.clear();
	}
	
	String lang = newConfig.get(Config.LOCALE);
	// With no configured locale, the device language is used, for example "fr".
	if(lang == null) lang = Locale.getDefault().getLanguage();
	Xlate.setCurrent(Xlate.getInstance(lang));
	isRightToLeftLanguage();
	Integer ii = newConfig.get(Config.IDLE_KILL, 0);
	// The timer precision is a tenth of the timeout, for example IDLE_KILL 600,000 gives a
	// precision of 60,000 ms. A value of 0 or less leaves idle killing off.
	if(ii > 0){
		to_idle.init(this);
		to_idle.setPrecision(ii/10);
		not_idle();
	}
	
	/* activate log-buffering */
	Log.getLog().remove(logbuffer);
	// Removing first avoids a second copy of the buffer in the log chain when reinit runs.
	Log.getLog().add(logbuffer);
	toggleDumpingAccordingToConfig();
	
	Log.getLog().info("client app version: " + client_version);
	Log.getLog().info("root access is " + (hasRoot?"":"not ") + "available");

	// Connects shortly after startup only when no connection exists yet; the 500 ms delay goes
	// through to_reconnect and timeout().
	if(newConfig.get(Config.CONNECT_ON_STARTUP, false) && figureOutState() == STATE_CLOSED){
		to_reconnect.init(this);
		to_reconnect.reschedule(500);
	}
	
	startAutomation();
}

@Override
public void onDestroy(){
	super.onDestroy();
	// Frontends are told to exit and the list is emptied, so no callbacks reach them afterwards.
	stopAutomation();
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final WeakReference<EMS_Frontend> wr = it.next();
			final EMS_Frontend fe = wr.get();
			if(fe != null){
				fe.exit();
				wr.clear();
			}
			it.remove();
		}
	}
	// Detached before the buffer is saved, so lines logged from here on are not mixed into the
	// persisted copy.
	Log.getLog().remove(logbuffer);
	final List<String> v = newConfig.get(Config.LOGBUFFER);
	logbuffer.dumpToList(v);
	// instance is cleared before the config is closed, so the replaced save task no longer writes
	// to a closed config.
	instance = null;
	newConfig.writeNonValuesToDatabase();
	newConfig.close();
	stopDumping();
}

/*
 * <code>startId</code> is a unique integer representing this specific request to start.
 * Use with <code>stopSelfResult(int)</code>.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId){
	
	/* ensure we are always able to come to front */
	synchronized(this){ showNotificationIcon(figureOutState()); }
	// Calling startForeground first keeps the service in the foreground on every start. The intent
	// is null when the system restarts a sticky service, which gives a null action and no command.
	final String action = intent != null ? intent.getStringExtra("action") : null;
	if("de.priritor.yf_android.START_CONNECTION".equals(action)){
		// Each command runs on a TimeOuterFirer thread, so connection setup and teardown stay off
		// the main thread.
		TimeOuterFirer.fire( new Runnable(){ public void run(){ start(); }} );
	}
	if("de.priritor.yf_android.STOP_CONNECTION".equals(action)){
		TimeOuterFirer.fire( new Runnable(){ public void run(){ stop("service received STOP_CONNECTION command"); }} );
	}
	if("de.priritor.yf_android.TOGGLE_CONNECTION".equals(action)){
		// Toggle reads c when the task runs, not when the command arrived.
		TimeOuterFirer.fire( new Runnable(){ public void run(){
			if(c != null)
				stop("service received TOGGLE_CONNECTION command");
			else
				start();
		}} );
	}
	
	// START_STICKY asks the system to recreate the service after it is killed, which is why the
	// intent can be null above.
	return Service.START_STICKY;
	/*
	 * We want this service to continue running until it is explicitly
	 * stopped, so return sticky.
	 */
 }

private void createNotificationChannel(){
	if(VERSION.SDK_INT >= 26){
	    CharSequence name = "Foreground Service Channel";
	    int importance = NotificationManager.IMPORTANCE_DEFAULT;
	    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
	    NotificationManager notificationManager = getSystemService(NotificationManager.class);
	    notificationManager.createNotificationChannel(channel);
	}
}

@Override
public IBinder onBind(Intent intent){
	// A new binding cancels any pending delayed exit and is counted in bindings.
	unscheduleExitService();
	bindings++;
	return binder;
}

/**
 * Number of bound clients. A value of 0 together with c == null lets onUnbind and stop end the
 * service.
 */
volatile int bindings;

@Override
public boolean onUnbind(Intent intent){
	bindings--;
	// The service exits only when nobody is bound and no connection exists, and even then after
	// EXIT_DELAY.
	if(bindings == 0 && c == null)
		scheduleExitService();
	// Returning true makes the system call onRebind rather than onBind for later bindings, which
	// is why onRebind repeats the same bookkeeping.
	return true;
}

@Override
public void onRebind(Intent intent){
	unscheduleExitService();
	bindings++;
}

@Override
public void onTrimMemory(int level){
	super.onTrimMemory(level);
	Log.getLog().debug("onTrimMemory = " + level);
	// Scales the pool between the initial maximum and MIN_THREADS as the trim level rises.
	// Example: an initial maximum of 200 at level 20 gives (150*60)/80+50 = 162; level 80 gives
	// exactly 50.
	final int max = (TimeOuterFirer.getInitialMaxPoolSize() - MIN_THREADS) * (80 - level) / 80 + MIN_THREADS;
	Log.getLog().debug("TimeOuterFirer: adjusting max threads to " + max);
	TimeOuterFirer.setMaxPoolSize(max);
}

private void scheduleExitService(){
	// Any automation option keeps the service alive so it can keep reacting to network changes.
	if(isAutomationBeingUsed()) return;
	synchronized(this){
		if(future == null)
			future = scheduler.schedule(exitServiceTask, EXIT_DELAY, TimeUnit.MILLISECONDS);
	}
}

private boolean isAutomationBeingUsed(){
	if(newConfig.get(Config.AUTO_ALL_START, false)) return true;
	if(newConfig.get(Config.AUTO_ALL_STOP, false)) return true;
	if(newConfig.get(Config.AUTO_MOBILE_START, false)) return true;
	if(newConfig.get(Config.AUTO_MOBILE_STOP, false)) return true;
	if(newConfig.get(Config.AUTO_WLAN_START, false)) return true;
	if(newConfig.get(Config.AUTO_WLAN_STOP, false)) return true;
	return false;
}

private void unscheduleExitService(){
	synchronized (this){
		if(future != null){
			// cancel(false) does not interrupt an exitService that has already begun.
			future.cancel(false);
			future = null;
		}
	}
}

/**
 * Runs on the scheduler thread EXIT_DELAY after the last unbind. It detaches the frontends, stops
 * statistics, the connection and the dump, then ends the service.
 */
public void exitService(){
	/* disconnect any/all remaining FrontEnds */
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final WeakReference<EMS_Frontend> wr = it.next();
			final EMS_Frontend fe = wr.get();
			if(fe != null){
				fe.exit();
				wr.clear();
			}
			it.remove();
		}
	}

	if(cs != null) cs.stop();
	
	stop("exitService");
	stopDumping();
	
	stopSelf();
}

public static EMS getInstance(){
	return instance;
}

/**
 * A connection that exists but is not active counts as connecting. An active one counts as VPN
 * only when the VPN part reports itself active.
 */
public int figureOutState(){
	if(c == null)
		return STATE_CLOSED;
	if(c.isActive()){
		if(vpn != null && vpn.vpnIsActive())
			return STATE_VPN;
		return STATE_CONNECTED;
	}
	return STATE_CONNECTING;
}

private void showNotificationIcon(int state){
	// Recorded first, so showNotificationIconIfChanged compares against the state actually being
	// drawn.
	lastState = state;

	final Intent intent = new Intent(this, StatusActivity.class);
	// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across redraws;
	// FLAG_IMMUTABLE is required on recent Android versions.
	final PendingIntent pintent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	Notification n;
	// Creating a channel that already exists only updates its name, so repeating this on each
	// redraw picks up a changed translation.
	if(VERSION.SDK_INT >= 26){
		final String channelID = Xlate.get("YourFreedom"), name = channelID;
		final NotificationChannel channel =
		 new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(null);
		final NotificationManager notificationManager =
		  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}
	final Notification.Builder builder = new Notification.Builder(this);

	final String title = Xlate.get("YourFreedom");
	// "n/a" is never shown, because the closed state's message takes no server argument.
	final String server = c != null ? c.current_server() : "n/a";

	String msg = null;
	int res = 0;
	// An unknown state leaves msg null and res 0.
	switch(state){
	case STATE_CLOSED:
		msg = Xlate.get("STATUS_NOT_CONNECTED");
		res = R.drawable.ic_stat_closed;
		break;
	case STATE_CONNECTING:
		msg = Xlate.get("STATUS_CONNECTING", server);
		res = R.drawable.ic_stat_connecting;
		break;
	case STATE_CONNECTED:
		msg = Xlate.get("STATUS_CONNECTED", server);
		res = R.drawable.ic_stat_connected;
		break;
	case STATE_VPN:
		msg = Xlate.get("STATUS_VPN", server);
		res = R.drawable.ic_stat_vpn;
	}
	
	if(VERSION.SDK_INT >= 26) builder.setChannelId(CHANNEL_ID);
	builder.setContentTitle(title);
	builder.setContentText(msg);
	builder.setSmallIcon(res);
	builder.setLargeIcon((Bitmap) null);

	// API 16 and later use build(); older versions only offer the deprecated getNotification().
	if(android.os.Build.VERSION.SDK_INT >= 16){
		builder.setPriority(Notification.PRIORITY_LOW);
		if(VERSION.SDK_INT >= 26) builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
		if(VERSION.SDK_INT >= 20){
			builder.setGroup(CHANNEL_GROUP);
			builder.setGroupSummary(false);
		}
		builder.setDefaults(0);
		n = builder.build();
	} else n = builder.getNotification();

	n.flags |= Notification.FLAG_ONGOING_EVENT;
	n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
	n.contentIntent = pintent;

	// The same id 1 replaces the previous notification each time while keeping the service in the
	// foreground.
	startForeground(1, n);

	if(UPDATE_BANDWIDTH_WIDGETS){
		//register internals for widgets update
		final Intent i = new Intent();
		i.setAction("de.priritor.yf_android.ACTION_UPDATE_WIDGETS_CONNECTION_STATE");
		i.putExtra("state", state);
		sendImplicitBroadcast(i);
	}
}

/**
 * Manifest receivers no longer receive implicit broadcasts on API 26 and later, so each matching
 * receiver gets its own explicit copy; with no matches, nothing is sent.
 */
public void sendImplicitBroadcast(Intent i){
	final PackageManager pm = getPackageManager();
	final List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);
	for(final ResolveInfo resolveInfo : matches){
		final Intent explicit = new Intent(i);
		final ComponentName cn =
		  new ComponentName(    resolveInfo.activityInfo.applicationInfo.packageName,
		                        resolveInfo.activityInfo.name);
		explicit.setComponent(cn);
		sendBroadcast(explicit);
	}
}

private void showNotificationIconIfChanged(){
	final int state;
	// The check and the redraw run under the same lock as onStartCommand's redraw, so two threads
	// cannot draw states out of order.
	synchronized(this){
		state = figureOutState();
		if(state == lastState) return;
		showNotificationIcon(state);
	}
	// Reaching the VPN state starts the periodic purchase processing outside the lock.
	if(state == STATE_VPN){
		to_iap.init(this);
		processPurchases();
	}
}

/**
 * Runs at most three rounds, 30 s apart, through to_iap and timeout(). Example: counts 0, 1 and 2
 * each process and reschedule; at count 3 nothing runs and no further round is scheduled.
 */
public void processPurchases(){
	// process it only periodically
	if(iap_count < 3){
		processInAppPurchases();
		processPayPalPayments();
		iap_count++;
		to_iap.reschedule(PROCESS_IAP_EVERY);
	}
}

/**
 * Resolves name relative to the class's package in the assets. Example: EMS with "lang" lists
 * "de/priritor/emsc/lang", and an empty name lists the package directory itself.
 */
public String[] getAssetList(Class<?> clazz, String name) throws IOException{
	final String classname = clazz.getName();
	final String assets = classname.replace('.', '/');
	final int i = assets.lastIndexOf('/');
	String path = i < 0 ? "" : assets.substring(0, i);
	if(!"".equals(name)){
		path += "/" + name;
	}
	return getAssets().list(path);
}

/**
 * Builds the same path as getAssetList; the caller owns the stream and must close it.
 */
public InputStream readAsset(Class<?> clazz, String name) throws IOException{
	final String classname = clazz.getName();
	final String assets = classname.replace('.', '/');
	final int i = assets.lastIndexOf('/');
	String path = i < 0 ? "" : assets.substring(0, i);
	if(!"".equals(name)){
		path += "/" + name;
	}
	return getAssets().open(path);
}

/** Reads an asset, found as readAsset finds it, as UTF-8 text. */
public String readAssetText(Class<?> clazz, String name) throws IOException{
	// try-with-resources closes the reader and with it the asset stream, even when decoding fails.
	try(final InputStreamReader reader = new InputStreamReader(readAsset(clazz, name), Charsets.UTF_8)){
		final char[] buffer = new char[1024];
		final StringBuilder sb = new StringBuilder();
		int nread;
		// The reader decodes across chunk boundaries, so split UTF-8 sequences stay intact.
		while((nread = reader.read(buffer)) > 0)
			sb.append(buffer, 0, nread);
		return sb.toString();
	}
}

/**
 * Duplicates are detected by identity; cleared references are not pruned here.
 */
public void setFrontEnd(EMS_Frontend fe){
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final WeakReference<EMS_Frontend> wr = it.next();
			final EMS_Frontend f2 = wr.get();
			if(f2 == fe) return;
		}
		frontends.add(new WeakReference<EMS_Frontend>(fe));
	}
}

public void removeFrontEnd(EMS_Frontend fe){
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final WeakReference<EMS_Frontend> wr = it.next();
			final EMS_Frontend f2 = wr.get();
			// When fe is null, this also removes every reference that has already been cleared.
			if(f2 == fe) it.remove();
		}
	}
}

/**
 * The clid is the first 12 hex digits (6 bytes) of the MD5 of the device UUID text, lowercased and
 * cached. If MD5 is unavailable, it returns null without caching, so the next call tries again.
 */
public String getCLID(){
	if(clid == null){
		final DeviceUuidFactory duf = new DeviceUuidFactory(this);
		final String clidSource = duf.getDeviceUuid().toString();
		MessageDigest md;
		try{
			md = MessageDigest.getInstance("MD5");
		}catch(final NoSuchAlgorithmException e){
			return null;
		}
		md.update(clidSource.getBytes());
		final byte[] a = md.digest();
		clid = Misc.hex(a).substring(0, 12).toLowerCase(Locale.US);

		/* known problematic clids are replaced */
		if(clid.equals("f4d6a7e26051") || clid.equals("65ef4fcad361")){
			have_clid_problem = true;
			debug_info = "clidSource/UUID/" + clidSource + "->" + clid;
			clid = null;
		}

		if(clid == null){
			clid = getCLIDAlternativeMethod();
		}
	}
	return clid;
}

/**
 * Does nothing while a clid is already cached or the config is missing. Otherwise it takes the
 * stored Config.CLID, or creates and stores one, so the value stays stable across restarts.
 */
public String getCLIDAlternativeMethod(){
	if(clid == null && newConfig != null){
		/* fallback #1: configured (probably created at some point in time) random clid */
		clid = newConfig.get(Config.CLID, null);

		if(clid == null){
			/* fallback #2: create random one on the fly */
			final Random random = new Random();
			final StringBuilder sb = new StringBuilder();
			// Six random bytes written as hex give 12 characters, the same length as the
			// digest-based clid.
			for(int i = 0; i < 6; i++) sb.append(Misc.hex((byte) random.nextInt(256)));
			clid = sb.toString();
			newConfig.set(Config.CLID, clid);
		}
	}
	return clid;
}

public void start(){
	// Only one connection at a time; a second start while connecting or connected is ignored.
	if(c != null) return;

	String v = null;
	int tun = 0;
	// A type value of 1 selects the configured resolver list.
	if(newConfig.get(Config.DNS_SERVER_TYPE_CONNECTION, tun) == 1)
		v = newConfig.get(Config.DNS_SERVER_CONNECTION);
	/* use configured nameservers or the default ones? */
	if(v != null){
		Log.getLog().info("will use configured nameservers for tunnel connection setup: " + v);
		final String[] a = Misc.StringSplit(v, ',');
		boolean ok = true;
		for(final String s : a)
			if(!Misc.looksLikeIP(s) && !Misc.smellsLikeIPv6(s)){
				Log.getLog().notice("not a vaild IP: " + s);
				ok = false;
			}
		if(ok) DNS2.useTheseResolvers(a);
		else DNS2.useTheseResolvers(null);
	} else DNS2.useTheseResolvers(null);
	/* use this to reduce DNS traffic */
	DNS2.setMinTTL(Integer.MAX_VALUE);

	toggleDumpingAccordingToConfig();

	WebConnection.resetRepresentations();

	to_reconnect.cancel();

	not_idle();

	if(dump != null){
		// This local c is the config text, and it shadows the connection field.
		final String c = newConfig.toString(true);
		dump.dump("config on connection start", c);
	}

	final EMSC_ServerConnection c2 = new EMSC_ServerConnection(this);
	// The echo transport uses ICMP, which needs the root environment initialised first.
	if(c2.sc instanceof EMSC_SC_echo){
		ICMPSocket.initAndroidRootEnvironment(this);
	}
	// c is published before connectionStateChanged, so the notification and the frontends see the
	// connecting state.
	c = c2;

	connectionStateChanged();

	// The connection is set up on a pool thread; a failure is reported and stop() resets c and the
	// notification.
	TimeOuterFirer.fire( new Runnable(){ public void run(){
		try{
			c2.startConnection();
		}catch(final Exception e){
			Barfers.barf("start connection", e);
			stop("exception during connection start");
		}
	}});

    history_send_rate.clear();
    history_receive_rate.clear();

	// Registers this service so statistic updates fill the rate histories.
	cs.addConnectionStatisticsListener(this);
}

@Override
public void timeout(TimeOuter f){
	// Dispatches by identity across the four TimeOuters this service creates.
	if(f == to_idle)
		stop("idle timeout");
	else if(f == to_reconnect)
		start();
	else if(f == to_automation)
		scheduledAutomationFired();
	else if(f == to_iap)
		processPurchases();
}

public void stop(){
	stop("unknown");
}

public void stop(String reason){
	stop(reason, false);
}

/**
 * stop_reconnect cancels a pending reconnect; without it, a reconnect scheduled by receivedStop
 * still fires after this stop.
 */
public void stop(String reason, boolean stop_reconnect){
	if(stop_reconnect){
		Log.getLog().debug("cancelling automatic reconnect");
		to_reconnect.cancel();
	}

	Log.getLog().info("STOP, reason: " + reason);

	// Ends the purchase rounds; the idle timer is cancelled as well.
	to_iap.clear();

    to_idle.cancel();
	Log.getLog().info("stopping connection");
	if(c != null) c.stop();
    Log.getLog().debug("connection stopped");
	// Cleared before connectionStateChanged so the notification and the frontends see the closed
	// state.
	c = null;
	if(dump != null) dump.flush();

	if(cs != null){
		// Zeroed rates make widgets and frontends show no traffic after disconnecting.
		cs.setSendRate(0);
		cs.setReceiveRate(0);
		cs.removeConnectionStatisticsListener(this);
	}

	vpn.vpn_stop();

	connectionStateChanged();

	// With no bound clients, the service ends right away instead of waiting for onUnbind.
	if(bindings == 0 && c == null){
		stopDumping();
		stopSelf();
	}
}

/**
 * Each call pushes the idle stop IDLE_KILL ms into the future; a value of 0 or less leaves the
 * idle timer as it is.
 */
public void not_idle(){
	final int timeout = newConfig.get(Config.IDLE_KILL, 0);
	if(timeout > 0){
		to_idle.init(this);
		to_idle.reschedule(timeout);
	}
}

public VPN startVPN(){
	vpn.vpn_start();
	return vpn;
}

public void signalBandwidthUplink(int bps){
	if(c != null) c.sendBandwidthUplink(bps);
}

public void signalBandwidthDownlink(int bps){
	if(c != null) c.sendBandwidthDownlink(bps);
}

public void reduceUplinkBandwidth(int percent){}

public void registerAlternativeServer(String hostname, String country, int score){}
public void removeAlternativeServer(String hostname){}

/**
 * Cleared entries are pruned while the list is searched, and a manager already present is not
 * added twice.
 */
public void registerVoucherMgr(VoucherMgr vm){
	synchronized(vmgrs){
		for(final Iterator<WeakReference<VoucherMgr>> it = vmgrs.iterator(); it.hasNext();){
			final WeakReference<VoucherMgr> wr = it.next();
			final VoucherMgr vmgr = wr.get();
			if(vmgr == null){
				it.remove();
				continue;
			}
			if(vmgr == vm) return;
		}
		final WeakReference<VoucherMgr> wr = new WeakReference<VoucherMgr>(vm);
		vmgrs.add(wr);
	}
}

public void unregisterVoucherMgr(VoucherMgr vm){
	synchronized(vmgrs){
		for(final Iterator<WeakReference<VoucherMgr>> it = vmgrs.iterator(); it.hasNext();){
			final WeakReference<VoucherMgr> wr = it.next();
			final VoucherMgr vmgr = wr.get();
			// Also drops every cleared reference it passes.
			if(vmgr == null || vmgr == vm) it.remove();
		}
	}
}

public void sendVoucherDialog(String json){
	if(c != null) c.sendVoucherDialog(json);
}

/**
 * The live managers are copied under the lock and called outside it, so receive_reply may register
 * or unregister without changing the list during iteration.
 */
public void processVoucherDialog(String json){
	final ArrayList<VoucherMgr> v = new ArrayList<VoucherMgr>();
	synchronized(vmgrs){
		for(final Iterator<WeakReference<VoucherMgr>> it = vmgrs.iterator(); it.hasNext();){
			final WeakReference<VoucherMgr> wr = it.next();
			final VoucherMgr vmgr = wr.get();
			if(vmgr == null){
				it.remove();
				continue;
			}
			v.add(vmgr);
		}
	}
	for(final VoucherMgr vm : v) vm.receive_reply(json);
}

public static String getClientVersion(){
	return instance == null ? "(yet unknown)" : instance.client_version;
}

public void restartConnection(){
	stop("restarting connection");
	start();
}

/** shows the message in a dialog the user has to confirm */
void showMessageAndRequestConfirmation(final String message){
	final Intent intent = new Intent(this, AlertDialogFromService.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("message", message);
	startActivity(intent);
}

/**
 * The same text within 10 s is suppressed. The time is updated even when suppressed, so text
 * repeated every 5 s stays hidden until a 10 s gap occurs.
 */
synchronized void showMessageAndRequestConfirmationAvoidingDuplicates(String text){
	final long now = System.currentTimeMillis();
	if(!text.equals(lastText) || now - lastTextWhen > 10000) showMessageAndRequestConfirmation(text);
	lastText = text;
	lastTextWhen = now;
}

public void receivedStop(String message){
	// Messages have the form "KEY arg1 arg2 ..."; the key gets a "MSG_" prefix when it lacks
	// "MSG", for example "AUTO_DISCONNECT 60" becomes MSG_AUTO_DISCONNECT.
	final String[] a = Misc.StringSplitWhitespace(message);
	final String key = a[0];
	final int nargs = a.length - 1;
	final Object[] args = new Object[nargs];
	System.out.println("KEY: " + key + " #args: " + nargs);
	System.arraycopy(a, 1, args, 0, nargs);

	String real_key;
	if(!key.startsWith("MSG"))
		real_key = "MSG_" + key;
	else
		real_key = key;

	boolean do_reconnect = true;
	if("MSG_AUTO_DISCONNECT".equals(real_key) && nargs >= 1){
		args[0] = Misc.extractInt((String) args[0]);
		do_reconnect = false;
	}else if("MSG_AUTO_DISCONNECT_WARN".equals(real_key) && nargs >= 2){
		args[0] = Misc.extractInt((String) args[0]);
		args[1] = Misc.extractInt((String) args[1]);
	}else if("MSG_LOGIN_DENIED_UNTIL".equals(real_key) && nargs >= 4){
		// The first argument is seconds since the epoch, multiplied by 1000 for Date; args[2]
		// stays a string.
		args[0] = new Date(Misc.extractLong((String) args[0]) * 1000);
		args[1] = Misc.extractInt((String) args[1]);
		args[3] = Misc.extractInt((String) args[3]);
		do_reconnect = false;
	}else if("MSG_CONN_TERMINATED_BY_SERVER".equals(real_key))
		do_reconnect = false;

	String s = null, t = null;
	if(real_key != null){
		t = Xlate.get(real_key, args);
		s = Misc.StringRemoveHTMLTags(t);
		s = Misc.StringRemoveLinefeeds(s);
	}
	if(s != null) Log.getLog().error(s);
	// Reconnects after 30 s only if the setting allows it, a profile is known and its
	// autodisconnect is 0; in that case the frontends are not told about the stop.
	if(do_reconnect
	  && newConfig.get(Config.RECONNECT_AFTER_SHUTDOWN, false)
	  && profile != null && profile.autodisconnect == 0){
		to_reconnect.init(this);
		to_reconnect.reschedule(30*1000);
	}else synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.receivedStop(t != null ? t : message);
		}
	}

	// The reason passed on is the raw message. Cancelling the reconnect only when none was wanted
	// lets the 30 s reconnect scheduled above survive this stop.
	stop(message, !do_reconnect);
}

public void userMessage(String s){
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.userMessage(s);
		}
	}
}

/**
 * A null key is ignored. Frontends get the translated text as it is, while the log gets it with
 * HTML tags and line feeds removed.
 */
public void tmessage(String key, Object[] args, int loglevel){
	if(key == null) return;
	final String text = Xlate.get(key, args);
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.userMessage(text);
		}
	}
	String s = Misc.StringRemoveHTMLTags(text);
	s = Misc.StringRemoveLinefeeds(s);
	Log.getLog().log(loglevel, s);
}

public void signalReceivedProfile(Profile p){
	// Stored before the frontends are notified, so they and receivedStop's reconnect check can
	// read it.
	profile = p;
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.receivedProfile(p);
		}
	}
}

/**
 * Parses like receivedStop, but these messages can also raise a confirmation dialog and report a
 * failed connection to the frontends.
 */
public void receivedUserMessage(String s){
	final String[] a = Misc.StringSplitWhitespace(s);

	String real_s = a[0];
	final int nargs = a.length - 1;
	final Object[] args = new Object[nargs];
	System.arraycopy(a, 1, args, 0, nargs);

	if(real_s.indexOf("MSG") != 0) real_s = "MSG_" + real_s;

	boolean do_reconnect = true;
	boolean do_popup = false;
	boolean do_fe_connection_failed = false;
	if("MSG_AUTO_DISCONNECT".equals(real_s) && nargs >= 1){
		do_popup = true;
		args[0] = Misc.extractInt((String) args[0]);
		do_reconnect = false;
		do_fe_connection_failed = true;
	}else if("MSG_AUTO_DISCONNECT_WARN".equals(real_s) && nargs >= 2){
		do_popup = true;
		args[0] = Misc.extractInt((String) args[0]);
		args[1] = Misc.extractInt((String) args[1]);
	}else if("MSG_LOGIN_DENIED_UNTIL".equals(real_s) && nargs >= 4){
		do_popup = true;
		args[0] = new Date(Misc.extractLong((String) args[0]) * 1000);
		args[1] = Integer.valueOf((String) args[1]);
		args[3] = Integer.valueOf((String) args[3]);
		do_reconnect = false;
		do_fe_connection_failed = true;
	}
	String text = Xlate.get(real_s, args);
	text = Misc.StringRemoveHTMLTags(text);
	text = Misc.StringRemoveLinefeeds(text);
	if(text != null) Log.getLog().notice(text);

	boolean not_registered = newConfig.get(Config.USERNAME).equals("unregistered") ? true : false;
	/* the connection is only treated as failed for unregistered users */
	if(!not_registered) do_fe_connection_failed = false;

	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.receivedUserMessage(text);
			if(do_fe_connection_failed) fe.connectionFailed();
		}
	}
	// The dialog is raised after the frontends are updated and is limited by the 10 s duplicate
	// filter.
	if(do_popup) showMessageAndRequestConfirmationAvoidingDuplicates(text);
	if(do_fe_connection_failed){
		System.out.println("CALLING STOP");
		stop(s, !do_reconnect);
	}
}

public void receivedErrorMessage(String s){
	System.out.println("received error message: msg");
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			// Passes the raw text without translation or MSG_ prefixing.
			fe.receivedUserMessage(s);
		}
	}
}

/**
 * The payload is lines of "name\tversion\n". Example: "Android\t2.4 beta\nWin\t9\n" logs both
 * pairs and keeps "2.4 beta" as the Android version.
 */
public void receivedClientVersionsMessage(byte[] b){
	final int pos2 = b.length;
	int pos = 0;

	String android_version = null;
	while(pos < pos2){
		int i;
		for(i = 0; pos + i < pos2; i++)
			if(b[pos + i] == '\t') break;
		final String s1 = new String(b, pos, i, Charsets.UTF_8);
		pos += i;
		String s2 = null;
		if(pos < pos2 && b[pos] == '\t'){
			pos++;
			for(i = 0; pos + i < pos2; i++)
				if(b[pos + i] == '\n') break;
			s2 = new String(b, pos, i, Charsets.UTF_8);
			pos += i;
			if(s1.equals("Android")) android_version = s2;
			Log.getLog().debug("Received Version Info: " + s1 + " = " + s2);
		}
		// Steps over the line feed, or past the end when the last line has none.
		pos++;
	}

	if(android_version != null){
		android_version = extractBuild(android_version);
		final String my_version = extractBuild(getClientVersion());
		// Builds are compared as Strings in lexicographic order, for example "2.1" before "2.2"
		// leads to the frontends being told about 2.2.
		if(my_version.compareTo(android_version) < 0){
			synchronized(frontends){
				for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
					final EMS_Frontend fe = it.next().get();
					if(fe == null){
						it.remove();
						continue;
					}
					fe.latestClientVersion(android_version);
				}
			}
			Log.getLog().info(Xlate.get("NOT_LATEST_CLIENT", android_version));
		}
	}
}

/**
 * Keeps the text before the first space, for example "2.4 beta" gives "2.4".
 */
String extractBuild(String version){
	return Misc.StringSplit(version, ' ')[0];
}

public void connectionStateChanged(){
	// The notification is updated first; exceptions thrown by one frontend are swallowed so the
	// others are still notified.
	showNotificationIconIfChanged();

	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			try{
				fe.connectionStateChanged();
			}catch(final Exception e){}
		}
	}
}

public void connectionFailed(){
	showNotificationIconIfChanged();
}

public void signalServerInfoMayHaveChanged(){
	synchronized(frontends){
		for(final Iterator<WeakReference<EMS_Frontend>> it = frontends.iterator(); it.hasNext();){
			final EMS_Frontend fe = it.next().get();
			if(fe == null){
				it.remove();
				continue;
			}
			fe.serverInfoMayHaveChanged();
		}
	}
}

/**
 * Returned by onBind so local clients can reach the service object directly.
 */
public class EMSBinder extends Binder {
	public EMS getService(){
		return EMS.this;
	}
}

public String getAlternativeServer(){
	String hostname = newConfig.get(Config.TUNNELHOST);
	return hostname;
}

public String current_server(){
	if(c != null)
		return c.current_server();
	// With no connection, the configured tunnel host is reported.
	return newConfig.get(Config.TUNNELHOST);
}

public String current_server_external_ip(){
	if(c != null){
		final String ip = c.current_server_external_ip();
		return ip == null ? Xlate.get("UNKNOWN") : ip;
	}
	return Xlate.get("NOT_APPLICABLE");
}

public String current_server_country(){
	if(c != null){
		String cc = c.current_server_country_code();
		// A missing or "unknown" code is shown as the translated UNKNOWN text.
		if(cc == null || cc.equals("unknown")) return Xlate.get("UNKNOWN");
		final StringBuilder sb = new StringBuilder(64);
		sb.append(cc);
		final String tok_cc = "COUNTRY_CODE_" + cc, country = Xlate.get(tok_cc);
		// A translation equal to its own key counts as missing, so only the code is shown, for
		// example "xx" rather than "xx, <country name>".
		if(country != null && !country.equals(tok_cc)){
			sb.append(", ");
			sb.append(country);
		}
		cc = sb.toString();
		return cc;
	}
	return Xlate.get("NOT_APPLICABLE");
}

public boolean alternativesAvailable(){ return false; }

public boolean check_tcp25(){ return false; }

public boolean enable_ipv6(){ return false; }

public boolean followServerRecommendations(){ return false; }

public String getCLIDProblem(){ return null; }

public boolean isLocalIPAddress(String ip2){
	return true;
}

@Override
public void connectionStatisticsUpdated(){
	// Rates are multiplied by 8, from bytes to bits per second, for example 1250 B/s becomes
	// 10,000.
	history_send_rate.add(cs.getSendRate() * 8);
	history_receive_rate.add(cs.getReceiveRate() * 8);
	if(UPDATE_BANDWIDTH_WIDGETS){
		//register internals for bandwidth update
		final Intent i = new Intent();
		i.setAction("de.priritor.yf_android.ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES");
		i.putExtra("bw_uplink", cs.getSendRate() * 8);
		i.putExtra("bw_downlink", cs.getReceiveRate() * 8);
		sendImplicitBroadcast(i);
	}
	cs.addConnectionStatisticsListener(this);
}

public Iterator<Integer> getHistoricSendRates(){
	return history_send_rate.iterator();
}

public Iterator<Integer> getHistoricReceiveRates(){
	return history_receive_rate.iterator();
}

public LogBuffer getLogBuffer(){
	return logbuffer;
}

public OpenVPN startOpenVPN(){ return null; }

/**
 * Four cases: off and idle does nothing, off and running stops, on and idle starts, and on and
 * running only switches between short and extensive dumping, since compression is fixed when the
 * file is created.
 */
public void toggleDumpingAccordingToConfig(){
	final boolean b = newConfig.get(Config.DUMPMODE, false);

	if(dump == null && !b)		/* no action required */
		return;
	else if(dump != null && !b)	/* stop dump */
		stopDumping();
	else {
		final boolean extensive = newConfig.get(Config.DUMPMODE_EXTENSIVE, false);
		if(dump == null && b)	/* start dump */
			startDumping(extensive, newConfig.get(Config.DUMPMODE_COMPRESS, false));
		else if(dump != null && b){	/* just update parameters */
			// extensive equal to short_dump means they disagree, so the flag is flipped; for
			// example, extensive true with short_dump true sets short_dump to false.
			if(extensive == dump.short_dump) dump.short_dump = !extensive;
			/* compression stays untouched */
		}
	}
}

/**
 * Remembered so startDumping can skip restarting a dump whose mode has not changed.
 */
volatile boolean last_extensive, last_compress;

public void startDumping(boolean extensive, boolean compress){
	// A running dump with different settings is closed and replaced by a new file.
	if(dump != null){
		/* do we need to do anything at all ? */
		if(last_extensive == extensive && last_compress == compress) return;
		stopDumping();
	}
	Log.getLog().debug("creating dump directory: \"" + DUMP_DIRECTORY + "\"");
	new File(DUMP_DIRECTORY).mkdirs();
	// The file name is dump_<username>_<clid>_<epoch seconds>.log, plus .gz when compressed, for
	// example "dump_user_abc_12345.log.gz".
	final StringBuilder path = new StringBuilder();
	path.append(DUMP_DIRECTORY);
	path.append(File.separator);
	path.append("dump_");
	path.append(newConfig.get(Config.USERNAME));
	path.append("_");
	path.append(clid);
	path.append("_");
	path.append(System.currentTimeMillis() / 1000);
	path.append(".log");
    if(compress) path.append(".gz");
	final String filename = path.toString();
	Log.getLog().debug("will dump to file \"" + filename + "\"");
	final Dump d = new Dump(filename, compress);
	d.short_dump = !extensive;
	dump = d;
	// The dump receives log output by joining the log chain as a facility.
	Log.getLog().add(dump);
	last_extensive = extensive;
	last_compress = compress;
}

public void stopDumping(){
	// The local copy keeps d valid even if another thread clears dump at the same moment; the dump
	// is removed from the log before it is closed, so nothing writes to a closed file.
	final Dump d = dump;
	if(d != null){
		Log.getLog().remove(dump);
		Log.getLog().debug("stopped dumping");
		dump = null;
		d.close();
	}
}

public String getNetworkInfo(){
	// Computed on first use if no broadcast has arrived yet.
	if(networkInfo == null) networkInfoChanged();
	return networkInfo;
}

void networkInfoChanged(){
	try{
		final ConnectivityManager cm =
		  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo network_info = cm.getActiveNetworkInfo();

		final StringBuilder info = new StringBuilder();
		if(network_info == null){
			info.append("???");
			networkType = NETWORK_NONE;
		}else{
			info.append(network_info.getTypeName());
			if(network_info.isRoaming()) info.append(" (R)");
			String network_address = null;
			switch(network_info.getType()){
			case ConnectivityManager.TYPE_ETHERNET:
				networkType = NETWORK_OTHER;
				network_address = getIPAddressOfInterface("eth0");
				break;
			case ConnectivityManager.TYPE_MOBILE:
				networkType = NETWORK_MOBILE;
				final TelephonyManager tm =
				  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				networkName = tm.getNetworkOperatorName();
				isRoaming = network_info.isRoaming();
				network_address = getIPAddressOfInterface("rmnet0");
				if(network_address == null) network_address = getIPAddressOfInterface("eth0");
				break;
			case ConnectivityManager.TYPE_WIFI:
				networkType = NETWORK_WIFI;
				final WifiManager wifiMgr =
				  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				final DhcpInfo wifi_info = wifiMgr.getDhcpInfo();
				// Without DHCP data, the method returns early, leaving networkInfo unchanged and
				// the automation untriggered.
				if(wifi_info == null) return;
				networkSSID = wifiInfo.getSSID();
				lastIsOpen = VERSION.SDK_INT >= 31 && wifiInfo.getCurrentSecurityType() == WifiInfo.SECURITY_TYPE_OPEN;

				network_address = getIPAddressOfInterface("wlan0");
				if(network_address == null) network_address = getIPAddressOfInterface("p2p0");
				if(network_address == null)
					network_address = Misc.intToIP(Misc.ensureNetworkByteOrder(wifi_info.ipAddress));

				final String dns_connection =
				  newConfig.get(Config.DNS_SERVER_CONNECTION);
				// Without configured resolvers, the DHCP DNS servers are used; a value of 0 means
				// not set, and with neither set, null restores the defaults. The switch happens on
				// a pool thread.
				if(dns_connection == null){
					String[] dns_servers_new = null;
					if(wifi_info.dns1 != 0){
						if(wifi_info.dns2 != 0){
							dns_servers_new = new String[2];
							dns_servers_new[1] = Misc.intToIP(Misc.ensureNetworkByteOrder(wifi_info.dns2));
						}else dns_servers_new = new String[1];
						dns_servers_new[0] = Misc.intToIP(Misc.ensureNetworkByteOrder(wifi_info.dns1));
					}
					final String[] dns_servers = dns_servers_new;
					TimeOuterFirer.fire(new Runnable(){ public void run(){ DNS2.useTheseResolvers(dns_servers); }});
				}
				break;
			default:
				// Other network types leave everything unchanged and skip automation.
				return;
			}
			// A null device name takes the first interface of any name.
			if(network_address == null) network_address = getIPAddressOfInterface(null);
			if(network_address != null) info.append(' ').append('(').append(network_address).append(')');
		}

		final String s = info.toString();
		Log.getLog().debug("network: " + s);

		if(!s.equals(networkInfo)){
			Log.getLog().debug("network has changed, triggering automation");
			networkInfo = s;
			signalServerInfoMayHaveChanged();
			doAutomation();
		}
	}catch(final SecurityException e){
		// A missing permission ends the update without changing the stored summary.
		Log.getLog().error("cannot do automation, required permission not granted");
	}
}

/**
 * Returns "v4 v6" for the first matching interface: the first non-loopback IPv4 and the first
 * global IPv6 address with its scope removed. An interface without such addresses gives an empty
 * string, not null.
 */
String getIPAddressOfInterface(String device_name){
	try{
		final Enumeration<NetworkInterface> ens = NetworkInterface.getNetworkInterfaces();
		if(ens != null) for(; ens.hasMoreElements();){
			final NetworkInterface intf = ens.nextElement();
			final String name = intf.getName();
			if(device_name != null && !name.equals(device_name)) continue;
			String ip4 = null, ip6 = null;
			for(final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
				final InetAddress inetAddress = enumIpAddr.nextElement();
				if(!inetAddress.isLoopbackAddress()){
					if(inetAddress instanceof Inet4Address && ip4 == null)
						ip4 = inetAddress.getHostAddress();
					if(inetAddress instanceof Inet6Address && ip6 == null){
						final Inet6Address ipv6 = (Inet6Address) inetAddress;
						if(!ipv6.isLinkLocalAddress() && !ipv6.isIPv4CompatibleAddress()){
							ip6 = inetAddress.getHostAddress();
							// Strips the scope suffix, for example "2001:db8::1%wlan0" becomes
							// "2001:db8::1".
							final int i = ip6.indexOf('%');
							if(i >= 0) ip6 = ip6.substring(0, i);
						}
					}
				}
			}
			final StringBuilder sb = new StringBuilder();
			if(ip4 != null) sb.append(ip4);
			if(ip6 != null){
				if(sb.length() > 0) sb.append(' ');
				sb.append(ip6);
			}
			return sb.toString();
		}
	}catch(final SocketException ex){
		System.out.println("socket exception");
	}catch(final NullPointerException ex){
		System.out.println("looks like NetworkInterface.getNetworkInterfaces() threw a NullPointerException");
	}
	return null;
}

/** listen for network changes which drive the automation */
void startAutomation(){
	// The receiver calls networkInfoChanged on each connectivity broadcast.
	if(!br_cmr_isRegistered){
		final IntentFilter cif = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(br_cmr, cif);
		br_cmr_isRegistered = true;
	}
}

void stopAutomation(){
	if(br_cmr_isRegistered){
		unregisterReceiver(br_cmr);
		br_cmr_isRegistered = false;
	}
}

void doAutomation(){
	// Acts only when the network type, Wi-Fi SSID or operator name differs from the last one
	// handled; the last* values are updated even when nothing is scheduled.
	if(networkType != lastNetworkType || !Objects.equals(networkSSID, lastNetworkSSID) || !Objects.equals(networkName, lastNetworkName)){
		boolean stop = false, start = false;
		switch(networkType){
		case NETWORK_WIFI:
			if(newConfig.get(Config.AUTO_WLAN_STOP, false)){	// stop
				final String which = newConfig.get(Config.AUTO_WLAN_STOP_WHICH);
				// The "which" modes are null or "all", "open", "encrypted", "listed" (only SSIDs
				// in the list) and "unlisted" (only SSIDs not in it).
				if(which == null || "all".equals(which) || lastIsOpen && "open".equals(which) || !lastIsOpen && "encrypted".equals(which))
					stop = true;
				else if("listed".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_WLAN_STOP_LIST);
					if(ok_list.contains(networkSSID)) stop = true;
				}else if("unlisted".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_WLAN_STOP_LIST);
					if(!ok_list.contains(networkSSID)) stop = true;
				}
			}
			if(newConfig.get(Config.AUTO_WLAN_START, false)){	// start
				final String which = newConfig.get(Config.AUTO_WLAN_START_WHICH);
				if(which == null || "all".equals(which) || lastIsOpen && "open".equals(which) || !lastIsOpen && "encrypted".equals(which))
					start = true;
				else if("listed".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_WLAN_START_LIST);
					if(ok_list.contains(networkSSID)) start = true;
				}else if("unlisted".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_WLAN_START_LIST);
					if(!ok_list.contains(networkSSID)) start = true;
				}
			}
			break;
		case NETWORK_MOBILE:
			if(newConfig.get(Config.AUTO_MOBILE_STOP, false)){	// stop
				final String which = newConfig.get(Config.AUTO_MOBILE_STOP_WHICH);
				// The mobile rules mirror the Wi-Fi ones, using roaming instead of openness and
				// the operator name instead of the SSID.
				if(which == null || "all".equals(which) || isRoaming && "roaming".equals(which) || !isRoaming && "non-roaming".equals(which))
					stop = true;
				else if("listed".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_MOBILE_STOP_LIST);
					if(ok_list.contains(networkName)) stop = true;
				}else if("unlisted".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_MOBILE_STOP_LIST);
					if(!ok_list.contains(networkName)) stop = true;
				}
			}
			if(newConfig.get(Config.AUTO_MOBILE_START, false)){	// start
				final String which = newConfig.get(Config.AUTO_MOBILE_START_WHICH);
				if(which == null || "all".equals(which) || isRoaming && "roaming".equals(which) || !isRoaming && "non-roaming".equals(which))
					start = true;
				else if("listed".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_MOBILE_START_LIST);
					if(ok_list.contains(networkName)) start = true;
				}else if("unlisted".equals(which)){
					final Collection<String> ok_list = newConfig.get(Config.AUTO_MOBILE_START_LIST);
					if(!ok_list.contains(networkName)) start = true;
				}
			}
			break;
		}
		// Any known network (OTHER, MOBILE or WIFI) can trigger the all-network start, and only
		// NETWORK_NONE triggers the all-network stop.
		if(networkType > NETWORK_UNKNOWN && newConfig.get(Config.AUTO_ALL_START, false)) start = true;
		if(networkType < NETWORK_UNKNOWN && newConfig.get(Config.AUTO_ALL_STOP, false)) stop = true;

		// A start is scheduled only while closed and a stop only while connected; otherwise CHANGE
		// remains. Example: joining a listed Wi-Fi network while connected with "listed" stop
		// configured gives SCHEDULED_STOP.
		whatScheduled = SCHEDULED_CHANGE;
		if(start && c == null) whatScheduled = (whatScheduled | SCHEDULED_START) & ~SCHEDULED_CHANGE;
		if(stop && c != null) whatScheduled = (whatScheduled | SCHEDULED_STOP) & ~SCHEDULED_CHANGE;
		if(whatScheduled != 0){
			to_automation.init(this);
			// Waits AUTO_DELAY ms, or 5000 ms by default, before acting.
			to_automation.pushback(newConfig.get(Config.AUTO_DELAY, AUTOMATION_DELAY));
		}
		lastNetworkType = networkType;
		lastNetworkSSID = networkSSID;
		lastNetworkName = networkName;
	}
}

void scheduledAutomationFired(){
	// Each action re-checks c at firing time, so a manual start or stop during the delay cancels
	// the conflicting action.
	if((whatScheduled & SCHEDULED_STOP) != 0 && c != null) stop("automation");
	if((whatScheduled & SCHEDULED_START) != 0 && c == null) start();
	if((whatScheduled & SCHEDULED_CHANGE) != 0 && c != null) c.underlyingNetworkHasChanged();
	whatScheduled = 0;
}

public enum INSTALLATION_SOURCES {
	UNKNOWN, OTHER, GOOGLE_PLAY, AMAZON_APPSTORE;
};

public void processInAppPurchases(){
	// Runs on a pool thread, connecting the billing client before processing if needed.
	TimeOuterFirer.fire( new Runnable(){ public void run(){
		final GoogleBilling bil = GoogleBilling.getSingleton();
		if(!bil.isConnected()) bil.startService();
		bil.processPurchases();
	}});
}

public void processPayPalPayments(){
	TimeOuterFirer.fire(new PayPalPayments(this));
}

public String figureOutCountry(){
	final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	if(tm != null){
		// Prefers the network country, then the SIM country; an empty string is returned as it is.
		String cc = tm.getNetworkCountryIso();
		if(cc != null) return cc;
		cc = tm.getSimCountryIso();
		if(cc != null) return cc;
	}
	return null;
}

void overrideSaveConfigTask(){
	// Replaces the shared static save task so saves go to this service's config; after onDestroy
	// clears instance, the task does nothing.
	Main.saveConfigTask = new Runnable(){
		@Override
		public void run(){
			if(instance != null) newConfig.writeNonValuesToDatabase();
		}
	};
}

public Xlate getXlate(){
	return Xlate.getCurrent();
}

public boolean isRightToLeftLanguage(){
	/* judge the direction by the first character of the locale's display name */
	final String locName = getXlate().getLocale().getDisplayName();
	final byte bidiClass = Character.getDirectionality(locName.charAt(0));
	rightToLeft = (bidiClass == Character.DIRECTIONALITY_RIGHT_TO_LEFT
	  || bidiClass == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
	return rightToLeft;
}

public String makeURL(String url){
	// Appends with '&' when the URL already has a query, for example "/page?x=1" becomes
	// "/page?x=1&L=...".
	final char separator = url.contains("?") ? '&' : '?';

	final StringBuilder add = new StringBuilder();

	/* add server language */
	String lang = newConfig.get(Config.LOCALE);
	if(lang == null || lang.length() < 2) lang = Locale.getDefault().getLanguage().toLowerCase();
	else lang = lang.substring(0, 2);
	int language = 0;
	// Only de, fr, nl and es map to codes 2, 3, 6 and 7; every other language sends 0.
	if("de".equals(lang)) language = 2; else if("fr".equals(lang)) language = 3;
	else if("nl".equals(lang)) language = 6;
	else if("es".equals(lang)) language = 7;
	add.append(separator).append("L=").append(language);

	/* append username/auth/ts for login */
	String username = newConfig.get(Config.USERNAME);
	String password = newConfig.get(Config.PASSWORD);
	if(username != null && password != null){
		username = username.toLowerCase();
		// The lowercased "unregistered" user gets no login parameters.
		if("unregistered".equals(username)) username = null;
	}
	if(username != null && password != null){
		// auth = hex(MD5(lowercase hex(MD5(username + password)) + ts)), where ts is the current
		// Unix time in seconds, so the password itself is never placed in the URL.
		final byte[] temp_makeauth = (username + password).getBytes(Charsets.UTF_8);
		MessageDigest md;
		try{
			md = MessageDigest.getInstance("MD5");
		}catch(final NoSuchAlgorithmException e){
			// Without MD5, only the language parameter is appended.
			return url + add.toString();
		}
		md.update(temp_makeauth);
		byte[] a = md.digest();
		final String password_l = Misc.hex(a).toLowerCase();
		md.reset();
		final int ts = (int) (System.currentTimeMillis() / 1000);
		md.update((password_l + ts).getBytes());
		a = md.digest();
		final String auth = Misc.hex(a);
		add.append("&username=").append(urlencode(username)).append("&auth=")
		  .append(urlencode(auth)).append("&ts=").append(ts);
	}

	return url + add.toString();
}

/**
 * Returns the input unchanged if encoding fails, including null.
 */
private static String urlencode(final String s){
	String username2 = s;
	try{
		username2 = URLEncoder.encode(username2, "UTF-8");
	}catch(UnsupportedEncodingException|NullPointerException anything){}
	return username2;
}

public String getAdditionalConnectionInfo(){
	final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	if(networkInfo == null) return null;
	final int type = networkInfo.getType();
	// Only mobile networks provide extra details, namely the APN data; every other case returns
	// null.
	if(type == ConnectivityManager.TYPE_MOBILE){
		final String s = getApnData();
		if(s == null) return null;
		return s;
	}
	return null;
}

/**
 * Produces "apn:<name>|mcc:<n>|mnc:<n>". Example: operator "12345" gives mcc 123 and mnc 45, and
 * leading zeros are dropped by parseInt.
 */
public String getApnData(){
	final StringBuilder sb = new StringBuilder();
	final String s0 = "apn";
	final String[] projection = {
		s0
	};
	final Uri apnUri = Uri.parse("content://telephony/carriers/current");
	Cursor cursor;
	try{
		// Reading the APN table needs a permission; without it, the method returns null.
		cursor = getContentResolver().query(apnUri, projection, null, null, null);
	}catch(final SecurityException e){
		System.out.println("SECURITY EXCEPTION: " + e);
		return null;
	}
	if(cursor == null) return null;
	cursor.moveToFirst();
	for(int i = 0; i < 1; i++){
		final String s = projection[i];
		String t = null;
		try{
			// An empty cursor throws here, which is caught, so the APN part is left out.
			t = cursor.getString(cursor.getColumnIndex(s));
		}catch(final CursorIndexOutOfBoundsException ex){
		}
		if(t != null && !"".equals(t)){
			if(sb.length() != 0) sb.append('|');
			sb.append(s);
			sb.append(':');
			sb.append(t);
		}
	}
	cursor.close();

	final String networkOperator = getNetworkOperator();
	// The operator code is MCC (3 digits) followed by MNC, so at least 5 digits are required.
	if(networkOperator != null && networkOperator.length() >= 5){
		final int mcc = Integer.parseInt(networkOperator.substring(0, 3));
		sb.append("|mcc:").append(mcc);
		final int mnc = Integer.parseInt(networkOperator.substring(3));
		sb.append("|mnc:").append(mnc);
	}

	return sb.toString();
}

public String getNetworkOperator(){
	final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	final String op = tm.getNetworkOperator();
	return op;
}

SpeedTest speedtest;

/** 
 * @return	true if the speed test has been started, false if stopped */
public boolean toggleSpeedTest(){
	boolean ret = false;
	// Guarded by this so two toggles cannot each create a test; a local copy of c keeps the
	// connection from vanishing between the check and the use.
	synchronized(this){
		if(speedtest != null && speedtest.isRunning()){
			Log.getLog().info("stopping speed test");
			speedtest.stop();
			speedtest = null;
		} else {
			final EMSC_ServerConnection c2 = c;
			if(c2 != null){
				Log.getLog().info("starting speed test");
				speedtest = new SpeedTest(c2);
				speedtest.start();
				ret = true;
			}
		}		
	}
	return ret;
}


public INSTALLATION_SOURCES getInstallationSource(){
	return _getInstallationSource();
}

public String getInstallationSourceAsHumanReadableText(INSTALLATION_SOURCES source){
	switch(source){
	case UNKNOWN:
		return "unknown";
	case OTHER:
		return "other";
	case GOOGLE_PLAY:
		return "Google Play";
	case AMAZON_APPSTORE:
		return "Amazon Appstore";
	}
	return "unknown";
}

private INSTALLATION_SOURCES _getInstallationSource(){
	final PackageManager pm = getPackageManager();
	if(pm == null){
		Log.getLog().notice("could not obtain access to package manager");
		return INSTALLATION_SOURCES.UNKNOWN;
	}
	try{
		final ApplicationInfo info = pm.getApplicationInfo(getPackageName(), 0);
		if(info == null){
			Log.getLog().notice("could not access application info");
			return INSTALLATION_SOURCES.UNKNOWN;
		}

		// A null installer means the package was installed outside any store and is reported as
		// OTHER; unknown installer names are also OTHER.
		final String partner = pm.getInstallerPackageName(info.packageName);
		Log.getLog().info("installation source: " + (partner != null ? partner : "download"));

        if(partner==null)
            return INSTALLATION_SOURCES.OTHER;

        if(FORCE_GOOGLE_PLAY || "com.android.vending".equals(partner))
            return INSTALLATION_SOURCES.GOOGLE_PLAY;
        else if("com.amazon.venezia".equals(partner))
            return INSTALLATION_SOURCES.AMAZON_APPSTORE;

        return INSTALLATION_SOURCES.OTHER;
	}catch(final PackageManager.NameNotFoundException e){
		// The package's own name cannot normally be missing; if it is, the source is reported as
		// UNKNOWN.
		return INSTALLATION_SOURCES.UNKNOWN;
	}
}

public void portsPeriodic(long timestamp){ }

}
