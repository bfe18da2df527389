package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

/**
 * Hosts the vouchers screen. onCreate adds SDF_Vouchers to vouchers_container on first launch, the
 * service-connected hook sets the translated title, and Up leads back to SettingListActivity.
 */
public class SDA_Vouchers extends SDA {

	/* see onCreate where this is created */
	SDF_Vouchers fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vouchers);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Only when there is no saved state; a recreated activity gets the fragment back from the
		// manager and leaves this field null.
		if (savedInstanceState == null) {
			fragment = new SDF_Vouchers();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.vouchers_container, fragment)
					.commit();
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("Vouchers"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, SettingListActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
