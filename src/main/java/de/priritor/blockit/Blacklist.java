package de.priritor.blockit;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.priritor.Misc;
import de.priritor.TimeOuterFirer;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Blacklist of domain names and URL-backed name lists, shown in an editable table and persisted
 * as one string per entry under def.
 */
public class Blacklist implements EditableTableLayout.ListAdapter, ImportableExportableBlacklist {

	private final ArrayList<BlacklistRecord> list = new ArrayList<BlacklistRecord>();
	private final Config.ListDef<String> def;

	static final ArrayList<ListItem> lists_dns = new ArrayList<ListItem>();
	static {
		lists_dns.add(new ListItem("Examplesoft's list of ad and tracking domains",
		"https://lists.example/lists/android-ad-domains.txt"));
	}

	/**
	 * A domain name (matching itself and its subdomains) or the URL of a name list, with a title.
	 */
	public static class BlacklistRecord {
		public String value, title;

		public BlacklistRecord() {
		}

		/** "value[\ttitle]"; a bare value is its own title. Null for an empty value. */
		public static BlacklistRecord fromString(String s) {
			int i = s.indexOf('\t');
			BlacklistRecord r = new BlacklistRecord();
			r.value = (i < 0 ? s : s.substring(0, i)).trim();
			r.title = i < 0 ? r.value : s.substring(i + 1);
			return r.value.length() == 0 ? null : r;
		}

		public boolean isAList() {
			return value.contains("://");
		}

		@Override
		public String toString() {
			return value + '\t' + title;
		}
	}

	public Blacklist(Config.ListDef<String> def_) {
		def = def_;
	}

	@Override
	public void readFromConfig(Config config) {
		synchronized (list) {
			list.clear();
		}
		appendFromConfig(config, def, false);
	}

	@Override
	public void readFromFile(Config config, BufferedReader br) throws IOException {
		synchronized (list) {
			list.clear();
		}
		appendFromFile(config, br);
		saveToConfig();
	}

	@Override
	public void appendFromFile(Config config, BufferedReader br) throws IOException {
		String st;
		boolean modified = false;
		while (null != (st = br.readLine())) {
			BlacklistRecord r = BlacklistRecord.fromString(st);
			if (null != r)
				modified |= addIfNotOnList(r, false);
		}
		if (modified)
			saveToConfig();
	}

	@Override
	public void writeToFile(PrintWriter pw) {
		synchronized (list) {
			for (BlacklistRecord r : list)
				pw.println(r.toString());
		}
	}

	@Override
	public void appendFromConfig(Config config, Config.ListDef<String> def_, boolean enforceListHasUniqueItems) {
		List<String> l = config.get(def_);
		if (null == l)
			return;
		for (String s : l) {
			BlacklistRecord r = BlacklistRecord.fromString(s);
			if (null != r)
				addIfNotOnList(r, enforceListHasUniqueItems);
		}
	}

	/** Adds r unless its value is on the list already (ignoring case), then saves. */
	public boolean addIfNotOnList(Config config, BlacklistRecord r) {
		return addIfNotOnList(r, true);
	}

	private boolean addIfNotOnList(BlacklistRecord r, boolean save) {
		boolean didAdd = true;
		synchronized (list) {
			for (BlacklistRecord r2 : list) {
				if (r.value.equalsIgnoreCase(r2.value)) {
					didAdd = false;
					break;
				}
			}
			if (didAdd)
				list.add(r);
		}
		// starts the background fetch of a list early
		if (r.isAList())
			URLList.get(r.value);
		if (didAdd && save)
			saveToConfig();
		return didAdd;
	}

	/**
	 * Returns the first entry, in list order, that names domain or one of its parent domains. A
	 * list not fetched yet matches nothing.
	 */
	public BlacklistRecord isOnBlacklist(String domain) {
		String d = domain.toLowerCase(Locale.US);
		synchronized (list) {
			for (BlacklistRecord r : list) {
				if (r.isAList()) {
					if (URLList.get(r.value).contains(d))
						return r;
				}
				else {
					String v = r.value.toLowerCase(Locale.US);
					if (d.equals(v) || d.endsWith("." + v))
						return r;
				}
			}
		}
		return null;
	}

	@Override
	public int getSize() {
		synchronized (list) {
			return list.size();
		}
	}

