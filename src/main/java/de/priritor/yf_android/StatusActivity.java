/*
 * Main status screen for a VPN-style connection engine: binds to the EMS service, registers itself
 * as its front end and mirrors connection state, traffic statistics and the account profile into
 * the views. onStart binds and starts EMS (and binds in-app billing), and the EMS binder callback
 * then stores the service, builds labels, scrollable fields and bandwidth bars, and may show the
 * About dialog. EMS reports back through the EMS_Frontend and statistics callbacks, which post
 * their view work onto the UI thread with runOnUiThread. The start button first asks for VPN
 * consent, and onActivityResult then starts the engine. The volatile ems reference, the
 * connectionStarted flag and the two bandwidth controls are shared between these paths.
 */
package de.priritor.yf_android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.vending.billing.IInAppBillingService;

import de.priritor.Log;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.ConnectionStatistics;
import de.priritor.ems.ConnectionStatisticsListener;
import de.priritor.ems.Profile;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EMS_Frontend;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.config.ConfigActivity;
import de.priritor.yf_android.config.OnTouchListenerOpticalFeedback;

import java.util.Date;
import java.util.Locale;

public class StatusActivity extends Activity
	implements EMS_Frontend, ConnectionStatisticsListener, BandwidthControl.BandwidthControlListener
{
	/**
	 * Set when the EMS binder connects and cleared on disconnect; methods copy it into a local
	 * before the null check, so a disconnect between the check and the use cannot null it mid-way.
	 */
	private volatile EMS ems;
	
	/**
	 * Static, so it survives recreation of the activity within one process; it is also written to
	 * and read from the saved-state bundle.
	 */
	static boolean aboutDialogAlreadyStarted;
	static boolean dataProtectionStatementDialogAlreadyStarted;

	private static final boolean HAVE_SPEEDTEST = false;
	
	/**
	 * Tags the VPN consent activity's result; the start listener also passes it when calling
	 * onActivityResult directly because no consent is needed.
	 */
	private static final int REQUEST_CODE_PREPARE_VPN = 18045;

	// is the connection desired?
	volatile boolean connectionStarted;

	// bandwidth bars
	volatile BandwidthControl bc_uplink;
	/**
	 * Both controls are built by makeBandwidthPanels and nulled in onStop, so each reader checks
	 * for null or catches the NullPointerException.
	 */
	volatile BandwidthControl bc_downlink;
	
	void tests()
	{
		ems.getInstallationSource();
	}

	@Override
	public Config getConfig()
	{
		// Null while unbound; callers such as configIncomplete and
		// getResourceForBigFatWebsiteLinkButton treat a null config as their default case.
		EMS e = ems;
		if (e != null)
		{
			return e.newConfig;
		} else
		{
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before restoreState, which looks up the notifications view inside this layout.
		showTheStatusPanel();
		restoreState(savedInstanceState);
		Xlate.setContext(this);
		// Falls back to English only when no translation is current yet, so a language already
		// chosen is kept.
		if (Xlate.getCurrent() == null)
			Xlate.setCurrent(Xlate.getInstance("en"));
		handleIntent(getIntent());
	}
	
	private void showTheStatusPanel()
	{
		// The panel is set once; a later call, from a VIEW intent, finds it shown already.
		if (getWindow().peekDecorView() != null) return;
		// A window feature can only be requested before content is set, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_status);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		// Only a VIEW intent that carries data reaches showTheStatusPanel; every other intent is
		// ignored.
		String action = intent.getAction();
		Uri uri = intent.getData();
		if ("android.intent.action.VIEW".equals(action))
			if (uri != null)
				showTheStatusPanel();
	}
	
	/**
	 * Instance field, not saved in the bundle, so a recreated activity checks again; it makes the
	 * battery dialog appear at most once per instance.
	 */
	boolean alreadyCheckedIfWeAreOnTheBatteryOptimizationWhitelist = false;

	void restoreState(Bundle savedInstanceState)
	{
		// A fresh start has no bundle; the keys read below must match those written by saveState.
		if (savedInstanceState == null) return;
		HorizontalMessageScrollBar hmsb = (HorizontalMessageScrollBar)findViewById(R.id.notifications);
		hmsb.loadFromBundle(savedInstanceState, "notifications");
		connectionStarted = savedInstanceState.getBoolean("connectionStarted");
		aboutDialogAlreadyStarted = savedInstanceState.getBoolean("aboutDialogAlreadyStarted");
	}
	
	void saveState(Bundle outState)
	{
		HorizontalMessageScrollBar hmsb = (HorizontalMessageScrollBar)findViewById(R.id.notifications);
		// Tolerates a missing notifications view, unlike restoreState.
		if (hmsb != null) hmsb.saveToBundle(outState, "notifications");
		outState.putBoolean("connectionStarted", connectionStarted);
		outState.putBoolean("aboutDialogAlreadyStarted", aboutDialogAlreadyStarted);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, EMS.class);
		// BIND_AUTO_CREATE creates the service if needed; the explicit start below keeps it
		// running after onStop unbinds.
		bindService(intent, mConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
		try
		{
			// From API 26 on, a background-capable service has to be started with
			// startForegroundService; any failure is only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(intent);
			else
				startService(intent);
		} catch (Exception ex) { Log.getLog().error("Could not start background service, "+ex.getMessage()); }
		
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the service intent explicit, as newer platforms require for
		// bindService.
		serviceIntent.setPackage("com.android.vending");
		try
		{
			bindService(serviceIntent, iab_service_connection, BIND_AUTO_CREATE);
		} catch (IllegalArgumentException ex)
		{
			// binding fails on some devices; log a hint instead of crashing
			Log.getLog().notice("cannot bind to in-app billing service");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume; the battery check is guarded by its flag, and the button listeners
		// are reinstalled each time.
		ensureWeAreOnTheBatteryOptimizationWhitelist();
		ensurePermissions();
		makeButtonsWork();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Config c = getConfig();
		// Config is saved before unbinding, while the service reference is still usable.
		if (c != null) c.writeNonValuesToDatabase();
		try
		{
			// unbindService throws when the connection is not bound, for example when the billing
			// bind failed, so the exceptions are swallowed.
			unbindService(mConnection);
		} catch (Exception ex)
		{
		}
		try
		{
			unbindService(iab_service_connection);
		} catch (Exception ex)
		{
		}
		// Dropping the controls stops statistics callbacks from touching views while stopped;
		// makeBandwidthPanels rebuilds them after the next bind.
		bc_uplink = null;
		bc_downlink = null;
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding does not call onServiceDisconnected, so the front end is removed here.
		EMS e = ems;
		if (e != null) e.removeFrontEnd(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// workaround for a platform bug with empty saved state
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(outState);
		// The activity's own keys are added after the superclass has written its state.
		saveState(outState);
	}

	// on Android 6 we want to be on the battery optimization whitelist
	void ensureWeAreOnTheBatteryOptimizationWhitelist()
	{
		if (alreadyCheckedIfWeAreOnTheBatteryOptimizationWhitelist) return;
		// Set before the version check, so later resumes skip the check even on older platforms.
		alreadyCheckedIfWeAreOnTheBatteryOptimizationWhitelist = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		PowerManager pm = getSystemService(PowerManager.class);
		// The dialog is shown only when the package is not already exempt from battery
		// optimization.
		if (!pm.isIgnoringBatteryOptimizations(getPackageName()))
		{
			new AlertDialog.Builder(this)
				.setTitle(Xlate.get("BATTERY_OPTIMIZATION_TITLE"))
				.setMessage(Xlate.get("BATTERY_OPTIMIZATION_TEXT"))
				.setPositiveButton(Xlate.get("OK"),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								// send the user to the battery optimization settings
								Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
								try
								{
									// If no settings screen handles this intent, the dialog simply
									// closes.
									startActivity(intent);
								} catch (ActivityNotFoundException ex)
								{
									return;
								}
							}
						}
					}
				).setNegativeButton(Xlate.get("Cancel"),
					new DialogInterface.OnClickListener() {
					// Cancel only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which)
						{
						}
					}
				).setIcon(android.R.drawable.ic_dialog_info)
				.show();
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private final ServiceConnection mConnection = new ServiceConnection() {

		// Order matters: the service is stored and registered as front end before the fixups, and
		// makeBandwidthPanels and updateStatsDisplay dereference ems without checking it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to EMS, cast the IBinder and get EMS instance
			EMS.EMSBinder binder = (EMS.EMSBinder) service;
			EMS e = binder.getService();
			ems = e;
			// An engine that already holds a connection counts as started, so the start button's
			// next tap stops it instead of asking for VPN consent.
			if (ems.c != null) connectionStarted = true;
			ems.setFrontEnd(StatusActivity.this);
			fixupTranslations();
			fixupScrolls();
			tests();
			makeBandwidthPanels();
			connectionStatisticsUpdated();
			updateStatsDisplay();
			makeButtonsWork();
			// The splash is shown when config is incomplete or SPLASH_VERSION was never stored;
			// after it is shown, the client version is recorded so a complete config skips it next
			// time.
			if (shouldWeDisplaySplashScreen())
			{
				if (!aboutDialogAlreadyStarted)
				{
					About about = new About(StatusActivity.this)
					{
						// Backing out of About runs the battery check; because that check runs at
						// most once per instance, it does nothing if onResume already ran it.
						@Override
						public void onBackPressed()
						{
							super.onBackPressed();
							ensureWeAreOnTheBatteryOptimizationWhitelist();
						}
					};
					about.show();
					aboutDialogAlreadyStarted = true;
					// getConfig cannot be null here because ems was just set.
					StatusActivity.this.getConfig().set(Config.SPLASH_VERSION, EMS.getClientVersion());
				}
			} else
			{
				aboutDialogAlreadyStarted = true;
				ensureWeAreOnTheBatteryOptimizationWhitelist();
			}
		}

		// Called when the service goes away unexpectedly, not on unbind; the front end
		// registration is removed before the reference is cleared.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			ems.removeFrontEnd(StatusActivity.this);
			ems = null;
		}
	};

	/**
	 * Null whenever billing is not bound; set and cleared only by the connection below.
	 */
	IInAppBillingService iab_service;
	ServiceConnection iab_service_connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			iab_service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			iab_service = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/** called when some activity returns */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Results are dispatched on request code; SHOP_REQUESTCODE has no branch, so its result is
		// ignored.
		if (requestCode == REQUEST_CODE_PREPARE_VPN)
		{
			if (resultCode == RESULT_OK)
			{
				Log.getLog().debug("user has agreed to allow VPN service");
				// Local copy, so the runnable keeps the service it saw even if ems is cleared
				// later.
				final EMS l_ems = ems;
				if (l_ems != null)
				{
					// Starting is handed to TimeOuterFirer.fire rather than run inline; statistics
					// are pushed afterward so the display reflects the new state.
					TimeOuterFirer.fire(new Runnable() {
						@Override
						public void run()
						{
							l_ems.start();
							connectionStatisticsUpdated();
						}
					});
				} else
				{
					Log.getLog().debug("ems=null, can't start connection");
					// Without a service nothing can start, so the desired-connection flag is reset
					// and the buttons are rewired.
					connectionStarted = false;
					makeButtonsWork();
				}
			} else
			{
				Log.getLog().error("user has refused to allow VPN service");
				connectionStarted = false;
				makeButtonsWork();
			}
		} else if	(requestCode == REQUEST_CODE_CREATE_ACCOUNT)
		{
			// A cancelled or data-less result shows no toast at all; only a returned result is
			// judged as success or failure.
			if (resultCode == Activity.RESULT_OK)
			{
				if (data != null)
				{
					boolean valid = data.getBooleanExtra("VALID", false);
					boolean success = false;
					// Success needs both the VALID extra and a bound service; the credentials go
					// into newConfig before the restart picks them up.
					if (valid)
					{
						final EMS l_ems = ems;
						if (l_ems != null)
						{
							Config c = l_ems.newConfig;
							String username = data.getStringExtra("USERNAME");
							c.set(Config.USERNAME, username);
							String password = data.getStringExtra("PASSWORD");
							c.set(Config.PASSWORD,  password);
							Toast.makeText(this, Xlate.get("CreateAccount_Successful"), Toast.LENGTH_SHORT).show();
							TimeOuterFirer.fire(new Runnable() {
								@Override
								public void run()
								{
									l_ems.restartConnection();
								}
							});
							success = true;
						}
					}
					if (!success)
					{
						Toast.makeText(this, Xlate.get("CreateAccount_NotSuccessful"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	public void onClickWebsiteButton(View view)
	{
		// The action is chosen from the same drawable shown on the button, so what is tapped
		// matches the image.
		int flbwlb = getResourceForBigFatWebsiteLinkButton();
		if (flbwlb == R.drawable.logo2)
		{
			// the user wants to upgrade the free account; send them to the
			// configuration screen
			Intent i = new Intent(this, ConfigActivity.class);
			try
			{
				startActivityForResult(i, SHOP_REQUESTCODE);
			} catch (final android.content.ActivityNotFoundException ex)
			{
				// this should never happen, we're asking for our own activity
				Log.getLog().error("unable to start shop activity, try re-installing the app");
			}
		} else if (flbwlb == R.drawable.logo3)
		{
			// the user wants to generate an account, so send them there.
			Config c  = ems.newConfig;
			String language = c.get(Config.LOCALE);
			if (language == null) language = Locale.getDefault().getLanguage();
			// Trims a locale tag to two characters, e.g. "en_US" becomes "en"; a two-letter value
			// is kept as is.
			if (language != null && language.length() > "de".length())
				language = language.substring(0, "de".length());
			// Both page addresses go through makeURL so they carry whatever EMS adds to outgoing
			// links.
			String url_aup = makeURL("https://www.your-freedom.net/?id=aup", ems);
			String url_dps = makeURL("https://www.your-freedom.net/?id=dps", ems);
			Intent i = new Intent(this, CreateAccountActivity.class);
			i.putExtra("language", language);
			i.putExtra("aup", url_aup);
			i.putExtra("dps", url_dps);
			try
			{
				startActivityForResult(i, REQUEST_CODE_CREATE_ACCOUNT);
			} catch (final android.content.ActivityNotFoundException ex)
			{
				// this should never happen, we're asking for our own activity
				Log.getLog().error("unable to start account creation activity, try re-installing the app");
			}
		} else
		{
			// all other URLs go to the website
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(makeURL(getString(R.string.url_of_website), ems)));
			try
			{
				startActivity(i);
			} catch (final android.content.ActivityNotFoundException ex)
			{
				Log.getLog().error("unable to start a browser");
			}
		}
	}

	public static String makeURL(String origin, EMS e)
	{
		// Falls back to the static EMS.instance; with neither available it returns an empty
		// string, never null.
		if (e == null) e = EMS.instance;
		if (e != null)
			return e.makeURL(origin);
		else
			return "";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		// ret is always false at this point, so the menu key opens the config screen and consumes
		// the event, and every other key goes to the superclass.
		if (!ret && keyCode == KeyEvent.KEYCODE_MENU)
		{
			closeOptionsMenu();
			startActivity(new Intent(this, ConfigActivity.class));
			return true;
		}
		return ret || super.onKeyDown(keyCode, event);
	}

	void makeButtonsWork()
	{
		// One touch-feedback listener is shared by all buttons; the views are null-checked because
		// a layout may omit some of them.
		OnTouchListenerOpticalFeedback ootlof = new OnTouchListenerOpticalFeedback();
		Button button_startstop = (Button)findViewById(R.id.button_startstop);
		if (button_startstop != null)
		{
			StartStopOnClickListener ssocl = new StartStopOnClickListener();
			button_startstop.setOnClickListener(ssocl);
			button_startstop.setOnLongClickListener(ssocl);
			button_startstop.setOnTouchListener(ootlof);
		}

		Button button_settings = (Button)findViewById(R.id.button_settings);
		if (button_settings != null)
		{
			button_settings.setOnClickListener(new SettingsOnClickListener());
			button_settings.setOnTouchListener(ootlof);
		}
		
		ImageButton bfwlb = (ImageButton)findViewById(R.id.bigFatWebsiteLinkButton);
		if (bfwlb != null)
		{
			bfwlb.setOnTouchListener(ootlof);
		}
	}
	
	// for Android 6+, we have to actively ask for permissions that used to
	// be granted at install time
	protected boolean ensurePermissions()
	{
		// Returns true below API 23 or when write access is already granted; otherwise it requests
		// it with request code 1024.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			try
			{
				int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) return true;
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
				// the async nature of all this is ugly here, we need to throw a
				// dialog if we're not happy with the permissions, but also don't
				// want to throw one if we are - or rather, haven't been asked yet
				hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// TODO: show an explanation of why we need that permission
				return hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED;
			} catch (final IllegalStateException ex)
			{
				// this sometimes happens when ActivityCompat.checkSelfPermission() tries
				// to get access to the PackageManager, e.g. if the app went into
				// background and the user dismisses it from view
				return true;
			}
		} else
		{
			return true;
		}
	}

	// picks the logo depending on the account: account creation for
	// unregistered users, upgrade for free accounts, website otherwise
	int getResourceForBigFatWebsiteLinkButton()
	{
		Config c = getConfig();
		if (c != null)
		{
			String username = c.get(Config.USERNAME);
			// The exact "unregistered" username wins over any profile check; an unbound service or
			// a non-matching profile falls through to logo1.
			if ("unregistered".equals(username))
				return R.drawable.logo3;
			Profile p = getProfile();
			if (p != null)
			{
				if (p.name != null)
				{
					// A profile whose name begins with "FreeFree" selects the upgrade image.
					if (p.name.startsWith("FreeFree"))
						return R.drawable.logo2;
				}
			}
		}
		return R.drawable.logo1;
	}
	
	/**
	 * Called when a profile arrives, so the image follows account changes.
	 */
	void updateBigFatWebsiteLinkButton()
	{
		ImageButton ib = (ImageButton)findViewById(R.id.bigFatWebsiteLinkButton);
		if (ib != null)
			ib.setImageResource(getResourceForBigFatWebsiteLinkButton());
	}
	
	class StartStopOnClickListener
		implements View.OnClickListener, View.OnLongClickListener
	{
		/**
		 * Cases: no service means nothing happens and no button refresh; no connection and not yet
		 * started begins VPN preparation; a connection while started stops it; every other
		 * combination only refreshes the buttons.
		 */
		public void onClick(View v)
		{
			final EMS l_ems = ems;
			if (l_ems == null) return;
			if (l_ems.c == null)
			{
				if (!connectionStarted)
				{
					// Set before the consent dialog, so a second tap while it is open is ignored.
					connectionStarted = true;
					// try to start a VPN connection
					Log.getLog().debug("preparing VPN service");
					// we have to ask the user whether they want us to make a VPN
					// connection; this will set up the VpnService (if the user
					// agrees) so it'll be ready for us
					Intent intent;
					try
					{
						// prepare returns null once consent has already been given, which leads to
						// the direct OK result below; a NullPointerException is treated the same
						// way.
						intent = VpnService.prepare(l_ems);
					} catch (NullPointerException ex)
					{
						intent = null;
						Log.getLog().error("Oops! VpnService.prepare() returned null");
					}
		
					if (intent != null)
					{
						try
						{
							startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN);
						} catch (ActivityNotFoundException ex)
						{
							Log.getLog().error("Could not launch VpnService: "+ex.getMessage());
							// Launch failures reset the flag so the next tap tries again.
							connectionStarted = false;
						} catch (IllegalArgumentException ex)
						{
							Log.getLog().error("Could not launch VpnService: "+ex.getMessage());
							connectionStarted = false;
						}
					} else
						StatusActivity.this.onActivityResult(REQUEST_CODE_PREPARE_VPN, RESULT_OK, null);
				}
			} else if (connectionStarted)
			{
				connectionStarted = false;
				TimeOuterFirer.fire(new Runnable() {
					@Override
					public void run() {
						l_ems.stop("by user");
					}
				});
			}
			updateConnectButton();
			updateSettingsButton();
		}

		@Override
		public boolean onLongClick(View v)
		{
			// The service and its connection are read when the runnable runs, not at press time;
			// without a live connection nothing restarts.
			TimeOuterFirer.fire(new Runnable() {
				@Override
				public void run() {
					final EMS l_ems = ems;
					if (l_ems == null) return;
					if (l_ems.c != null)
						l_ems.restartConnection();
				}
			});
			return true;
		}
		
	}
	
	void updateConnectButton()
	{
		// Posted to the UI thread because EMS callbacks call it from other threads; the
		// NullPointerException catch covers missing buttons.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EMS e = ems;
				try
				{
					Button b = (Button)findViewById(R.id.button_startstop);
					// Disabled while unbound or when configIncomplete finds a required field
					// missing.
					if (configIncomplete() || e == null)
					{
						b.setEnabled(false);
					} else
					{
						b.setEnabled(true);
						if (e.c != null)
						{
							b.setText(Xlate.get("StopConnection"));
						} else
						{
							b.setText(Xlate.get("StartConnection"));
						}
					}
					b = (Button)findViewById(R.id.button_settings);
					b.setText(Xlate.get("Configure"));
				} catch (NullPointerException ex) { }
			};
		});
	}

	/**
	 * A null config counts as complete; otherwise username, password, tunnel host and protocol
	 * must all be non-empty, e.g. user "x" with password "" returns true at the password check.
	 */
	boolean configIncomplete()
	{
		Config c = getConfig();
		if (c == null) return false;
		String g = c.get(Config.USERNAME);
		if (g == null || "".equals(g)) return true;
		g = c.get(Config.PASSWORD);
		if (g == null || "".equals(g)) return true;
		g = c.get(Config.TUNNELHOST);
		if (g == null || "".equals(g)) return true;
		g = c.get(Config.PROTOCOL);
		if (g == null || "".equals(g)) return true;
		return false;
	}
	
	boolean shouldWeDisplaySplashScreen()
	{
		// Incomplete config always shows the splash; once complete, only a missing SPLASH_VERSION
		// does.
		if (configIncomplete()) return true;
		Config c = getConfig();
		if (c == null) return false;
		String splash_version = c.get(Config.SPLASH_VERSION);
		return (splash_version == null);
	}

	@Override
	public boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	void fixupTranslations()
	{
		// Each label is looked up by its Xlate key, and missing views are skipped.
		fixupTranslation(R.id.statusTitleConnection, "Connection");
		fixupTranslation(R.id.statusConnectionNetwork, "SPTM2_NetworkInfo");
		fixupTranslation(R.id.statusConnectionMode, "SPTM2_ConnectionMode");
		fixupTranslation(R.id.statusConnectionFreedomServer, "SPTM2_FreedomServer");
		fixupTranslation(R.id.statusConnectionExternalIP, "SPTM2_ExternalIP");
		fixupTranslation(R.id.statusConnectionLocation, "SPTM2_ServerLoc");
		fixupTranslation(R.id.statusConnectionAccountType, "SPTM2_AccountProfile");
		fixupTranslation(R.id.statusConnectionBytesSent, "SPTM2_BytesSent");
		fixupTranslation(R.id.statusConnectionBytesReceived, "SPTM2_BytesRec");
		fixupTranslation(R.id.statusConnectionSendRate, "SPTM2_SendRate");
		fixupTranslation(R.id.statusConnectionReceiveRate, "SPTM2_RecRate");
		fixupTranslation(R.id.statusTitleNotifications, "Notifications");
		// Button texts are translated too, through updateConnectButton.
		updateConnectButton();
	}
	
	void updateSettingsButton()
	{
	}
	
	void fixupTranslation(int id, String text)
	{
		TextView tv = (TextView)findViewById(id);
		if (tv != null)
		{
			tv.setText(Xlate.get(text));
		}
	}
	
	void fixupScrolls()
	{
		fixupScroll(R.id.textView_network);
		fixupScroll(R.id.textView_mode);
		fixupScroll(R.id.textView_server);
		fixupScroll(R.id.textView_ip);
		fixupScroll(R.id.textView_location);
		fixupScroll(R.id.textView_AccountType);
		fixupScroll(R.id.textView_bytes_sent);
		fixupScroll(R.id.textView_bytes_received);
		fixupScroll(R.id.textView_send_rate);
		fixupScroll(R.id.textView_receive_rate);
	}

	void fixupScroll(int id)
	{
		TextView tv = (TextView)findViewById(id);
		// Lets long values scroll inside a fixed-size TextView.
		tv.setMovementMethod(new ScrollingMovementMethod());
	}

	@Override
	public int getDisplayHeight()
	{
		// Full display height in pixels, read from the default display.
		WindowManager wm = getWindowManager();
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		return p.y;
	}

	// TODO: skip this and have a bandwidth panel class
	void makeBandwidthPanels()
	{
		// get screen width
		int width_bw = 0;
		WindowManager wm = getWindowManager();
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);
		width_bw = p.x;
		// Worked example: 1080 px in portrait gives (1080 − 30) / 2 = 525; 1920 px in landscape
		// gives 1890 / 3 = 630; the compound division truncates back to int.
		boolean is_landscape = isLandscape();

		// decrease width for margins of 15 on each side
		width_bw = width_bw - 2*15;
		
		// depending on orientation, divide width accordingly
		width_bw /= is_landscape? 3.0f : 2.0f;

		// set up uplink
		LinearLayout bwp = (LinearLayout)findViewById(R.id.plate_bandwidth_uplink);
		// Cleared first, so rebuilding after a rebind does not stack controls.
		bwp.removeAllViews();
		// The activity serves as both context and change listener; the uplink bar gets true, and
		// each bar is seeded with the service's historic rates.
		bc_uplink = new BandwidthControl(this, this, true, width_bw, ems.getHistoricSendRates(), is_landscape);
		LinearLayout.LayoutParams lp = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		bwp.addView(bc_uplink.getViewGroup(), lp);

		// set up downlink
		bwp = (LinearLayout)findViewById(R.id.plate_bandwidth_downlink);
		bwp.removeAllViews();
		bc_downlink = new BandwidthControl(this, this, false, width_bw, ems.getHistoricReceiveRates(), is_landscape);
		lp = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		bwp.addView(bc_downlink.getViewGroup(), lp);
		
		// add updater
		try
		{
			// Swallows the NullPointerException while the service has no statistics object;
			// registration is then skipped.
			ems.cs.addConnectionStatisticsListener(this);
		} catch (NullPointerException ex) { }
		// Applies profile limits and saved desired values to the new controls.
		updateBandwidthControls();
	}

	public Profile getProfile()
	{
		try
		{
			// Null when unbound or not connected; the account label in updateStatsDisplay reads
			// ems.profile instead.
			Profile p = ems.c.getProfile();
			return p;
		} catch (NullPointerException ex)
		{
			return null;
		}
	}
	
	void updateBandwidthControls()
	{
		Profile  p = getProfile();
		// Without a profile nothing is applied, so saved desired values reach the bars only once
		// connected; a profile implies a bound service, so c is not null below.
		if (p == null) return;
		Config c = getConfig();
		if (bc_uplink != null)
		{
			if (p != null)
				bc_uplink.setMaximumBandwidth(p.bw_uplink);
			bc_uplink.setDesirableBandwidth(c.get(Config.BW_UPLINK, 0));
		}
		if (bc_downlink != null)
		{
			if (p != null)
				bc_downlink.setMaximumBandwidth(p.bw_downlink);
			bc_downlink.setDesirableBandwidth(c.get(Config.BW_DOWNLINK, 0));
		}
	}
	
	@Override
	public void bandwidthControlChanged(BandwidthControl control)
	{
		int desirableBandwidth = control.getDesirableBandwidth();
		Config c  = getConfig();
		// Identity comparison: any control other than bc_uplink is treated as downlink; the value
		// is persisted first, then signalled to the engine.
		if (control == bc_uplink)
		{
			c.set(Config.BW_UPLINK, desirableBandwidth);
			ems.signalBandwidthUplink(desirableBandwidth);
		} else
		{
			c.set(Config.BW_DOWNLINK, desirableBandwidth);
			ems.signalBandwidthDownlink(desirableBandwidth);
		}
	}

	@Override
	public void exit()
	{
		try
		{
			// A later unbind in onStop then throws and is swallowed there.
			unbindService(mConnection);
		} catch (Exception ex)
		{
		}
		finish();
	}

	@Override
	public void connectionStatisticsUpdated()
	{
		// Statistics arrive off the UI thread, so both view updates are posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				updateStatsDisplay();
				updateBandwidthDisplay();
			}
		});
	}
	
	void updateStatsDisplay()
	{
		// Requires a bound service; it is called after binding and from the statistics runnable.
		String info = ems.getNetworkInfo();
		((TextView)findViewById(R.id.textView_network)).setText(info);
		info = getConnectionModeText();
		((TextView)findViewById(R.id.textView_mode)).setText(info);
		info = ems.current_server();
		((TextView)findViewById(R.id.textView_server)).setText(info);
		info = ems.current_server_external_ip();
		((TextView)findViewById(R.id.textView_ip)).setText(info);
		info = ems.current_server_country();
		((TextView)findViewById(R.id.textView_location)).setText(info);
		
		ConnectionStatistics cs = ems.cs;
		if (cs != null)
		{
			long n;
			n = cs.getSentBytes();
			((TextView)findViewById(R.id.textView_bytes_sent)).setText(String.valueOf(n));
			n = cs.getReceivedBytes();
			((TextView)findViewById(R.id.textView_bytes_received)).setText(String.valueOf(n));
			n = cs.getSendRate();
			((TextView)findViewById(R.id.textView_send_rate)).setText(String.valueOf(n));
			n = cs.getReceiveRate();
			((TextView)findViewById(R.id.textView_receive_rate)).setText(String.valueOf(n));
		}
		
		TextView tv = (TextView)findViewById(R.id.textView_AccountType);
		if (tv != null)
		{
			Profile profile = ems.profile;
			if (profile != null)
			{
				// expiry_date is multiplied by 1000 for Date's milliseconds, e.g. 1000000 becomes
				// 1000000000 ms; 0 shows just the profile name.
				if (profile.expiry_date != 0)
				{
					info = Xlate.get("SPTM2_AccountProfileFormat", profile.name,
							new Date(profile.expiry_date*1000L));
					tv.setText(info);
				} else
				{
					tv.setText(profile.name);
				}
			} else
			{
				tv.setText(Xlate.get("UNKNOWN"));
			}
		}
	}
	
	String getConnectionModeText()
	{
		String mode = null;
		// Uses the live connection's protocol when connected, otherwise the configured one; either
		// is upper-cased, e.g. "abc" becomes "ABC".
		Connection c = ems.c;
		if (c != null)
		{
			mode = c.getProtoName();
		} else
		{
			mode = ems.newConfig.get(Config.PROTOCOL);
		}
		if (mode != null)
			mode = mode.toUpperCase();
		else
			mode = Xlate.get("UNKNOWN");
		return mode;
	}
	
	void updateBandwidthDisplay()
	{
		ConnectionStatistics cs = ems.cs;
		if (cs == null) return;
		try
		{
			// Rates are multiplied by 8 before display, so a send rate of 1000 reaches the bar as
			// 8000; a NullPointerException after onStop cleared the bars is ignored.
			bc_uplink.setCurrentBandwidth(cs.getSendRate()*8);
			bc_downlink.setCurrentBandwidth(cs.getReceiveRate()*8);
		} catch (NullPointerException ex)
		{
		}
	}
	
	@Override
	public void receivedUserMessage(String text)
	{
		// Server and local user messages share the same dirty-message path.
		enqueueDirtyMessage(text);
	}

	@Override
	public void userMessage(String text)
	{
		enqueueDirtyMessage(text);
	}
	
	void enqueueDirtyMessage(final String text)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				HorizontalMessageScrollBar hmsb = (HorizontalMessageScrollBar)findViewById(R.id.notifications);
				// Runs on the UI thread because the scroll bar is a view.
				hmsb.enqueueDirtyMessage(text);
			}
		});
	}
	
	void enqueueMessage(final CharSequence text)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				HorizontalMessageScrollBar hmsb = (HorizontalMessageScrollBar)findViewById(R.id.notifications);
				// Takes a CharSequence and uses the non-dirty queue, unlike enqueueDirtyMessage.
				hmsb.enqueueMessage(text);
			}
		});
	}

	@Override
	public void receivedErrorMessage(final String msg)
	{
		// The server text is wrapped in the translated ErrorFromServer format before the toast.
		popupInfo(Xlate.get("ErrorFromServer", msg));
	}

	@Override
	public void receivedStop(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null message skips the toast, but the flag and buttons are still reset.
				if (message != null)
					popupInfo(Xlate.get("ConnTermServerSays", message));
				connectionStarted = false;
				connectionStateChanged();
				updateConnectButton();
				invalidateOptionsMenu();
			}
		});
	}

	void popupInfo(final String msg)
	{
		// Uses the application context, so the toast does not depend on this activity's window.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void receivedProfile(Profile profile)
	{
		// The argument is not used; the controls re-read the profile through getProfile.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				updateBandwidthControls();
				updateBigFatWebsiteLinkButton();
			}
		});
	}

	@Override
	public void connectionFailed()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Clearing the flag lets the next tap on the start button request a connection
				// again.
				connectionStarted = false;
				connectionStateChanged();
				popupInfo(Xlate.get("ConnectionFailed"));
			}
		});
	}

	@Override
	public void connectionStateChanged()
	{
		// Rebuilds the options menu and refreshes the start button for the new state.
		invalidateOptionsMenu();
		updateConnectButton();
	}

	@Override
	public void reduceUplinkBandwidth(int bandwidth)
	{
		BandwidthControl l_bc = bc_uplink;
		// Only lowers the value: desired 2000 with 1500 suggested sets 1500, persists it, signals
		// EMS and notifies; 2500 suggested changes nothing.
		if (l_bc != null && bandwidth < l_bc.getDesirableBandwidth())
		{
			l_bc.setDesirableBandwidth(bandwidth);
			Config c  = getConfig();
			c.set(Config.BW_UPLINK, bandwidth);
			ems.signalBandwidthUplink(bandwidth);
			popupInfo(Xlate.get("LowerBandwidthRecommended"));
		}
	}

	@Override
	public void serverInfoMayHaveChanged()
	{
		// Refreshes the button and then the statistics panel, which shows server, IP and location.
		updateConnectButton();
		connectionStatisticsUpdated();
	}

	/**
	 * Request codes must differ from each other and from REQUEST_CODE_PREPARE_VPN, because
	 * onActivityResult dispatches on them.
	 */
	static final int SHOP_REQUESTCODE = 13946;
	static final int REQUEST_CODE_CREATE_ACCOUNT = 13945;

	class SettingsOnClickListener
		implements View.OnClickListener, View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			// Long press and click both open the configuration screen.
			Intent i = new Intent(StatusActivity.this, ConfigActivity.class);
			startActivity(i);
			return true;
		}

		@Override
		public void onClick(View v)
		{
			Intent i = new Intent(StatusActivity.this, ConfigActivity.class);
			startActivity(i);
		}
		
	}

	@Override
	public void latestClientVersion(String latest)
	{
		// The newer version string goes into the regular message queue.
		enqueueMessage(Xlate.get("NotLatestVersionLong", latest));
	}
}
