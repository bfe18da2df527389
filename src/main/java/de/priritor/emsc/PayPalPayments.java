package de.priritor.emsc;

import de.priritor.Log;

/**
 * Replays recorded PayPal payments to the server. No PayPal service exists in this build, so
 * recorded payments (Config.PAYPAL_PAYMENTS) are only logged and stay recorded.
 */
public class PayPalPayments implements Runnable {
	final EMS ems;

	public PayPalPayments(EMS ems) {
		this.ems = ems;
	}

	@Override
	public void run() {
		for (String p : ems.newConfig.get(Config.PAYPAL_PAYMENTS))
			Log.getLog().debug("PayPal payment not processed, no PayPal service: " + p);
	}
}
