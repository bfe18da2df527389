package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.ViewIdGenerator;

/**
 * The config menu: one button per visible item. A restored instance runs before the service is
 * bound, finds no items and stays empty until onConnectedToEMS replaces it.
 */
public class FragmentButtons extends BaseFragment {

	ConfigActivity ca;
	final String currentConfigItem;

	public FragmentButtons() {
		this(null, null);
	}

	public FragmentButtons(final ConfigActivity ca, final String currentConfigItem) {
		this.ca = ca;
		this.currentConfigItem = currentConfigItem;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if (ca == null)
			ca = (ConfigActivity)getActivity();
		rootView = new LinearLayout(ca);
		rootView.setOrientation(LinearLayout.VERTICAL);
		final View.OnTouchListener feedback = new OnTouchListenerOpticalFeedback();
		for (final ConfigItem ci : ca.items) {
			if (!ci.shouldBeVisible())
				continue;
			final Button b = (Button)inflater.inflate(R.layout.button_large_font, rootView, false);
			b.setText(Xlate.get(ci.name));
			ci.viewId = ViewIdGenerator.generate();
			b.setId(ci.viewId);
			b.setOnTouchListener(feedback);
			b.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v) {
					ca.buttonClicked(ci, (Button)v);
				}
			});
			rootView.addView(b);
			// In landscape the open item's page is shown beside the menu, so its button is marked.
			if (ca.landscapeMode && ci.id.equals(currentConfigItem))
				ca.highlightButton(b);
		}
		return rootView;
	}
}
