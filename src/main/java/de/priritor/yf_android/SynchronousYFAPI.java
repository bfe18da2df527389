package de.priritor.yf_android;

import android.app.Activity;
import android.app.ProgressDialog;

import de.priritor.emsc.lang.Xlate;

import org.json.JSONObject;

/***
 * allows sending a command to the emp server via yfapi, wait for the reply, and return the reply to the caller (in a separate thread, whilst we keep waiting)
 */
public class SynchronousYFAPI implements YFAPI.ReplyReceiver
{
	final YFAPI yfapi = new YFAPI();
	final Activity activity;
	volatile ProgressDialog dialog;
	final Object semaphore = new Object();
	volatile boolean dontwait;
	volatile JSONObject reply;

	static final long TIMEOUT = 20L * 1000;

	public SynchronousYFAPI(Activity a)
	{
		this.activity = a;
	}

	public JSONObject sendCommand(String cmd, JSONObject msg)
	{
		return sendCommand(cmd,msg,Xlate.get("API_ACCESSING_SERVER"),Xlate.get("API_PLEASE_WAIT"));
	}

	public JSONObject sendCommand(final String cmd, final JSONObject msg, final CharSequence title, final CharSequence explanation)
	{
		synchronized (semaphore)
		{
			try
			{
				activity.runOnUiThread(new Runnable() { public void run() {
					dialog = ProgressDialog.show(activity, title, explanation, true);
				}});

				dontwait = false;
				reply = null;
				yfapi.sendCommand(cmd, msg, this);
				// A reply that arrives synchronously sets dontwait inside sendCommand, so there is
				// no wait that would miss the notify.
				if (!dontwait)
					semaphore.wait(TIMEOUT);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
			finally
			{
				activity.runOnUiThread(new Runnable() { public void run() {
					if (dialog != null)
					{
						try { dialog.dismiss(); } catch (Exception e) { /* already dismissed */}
					}
				}});
			}
			// After a 20-second timeout this is null.
			return reply;
		}
	}

	@Override
	public void receiveReply(JSONObject msg)
	{
		synchronized (semaphore)
		{
			reply = msg;
			dontwait = true;
			semaphore.notifyAll();
		}
	}

	@Override
	public void receiveBadReply()
	{
		synchronized (semaphore)
		{
			reply = null;
			dontwait = true;
			semaphore.notifyAll();
		}
	}
}
