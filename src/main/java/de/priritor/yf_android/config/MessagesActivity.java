package de.priritor.yf_android.config;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.samsung.sprc.fileselector.FileOperation;
import com.samsung.sprc.fileselector.FileSelector;
import com.samsung.sprc.fileselector.OnHandleFileListener;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.LogBuffer;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The message log screen: hosts FragmentMessages and gives its Clear and Save buttons their work.
 */
public class MessagesActivity extends ConfigActivity {

	FragmentMessages fm;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Nothing is restored: a restored FragmentMessages would read ems before it is bound.
		super.onCreate(null);
	}

	@Override
	public void onConnectedToEMS() {
		setContentView(R.layout.activity_messages);
		fm = new FragmentMessages(this);
		getFragmentManager().beginTransaction().replace(R.id.messages_container, fm).commit();
		getFragmentManager().executePendingTransactions();
		final View v = fm.getView();
		v.findViewById(FragmentMessages.ID_C).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View b) {
				fm.clear();
				fm.invalidate();
			}
		});
		v.findViewById(FragmentMessages.ID_SA).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View b) {
				saveToFile();
			}
		});
	}

	void saveToFile() {
		final OnHandleFileListener listener = new OnHandleFileListener() {
			@Override
			public void handleFile(final String filePath) {
				// The .log suffix is always added, so "x.txt" becomes "x.txt.log".
				final String path = filePath.endsWith(".log") ? filePath : filePath + ".log";
				TimeOuterFirer.fire(new Runnable() {
					@Override public void run() {
						saveToFile(path);
					}
				});
			}
		};
		new FileSelector(this, FileOperation.SAVE, listener, new String[] {".log", "*.*"}).show();
	}

	/**
	 * Writes the whole buffer, ignoring the level filter: a header with the first message's full
	 * date, then per message the seconds since the first and since the previous one, the level and
	 * the text.
	 */
	void saveToFile(final String path) {
		final PrintWriter pw;
		try {
			pw = new PrintWriter(new FileOutputStream(path));
		} catch (final FileNotFoundException ex) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					Toast.makeText(MessagesActivity.this, Xlate.get("MP_CouldNotWrite", path), Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		final Iterator<LogBuffer.LogMessage> i = ems.getLogBuffer().iterator();
		long start = Long.MIN_VALUE;
		long last = 0;
		while (i.hasNext()) {
			final LogBuffer.LogMessage lm = i.next();
			final long when = lm.getTimeStamp();
			if (start == Long.MIN_VALUE) {
				start = last = when;
				pw.println(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH).format(new Date(start)));
			}
			pw.printf("%+8.3f %+8.3f %d %s\n", (when - start) / 1000.0, (when - last) / 1000.0, lm.getLevel(), lm.getMessage());
			last = when;
		}
		pw.close();
	}
}
