/*
 * Wraps the Play Billing client as a process-wide singleton. createSingleton must run before
 * getSingleton, and startService must run before the query methods, which return early while
 * billingClient is null. startService builds the client and marks connectionWaiter pending;
 * onBillingSetupFinished sets isConnected and wakes any thread blocked in isConnected.
 * processPurchases walks recent in-app purchase history on a background task, attaches a
 * developerPayload taken from the record or from a token map kept in config, and sends a payment
 * request through ems. receive_reply handles the server's answer and consumes the purchase, while
 * purchase updates are passed on to registered listeners.
 */
package de.priritor.yf_android;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.VoucherMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleBilling
		implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, VoucherMgr
{

	// fields
	public	BillingClient						billingClient;
	/**
	 * Used only by fetchSkuDetails: the query callback notifies this monitor and the calling
	 * thread waits on it for up to TIMEOUT.
	 */
	private	final	Waiter						semaphore = new Waiter();
	/**
	 * isPending is set by startService and cleared by onBillingSetupFinished, both while holding
	 * this monitor.
	 */
	private	final	Waiter						connectionWaiter = new Waiter();	// blocks until we have a connected billing client
	private	static	GoogleBilling				singleton;
	private	List<SkuDetails>					skuDetails;
	private	EMS									ems;
	private	volatile	boolean					isConnected;
	/**
	 * Milliseconds (5 s), used both for the connection wait and for the SKU query wait.
	 */
	private	static	int							TIMEOUT = 5000;
	/**
	 * Counts ERROR replies to payment requests; it is reset to 0 only after it passes 5 and the
	 * purchase is consumed anyway.
	 */
	private	volatile	int						errcnt;
	/**
	 * JSON of the purchase most recently sent to the server; receive_reply ignores replies while
	 * this is null and consumes this purchase.
	 */
	private	String								lastPurchaseData;
	/**
	 * Token of the purchase last signalled; on an OK reply its entry is dropped from the
	 * token-to-payload map.
	 */
	private	String								lastPurchaseToken;
	private	final List<PurchasesUpdatedListener> purchasesUpdatedListeners = new ArrayList<PurchasesUpdatedListener>();

	private	GoogleBilling(EMS ems)
	{
		this.ems = ems;
	}

	/**
	 * Replaces any earlier instance; getSingleton returns null until this has run.
	 */
	public static void createSingleton(EMS ems)
	{
		singleton = new GoogleBilling(ems);
	}

	public static GoogleBilling getSingleton()
	{
		return singleton;
	}

	/**
	 * Blocks for at most TIMEOUT while a connection started by startService is pending, then
	 * reports the flag. The wait is not repeated, so after a timeout or a spurious wakeup the flag
	 * may still be false.
	 */
	public boolean isConnected()
	{
		Log.getLog().debug("isConnected called on thread " + Thread.currentThread().getName());

		long now = System.currentTimeMillis();
		synchronized (connectionWaiter)
		{
			if (connectionWaiter.isPending)
			{
				Log.getLog().debug("calling wait");
				long waittime = System.currentTimeMillis();
				// An interrupt just ends the wait; the current flag is returned.
				try { connectionWaiter.wait(TIMEOUT); } catch (InterruptedException e) { /* done/aborted */ }
				Log.getLog().debug("back from wait, took "+(System.currentTimeMillis() - waittime) + " ms");
			}
		}
		Log.getLog().debug("isConnected took "+(System.currentTimeMillis() - now) + " ms");
		return isConnected;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		Log.getLog().debug("onBillingSetupFinished called on thread "+Thread.currentThread().getName() + ", " + billingResult.getResponseCode());
		if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
		{
			isConnected = true;
			Log.getLog().debug("Google billing client service is ready");
		}
		else
		{
			Log.getLog().debug("Google billing client service not ready, " + billingResult.getDebugMessage());
		}

		// Waiters are woken whether setup succeeded or not, so on failure isConnected returns
		// false without waiting the full timeout.
		synchronized (connectionWaiter)
		{
			connectionWaiter.isPending = false;
			connectionWaiter.notifyAll();
		}
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		// Try to restart the connection on the next request to Google Play by calling the startConnection() method.
		isConnected = false;
		// With no client, fetchSkuDetails and processPurchases return early until startService
		// builds a new one.
		billingClient = null;
	}

