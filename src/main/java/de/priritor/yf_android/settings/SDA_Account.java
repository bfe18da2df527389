/*
 * Hosts the account settings screen around one SDF_Account. onCreate adds a new fragment on a
 * fresh start or looks up the restored one, so the field is set either way; the service-connected
 * hook sets the translated title; Up returns to SettingListActivity.
 */
package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDA_Account extends SDA {
	// see onCreate
	Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_account);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Fresh start only; on recreation the fragment manager restores the fragment itself, so
		// adding it here would duplicate it.
		if (savedInstanceState == null) {
			fragment = new SDF_Account();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_account_container, fragment)
					.commit();
		} else {
			fragment = getSupportFragmentManager().findFragmentById(R.id.setting_account_container);
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("CW_AccountInformation"));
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// fragment may be null here
		try {
			// SDF_Account starts account creation on this activity, so that result arrives here
			// and must be handed on to the fragment; a null field just drops it.
			fragment.onActivityResult(requestCode, resultCode, data);
		} catch (NullPointerException ex) {
			// ignore
		}
	}
}
