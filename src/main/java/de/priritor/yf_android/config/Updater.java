package de.priritor.yf_android.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps views to refresh when its data changes. They are held weakly, since pager pages are never
 * destroyed, and refreshed on the UI thread, as changes may come from any thread.
 */
public class Updater {

	protected final BaseActivity ba;
	final List<WeakReference<Updateable>> updateables = new ArrayList<WeakReference<Updateable>>();

	public Updater(final BaseActivity ba) {
		this.ba = ba;
	}

	/**
	 * Drops the entries of u and of collected views; returns the remaining views.
	 */
	List<Updateable> remove(final Updateable u) {
		final List<Updateable> live = new ArrayList<Updateable>();
		synchronized (updateables) {
			final Iterator<WeakReference<Updateable>> iter = updateables.iterator();
			while (iter.hasNext()) {
				final Updateable x = iter.next().get();
				if (x == null || x == u)
					iter.remove();
				else
					live.add(x);
			}
		}
		return live;
	}

	public void registerUpdateable(final Updateable u) {
		synchronized (updateables) {
			remove(u);
			updateables.add(new WeakReference<Updateable>(u));
		}
	}

	public void unregisterUpdateable(final Updateable u, final boolean stopWhenEmpty) {
		if (remove(u).isEmpty() && stopWhenEmpty)
			stop();
	}

	public void stop() {
	}

	public void updateUpdateables() {
		for (final Updateable u : remove(null)) {
			ba.runOnUiThread(new Runnable() {
				@Override public void run() {
					u.update();
				}
			});
		}
	}
}
