/*
 * Shows the settings list and opens the chosen page. In a two-pane layout the page is a fragment
 * in the detail container. Otherwise each page is a separate activity. The ids "99", "98" and "19"
 * open the exit dialog, the update activity and the About dialog instead. The title and layout are
 * set only once whenConnectedToService runs. The last selected id is saved and, after recreation,
 * reopened there.
 */
package de.priritor.yf_android.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.About;
import de.priritor.yf_android.R;
import de.priritor.yf_android.UpdateActivity;

public class SettingListActivity extends SDA implements
		SettingListFragment.Callbacks {
	/**
	 * True only when the layout has a detail container. It decides between a fragment and an
	 * activity in onItemSelected.
	 */
	private boolean mTwoPane;
	/**
	 * The most recently created detail fragment. onActivityResult forwards results to it.
	 */
	Fragment fragment;
	String lastSelectedItem;
	boolean restoreFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the whole back stack is popped and the saved id is reopened later, in
		// whenConnectedToService.
		if (savedInstanceState != null) {
			getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			lastSelectedItem = savedInstanceState.getString("lastSelectedItem");
			restoreFragment = true;
		}
	}

	@Override
	protected void whenConnectedToService() {
		setTitle(Xlate.get("CW_TITLE"));
		setContentView(R.layout.activity_setting_list);
		// Only the two-pane layout has this container. The list then keeps the clicked item
		// activated.
		if (findViewById(R.id.setting_detail_container) != null) {
			mTwoPane = true;
			((SettingListFragment) getSupportFragmentManager().findFragmentById(
					R.id.setting_list)).setActivateOnItemClick(true);
		}
		if (restoreFragment) {
			// Cleared first, so a later service reconnection does not reopen the page a second
			// time.
			restoreFragment = false;
			// Postponed until the service is connected and the layout set, since the detail
			// container and fragments need both. Only a two-pane detail page is rebuilt.
			if (mTwoPane && !"99".equals(lastSelectedItem) && !"98".equals(lastSelectedItem)
					&& !"19".equals(lastSelectedItem)) {
				// For example, a saved "4" rebuilds the proxy fragment. A saved "19" is skipped so
				// the About dialog does not pop up again.
				onItemSelected(lastSelectedItem);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("lastSelectedItem", lastSelectedItem);
	}

	@Override
	public void onItemSelected(String id) {
		// Stored before dispatch, so the exit, update and About ids are saved too. That is why the
		// restore step filters them out.
		lastSelectedItem = id;
		if ("99".equals(id)) {
			menu_exit();
		} else if ("98".equals(id)) {
			menu_update();
		} else {
			if (mTwoPane) {
				if ("1".equals(id)) {
					fragment = new SDF_General();
				} else if ("2".equals(id)) {
					fragment = new SDF_Account();
				} else if ("3".equals(id)) {
					fragment = new SDF_Connection();
				} else if ("4".equals(id)) {
					fragment = new SDF_Proxy();
				} else if ("5".equals(id)) {
					fragment = new SDF_POST();
				} else if ("6".equals(id)) {
					fragment = new SDF_ServerPrefs();
				} else if ("11".equals(id)) {
					fragment = new SDF_Automation();
				} else if ("12".equals(id)) {
					fragment = new SDF_Vouchers();
				} else if ("13".equals(id)) {
					fragment = new SDF_Messages();
				} else if ("14".equals(id)) {
					fragment = new SDF_Profile();
				} else if ("15".equals(id)) {
					fragment = new SDF_BlockIt();
				} else if ("18".equals(id)) {
					fragment = new SDF_Help();
				} else if ("16".equals(id)) {
					fragment = new SDF_Shop();
				} else if ("29".equals(id)) {
					fragment = new SDF_BRC();
				} else if ("19".equals(id)) {
					showAbout();
					return;
				} else {
					// Unknown ids do nothing and keep the current detail fragment.
					return;
				}
				Bundle arguments = new Bundle();
				arguments.putString("item_id", id);
				fragment.setArguments(arguments);
				// replace drops whatever page the container held. No back-stack entry is added.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.setting_detail_container, fragment)
						.commit();
			} else {
				Class c;
				if ("1".equals(id)) {
					c = SDA_General.class;
				} else if ("2".equals(id)) {
					c = SDA_Account.class;
				} else if ("3".equals(id)) {
					c = SDA_Connection.class;
				} else if ("4".equals(id)) {
					c = SDA_Proxy.class;
				} else if ("5".equals(id)) {
					c = SDA_POST.class;
				} else if ("6".equals(id)) {
					c = SDA_ServerPrefs.class;
				} else if ("11".equals(id)) {
					c = SDA_Automation.class;
				} else if ("12".equals(id)) {
					c = SDA_Vouchers.class;
				} else if ("13".equals(id)) {
					c = SDA_Messages.class;
				} else if ("14".equals(id)) {
					c = SDA_Profile.class;
				} else if ("15".equals(id)) {
					c = SDA_BlockIt.class;
				} else if ("18".equals(id)) {
					c = SDA_Help.class;
				} else if ("16".equals(id)) {
					c = SDA_Shop.class;
				} else if ("29".equals(id)) {
					c = SDA_BRC.class;
				} else if ("19".equals(id)) {
					showAbout();
					return;
				} else {
					return;
				}
				// The single-pane page activity gets the same "item_id" value that a fragment
				// would get in its arguments.
				Intent detailIntent = new Intent(this, c);
				detailIntent.putExtra("item_id", id);
				startActivity(detailIntent);
			}
		}
	}

	void showAbout() {
		Dialog d = new About(this);
		d.show();
	}

	public void menu_exit() {
		DialogFragment newFragment = new ExitDialogFragment();
		newFragment.show(getSupportFragmentManager(), "exit confirmation");
	}

	public void menu_update() {
		Intent intent = new Intent(this, UpdateActivity.class);
		startActivity(intent);
	}

	@SuppressLint("ValidFragment")
	public class ExitDialogFragment extends DialogFragment {
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(Xlate.get("Exit"));
			// Add action button(s).
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The service exit runs inside the Runnable given to
							// TimeOuterFirer.fire. finish is posted with runOnUiThread so it runs
							// on the UI thread whichever thread runs the Runnable.
							TimeOuterFirer.fire(new Runnable() {
								public void run() {
									ems.exitService();
									runOnUiThread(new Runnable() {
										public void run() {
											finish();
										}
									});
								}
							});
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog object and return it
			AlertDialog dialog = builder.create();
			return dialog;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null until a page has been opened in two-pane mode. Only the latest detail fragment
		// receives results.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // The Up button simply closes the settings list.
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
