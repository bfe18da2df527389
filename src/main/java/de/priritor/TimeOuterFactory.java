package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates and contains all the TimeOuters and has a thread to check if one is overdue. It does not create
 * a thread of it's own (one for each TimeOuter). This class only exists for static functions.
 *
 */
public class TimeOuterFactory {
	/**
	 * The single schedule shared by every TimeOuter, chosen once when the class is loaded.
	 */
	static TimeOuterSchedule schedule;

	static {
		// Android uses the ArrayList schedule; every other platform uses the TreeSet schedule.
		if (OsArchHelper.android)
			schedule = new TimeOuterScheduleArrayList();
		else
			schedule = new TimeOuterScheduleTreeSet();
		// Starts the schedule's timer thread. A second init call on the same schedule only prints
		// a message.
		schedule.init();
	}

	/** create and return TimeOuter with name set to the name of parm
	 *
	 * @param name
	 */
	public static TimeOuter create(final String name) {
		return new TimeOuter(name);
	}

	/** return list of TimeOuter objects currently in scheduler
	 *
	 */
	public static String listTimeOuters() {
		final java.util.Map<String, Integer> stats = new java.util.TreeMap<>();

		final StringBuilder sb = new StringBuilder(65536);
		// Works on a copy, so formatting never holds the schedule lock.
		final List<TimeOuterContainer> copy = schedule.getList();
		// One timestamp for all entries, so their remaining times are measured from the same
		// instant.
		final long currentTime = System.nanoTime();
		int cnt = 0;

		for (final TimeOuterContainer toc : copy) {
			sb.append("   ");
			sb.append(toc.t.toString(currentTime, toc.when));
			sb.append("\r\n");

			// Counts entries per name; the TreeMap prints the statistics sorted by name.
			final Integer ti = stats.get(toc.t.t_name);
			if (ti == null)
				stats.put(toc.t.t_name, 1);
			else
				stats.put(toc.t.t_name, ti + 1);

			cnt++;
		}

		sb.append("\r\nStatistics:\r\n");
		for (final Map.Entry<String, Integer> me : stats.entrySet()) {
			sb.append(' ');
			sb.append(Misc.numberformatter(me.getValue(), 4));
			sb.append(' ');
			sb.append(me.getKey());
			sb.append("\r\n");
		}

		// The total is the number of listed entries, not the number of distinct names.
		sb.append("----------\r\nTotal: ").append(cnt).append("\r\n");
		return sb.toString();
	}

	public static String status() {
		return schedule.status();
	}

	/** returns the current wall-clock time
	 */
	@Deprecated // use System.currentTimeMillis()
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
