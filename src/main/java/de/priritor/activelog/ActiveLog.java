package de.priritor.activelog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A bounded live log (the Block-It log). Watchers are held weakly; a new one first gets every
 * record present. All callbacks go out in order on one thread of the log's own, started on first
 * use, and the watchers of a callback are those registered when it was queued.
 */
public class ActiveLog {
	static final int MAX_RECORDS = 200;

	final ArrayList<LogRecord> records = new ArrayList<LogRecord>();
	final ArrayList<WeakReference<ActiveLogWatcher>> watchers = new ArrayList<WeakReference<ActiveLogWatcher>>();
	ExecutorService notifier;
	int nextKey = 1;

	public synchronized void log(int type, String what, String text) {
		LogRecord lr = new LogRecord(nextKey++, type, what, text);
		records.add(lr);
		post(watchers, lr, true);
		if (records.size() > MAX_RECORDS)
			post(watchers, records.remove(0), false);
	}

	public synchronized void registerWatcher(ActiveLogWatcher w) {
		ArrayList<WeakReference<ActiveLogWatcher>> only = new ArrayList<WeakReference<ActiveLogWatcher>>();
		only.add(new WeakReference<ActiveLogWatcher>(w));
		watchers.add(only.get(0));
		for (LogRecord lr : records)
			post(only, lr, true);
	}

	/** null once the record has left the log */
	public synchronized LogRecord getByKey(int key) {
		for (LogRecord lr : records)
			if (lr.key == key)
				return lr;
		return null;
	}

	/** Empties the log at once; the watchers get removed() for each record. */
	public synchronized void clear() {
		for (LogRecord lr : records)
			post(watchers, lr, false);
		records.clear();
	}

	public synchronized int getLength() {
		return records.size();
	}

	private void post(ArrayList<WeakReference<ActiveLogWatcher>> to, final LogRecord lr, final boolean appended) {
		final ArrayList<ActiveLogWatcher> ws = new ArrayList<ActiveLogWatcher>();
		for (int i = to.size() - 1; i >= 0; i--) {
			ActiveLogWatcher w = to.get(i).get();
			if (w == null)
				to.remove(i);
			else
				ws.add(0, w);
		}
		if (ws.isEmpty())
			return;
		if (notifier == null)
			notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ActiveLog");
					t.setDaemon(true);
					return t;
				}
			});
		notifier.execute(new Runnable() {
			@Override
			public void run() {
				for (ActiveLogWatcher w : ws) {
					if (appended)
						w.appended(lr);
					else
						w.removed(lr);
				}
			}
		});
	}
}
