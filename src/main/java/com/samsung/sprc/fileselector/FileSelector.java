package com.samsung.sprc.fileselector;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog (views built in code) to choose a file to save to or to load from: current directory,
 * a filter, the directory's entries, a name field and the Save/Load and Cancel buttons. The
 * listener gets the full path as typed; no extension is added.
 */
public class FileSelector {
	final Context ctx;
	final FileOperation op;
	final OnHandleFileListener listener;
	final Dialog dialog;
	final TextView dirView;
	final Spinner filterSpinner;
	final ListView list;
	final EditText name;
	final ArrayList<File> entries = new ArrayList<File>();
	File dir;

	public FileSelector(Context ctx, FileOperation op, OnHandleFileListener l, String[] fileFilters) {
		this.ctx = ctx;
		this.op = op;
		listener = l;
		String verb = op == FileOperation.SAVE ? "Save" : "Load";
		dialog = new Dialog(ctx);
		dialog.setTitle(verb);
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		dirView = new TextView(ctx);
		ll.addView(dirView);

		filterSpinner = new Spinner(ctx);
		filterSpinner.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item,
				fileFilters == null || fileFilters.length == 0 ? new String[] { FileUtils.FILTER_ALLOW_ALL } : fileFilters));
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				fill(dir);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ll.addView(filterSpinner);

		list = new ListView(ctx);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File f = entries.get(position);
				if (f.isDirectory())
					fill(f);
				else
					name.setText(f.getName());
			}
		});
		ll.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		name = new EditText(ctx);
		name.setSingleLine();
		ll.addView(name);

		LinearLayout buttons = new LinearLayout(ctx);
		Button ok = new Button(ctx);
		ok.setText(verb);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose();
			}
		});
		buttons.addView(ok);
		Button cancel = new Button(ctx);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttons.addView(cancel);
		ll.addView(buttons);
		dialog.setContentView(ll);

		File start = Environment.getExternalStorageDirectory();
		fill(start != null && start.canRead() ? start : new File("/"));
	}

	public void show() {
		dialog.show();
	}

	/** Shows directory d: "../" if it has a parent, then its directories and the files passing the filter. */
	void fill(File d) {
		dir = d;
		dirView.setText(d.getAbsolutePath());
		String filter = (String) filterSpinner.getSelectedItem();
		ArrayList<File> dirs = new ArrayList<File>(), files = new ArrayList<File>();
		File[] fs = d.listFiles();
		if (fs != null)
			for (File f : fs)
				if (FileUtils.accept(f, filter))
					(f.isDirectory() ? dirs : files).add(f);
		Collections.sort(dirs);
		Collections.sort(files);
		entries.clear();
		ArrayList<String> labels = new ArrayList<String>();
		if (d.getParentFile() != null) {
			entries.add(d.getParentFile());
			labels.add("../");
		}
		for (File f : dirs) {
			entries.add(f);
			labels.add(f.getName() + "/");
		}
		for (File f : files) {
			entries.add(f);
			labels.add(f.getName());
		}
		list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, labels));
	}

	void choose() {
		String n = name.getText().toString().trim();
		String path = dir.getAbsolutePath() + "/" + n;
		File f = new File(path);
		if (n.isEmpty() || (op == FileOperation.LOAD ? !(f.isFile() && f.canRead()) : f.exists() && !f.canWrite())) {
			Toast.makeText(ctx, n.isEmpty() ? "No file name" : "Cannot use " + path, Toast.LENGTH_SHORT).show();
			return;
		}
		dialog.dismiss();
		listener.handleFile(path);
	}
}
