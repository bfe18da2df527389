/*
 * Builds a screen with two plates of buttons: one saves the configuration or the DNS or IP filter
 * lists to files, the other loads a configuration or merges filter lists from files. Each button's
 * listener highlights the button, then posts a task to the main looper that runs its action and
 * removes the highlight. An action checks the storage permission, opens a file selector, adjusts
 * the chosen name's extension and hands the path to TimeOuterFirer.fire. The runnable given to
 * that call invokes the matching overload, which does the file I/O. Results are reported as long
 * toasts posted to the UI thread through showToast, with texts looked up by key in Xlate.
 */
package de.priritor.yf_android.config;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.samsung.sprc.fileselector.FileOperation;
import com.samsung.sprc.fileselector.FileSelector;
import com.samsung.sprc.fileselector.OnHandleFileListener;

import de.priritor.TimeOuterFirer;
import de.priritor.blockit.ImportableExportableBlacklist;
import de.priritor.emsc.ConfigImEx;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;
import de.priritor.yf_android.config.items.ItemPlateTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class FragmentBackupRestore extends BaseFragment {
	/**
	 * Keys into Xlate for headers, button labels, the config note and toast messages; the message
	 * keys are looked up together with the file name.
	 */
	private static final String BRC_COULD_NOT_READ = "BRC_CouldNotRead";
	private static final String BRC_COULD_NOT_WRITE = "BRC_CouldNotWrite";
	private static final String BRC_CONFIG_READ_FROM_FILE = "BRC_ConfigReadFromFile";
	private static final String BRC_CONFIG_WRITTEN_TO_FILE = "BRC_ConfigWrittenToFile";
	private static final String BRC_BUTTON_LOAD_CONFIG = "BRC_ButtonLoadConfig";
	private static final String BRC_BUTTON_SAVE_CONFIG = "BRC_ButtonSaveConfig";
	private static final String BRC_BUTTON_SAVE_DNS_FILTERS = "BRC_SaveDNSFilters";
	private static final String BRC_BUTTON_SAVE_IP_FILTERS = "BRC_SaveIPFilters";
	private static final String BRC_BUTTON_MERGE_DNS_FILTERS = "BRC_MergeDNSFilters";
	private static final String BRC_BUTTON_MERGE_IP_FILTERS = "BRC_MergeIPFilters";
	private static final String BRC_FILTER_MERGED_FROM_FILE = "BRC_FilterMergedFromFile";
	private static final String BRC_FILTER_EXPORTED_TO_FILE = "BRC_FilterExportedToFile";
	private static final String BRC_NOTE_CONFIG = "BRC_NoteConfig";
	private static final String BRC_HEADER_SAVE = "BRC_HeaderSave";
	private static final String BRC_HEADER_LOAD = "BRC_HeaderLoad";

	/**
	 * Activity used as context, inflater and UI thread; its ems member supplies the configuration
	 * and both filter lists. When the constructor is passed null, it is taken from getActivity().
	 */
	final ConfigActivity ca;
	/**
	 * The button whose background currently carries the highlight filter, or null; highlightButton
	 * clears any previous one first, so at most one button is filtered.
	 */
	View currentlyHighlightedButton;

	public FragmentBackupRestore() { this(null); }
	public FragmentBackupRestore(ConfigActivity ca) {
		super();
		this.ca = ca==null ? (ConfigActivity)getActivity() : ca;
	}

	/**
	 * init runs before inflation; the inflated plates layout becomes rootView, and makeContent
	 * appends the save and load plates to it.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		init();
		rootView = (LinearLayout) inflater.inflate(R.layout.plates, container, false);
		makeContent();
		return rootView;
	}

		/**
		 * Builds the save plate, then the load plate, each a table whose first column holds the
		 * buttons and stretches, while the second column holds the note and may shrink to fit the
		 * row width.
		 */
		void makeContent(){
			ItemPlateTable p;
			TableLayout tl;
			TableRow tr;
			TextView tv;
			
			// save section
			p = new ItemPlateTable(ca, rootView, BRC_HEADER_SAVE);
			tl = p.getTableLayout();
			tl.setColumnStretchable(0, true);
			tl.setColumnShrinkable(1, true);
			// The plate's view is added to rootView; the rows added below go into its table.
			rootView.addView(p.getView(), p.getLayoutParameters());
			
			// save config row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_SAVE_CONFIG, new OclSaveConfig());
			// Only the configuration rows carry the BRC_NoteConfig text; the filter rows hold just
			// a button.
			tv = new TextView(ca);
			tv.setTextAppearance(ca, R.style.PlateTextStyle);
			tv.setText(Xlate.get(BRC_NOTE_CONFIG));
			tr.addView(tv);

			// dns filters row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_SAVE_DNS_FILTERS, new OclSaveDnsFilters());
			
			// ip filters row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_SAVE_IP_FILTERS, new OclSaveIpFilters());
			
			// load section
			p = new ItemPlateTable(ca, rootView, BRC_HEADER_LOAD);
			tl = p.getTableLayout();
			tl.setColumnStretchable(0, true);
			tl.setColumnShrinkable(1, true);
			rootView.addView(p.getView(), p.getLayoutParameters());
			
			// load config row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_LOAD_CONFIG, new OclLoadConfig());
			tv = new TextView(ca);
			tv.setTextAppearance(ca, R.style.PlateTextStyle);
			tv.setText(Xlate.get(BRC_NOTE_CONFIG));
			tr.addView(tv);

			// dns filters row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_MERGE_DNS_FILTERS, new OclMergeDnsFilters());

			// ip filters row
			tr = new TableRow(ca);
			p.add(tr, p.makeLayoutParametersWide());
			addButton(tr, BRC_BUTTON_MERGE_IP_FILTERS, new OclMergeIpFilters());
		}
		
			/**
			 * Each button gets wrap-content size and weight 1 in its row.
			 */
			void addButton(TableRow tr, String textIndex, View.OnClickListener ocl){
				tr.addView(makeButton(textIndex, ocl), makeButtonLayoutParams());
			}

			Button makeButton(String textIndex, View.OnClickListener ocl){
				Button btn;
				// Inflated without a parent, so the row layout params are the ones addButton
				// supplies.
				btn = (Button)ca.getLayoutInflater().inflate(R.layout.button_normal_font, null, false);
				btn.setTextAppearance(ca, R.style.ButtonStyleLargeFont);
				btn.setText(Xlate.get(textIndex));
				btn.setOnClickListener(ocl);
				return btn;
			}
			
			TableRow.LayoutParams makeButtonLayoutParams(){
				return new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
			}
		
		/**
		 * Applies a color filter to v's background after clearing it from the previously
		 * highlighted button; invalidate makes the view redraw with the new filter.
		 */
		void highlightButton(View v){
			if(currentlyHighlightedButton != null)
				lowlightButton(currentlyHighlightedButton);
			v.getBackground().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
			v.invalidate();
			currentlyHighlightedButton = v;
		}
		
		/**
		 * Clears the filter and forgets the highlighted button; the field becomes null even if v
		 * is not the recorded button.
		 */
		void lowlightButton(View v){
			v.getBackground().clearColorFilter();
			v.invalidate();
			currentlyHighlightedButton = null;
		}
		
	/**
	 * Save flow: with the permission missing nothing happens; otherwise the selector opens in SAVE
	 * mode listing .cfg and all files. For example, backup becomes backup.cfg, while backup.cfg
	 * stays unchanged.
	 */
	protected void saveConfigToFile() {
		if(!ensurePermissions())
			return;
		
		final String [] exts = {".cfg", "*.*"};
		OnHandleFileListener o = new OnHandleFileListener() {
			@Override public void handleFile(String s) {
				// The .cfg suffix is added as the load forces it on the name it reads.
				final String filePath = s.endsWith(".cfg") ? s : s + ".cfg";
				// The path is final so the anonymous runnable can capture it; the write itself
				// happens in the overload below.
				TimeOuterFirer.fire(new Runnable() { @Override public void run() { saveConfigToFile(filePath); } });
			}
		};
		new FileSelector(ca, FileOperation.SAVE, o, exts).show();
	}
		
		/**
		 * Writes the new configuration as text into fname, replacing any existing file, after
		 * calling hidePasswords(false). The permission is checked again and a failed check returns
		 * silently. A file that cannot be opened, or an IOException from the export, ends with the
		 * could-not-write toast and no success toast.
		 */
		protected void saveConfigToFile(String fname){
			if(!ensurePermissions())
				return;
			
			File f = new File(fname);
			FileOutputStream fo;
			PrintWriter pw;

			try { fo = new FileOutputStream(f); pw = new PrintWriter(fo); }
			catch(FileNotFoundException e1) {showToast(Xlate.get(BRC_COULD_NOT_WRITE, fname)); return; }
			
			ConfigImEx cie = new ConfigImEx();

			try {
				cie.hidePasswords(false);
				cie.exportConfig(ca.ems.newConfig, pw);
				// The writer is closed whether or not the export succeeds.
				pw.close();
			}
			catch(IOException ioe) { showToast(Xlate.get(BRC_COULD_NOT_WRITE, fname)); return; }
			finally { pw.close(); }
			
			showToast(Xlate.get(BRC_CONFIG_WRITTEN_TO_FILE, fname));
		}
		
	/**
	 * Load flow in LOAD mode. For example, an existing file named backup is read as is, while a
	 * missing backup is read as backup.cfg.
	 */
	protected void loadConfigFromFile() {
		if(!ensurePermissions())
			return;
		
		final String [] exts = {".cfg", "*.*"};
		OnHandleFileListener o = new OnHandleFileListener() {
			@Override public void handleFile(String s) {
				// The .cfg suffix is added to the loaded name when it lacks it, unless a file with
				// the chosen name exists.
				String fname = s;
				if(!fname.endsWith(".cfg") && !new File(fname).exists())
					fname += ".cfg";
				
				final String filePath = fname;
				TimeOuterFirer.fire(new Runnable() { @Override public void run() { loadConfigFromFile(filePath); } });
			}
		};
		new FileSelector(ca, FileOperation.LOAD, o, exts).show();
	}
		
		/**
		 * Returns without doing anything while ca.ems.c is not null; otherwise clears newConfig,
		 * merges the file into it and calls ems.reinit. Any exception in these steps gives the
		 * could-not-read toast, and by then newConfig has already been cleared. A failure in the
		 * closing call in finally is ignored.
		 */
		protected void loadConfigFromFile(String fname){
			if(!ensurePermissions())
				return;
			
			if(ca.ems.c != null)
				return;
			File f = new File(fname);
			FileReader fr;
			try { fr = new FileReader(f); }
			catch(FileNotFoundException e1) { showToast(Xlate.get(BRC_COULD_NOT_READ, fname)); return; }
			
			ConfigImEx cie = new ConfigImEx();

			try {
				ca.ems.newConfig.clearConfig();
				cie.mergeConfig(ca.ems.newConfig, fr);
				fr.close();
				ca.ems.reinit();
			}
			catch(Exception ioe) { showToast(Xlate.get(BRC_COULD_NOT_READ, fname)); return; }
			finally { try { fr.close(); } catch(IOException e2) { } }
			
			showToast(Xlate.get(BRC_CONFIG_READ_FROM_FILE, fname));
		}

	/**
	 * Filter save flow for the given list: .txt is appended when missing, so list becomes
	 * list.txt, while list.txt stays unchanged.
	 */
	protected void saveFiltersToFile(final ImportableExportableBlacklist filter) {
		if(!ensurePermissions())
			return;

		String [] exts = {".txt", "*.*"};
		OnHandleFileListener o = new OnHandleFileListener() {
			@Override public void handleFile(String s) {
				String fname = s;
				if(!fname.endsWith(".txt"))
					fname += ".txt";

				final String filePath = fname;
				TimeOuterFirer.fire(new Runnable() { @Override public void run() { saveFiltersToFile(filePath, filter);} });
			}
		};
		new FileSelector(ca, FileOperation.SAVE, o, exts).show();
	}
		
		/**
		 * Writes ieb through its writeToFile into fname, replacing the file; errors when opening
		 * or writing give the could-not-write toast, and success gives the exported toast.
		 */
		protected void saveFiltersToFile(String fname, ImportableExportableBlacklist ieb){
			if(!ensurePermissions())
				return;
			
			File f = new File(fname);
			FileOutputStream fo;
			PrintWriter pw;

			try { fo = new FileOutputStream(f); pw = new PrintWriter(fo); }
			catch(FileNotFoundException e1) {showToast(Xlate.get(BRC_COULD_NOT_WRITE, fname) ); return; }
			
			
			try {
				ieb.writeToFile(pw);
				pw.close();
			}
			catch(IOException ioe) { showToast(Xlate.get(BRC_COULD_NOT_WRITE, fname) ); return; }
			finally { pw.close(); }
			
			showToast(Xlate.get(BRC_FILTER_EXPORTED_TO_FILE, fname));
		}

	/**
	 * Filter merge flow: the chosen name is used exactly as selected, with no extension added.
	 */
	protected void mergeFiltersFromFile(final ImportableExportableBlacklist filter) {
		if(!ensurePermissions())
			return;
		
		String [] exts = {".txt", "*.*"};
		OnHandleFileListener o = new OnHandleFileListener() {
			@Override public void handleFile(String s) {
				String fname = s;
				
				final String filePath = fname;
				TimeOuterFirer.fire(new Runnable() { @Override public void run() { mergeFiltersFromFile(filePath, filter);} });
			}
		};
		new FileSelector(ca, FileOperation.LOAD, o, exts).show();
	}
		
	/**
	 * Reads fname through a buffered reader into ieb via appendFromFile, passing ca.ems.newConfig;
	 * an IOException gives the could-not-read toast and no success toast.
	 */
	protected void mergeFiltersFromFile(String fname, ImportableExportableBlacklist ieb){
		if(!ensurePermissions())
			return;
			
		File f = new File(fname);
		BufferedReader br;
		try { br = new BufferedReader(new FileReader(f)); }
		catch (FileNotFoundException e) {showToast(Xlate.get(BRC_COULD_NOT_READ, fname)); return; }
		
		try {
			ieb.appendFromFile(ca.ems.newConfig, br);
			br.close();
		} catch (IOException e) {showToast(Xlate.get(BRC_COULD_NOT_READ, fname)); return; }
		finally { try { br.close(); } catch(IOException e2) { } }
		
		showToast(Xlate.get(BRC_FILTER_MERGED_FROM_FILE, fname));
	}

	
	/**
	 * Can be called from any thread because the toast is posted to ca's UI thread; a null text
	 * shows nothing.
	 */
	protected void showToast(final CharSequence text) {
		if(text == null)
			return;
		
		ca.runOnUiThread(
			new Runnable() { @Override public void run() { Toast.makeText(ca, text, Toast.LENGTH_LONG).show(); };}
		);
	}

	/** Checks for the storage permission and requests it if missing.
	 * 
	 * @return false only if the permission is still missing after the request;
	 *         true if it is granted or the check could not be performed.
	 */
	protected boolean ensurePermissions() {
		final int ourSDKint = Build.VERSION.SDK_INT;
		// Before Android M, permissions are granted at install, so no runtime check applies.
		if(ourSDKint < Build.VERSION_CODES.M)
			return true;
		
		try {
			if(ActivityCompat.checkSelfPermission(ca, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				==    PackageManager.PERMISSION_GRANTED)
			{
				return true;
			}
			else {
				// The request is answered asynchronously; the check that follows sees the state at
				// this moment, not the user's answer.
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
				return (ActivityCompat.checkSelfPermission(ca, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			}
		} catch(IllegalStateException ise) {
			return true;
		}
	}

	/**
	 * Hook called at the start of onCreateView; empty here.
	 */
	void init(){
	}
	
		/**
		 * Base of every button listener: onClick highlights the button at once, then posts to the
		 * main looper, with a 1 ms delay, a task that runs the subclass's run() and then removes
		 * the highlight. The action therefore runs in a later main-loop message than the click,
		 * after the highlight is applied.
		 */
		abstract class HighlightingOnClickListener implements View.OnClickListener, Runnable {
			@Override public void onClick(final View v) {
				highlightButton(v);
				Handler h = new Handler(Looper.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override public void run() {
						HighlightingOnClickListener.this.run();
						lowlightButton(v);
					}
				}, 1L);
			}
		}

		/**
		 * Each subclass maps one button to one action; the DNS and IP variants pass
		 * ca.ems.dns_blacklist or ca.ems.ip_blacklist.
		 */
		class OclSaveConfig extends HighlightingOnClickListener {
			@Override public void run() { saveConfigToFile();}
		}
		
		class OclSaveDnsFilters extends HighlightingOnClickListener {
			@Override public void run() { saveFiltersToFile(ca.ems.dns_blacklist);}
		}

		class OclSaveIpFilters extends HighlightingOnClickListener {
			@Override public void run() { saveFiltersToFile(ca.ems.ip_blacklist);}
		}

		class OclLoadConfig extends HighlightingOnClickListener {
			@Override public void run() { loadConfigFromFile();}
		}

		class OclMergeDnsFilters extends HighlightingOnClickListener {
			@Override public void run() { mergeFiltersFromFile(ca.ems.dns_blacklist);}
		}

		class OclMergeIpFilters extends HighlightingOnClickListener {
			@Override public void run() { mergeFiltersFromFile(ca.ems.ip_blacklist);}
		}
		
}
