/*
 * Hosts the BlockIt settings screen around SDF_BlockIt. onCreate inflates the layout and adds the
 * fragment on a fresh start, the service-connected hook sets the translated title, and Up returns
 * to SettingListActivity.
 */
package de.priritor.yf_android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

public class SDA_BlockIt extends SDA {

	// see onCreate where this is created
	SDF_BlockIt fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_blockit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The field is assigned only here, so after recreation it stays null while the restored
		// fragment lives in the manager; adding again would duplicate it.
		if (savedInstanceState == null) {
			fragment = new SDF_BlockIt();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_blockit_container, fragment)
					.commit();
		}
	}

	@Override
	protected void whenConnectedToService() {
		super.whenConnectedToService();
		setTitle(Xlate.get("CW_BlockIt"));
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
