/*
 * Hosts the server connection settings. On first creation onCreate adds an SDF_Connection to its
 * container, the title is set from the translation table once the service hook runs, and Up leads
 * back to SettingListActivity.
 */
package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDA_Connection extends SDA {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_connection);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A restored activity already has its fragment back from the fragment manager, so it is
		// only added when there is no saved state.
		if (savedInstanceState == null) {
			SDF_Connection fragment = new SDF_Connection();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_connection_container, fragment)
					.commit();
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("CW_ServerConnection"));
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
