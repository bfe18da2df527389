package de.priritor.yf_android.config;

import static de.priritor.yf_android.config.ConfigPagesTest.beside;
import static de.priritor.yf_android.config.ConfigPagesTest.config;
import static de.priritor.yf_android.config.ConfigPagesTest.open;
import static de.priritor.yf_android.config.ConfigPagesTest.text;
import static de.priritor.yf_android.config.ConfigPagesTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.priritor.ems.VoucherCode;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.TunnelFixture;
import de.priritor.yf_android.GoogleBilling;
import de.priritor.yf_android.HttpClientTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The Vouchers pages against the voucher dialog of the tunnel stand-in, and the shop pages. */
@RunWith(HttpClientTestRunner.class)
public class VouchersTest extends TunnelFixture {
	static final long EXPIRY = System.currentTimeMillis() / 1000 + 30 * 86400;

	@Before
	public void setUp() throws Exception {
		server = server("vouchers", "BASIC00001;B2592000;1;" + EXPIRY + ",MOBILE0001;M86400;1;" + EXPIRY,
				"carnets", "CARNET000001:MOBILE0001");
		ems = ConfigPagesTest.service();
		ems.newConfig.get(Config.VM_CODE).clear();
	}

	List<String> stored() {
		List<String> l = new ArrayList<>();
		List<VoucherCode> vm = ems.newConfig.get(Config.VM_CODE);
		synchronized (vm) {
			for (VoucherCode vc : vm)
				l.add(vc.toString());
		}
		return l;
	}

	void add(View page, String code, String toast) throws InterruptedException {
		ShadowToast.reset();
		views(page, EditText.class).get(0).setText(code);
		text(page, "Add").performClick();
		await(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void codesAddedOnThePageAreAnsweredByTheServerAndListedByLevel() throws Exception {
		login(ems, "http", "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, server.getPort());
		ems.start();
		// the VPN's start replays the store's purchases: none here
		await("VPN and purchase replay", () -> ems.figureOutState() == EMS.STATE_VPN && ConfigPagesTest.logged(ems, "processPurchases called"));

		ConfigActivity ca = config();
		View page = open(ca, ConfigItem.VOUCHERS);
		add(page, "basic00001", "OK");
		add(page, "NOSUCHCODE", "OK");
		add(page, "CARNET000001", "OK");
		add(page, "SHORT", "This is not a valid voucher code.");
		assertEquals(List.of("BASIC00001;B2592000;1;" + EXPIRY, "NOSUCHCODE;?0;3;0", "MOBILE0001;M86400;1;" + EXPIRY), stored());
		await("Basic count", () -> "1".contentEquals(beside(page, "Basic", TextView.class, 2).getText()));

		// the level pages of the levels held
		FlingablePagerView fpv = (FlingablePagerView) open(ca, ConfigItem.VOUCHERS);
		int[] shown = {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
		for (int i = 0; i < shown.length; i++)
			assertEquals("page " + i, shown[i], fpv.mViews.get(i).getVisibility());
		View basic = fpv.mViews.get(3);
		View send = text(basic, "Use selected");
		CheckBox entry = (CheckBox) text(basic, "BASIC00001");
		entry.setChecked(true);
		assertTrue(send.isEnabled());
		entry.setChecked(false);
		assertFalse(send.isEnabled());
		entry.setChecked(true);
		send.performClick();
		await("used voucher", () -> stored().contains("BASIC00001;B2592000;2;" + EXPIRY));
		ShadowToast.reset();
		send.performClick();
		await("already used", () -> "This voucher has already been used.".equals(ShadowToast.getTextOfLatestToast()));
		text(basic, "Remove").performClick();
		await("removal", () -> stored().size() == 2);
		fpv = (FlingablePagerView) open(ca, ConfigItem.VOUCHERS);
		assertEquals(View.INVISIBLE, fpv.mViews.get(3).getVisibility());

		// an error word the client does not know
		assertFalse(Vouchers.getVouchers(ca, null).parseReply("ERROR QUOTA_EXCEEDED"));
		await("error toast", () -> "The server reported an error.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shopTablesPaymentTypeAndPurchaseWithoutBilling() throws Exception {
		FlingablePagerView fpv = (FlingablePagerView) open(config(), ConfigItem.SHOP);
		views(fpv.mViews.get(0), Spinner.class).get(0).setSelection(1);
		idle();
		assertEquals(Shop.PaymentType.PAYPAL, Shop.shop.getPaymentType());
		fpv = (FlingablePagerView) open(config(), ConfigItem.SHOP);
		Spinner payment = views(fpv.mViews.get(0), Spinner.class).get(0);
		assertEquals(1, payment.getSelectedItemPosition());
		for (String title : new String[] {"Mobile", "Mobile Plus", "Bandwidth", "Try it out"})
			text(fpv.mViews.get(1), title);
		for (String title : new String[] {"Basic", "Enhanced", "Total", "12 months"})
			text(fpv.mViews.get(2), title);
		assertEquals(View.GONE, ((View) text(fpv.mViews.get(2), "Vouchers").getParent().getParent()).getVisibility());

		payment.setSelection(0);
		idle();
		ShadowToast.reset();
		text(fpv.mViews.get(2), "Buy").performClick();
		await("payment type toast", () -> "This payment type is not available.".equals(ShadowToast.getTextOfLatestToast()));
		GoogleBilling gb = GoogleBilling.getSingleton();
		assertTrue(gb.billingClient != null && !gb.isConnected());
	}
}