	public void addPurchasesUpdatedListener(PurchasesUpdatedListener listener)
	{
		synchronized (purchasesUpdatedListeners)
		{
			// A listener that is already registered is not added a second time.
			if (!purchasesUpdatedListeners.contains(listener))
				purchasesUpdatedListeners.add(listener);
		}
	}

	public void removePurchasesUpdatedListener(PurchasesUpdatedListener listener)
	{
		purchasesUpdatedListeners.remove(listener);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		final List<PurchasesUpdatedListener> tmp;
		synchronized (purchasesUpdatedListeners)
		{
			// Listeners are called on a copy and outside the lock, so a listener can add or remove
			// itself during dispatch without a ConcurrentModificationException.
			tmp = new ArrayList<>(purchasesUpdatedListeners);
		}
		for (PurchasesUpdatedListener l : tmp)
		{
			l.onPurchasesUpdated(billingResult, purchases);
		}
	}

	public void startService()
	{
		// Returns early only when already connected.
		synchronized (this)
		{
			if (isConnected)
				return;
		}

		// set up the listener
		BillingClient mBillingClient = BillingClient.newBuilder(ems)
				.enablePendingPurchases()
				.setListener(this).build();

		// Marked pending before startConnection, so an isConnected call in between waits for the
		// setup callback instead of returning the old flag.
		synchronized (connectionWaiter)
		{
			connectionWaiter.isPending = true;
		}

		synchronized (this)
		{
			billingClient = mBillingClient;
		}

		Log.getLog().debug("calling startConnection on Thread "+Thread.currentThread().getName());
		mBillingClient.startConnection(this);
	}

	public void stopService()
	{
		if (!isConnected)
			return;

		BillingClient client = billingClient;
		if (client == null)
		{
			isConnected = false;
			return;
		}

		// ok, we're connected, disconnect
		client.endConnection();
	}

	/**
	 * Blocks for up to TIMEOUT on the async query. Returns null when there is no client, when the
	 * wait is interrupted or when the query failed; after a timeout it returns whatever skuDetails
	 * already held.
	 */
	public List<SkuDetails> fetchSkuDetails(List<String> skus)
	{
		// skusList is a list of unique Product ID Strings
		SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
		skuDetailsParamsBuilder.setSkusList(skus).setType(BillingClient.SkuType.INAPP);

		BillingClient client = billingClient;
		if (client == null) { return null; }	// not running

		client.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails2)
			{
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					skuDetails = skuDetails2;
				}
				else
				{
					skuDetails = null;
				}

