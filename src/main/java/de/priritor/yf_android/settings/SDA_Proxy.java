package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

/**
 * Hosts the proxy settings screen. On a fresh start onCreate adds a new SDF_Proxy without keeping
 * a reference, the title is set in the service-connected hook, and Up returns to
 * SettingListActivity.
 */
public class SDA_Proxy extends SDA {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_proxy);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Skipped when there is saved state, because the fragment manager has already restored the
		// earlier fragment.
		if (savedInstanceState == null) {
			Fragment fragment = new SDF_Proxy();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_proxy_container, fragment)
					.commit();
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("CW_ProxySettings"));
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
