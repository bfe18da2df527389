package de.priritor.yf_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import de.priritor.stubs.TunDevice;
import de.priritor.stubs.shadows.ShadowVpnServiceBuilder;

/**
 * Not a unit test (the name keeps it out of Surefire's default includes): does the Android host's
 * part and runs the app.
 *   mvn -q test -Dtest=RunApp -Drun.seconds=10 [-Drun.actions=click:button_settings,type:edittext=x,select:spinner=item,back]
 *       [-Drun.screenshot=target/run/screenshot.png] [-Drun.qualifiers=+land] [-Drun.widgets=widgets.png]
 * Actions on the VPN device (once the VPN is up): ping:<ip> sends an ICMP echo request, query:<name>@<ip>
 * a DNS query; each prints the reply (or its absence) after up to 10 s. wait:<seconds> lets the app run,
 * show:<view> scrolls a view into sight.
 * It launches the launcher activity of the manifest, runs the services the app starts, answers
 * as a user who said yes (VPN consent, storage permission, battery optimisation exemption), does
 * the actions in order on the top activity and its own dialogs (a view by id name, else by its text),
 * follows the app's own activities and hands a finishing one's result to the activity that asked for
 * it, draws the top window each turn, lets the app run run.seconds and saves a PNG of the top activity.
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	final Application app = RuntimeEnvironment.getApplication();
	final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	/** How each activity was started: its intent and request code (-1: no result wanted). */
	final Map<Activity, IntentForResult> starts = new HashMap<>();
	Bitmap frame;
	ServiceBridge services;
	int pings, toasts;

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("run.seconds", 10);
		File png = new File(System.getProperty("run.screenshot", "target/run/screenshot.png"));
		if (System.getProperty("run.qualifiers") != null) // e.g. "+land" or "w640dp-h360dp-land-xhdpi"
			RuntimeEnvironment.setQualifiers(System.getProperty("run.qualifiers"));

		ShadowVpnService.setPrepareResult(null);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs(); // every device has it
		services = new ServiceBridge(app);
		String widgetsPng = System.getProperty("run.widgets"); // the app's widgets on a home screen
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		int[] widgets = widgetsPng == null ? new int[0] : new int[] {
				home.createWidget(SimpleIndicatorWidget.class, R.layout.widget_1x1_layout),
				home.createWidget(BandwidthIndicatorWidget.class, R.layout.widget_2x1_layout)};

		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
		settle();
		for (String action : System.getProperty("run.actions", "").split(",")) {
			if (!action.trim().isEmpty()) {
				act(action.trim());
				settle();
			}
		}
		runFor(seconds);
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("RunApp: " + activities.peek().get().getClass().getSimpleName() + " saved to " + png.getAbsolutePath());
		if (widgetsPng != null) { // 80 dp high, 80 and 160 dp wide
			int cell = (int) (80 * app.getResources().getDisplayMetrics().density), x = 0;
			Bitmap bitmap = Bitmap.createBitmap(3 * cell, cell, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xff404040);
			for (int i = 0; i < widgets.length; x += (i + 1) * cell, i++) {
				View w = home.getViewFor(widgets[i]);
				w.measure(View.MeasureSpec.makeMeasureSpec((i + 1) * cell, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(cell, View.MeasureSpec.EXACTLY));
				w.layout(0, 0, (i + 1) * cell, cell);
				canvas.save();
				canvas.translate(x, 0);
				w.draw(canvas);
				canvas.restore();
			}
			try (FileOutputStream out = new FileOutputStream(widgetsPng)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("RunApp: widgets saved to " + widgetsPng);
		}
	}

	void runFor(long seconds) throws Exception {
		for (long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos(); System.nanoTime() < end; ) {
			settle();
			Thread.sleep(100); // wall time for the app's own threads
		}
	}

	/**
	 * Runs queued service starts and due main-looper work (the clock moves 100 ms), follows activity changes and
	 * draws the top window.
	 */
	void settle() throws Exception {
		services.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (toasts != (toasts = ShadowToast.shownToastCount()))
			System.out.println("RunApp: toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			IntentForResult r = shadowOf(activities.peek().get()).getNextStartedActivityForResult(); // the same start
			if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName()))
				start(i, r);
			else
				System.out.println("RunApp: nothing here handles " + i.toUri(0));
		}
		while (activities.size() > 1 && activities.peek().get().isFinishing()) {
			Activity done = activities.pop().pause().stop().destroy().get();
			IntentForResult r = starts.remove(done);
			ActivityController<? extends Activity> top = activities.peek().restart();
			if (r != null && r.requestCode >= 0)
				shadowOf(top.get()).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			top.resume();
		}
		View root = activities.peek().get().getWindow().getDecorView();
		if (root.getWidth() > 0) {
			if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
				frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			frame.eraseColor(0);
			root.draw(new Canvas(frame));
		}
	}

	void start(Intent intent, IntentForResult r) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> previous = activities.peek();
		if (previous != null)
			previous.pause();
		activities.push(Robolectric.buildActivity(cls, intent).setup());
		starts.put(activities.peek().get(), r);
		if (previous != null)
			previous.stop();
	}

	/** The showing dialog of the top activity that was shown last, or null. */
	Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int n = shown.size(); --n >= 0; ) {
			Context c = shown.get(n).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity))
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(n).isShowing() && c == activities.peek().get())
				return shown.get(n);
		}
		return null;
	}

	void act(String action) throws Exception {
		Dialog dialog = dialog();
		if ("back".equals(action)) {
			if (dialog != null)
				dialog.onBackPressed();
			else
				activities.peek().get().onBackPressed();
			return;
		}
		String verb = action.substring(0, action.indexOf(':'));
		String arg = action.substring(verb.length() + 1);
		if ("click".equals(verb)) {
			find(arg).performClick();
		} else if ("ping".equals(verb) || "query".equals(verb)) {
			String src = ShadowVpnServiceBuilder.address;
			String[] q = arg.split("@");
			TunDevice.last.write("ping".equals(verb) ? TunDevice.echoRequest(src, arg, ++pings) : TunDevice.dnsQuery(src, q[1], q[0]));
			byte[] reply = TunDevice.last.read(10000);
			System.out.println("RunApp: " + action + ": " + (reply == null ? "no reply" : TunDevice.describe(reply)));
		} else if ("show".equals(verb)) { // scrolls the view into sight
			View v = find(arg);
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		} else if ("wait".equals(verb)) {
			runFor(Long.parseLong(arg));
		} else if ("select".equals(verb)) { // select:<spinner>=<shown item>
			AdapterView<?> list = (AdapterView<?>) find(arg.substring(0, arg.indexOf('=')));
			int i = list.getCount();
			while (--i >= 0 && !arg.substring(arg.indexOf('=') + 1).equals(String.valueOf(list.getItemAtPosition(i))))
				;
			if (i < 0)
				throw new IllegalArgumentException("no item " + arg);
			list.setSelection(i);
		} else if ("type".equals(verb)) {
			((TextView) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
		} else {
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	/** A view of the top activity's showing dialog or the top activity, by id name, else by its text (menu entries have no id name). */
	View find(String name) {
		if (name.contains(">")) { // steps from a view: ".." its parent, n its n-th child (config_panel_indicator>1: page 2)
			String[] steps = name.split(">");
			View v = find(steps[0]);
			for (int i = 1; i < steps.length; i++)
				v = "..".equals(steps[i]) ? (View) v.getParent() : ((ViewGroup) v).getChildAt(Integer.parseInt(steps[i]));
			return v;
		}
		List<View> roots = new ArrayList<>();
		Dialog dialog = dialog();
		if (dialog != null)
			roots.add(dialog.getWindow().getDecorView());
		roots.add(activities.peek().get().getWindow().getDecorView());
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		for (View root : roots) {
			View v = id != 0 ? root.findViewById(id) : findText(root, name);
			if (v != null)
				return v;
		}
		throw new IllegalArgumentException("no view " + name + " in " + activities.peek().get().getClass().getSimpleName());
	}

	public static View findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