				synchronized (semaphore)
				{
					semaphore.notify();
				}
			}
		});

		// wait for the result
		try
		{
			// The callback's notify has no flag behind it, so this wait ends on notify or after
			// TIMEOUT.
			synchronized (semaphore) { semaphore.wait(TIMEOUT); }
		}
		catch (InterruptedException e)
		{
			return null;
		}

		return skuDetails;
	}

	public void processPurchases()
	{
		Log.getLog().debug("processPurchases called");
		BillingClient client = billingClient;
		if (client == null) { return; }	// not running

		PurchaseHistoryResponseListener consumeResponseListener = new PurchaseHistoryResponseListener()
		{
			@Override
			public void onPurchaseHistoryResponse(BillingResult billingResult, final List<PurchaseHistoryRecord> purchaseHistoryRecordList)
			{
				// Records are handled only on an OK result with a non-null list.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null)
				{
					// Runs on a separate task, because the loop sleeps between records and would
					// otherwise hold up the billing callback.
					TimeOuterFirer.fire(new Runnable() { public void run() {
						for (PurchaseHistoryRecord phr : purchaseHistoryRecordList)
						{
							long purchaseTime = phr.getPurchaseTime();
							// 4 days = 4 × 24 × 3600 × 1000 = 345,600,000 ms; older records are
							// skipped.
							if (System.currentTimeMillis() - purchaseTime >= 4 * 24 * 3600 * 1000L)
								continue;	// do not bother if older than 4 days

							processPurchase(phr);

							// 10 s pause between records; an interrupted sleep is ignored and the
							// loop goes on.
							try { Thread.sleep(10 * 1000L); } catch (InterruptedException e) { /* abort */ }
						}
					}});
				}
			}
		};

		client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, consumeResponseListener);
	}

	/**
	 * A record missing productId or purchaseToken throws a JSONException, which is logged, and
	 * nothing is sent.
	 */
	private void processPurchase(PurchaseHistoryRecord phr)
	{
		String purchaseJsonString = phr.getOriginalJson();
		Log.getLog().debug("processPurchase: "+purchaseJsonString);

		String productId;
		String purchaseToken;
		String developerPayload = null;
		try
		{
			JSONObject purchaseJson = new JSONObject(purchaseJsonString);
			productId = purchaseJson.getString("productId");
			purchaseToken = purchaseJson.getString("purchaseToken");

			// heuristic: remember developerPayload that we get here via purchase history, for later
			try
			{
				// getString throws when the key is absent, and the inner catch then leaves
				// developerPayload null; the literal text "null" is treated as absent.
				developerPayload = purchaseJson.getString("developerPayload");
				// only if not null
				if (developerPayload != null && !("null".equals(developerPayload)))
				{
					// The payload is stored under the purchase token, so a later history record
					// for the same token that lacks it can still be signalled.
					Map<String,String> m = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
					synchronized(m)
					{
						m.put(purchaseToken, developerPayload);
					}
				}
			}
			catch (JSONException e)
			{}

			// if developerPayload is null, then either we earlier received the developerPayload, or we're out of luck
			if (developerPayload == null || "null".equals(developerPayload))
			{
				// heuristic: try and look up a developerPayload that we saved earlier
				Map<String,String> m = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
				synchronized(m)
				{
					// Falls back to a payload saved by an earlier record with the same token.
					developerPayload = m.get(purchaseToken);
				}
				// A saved "null" counts as no payload and is removed from the map.
				if ("null".equals(developerPayload))
				{
					synchronized(m)
					{
						m.remove(purchaseToken);
					}
					developerPayload = null;
				}
				if (developerPayload == null)	// still null
				{
					// in this case, we're out of luck! definitely cannot signal this to the server, as it will not EVER verify signature
					Log.getLog().info("No use in signaling this purchase, no developerPayload: "+productId+" "+purchaseToken);
					return;
				}
			}

			Log.getLog().info("Signaling purchase to server: "+productId+" "+developerPayload);

			// Set before signalling, so that receive_reply can drop this token's map entry on OK.
			lastPurchaseToken = purchaseToken;
		}
		catch (JSONException e)
		{
			Log.getLog().error("processPurchase: JSONException: "+e.getMessage());
			return;
		}

		// signal payment to server
		signalPaymentToServer(purchaseJsonString, phr.getSignature(), developerPayload);
	}

	/**
	 * Registers this object as voucher manager so the server's reply reaches receive_reply, then
	 * sends a newline-separated header.
	 */
	private void signalPaymentToServer(String purchaseJsonString, String signature, String developerPayload)
	{
		ems.registerVoucherMgr(this);

		// REQUEST ANDROID_IAP_PAYMENT\nusername -developerpayload-\nCLID\nbase64(signed data)\nbase64(signature)\n

		StringBuilder sb = new StringBuilder(512);
		sb.append("ANDROID_IAP_PAYMENT\n"); // fixed

		// username and developerPayload
		sb.append(ems.newConfig.get(Config.USERNAME));
		// The payload follows the username, separated by one space.
		if (developerPayload != null)
		{
			sb.append(' ');
			sb.append(developerPayload);
		}
		sb.append('\n');

		// CLID
		sb.append(ems.getCLID());
		sb.append('\n');

		// purchase JSON data
		byte[] d = purchaseJsonString.getBytes();
		sb.append(Base64.encodeToString(d,0,d.length,Base64.NO_WRAP));
		sb.append('\n');

		// purchase signature, base64-encoded
		d = Base64.decode(signature,Base64.DEFAULT);
		sb.append(Base64.encodeToString(d,0,d.length,Base64.NO_WRAP));
		sb.append('\n');

		String header = sb.toString();

		// Stored before sending, so that a reply arriving at once finds the purchase data.
		this.lastPurchaseData = purchaseJsonString;
		ems.sendVoucherDialog(header);
	}

	/**
	 * Consumes the purchase only on OK, or after more than five ERROR replies; on BAD_SIGNATURE
	 * the purchase stays unconsumed. Unregisters only on the payment reply, as voucher replies to
	 * other requests come here too.
	 */
	@Override
	public void receive_reply(String header)
	{
		if (lastPurchaseData == null)
			return;

		if (header == null)
			return;

		// REPLY ANDROID_IAP_PAYMENT\nOK|ERROR|BAD_SIGNATURE\nvoucherCode\n(optional voucher serial)\n(optional voucher browse/display code)\n
		String[] lines = Misc.StringSplit(header,'\n');

		// Holds the number of reply lines.
		int skip = lines.length;
		if (!("REPLY ANDROID_IAP_PAYMENT".equals(lines[0])))
			return;
		// Unregistered as soon as the first line matches, even if the status line is missing.
		ems.unregisterVoucherMgr(this);

		if (skip < 2)
			return;
		String status = lines[1];
		String voucherCode = null;
		if (skip >= 3)
			voucherCode = lines[2];

		if ("OK".equalsIgnoreCase(status))
		{
			Log.getLog().info("Server accepted payment notification.");
			consume(lastPurchaseData);	// send the original purchase data, w/o quotes
			// A voucher code is queued for loading only when it is non-empty and not the text
			// "null".
			if (voucherCode != null && !("".equals(voucherCode)) && !("null".equals(voucherCode)))
			{
				Set<String> s = ems.newConfig.get(Config.VOUCHER_LOAD_LABELS);
				if (s != null)
					s.add(voucherCode);	// add to list of vouchers to be loaded
			}

			Map<String,String> m = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
			synchronized(m)
			{
				m.remove(lastPurchaseToken);	// no longer need heuristics
			}

			// Persists the voucher list and the token map changes.
			ems.newConfig.writeNonValuesToDatabase();
		}
		else if ("BAD_SIGNATURE".equals(status))
		{
			Log.getLog().error("Server did not accept signature. Are you sure the payment has been made to our wallet?");
			Log.getLog().error("You might be using a hacked version of the app. Please ensure you download the app from Google Play or our web server, not some doubious source.");
		}
		else if ("ERROR".equals(status))
		{
			// this might happen for a variety of reasons
			Log.getLog().notice("Server replied ERROR to payment notification.");
			errcnt += 1;
			// Example: the sixth ERROR makes errcnt 6, which is greater than 5, so the purchase is
			// consumed and the count starts again at 0.
			if (errcnt > 5)
			{
				Log.getLog().notice("Consuming purchase anyway to get rid of this. Please contact support if your transaction has not been processed.");
				consume(lastPurchaseData);	// send the original purchase data, w/o quotes
				errcnt = 0;
			}
		}
	}

	/**
	 * Consumption runs through TimeOuterFirer instead of the caller's thread.
	 */
	private void consume(String purchaseJsonString)
	{
		final String purchaseJsonStringFinal = purchaseJsonString;
		TimeOuterFirer.fire(new Runnable() { public void run() { _consume(purchaseJsonStringFinal); }});
	}

	private void _consume(String purchaseJsonString)
	{
		// Only purchaseToken is read; malformed JSON is logged and nothing is consumed. The
		// consume result is only logged.
		JSONTokener jt = new JSONTokener(purchaseJsonString);
		String purchaseToken;
		try
		{
			JSONObject data = (JSONObject)jt.nextValue();
			purchaseToken = data.getString("purchaseToken");
		}
		catch (JSONException e)
		{
			Log.getLog().debug("malformed JSON");
			return;
		}

		Log.getLog().debug("consuming purchase "+purchaseToken);

		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		ConsumeResponseListener listener = new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
			{
				Log.getLog().debug("purchase "+purchaseToken+" consumption result: "+billingResult.getResponseCode());
			}
		};

		// Uses the client held in the field at the time the task runs.
		billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * A monitor object with a flag telling waiters whether the awaited event is still outstanding.
	 */
	class Waiter
	{
		boolean isPending;
	}

	/**
	 * Left empty; fetchSkuDetails passes its own anonymous listener.
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult,
			List<SkuDetails> skuDetails) {
	}
}
