/*
 * Runs the same schedule as a TreeSet ordered by compareTo, with one daemon thread started by
 * init. That thread sleeps on the set's monitor until the first element is due, removes it, and
 * calls its TimeOuter's fire outside the lock. The add, remove and copy methods share that monitor
 * and run the caller at maximum priority for the duration. Because it is a TreeSet, an element
 * comparing equal to one already present is not added.
 */
package de.priritor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Main runner thread that manages the schedule.
 *
 * This one uses an TreeSet, which is faster than TimeOuterSchedule.TimeOuterScheduleArrayList on desktop
 *
 */
class TimeOuterScheduleTreeSet implements TimeOuterSchedule, java.lang.Runnable {
	private static final int PRIORITY_WHILE_SCHEDULING = Thread.MAX_PRIORITY;
	private static final long MAX_WAIT_TIME = 60000000000l; //60s

	private Thread timer; // single instance of this class
	private final TreeSet<TimeOuterContainer> schedule = new TreeSet<>();

	@Override
	public void addToSchedule(final TimeOuterContainer newToc) {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);

		synchronized (schedule) {
			schedule.add(newToc);
			// The identity test succeeds only if this very object became the front; an add
			// rejected as a duplicate does not notify.
			if (schedule.first() == newToc) // run() might pick up wrong number as front if we notify after unlock
				schedule.notify();
		}
		thread.setPriority(oldPrio);
	}

	@Override
	public void removeFromSchedule(final TimeOuterContainer newToc) {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);
		synchronized (schedule) {
			schedule.remove(newToc);
			// notify is pointless
		}
		thread.setPriority(oldPrio);
	}

	@Override
	public List<TimeOuterContainer> getList() {
		final Thread thread = Thread.currentThread();
		final int oldPrio = thread.getPriority();
		thread.setPriority(PRIORITY_WHILE_SCHEDULING);
		ArrayList<TimeOuterContainer> ret;
		synchronized (schedule) {
			ret = new ArrayList<>(schedule.size());
			ret.addAll(schedule);
		}
		thread.setPriority(oldPrio);
		return ret;
	}

	@Override
	public int size() {
		synchronized (schedule) {
			return schedule.size();
		}
	}

	@Override
	public void init() {
		if (timer != null) {
			System.out.println("I said only call this once, you stupid moron!");
			return;
		}
		timer = new Thread(this);
		timer.setName("TimeOuterScheduleTreeSet");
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
				while (true) { // loop until the front element is due
					long waitTime = MAX_WAIT_TIME;
					if (schedule.size() > 0) {
						final long frontWait = schedule.first().when - System.nanoTime();
						// The wait is capped at MAX_WAIT_TIME. If the front is due in 90s, the
						// thread waits 60s, finds the front not yet due, and loops to wait the
						// remaining 30s.
						if (frontWait < MAX_WAIT_TIME)
							waitTime = frontWait;
					}

					if (waitTime > 0) {
						try {
							schedule.wait(waitTime / 1000000, (int) (waitTime % 1000000));
						} catch (final InterruptedException ie) {
						}
					}

					// The front is polled and put back if not yet due. This covers timeouts,
					// spurious wakeups, notifies from addToSchedule and removals made during the
					// wait; an empty set simply loops.
					if (schedule.size() > 0) {
						toc = schedule.pollFirst();
						if (toc.when <= System.nanoTime())
							break;
						schedule.add(toc);
					}
				}
			}
			toc.t.fire(toc);
		}
	}

	/** returns schedule status
	 *
	 */
	@Override
	public String status() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TIMEOUTER status: ").append(schedule.size()).append(" tasks");
		return sb.toString();
	}

}
