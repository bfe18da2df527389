/*
 * Keeps the pending TimeOuterContainers in an ArrayList sorted ascending by compareTo, placed by
 * binary search. The daemon thread started by init waits on the list's monitor until the front
 * element's `when` (a System.nanoTime value) is reached. It then removes that element and calls
 * its TimeOuter's fire outside the lock. addToSchedule, removeFromSchedule and getList all take
 * the same monitor. They raise the caller's priority to maximum while doing so and restore it
 * afterwards.
 */
package de.priritor;

import java.util.ArrayList;

/**
 * Concurrent safe but slower array handling
 *
 */
class TimeOuterScheduleArrayList implements TimeOuterSchedule, java.lang.Runnable {
	private static final int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;
	private static final long MAX_WAIT_TIME = 60000000000l; //60s
	private static final boolean WORKAROUND_FAILING_BINARY_SEARCH = false;
	private static final boolean WTF = false;

	private Thread timer;
	private final ArrayList<TimeOuterContainer> schedule = new ArrayList<>();

	public void addToSchedule(final TimeOuterContainer newToc) {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);
		synchronized (schedule) {
			// An element comparing equal to an existing one gets that element's index and is
			// inserted in front of it.
			int pos = _findPos(newToc); // new container

			final int mx = schedule.size() - 1;
			if (pos == mx && newToc.compareTo(schedule.get(mx)) > 0)
				pos++;

			schedule.add(pos, newToc);

			// new front element: wake run() so it recomputes its wait time
			if (pos == 0)
				schedule.notify();
		}
		thread.setPriority(oldPrio);
	}

	public void removeFromSchedule(final TimeOuterContainer newToc) {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);
		synchronized (schedule) {
			if (schedule.size() != 0) {
				final int pos = _findPos(newToc);
				// Removal happens only when the element at the search position is equals() to the
				// argument; an empty list or a non-matching element leaves the list unchanged.
				if (pos < schedule.size() && newToc.equals(schedule.get(pos)))
					schedule.remove(pos);
			}
		}
		thread.setPriority(oldPrio);
	}

	// binary search; returns the index of an equal element or the insertion point
	private int _findPos(final TimeOuterContainer newToc) {
		int imin = 0;
		int imax = schedule.size() - 1;
		int i;
		int icompare;
		while (imin <= imax) {
			i = imin + (imax - imin) / 2;

			icompare = newToc.compareTo(schedule.get(i));
			if (icompare < 0)
				imax = i - 1;
			else if (icompare > 0)
				imin = i + 1;
			else
				return i;
		}

		return imin;
	}

	public ArrayList<TimeOuterContainer> getList() {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);
		ArrayList<TimeOuterContainer> ret;
		synchronized (schedule) {
			ret = new ArrayList<>(schedule);
		}
		thread.setPriority(oldPrio);
		return ret;
	}

	public int size() {
		synchronized (schedule) {
			return schedule.size();
		}
	}

	public void init() {
		if (timer != null) {
			System.out.println("I said only call this once, you stupid moron!");
			return;
		}
		timer = new Thread(this);
		timer.setName("TimeOuterScheduleArrayList");
		timer.setPriority(Thread.MAX_PRIORITY);
		timer.setDaemon(true);
		timer.start();
	}

	@Override
	public void run() {
		while (true) {
			TimeOuterContainer toc = null;
// wait until oldest timer expires
			synchronized (schedule) {
				while (toc == null) {
					long waitTime;
					if (schedule.size() > 0)
						waitTime = schedule.get(0).when - System.nanoTime();
					else
						waitTime = MAX_WAIT_TIME;

					if (waitTime > 0) {
						try {
							// The nanosecond wait is split for Object.wait(ms, nanos): 2,500,000
							// ns becomes wait(2, 500000). An interrupt, a timeout or a notify all
							// lead back to recomputing waitTime.
							schedule.wait(waitTime / 1000000, (int) (waitTime % 1000000));
						} catch (final InterruptedException ie) {
						}
					} else {
						// The front is checked again under the lock because it may have been
						// removed or replaced since waitTime was computed.
						if (schedule.size() > 0 && schedule.get(0).when <= System.nanoTime())
							toc = schedule.remove(0);
					}
				}
			}
			// Firing happens outside the synchronized block, so other threads can add and remove
			// entries while the callback runs.
			toc.t.fire(toc);
		}
	}

	@Override
	public String status() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TIMEOUTER status: ").append(schedule.size()).append(" tasks");
		return sb.toString();
	}
}
