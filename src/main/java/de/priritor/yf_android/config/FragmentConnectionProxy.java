package de.priritor.yf_android.config;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.EditTextItem;
import de.priritor.yf_android.config.items.ItemPlateTCI;
import de.priritor.yf_android.config.items.PasswordItem;
import de.priritor.yf_android.config.items.SpinnerItem;
import de.priritor.yf_android.config.items.ThreeColumnItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Proxy page: the HTTP/SOCKS proxy with its credentials, user agent and extra headers, and the FTP
 * proxy, written to ems.newConfig.
 */
public class FragmentConnectionProxy extends BaseFragment {

	ConfigActivity ca;
	ItemPlateTCI ip;
	ItemPlateTCI ip2;

	public FragmentConnectionProxy() {
		this(null);
	}

	public FragmentConnectionProxy(final ConfigActivity ca) {
		this.ca = ca;
	}

	static List<String> xlate(final String... keys) {
		final List<String> l = new ArrayList<String>();
		for (final String key : keys)
			l.add(Xlate.get(key));
		return l;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = (LinearLayout)inflater.inflate(R.layout.plates, container, false);

		ip = new ItemPlateTCI(ca, rootView, "CP_TITLE");
		rootView.addView(ip.getView(), ip.getLayoutParameters());
		ip.add(new EditTextItem<String>(ca, Config.PROXYHOST, "CP_ADDR", null));
		ip.add(new EditTextItem<Integer>(ca, Config.PROXYPORT, "CP_PORT", null, null, 0, 65535));
		ip.add(new EditTextItem<String>(ca, Config.PROXYUSER, "CP_USER", null));
		ip.add(new PasswordItem<String>(ca, Config.PROXYPASS, "CP_PASS", null));
		ip.add(new EditTextItem<String>(ca, Config.PROXYDOMAIN, "CP_DOMAIN", null));
		ip.add(new SpinnerItem<String>(ca, "CP_TYPE", null, Config.PROXYTYPE,
				Arrays.asList("HTTP/HTTPS", "SOCKSv4", "SOCKSv5"),
				xlate("CP_TYPE_HTTP", "CP_TYPE_S4", "CP_TYPE_S5")));
		// Order matters: a stored value is shown by its position in this list.
		ip.add(new SpinnerItem<String>(ca, "CP_AUTH", null, Config.PROXYAUTH,
				Arrays.asList("any or none", "basic or none", "NTLM or none", "Digest or none"),
				xlate("CP_AUTH_1", "CP_AUTH_2", "CP_AUTH_3", "CP_AUTH_4")));
		ip.add(new EditTextItem<String>(ca, Config.USERAGENT, "CP_UA", null));
		ip.add(new HeaderItem());

		ip2 = new ItemPlateTCI(ca, rootView, "CP_FTPP");
		rootView.addView(ip2.getView(), ip2.getLayoutParameters());
		ip2.add(new EditTextItem<String>(ca, Config.FTPPROXY, "CP_ADDR", null));
		ip2.add(new EditTextItem<Integer>(ca, Config.FTPPROXYPORT, "CP_PORT", null, null, 0, 65535));
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ip.removeAll();
		ip2.removeAll();
	}

	/**
	 * The extra request headers, one "Name: value" per line; lines without a colon are dropped.
	 */
	class HeaderItem extends ThreeColumnItem implements TextWatcher {

		final EditText et;

		HeaderItem() {
			super(ca, null, (String)null);
			et = new EditText(ca);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			final StringBuilder sb = new StringBuilder();
			for (final Map.Entry<String, String> e : ca.ems.newConfig.get(Config.HEADER).entrySet())
				sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
			et.setText(sb);
			et.addTextChangedListener(this);
		}

		@Override
		protected void makeTableRow() {
			tableRow.removeAllViews();
			final TextView label = new TextView(ba);
			label.setTextAppearance(ba, R.style.PlateTextStyle);
			label.setText(Xlate.get("CP_HDRS"));
			TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.4f);
			lp.column = 0;
			lp.setMargins(4, 2, 4, 2);
			tableRow.addView(label, lp);
			lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
			lp.column = 1;
			lp.span = 2;
			lp.setMargins(4, 2, 4, 2);
			tableRow.addView(et, lp);
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			final Map<String, String> headers = ca.ems.newConfig.get(Config.HEADER);
			headers.clear();
			for (final String line : s.toString().split("\n")) {
				final int colon = line.indexOf(':');
				if (colon >= 0)
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			ca.ems.newConfig.writeNonValuesToDatabase();
		}
	}
}