	@Override
	public View getElementAt(Context ctx, int pos, int resid) {
		BlacklistRecord r;
		synchronized (list) {
			if (pos < 0 || pos >= list.size())
				return null;
			r = list.get(pos);
		}
		TextView tv = new TextView(ctx);
		tv.setText(r.title);
		if (resid != 0)
			tv.setTextAppearance(ctx, resid);
		return tv;
	}

	/** Does nothing when no EMS instance exists. */
	private void saveToConfig() {
		final EMS ems = EMS.instance;
		if (null == ems)
			return;
		synchronized (list) {
			List<String> l = ems.newConfig.get(def);
			synchronized (l) {
				l.clear();
				for (BlacklistRecord r : list)
					l.add(r.toString());
			}
		}
		ems.newConfig.writeNonValuesToDatabase();
	}

	@Override
	public void addClicked(final Context ctx, final EditableTableLayout etl, final ChangeListener cl) {
		final DialogEditRecord d = new DialogEditRecord(Xlate.get("BLOCKIT_title_add_blocked_domain"), null);
		d.setListener(new DialogEditRecord.Listener() {
			@Override
			public void click_OK(BlacklistRecord r) {
				synchronized (list) {
					list.add(r);
				}
				etl.updateTable();
				saveToConfig();
				if (null != cl)
					cl.changed();
			}
			@Override
			public void click_Cancel() {
			}
		});
		d.show(ctx);
	}

	@Override
	public void removeElementAt(Context ctx, final int pos, final ChangeListener cl) {
		synchronized (list) {
			if (pos < 0 || pos >= list.size())
				return;
			list.remove(pos);
		}
		saveToConfig();
		if (null != cl)
			cl.changed();
	}

	@Override
	public void editElementAt(Context ctx, final int pos, final EditableTableLayout etl, final ChangeListener cl) {
		final BlacklistRecord old;
		synchronized (list) {
			if (pos < 0 || pos >= list.size())
				return;
			old = list.get(pos);
		}
		final DialogEditRecord d = new DialogEditRecord(Xlate.get("BLOCKIT_title_edit_blocked_domain"), old);
		d.setListener(new DialogEditRecord.Listener() {
			@Override
			public void click_OK(BlacklistRecord r) {
				synchronized (list) {
					int i = list.indexOf(old);
					if (i < 0)
						return;
					list.set(i, r);
				}
				saveToConfig();
				etl.updateTable();
				if (null != cl)
					cl.changed();
			}
			@Override
			public void click_Cancel() {
			}
		});
		d.show(ctx);
	}

	/**
	 * Name lists fetched from URLs, kept by URL and fetched again in the background after MAXAGE
	 * (after RETRY when a fetch failed). Lines lose "#" comments and split on blanks; IPv4
	 * addresses (hosts files) are skipped.
	 */
	static class URLList {
		static final long MAXAGE = 24 * 3600 * 1000, RETRY = 60 * 1000;
		static final HashMap<String, URLList> lists = new HashMap<String, URLList>();

		final String url;
		final ConcurrentSkipListSet<String> names = new ConcurrentSkipListSet<String>();
		volatile long lastFetched;

		URLList(String url) {
			this.url = url;
		}

		static URLList get(String url) {
			synchronized (lists) {
				URLList l = lists.get(url);
				if (null == l) {
					l = new URLList(url);
					lists.put(url, l);
				}
				if (System.currentTimeMillis() - l.lastFetched >= MAXAGE)
					l.fetch();
				return l;
			}
		}

		void fetch() {
			lastFetched = System.currentTimeMillis();
			TimeOuterFirer.fire(new Runnable() { public void run() {
				_fetch();
			}});
		}

		void _fetch() {
			HashSet<String> tmp = new HashSet<String>();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
				String st;
				while (null != (st = br.readLine())) {
					int c = st.indexOf('#');
					for (String s : (c < 0 ? st : st.substring(0, c)).trim().split("\\s+"))
						if (s.length() > 0 && !Misc.looksLikeIP(s))
							tmp.add(s.toLowerCase(Locale.US));
				}
			}
			catch (IOException e) {
				Log.e("Blacklist", "cannot read " + url + ": " + e);
				lastFetched = System.currentTimeMillis() - MAXAGE + RETRY;
				return;
			}
			names.retainAll(tmp);
			names.addAll(tmp);
		}

		/** True if the list holds d or one of its parent domains. */
		boolean contains(String d) {
			while (!names.contains(d)) {
				int i = d.indexOf('.');
				if (i < 0)
					return false;
				d = d.substring(i + 1);
			}
			return true;
		}
	}
}
