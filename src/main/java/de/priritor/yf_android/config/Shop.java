package de.priritor.yf_android.config;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.GoogleBilling;
import de.priritor.yf_android.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shop behind the shop pages: levels, runtimes and their product ids, payment type, and
 * purchases through Google Play billing, whose completed purchases are replayed to the server.
 */
public class Shop extends Updater implements PurchasesUpdatedListener {

	public enum Level { LEVEL_INDEX, LEVEL_MOBILE, LEVEL_MOBILEPLUS, LEVEL_BASIC, LEVEL_ENHANCED, LEVEL_TOTAL }

	public enum PaymentType { NONE, GOOGLE_PLAY, PAYPAL }

	public enum Runtime { TRIAL, T_1_MONTH, T_3_MONTHS, T_6_MONTHS, T_12_MONTHS, V_100_1, V_50_6, V_20_12, V_40_12,
		V_10_24, V_20_24, V_50_24, V_5_120, V_10_120 }

	/**
	 * Title key of each level; LEVEL_INDEX, the column of row labels, stands for unknown types.
	 */
	public static final Map<Level, String> leveltitlemap = new EnumMap<Level, String>(Level.class);
	/**
	 * Product id of each runtime and level. No ids are known here, so each is a placeholder made of
	 * the two names.
	 */
	public static final Map<Runtime, Map<Level, String>> levelskumap = new EnumMap<Runtime, Map<Level, String>>(Runtime.class);
	/**
	 * Light colour of each level (r, g, b at brightness 240), in the order of Level.
	 */
	static final int[][] levelcolors = { {240, 240, 240}, {217, 217, 240}, {225, 225, 240}, {200, 225, 160},
		{240, 240, 87}, {240, 189, 138} };

	static {
		leveltitlemap.put(Level.LEVEL_INDEX, "UNKNOWN");
		leveltitlemap.put(Level.LEVEL_MOBILE, "SHOP_MOBILE");
		leveltitlemap.put(Level.LEVEL_MOBILEPLUS, "SHOP_MOBILEPLUS");
		leveltitlemap.put(Level.LEVEL_BASIC, "SHOP_BASIC");
		leveltitlemap.put(Level.LEVEL_ENHANCED, "SHOP_ENHANCED");
		leveltitlemap.put(Level.LEVEL_TOTAL, "SHOP_TOTAL");
		for (final Runtime r : Runtime.values()) {
			final Map<Level, String> skus = new EnumMap<Level, String>(Level.class);
			for (final Level l : Level.values()) {
				if (l != Level.LEVEL_INDEX)
					skus.put(l, l.name().toLowerCase(Locale.ROOT) + "_" + r.name().toLowerCase(Locale.ROOT));
			}
			levelskumap.put(r, skus);
		}
	}

	/**
	 * Rows of the level table; only the row label in the LEVEL_INDEX column is known here.
	 */
	public final HashMap<Level, String> levelbandwidthmap = row("SHOP_ROW_BANDWIDTH");
	public final HashMap<Level, String> levelvolumemap = row("SHOP_ROW_VOLUME");
	public final HashMap<Level, String> levelconntimemap = row("SHOP_ROW_CONNTIME");
	public final HashMap<Level, String> levelformobilemap = row("SHOP_ROW_FOR_MOBILE");
	public final HashMap<Level, String> levelfordesktopmap = row("SHOP_ROW_FOR_DESKTOP");

	static HashMap<Level, String> row(final String key) {
		final HashMap<Level, String> m = new HashMap<Level, String>();
		m.put(Level.LEVEL_INDEX, Xlate.get(key));
		return m;
	}

	static Shop shop;
	final GoogleBilling gb;
	volatile PaymentType paymentType = PaymentType.NONE;

	Shop(final BaseActivity ba) {
		super(ba);
		gb = GoogleBilling.getSingleton();
		gb.addPurchasesUpdatedListener(this);
	}

	/**
	 * One shop per activity, which keeps the payment type chosen before; never null. u, if given,
	 * is refreshed on changes.
	 */
	public static synchronized Shop getShop(final BaseActivity ba, final Updateable u) {
		if (shop == null || shop.ba != ba) {
			final PaymentType chosen = shop == null ? PaymentType.NONE : shop.paymentType;
			if (shop != null)
				shop.gb.removePurchasesUpdatedListener(shop);
			shop = new Shop(ba);
			shop.paymentType = chosen;
		}
		if (u != null)
			shop.registerUpdateable(u);
		return shop;
	}

	public PaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(final PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	/**
	 * Billing 5 reports purchases through onPurchasesUpdated, not through activity results.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent intent) {
	}

	/**
	 * A buy button for the product; disabled when there is none.
	 */
	public View makeButton(final String sku, final Level level) {
		final Button b = (Button)ba.getLayoutInflater().inflate(R.layout.button_normal_font, null, false);
		b.setText(Xlate.get("SHOP_BUY"));
		b.setEnabled(sku != null);
		b.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				TimeOuterFirer.fire(new Runnable() {
					@Override public void run() {
						purchase(sku);
					}
				});
			}
		});
		return b;
	}

	public static int makeColor(final Level level, final int alpha, final int brightness) {
		final int[] c = levelcolors[level.ordinal()];
		return Color.argb(alpha, c[0] * brightness / 240, c[1] * brightness / 240, c[2] * brightness / 240);
	}

	/**
	 * Blocks while billing connects and looks the product up, so it runs off the UI thread. Only
	 * Google Play is available; anything else ends in a notice.
	 */
	void purchase(final String sku) {
		if (paymentType != PaymentType.PAYPAL) {
			if (!gb.isConnected())
				gb.startService();
			final List<SkuDetails> details = gb.isConnected() ? gb.fetchSkuDetails(Collections.singletonList(sku)) : null;
			if (details != null && !details.isEmpty()) {
				ba.runOnUiThread(new Runnable() {
					@Override public void run() {
						gb.billingClient.launchBillingFlow(ba, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
					}
				});
				return;
			}
		}
		ba.runOnUiThread(new Runnable() {
			@Override public void run() {
				Toast.makeText(ba, Xlate.get("SHOP_NOT_AVAILABLE"), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
			gb.processPurchases();
	}
}
