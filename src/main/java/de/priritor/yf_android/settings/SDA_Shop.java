/*
 * Hosts the shop screen around one SDF_Shop. onCreate adds a new fragment on a fresh start or
 * looks up the restored one after recreation, so the field is set either way. The
 * service-connected hook sets the translated title, Up returns to SettingListActivity, and
 * activity results are handed to the held fragment.
 */
package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDA_Shop extends SDA {

	// see onCreate where this is created
	Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_shop);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = new SDF_Shop();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_shop_container, fragment)
					.commit();
		} else {
			// Re-fetch the manager-restored fragment so results can still be forwarded after
			// recreation.
			fragment = getSupportFragmentManager().findFragmentById(R.id.setting_shop_container);
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("SHOP_TITLE"));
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
			// Every result this activity receives is passed on to the fragment; a null field drops
			// it silently.
			fragment.onActivityResult(requestCode, resultCode, data);
		} catch (NullPointerException ex) {
			// ignore
		}
	}	
}
