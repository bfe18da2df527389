/*
 * Keeps the user's blocked IPv4 networks and network-list entries in order, shows them as rows of
 * an editable table, and mirrors every change back into the configuration list named by def.
 * Entries come from the config or from a text file with one IPNetwork string per line. Lines that
 * fail to parse are logged and skipped, and addIfNotOnList drops duplicates. Lookups walk the list
 * in order and return the first entry that covers the address; entries that point to a downloaded
 * list are checked through IPBlacklistFromURL. Every access to list synchronizes on it.
 */
package de.priritor.blockit;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class IPBlacklist implements EditableTableLayout.ListAdapter, ImportableExportableBlacklist{
	
	/**
	 * Order matters: isOnBlacklist returns the first match, and table positions index straight
	 * into this list.
	 */
	private final ArrayList<IPNetwork> list = new ArrayList<IPNetwork>();
	private final Config.ListDef<String> def;
	
	/**
	 * Built-in download lists, each held as a title and a URL.
	 */
	static final ArrayList<ListItem> lists_net = new ArrayList<ListItem>();
	static {
		lists_net.add(new ListItem("Examplesoft's list of malicious networks", 
		"https://lists.example/lists/android-malicious-nets.txt"));
	}
	
		
	public IPBlacklist(Config.ListDef<String> def_) {
		def = def_;
	}

	
	@Override
	public void readFromConfig(Config config) {
		synchronized (list) {
			list.clear();
		}
		// The enforce flag is false, so this only rebuilds memory from the config and writes
		// nothing back.
		appendFromConfig(config, def, false);
	}
	
	@Override
	public void readFromFile(Config config, BufferedReader br) throws IOException {
		synchronized (list) {
			list.clear();
		}
		appendFromFile(config, br);
		// Saves even when the file added nothing, so an empty file also empties the stored list;
		// appendFromFile alone saves only on change.
		saveToConfig();
	}

	@Override
	public void appendFromFile(Config config, BufferedReader br)
			throws IOException {
		String st;
		boolean modified = false;
		while (null!=(st=br.readLine())) {
			IPNetwork ipn = IPNetwork.fromString(st);
			if (null==ipn) {
				Log.d("IPBlacklist", "not valid: "+st);
				continue;
			}
			else {
				// The |= keeps modified true once any line has added a new entry, so the config is
				// written once after the loop rather than once per line.
				modified |= addIfNotOnList(config, ipn, false);
			}
		}
		if (modified)
			saveToConfig();
	}
	
	@Override
	public void writeToFile(PrintWriter pw) {
		synchronized (list) {
			for (IPNetwork ipn : list) {
				pw.println(ipn.toString());
			}
		}
	}
	
	@Override
	public void appendFromConfig(Config config, Config.ListDef<String> def_, boolean enforceListHasUniqueItems) {
		List<String> l = config.get(def_);
		// A missing config list leaves the current entries untouched.
		if (null==l)
			return;
		for (String s : l) {
			IPNetwork ipn = IPNetwork.fromString(s);
			if (null==ipn) {
				Log.d("IPBlacklist", "not valid: "+s);
				continue;
			}
			else {
				// With the enforce flag set, each new entry rewrites the stored list from the
				// in-memory one, which holds no duplicates.
				addIfNotOnList(config, ipn, enforceListHasUniqueItems);
			}
		}
	}
	
	/**
	 * The duplicate test uses equals, which is compareTo returning 0: the same address and prefix,
	 * or for list entries the same title (the URL when the title is null). For a list entry it
	 * also calls getIPBlacklistFromURL even when the entry is already present, which starts the
	 * download on first sight or when a refetch is due.
	 */
	private boolean addIfNotOnList(Config config, IPNetwork ipn, boolean enforceListHasUniqueItems) {	
		boolean onlist;
		boolean didAdd = false;
		synchronized (list) {
			onlist = false;
			for (IPNetwork ipn2 : list) {
				if (ipn.equals(ipn2)) {
					onlist = true;
					break;
				}
			}
			if (!onlist) {
				list.add(ipn);
				didAdd = true;
			}
		}
		if (ipn.isAList())
			IPBlacklistFromURL.getIPBlacklistFromURL(ipn.url);
		if (didAdd && enforceListHasUniqueItems)
			saveToConfig();
		return didAdd;		
	}
	
	/**
	 * Returns the first entry covering ia, or null. A list entry can match only after its download
	 * has succeeded; until then it is passed over.
	 */
	public IPNetwork isOnBlacklist(InetAddress ia) {
		synchronized (list) {
			for (IPNetwork ipn : list) {
				if (ipn.isAList()) {
					if (checkAgainstURL(ipn.url, ia)!=null)
						return ipn;
				}
				if (ipn.isIncluded(ia)) {
					return ipn;
				}
			}
		}
		return null;
	}
	
	private IPNetwork checkAgainstURL(String url, InetAddress ia) {
		IPBlacklistFromURL iblfu = IPBlacklistFromURL.getIPBlacklistFromURL(url);
		if (null==iblfu)
			return null; // not fetched yet or invalid
		return iblfu.isOnBlacklist(ia);
	}
	
	
	@Override
	public int getSize() {
		synchronized (list) {
			return list.size();
		}
	}

	@Override
	public View getElementAt(Context ctx, int pos, int resid) {
		TextView tv = new TextView(ctx);
		IPNetwork nw = null;
		synchronized (list) {
			try {
				nw = list.get(pos);
			}
			catch (IndexOutOfBoundsException x) { }
		}
		if (null==nw)
			return null;
		tv.setText(nw.title);
		if (resid!=0) {
			tv.setTextAppearance(ctx, resid);
		}

		return tv;
	}
	
	/**
	 * Does nothing when no EMS instance exists. Locks are taken list first, then the config list.
	 * Entries are stored through toString so that fromString can read them back.
	 */
	private void saveToConfig() {
		final EMS ems = EMS.instance;
		if (null==ems)
			return;
		synchronized (list) {
			List<String> l = ems.newConfig.get(def);
			synchronized (l) {
				l.clear();
				for (IPNetwork nw : list) {
					l.add(nw.toString());
				}
			}
		}
		ems.newConfig.writeNonValuesToDatabase();
	}

	@Override
	public void addClicked(final Context ctx, final EditableTableLayout etl, final ChangeListener cl) {
		final DialogEditIPNetwork die = new DialogEditIPNetwork(Xlate.get("BLOCKIT_title_add_blocked_network"), null);
		die.setListener(new DialogEditIPNetwork.Listener(){
			@Override
			public void click_OK(final IPNetwork ni) {
				synchronized (list) {
					// Added without the duplicate check that imports use.
					list.add(ni);
				}
				etl.updateTable();
				saveToConfig();
				if (null!=cl)
					cl.changed();
			}
			@Override
			public void click_Cancel() {
			}			
		});
		die.show(ctx);
	}

	@Override
	public void removeElementAt(Context ctx, final int pos, final ChangeListener cl) {
		// An out-of-range position is ignored, with no save and no change notification.
		synchronized (list) {
			try {
				list.remove(pos);
			}
			catch (IndexOutOfBoundsException x) {
				return;
			}
		}
		saveToConfig();		
		if (null!=cl)
			cl.changed();
	}

	@Override
	public void editElementAt(Context ctx, final int pos, final EditableTableLayout etl,
			final ChangeListener cl) {
		IPNetwork nw;
		synchronized (list) {
			// An out-of-range pos throws IndexOutOfBoundsException here, unlike the other
			// position-based methods.
			nw = list.get(pos);
		}
		final IPNetwork oldRecord = nw;
		final DialogEditIPNetwork die = new DialogEditIPNetwork(Xlate.get("BLOCKIT_title_edit_blocked_network"), nw);
		die.setListener(new DialogEditIPNetwork.Listener() {
			@Override
			public void click_OK(IPNetwork ni) {
				// Identical records leave the list, config and table untouched. The saved forms are
				// compared, since exactlyTheSameAs ignores titles and the URL of a titled list.
				if (!ni.toString().equals(oldRecord.toString())) {
					synchronized (list) {
						try {
							// Replaced in place so the row keeps its position; if pos is no longer
							// valid, the edit is dropped.
							list.remove(pos);
							list.add(pos, ni);
						}
						catch (IndexOutOfBoundsException x) {
							return;
						}
					}
					saveToConfig();
					etl.updateTable();
					if (null!=cl)
						cl.changed();
				}
			}
			@Override
			public void click_Cancel() {
			}
		});
		die.show(ctx);
	}
	

}
