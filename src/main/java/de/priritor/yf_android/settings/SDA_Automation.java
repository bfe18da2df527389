/*
 * Hosts the automation settings screen. On first launch onCreate inflates the container layout and
 * adds a new SDF_Automation; the service-connected hook sets the translated title; the Up button
 * navigates to SettingListActivity. No reference to the fragment is kept.
 */
package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDA_Automation extends SDA {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_automation);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Skipped on recreation, because the fragment manager restores the earlier fragment and a
		// second add would stack a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = new SDF_Automation();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_automation_container, fragment)
					.commit();
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("CW_Automation"));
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
