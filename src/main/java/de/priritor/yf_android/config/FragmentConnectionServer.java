package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import de.priritor.emsc.Config;
import de.priritor.emsc.specific.Protocols;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.EditTextItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.SpinnerItem;

/**
 * Server page: transport protocol, tunnel host and port, written to ems.newConfig.
 */
public class FragmentConnectionServer extends BaseFragment {

	ConfigActivity ca;
	ItemPlateTCI ip;
	EditTextItem<Integer> port;

	public FragmentConnectionServer() {
		this(null);
	}

	public FragmentConnectionServer(final ConfigActivity ca) {
		this.ca = ca;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = (LinearLayout)inflater.inflate(R.layout.plates, container, false);
		ip = new ItemPlateTCI(ca, rootView, "CW_ServerConnection");
		rootView.addView(ip.getView(), ip.getLayoutParameters());

		ip.add(new SpinnerItem<String>(ca, "CC_PROTOCOL", null, Config.PROTOCOL, Protocols.getOptions(), Protocols.getDescriptions()) {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String old = ca.ems.newConfig.get(Config.PROTOCOL);
				super.onItemSelected(parent, view, position, id);
				// A new protocol brings its default port and changes which connection parameters
				// apply.
				if (!Protocols.getOptions().get(position).equals(old)) {
					port.setValue(Protocols.getDefaultPorts().get(position));
					ca.updateVisibility();
				}
			}
		});
		ip.add(new EditTextItem<String>(ca, Config.TUNNELHOST, "CC_TUNNELHOST", null));
		port = new EditTextItem<Integer>(ca, Config.TUNNELPORT, "CC_TUNNELPORT", null, null, 1, 65535);
		ip.add(port);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ip.removeAll();
	}
}
