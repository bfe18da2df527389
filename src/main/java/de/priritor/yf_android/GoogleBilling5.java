/*
 * Wraps a billing library client as one shared instance that sends recent in-app purchases to a
 * server and consumes them once the server agrees. startService builds a client and starts
 * connecting. isConnected blocks for up to TIMEOUT until onBillingSetupFinished reports the
 * outcome. processPurchases reads the purchase history and passes each record from the last four
 * days to processPurchase, which finds a developer payload and sends the purchase through EMS's
 * voucher dialog. receive_reply parses the server's answer and consumes the purchase on OK, or
 * after repeated ERROR replies. Payloads are cached per purchase token in EMS config so that
 * records lacking one can still be sent.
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

@SuppressWarnings("deprecation")
public class GoogleBilling5 implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, VoucherMgr {
	
	/**
	 * fetchSkuDetails waits on this monitor, and its detail callback notifies it.
	 */
	private final Waiter semaphore = new Waiter();
	/**
	 * Each blocking wait lasts at most 5000 ms, and after it callers go on with whatever state is
	 * then current.
	 */
	private static int TIMEOUT = 5 * 1000;

	/**
	 * Set by startService and cleared on disconnect, so methods copy it to a local and check for
	 * null before using it.
	 */
	public BillingClient billingClient;
	/**
	 * Volatile because the library's callbacks write it and other threads read it.
	 */
	private volatile boolean isConnected;
	private static GoogleBilling5 singleton;
	
	private EMS ems;


	private GoogleBilling5(EMS ems) {
		this.ems = ems;
	}
	
	/**
	 * Each call replaces the previous instance, and getSingleton returns null until this has run.
	 */
	public static void createSingleton(EMS ems) {
		singleton = new GoogleBilling5(ems);
	}
	
	public static GoogleBilling5 getSingleton() {
		return singleton;
	}
	
	/**
	 * Serves as a plain monitor with a flag; for connectionWaiter, isPending is true from
	 * startService until onBillingSetupFinished.
	 */
	class Waiter {
		boolean isPending;
	}
	private final Waiter connectionWaiter = new Waiter();
	
	public boolean isConnected() {
		Log.getLog().debug("isConnected called on thread " + Thread.currentThread().getName());
		long startTime = System.currentTimeMillis();
		// With no connection attempt pending, this returns the current flag at once, and otherwise
		// it waits once for a notify or 5000 ms, whichever comes first, and may still return
		// false.
		synchronized(connectionWaiter) {
			if(connectionWaiter.isPending) {
				Log.getLog().debug("calling wait");
				long startWait = System.currentTimeMillis();
				try {
					connectionWaiter.wait(TIMEOUT);
				} catch (InterruptedException e) {
				}
				Log.getLog().debug("back from wait, took " + (System.currentTimeMillis() - startWait) + " ms");

			}
		}
		Log.getLog().debug("isConnected took " + (System.currentTimeMillis() - startTime) + " ms");
		return isConnected;
	}

	// we will be notified on connection
	public void onBillingSetupFinished(BillingResult billingResult) {
		Log.getLog().debug("onBillingSetupFinished called on thread " + Thread.currentThread().getName() + ", " + billingResult.getResponseCode());
		// Only an OK response sets the flag, and a failure leaves the earlier value in place.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			isConnected = true;
			Log.getLog().debug("Google billing client service is ready");
		}
		else {
			Log.getLog().debug("Google billing client service not ready, " + billingResult.getDebugMessage()); 
		}
		// Waiters are woken whatever the outcome, so they don't sit out the full timeout.
		synchronized(connectionWaiter) {
			connectionWaiter.isPending = false;
			connectionWaiter.notifyAll();
		}
	}

	// We will be notified on disconnection of the Google Billing service
	public void onBillingServiceDisconnected() {
		isConnected = false;
		// With the client gone, fetchSkuDetails and processPurchases return early until
		// startService builds a new one.
		billingClient = null;
	}

	private final List<PurchasesUpdatedListener> purchasesUpdatedListeners = new ArrayList<>();

	public void addPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
		synchronized (purchasesUpdatedListeners) {
			// Registering a listener that is already present changes nothing.
			if(!purchasesUpdatedListeners.contains(listener))
				purchasesUpdatedListeners.add(listener);
		}
	}

	public void removePurchasesUpdatedListener(PurchasesUpdatedListener listener) {
		purchasesUpdatedListeners.remove(listener);
	}
	
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		List<PurchasesUpdatedListener> currentListeners;
		synchronized (purchasesUpdatedListeners) {
			// Dispatch works on a copy taken under the lock, so listeners run without holding it
			// and may register or remove listeners during the callback.
			currentListeners = new ArrayList<PurchasesUpdatedListener>(purchasesUpdatedListeners);
		}
		for(PurchasesUpdatedListener listener: currentListeners)
			listener.onPurchasesUpdated(result, purchases);
	}

	public void startService() {
		synchronized(this) {
			// A client that is already connected is kept, and no new one is built.
			if(isConnected)
				return;
		}
		BillingClient billingClient = BillingClient.newBuilder(ems).enablePendingPurchases().setListener(this).build();
		synchronized(connectionWaiter) {
			// isPending is raised before startConnection, so an isConnected call in the gap waits
			// instead of returning false straight away.
			connectionWaiter.isPending = true;
		}
		synchronized(this) {
			this.billingClient = billingClient;
		}
		Log.getLog().debug("calling startConnection on Thread " + Thread.currentThread().getName());
		billingClient.startConnection(this);
	}

	public void stopService() {
		// Does nothing unless connected, and when the client is already gone it only clears the
		// flag.
		if(!isConnected)
			return;
		BillingClient billingClient = this.billingClient;
		if(billingClient == null) {
			isConnected = false;
			return;
		}
		billingClient.endConnection();
	}

	private List<SkuDetails> skuDetails;

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
		
	}

	/**
	 * Blocks the caller for up to TIMEOUT. It returns null when there is no client, on
	 * interruption or on a failed response, and on a timeout it returns whatever skuDetails then
	 * holds. Only in-app products are queried.
	 */
	public List<SkuDetails> fetchSkuDetails(List<String> productIDs) {
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(productIDs).setType(BillingClient.SkuType.INAPP);
		BillingClient billingClient = this.billingClient;
		if(billingClient == null) {
			return null;
		}
		billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
			public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
				if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					skuDetails = skuDetailsList;
				}
				else {
					skuDetails = null;
				}
				synchronized(semaphore) {
					semaphore.notify();
				}
			}
		});
		try {
			synchronized(semaphore) {
				semaphore.wait(TIMEOUT);
			}
		} catch (InterruptedException e) {
			return null;
		}
			
		return skuDetails;
	}

	public void processPurchases() {
		Log.getLog().debug("processPurchases called");
		BillingClient billingClient = this.billingClient;
		if(billingClient == null) {
			return;
		}
		else {
			// The query is asynchronous, so processPurchases returns before any record is handled.
			billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
				public void onPurchaseHistoryResponse(final BillingResult result, final List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
						TimeOuterFirer.fire(new Runnable() {
							public void run() {
								for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
									// 4*24*60*60*1000 = 345,600,000 ms, which fits in an int. A
									// record bought 5 days ago passes that threshold and is
									// skipped, while one bought 1 day ago is sent.
									long _4daysInMillis = 4 * 24 * 60 * 60 * 1000;
									long timestamp = purchase.getPurchaseTime();
									if(System.currentTimeMillis() - timestamp >= _4daysInMillis) { // older than 4 days?
										continue;
									}
									processPurchase(purchase);
									try {
										// Each send overwrites lastPurchaseData and
										// lastPurchaseToken, which receive_reply acts on, so
										// records are spaced 10 s apart.
										Thread.sleep(10*1000);
									} catch (InterruptedException e) {
										// Do nothing
									}
								}
							}
						});
					}
				}
			});
		}
	}
	
	private String lastPurchaseData;
	private String lastPurchaseToken;
	/**
	 * Counts ERROR replies since the last forced consume.
	 */
	private volatile int errcnt;

	/**
	 * A payload found in the record's JSON is cached under its purchase token. A missing payload,
	 * or one with the text "null", is looked up in that cache instead, and a cached "null" is
	 * deleted. With no payload left the purchase is not sent.
	 */
	private void processPurchase(PurchaseHistoryRecord purchase) {
		String json = purchase.getOriginalJson();
		Log.getLog().debug("processPurchase: " + json);
		String developerPayload = null;
		try {   
			JSONObject object = new JSONObject(json);
			String productId = object.getString("productId");
			String purchaseToken = object.getString("purchaseToken");
			try {
				// getString throws when the key is absent, and that falls through to the cache
				// lookup. A JSON null comes back as the text "null".
				developerPayload = object.getString("developerPayload");
				if(developerPayload != null && !"null".equals(developerPayload)) {
					Map<String, String> purchaseToken2developerPayload = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
					synchronized(purchaseToken2developerPayload) {
						purchaseToken2developerPayload.put(purchaseToken, developerPayload);
					}
				}
			}
			catch(JSONException e) {
				// ignore
			}

			if(developerPayload == null || "null".equals(developerPayload)) {
				// Fall back to the stored developerPayload for this purchase token
				Map<String, String> purchaseToken2developerPayload = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
				synchronized(purchaseToken2developerPayload) {
					developerPayload = purchaseToken2developerPayload.get(purchaseToken);
				}
				// delete if value is "null"
				if("null".equals(developerPayload)) {
					synchronized(purchaseToken2developerPayload) {
						purchaseToken2developerPayload.remove(purchaseToken);
					}
					developerPayload = null;
				}
				if(developerPayload == null) {
					Log.getLog().info("No use in signaling this purchase, no developerPayload: " + productId + " " + purchaseToken);

					return;
				}
			}

			Log.getLog().info("Signaling purchase to server: " + productId + " " + developerPayload);
			
			// The token is recorded only when the purchase will actually be sent, so receive_reply
			// removes the right cache entry.
			lastPurchaseToken = purchaseToken;

		} catch (JSONException e) {
			Log.getLog().error("processPurchase: JSONException: " + e.getMessage());
			return;
		}

		signalPaymentToServer(json, purchase.getSignature(), developerPayload);
	}
	
	private void signalPaymentToServer(String signedData, String signature, String developerPayload) {
		// Register to get the reply
		ems.registerVoucherMgr(this);
		
		// The message has five lines: a header, the username followed by a space and the payload
		// when there is one, the CLID, the signed JSON in Base64, and the signature.
		StringBuilder sb = new StringBuilder(512);
		sb.append("ANDROID_IAP_PAYMENT\n");
		sb.append(ems.newConfig.get(Config.USERNAME));
		if(developerPayload != null) {
			sb.append(' ');
			sb.append(developerPayload);
		}
		sb.append('\n');

		sb.append(ems.getCLID());
		sb.append('\n');
		
		byte[] b = signedData.getBytes();
		sb.append(Base64.encodeToString(b, 0, b.length, Base64.NO_WRAP));
		sb.append('\n');
		// Decoding and then encoding again with NO_WRAP strips any line breaks, so the signature
		// stays on a single line of this newline-separated message.
		b = Base64.decode(signature, Base64.DEFAULT);
		sb.append(Base64.encodeToString(b, 0, b.length, Base64.NO_WRAP));
		sb.append('\n');
		
		lastPurchaseData = signedData;
		
		ems.sendVoucherDialog(sb.toString());
	}

	/**
	 * Unregisters before anything else, whatever the reply holds. The expected reply is "REPLY
	 * ANDROID_IAP_PAYMENT", a status line and an optional label line, and unknown statuses are
	 * ignored.
	 */
	public void receive_reply(String reply) {
		ems.unregisterVoucherMgr(this);
		
		if(lastPurchaseData == null)
			return;
		
		if(reply == null) {
			return;
		}
		String[] lines = Misc.StringSplit(reply, '\n');
		int numLines = lines.length;
		if(!"REPLY ANDROID_IAP_PAYMENT".equals(lines[0])) {
			return;
		}
		if(numLines < 2) {
			return;
		}
		String status = lines[1];
		String loadLabel = null;
		if(numLines >= 3)
			loadLabel = lines[2];
		if("OK".equalsIgnoreCase(status)) {
			Log.getLog().info("Server accepted payment notification.");
			consume(lastPurchaseData);
			// A label that is missing, empty or "null" is not added to the voucher load labels.
			if(!(loadLabel == null || "".equals(loadLabel) || "null".equals(loadLabel))) {
				Set<String> labelsToLoadVouchers = ems.newConfig.get(Config.VOUCHER_LOAD_LABELS);
				if(labelsToLoadVouchers != null)
					labelsToLoadVouchers.add(loadLabel);
			}
			Map<String, String> purchaseToken2developerPayload = ems.newConfig.get(Config.PURCHASE_TOKEN_TO_DEVELOPER_PAYLOAD);
			synchronized(purchaseToken2developerPayload) {
				purchaseToken2developerPayload.remove(lastPurchaseToken);
			}
			// Saves both changes, the added label and the removed payload entry.
			ems.newConfig.writeNonValuesToDatabase();
		}
		else if("BAD_SIGNATURE".equals(status)) {
			Log.getLog().error("Server did not accept signature. Are you sure the payment has been made to our wallet?");
			Log.getLog().error("You might be using a hacked version of the app. Please ensure you download the app from Google Play or our web server, not some doubious source.");
		}
		else if("ERROR".equals(status)) {
			Log.getLog().notice("Server replied ERROR to payment notification.");
			// The sixth ERROR reply forces consumption and resets the count, for example ERROR
			// replies 1 to 5 only log.
			if(++errcnt > 5) {
				Log.getLog().notice("Consuming purchase anyway to get rid of this. Please contact support if your transaction has not been processed.");
				consume(lastPurchaseData);
				errcnt = 0;
			}
		}
	}

	private void consume(final String signedData) {
		TimeOuterFirer.fire(new Runnable() {
			public void run() {
				// _consume runs inside the Runnable passed to TimeOuterFirer.fire, not directly in
				// receive_reply.
				_consume(signedData);
			}
		});
	}

	/**
	 * Takes the purchaseToken out of the signed JSON and asks the library to consume it, logging
	 * and returning when the JSON can't be parsed or has no token.
	 */
	private void _consume(String signedData) {
		Object json;
		try {
			json = new JSONTokener(signedData).nextValue();
		} catch (JSONException e) {
			Log.getLog().debug("malformed JSON");
			return;
		}
		final String purchaseToken;
		try {
			purchaseToken = ((JSONObject)json).getString("purchaseToken");
		} catch (JSONException e) {
			Log.getLog().debug("malformed JSON");
			return;
		}
		Log.getLog().debug("consuming purchase " + purchaseToken);
		
		ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
		    public void onConsumeResponse(BillingResult responseCode, String purchaseToken) {
				// The outcome of consuming is only logged, and a failure is not retried here.
				Log.getLog().debug("purchase " + purchaseToken + " consumption result: " + responseCode.getResponseCode());
		    }
		};
		billingClient.consumeAsync(consumeParams, listener);
	}

}
