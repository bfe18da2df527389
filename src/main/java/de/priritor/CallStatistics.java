package de.priritor;

import java.util.HashMap;

/**
 * Maintains statistics about events.
 * Statistics are made available for a specific name (identifying the type of event).
 * The implementation uses a (hard-coded) ring buffer which is used to keep the last events (timestamps).  The average is calculated by counting
 * the events of this ring buffer.
 */
public class CallStatistics {
    // specifies how many timestamps are kept around in memory.
    static final int RESOLUTION = 1000;

    /**
     * Global registry keyed by event name; reads and writes are meant to go through the cs lock.
     */
    static final HashMap<String, CallStatistics> cs = new HashMap<String, CallStatistics>(0);

    /**
     * Returns a counted object for collecting statistics.  If there is already an instance available then this one is re-used (as the counters are global).
     *
     * @param name name identifying the type of event
     * @return counter
     */
    public static CallStatistics factory(String name) {
        // A lookup and an insert under one lock, so concurrent callers with the same name get the
        // same instance.
        synchronized (cs) {
            CallStatistics r = cs.get(name);
            if (r == null) {
                r = new CallStatistics(name);
                cs.put(name, r);
            }
            return r;
        }
    }

    String name;
    int inptr;
    long[] times; // ring buffer of the last RESOLUTION timestamps
    long calls;

    // Constructor only for instance re-use
    protected CallStatistics(String name) {
        this.name = name;
        times = new long[RESOLUTION];
    }

    /**
     * Signal that an event has occurred.
     */
    public synchronized void count() {
        // Overwrites the oldest timestamp once RESOLUTION events have been recorded.
        times[inptr++] = System.currentTimeMillis();
        if (inptr >= RESOLUTION) inptr = 0;
        calls++;
    }

    /**
     * Return the overall number of counted events.
     *
     * @return number of calls total
     */
    public synchronized long calls() {
        return calls;
    }

    /**
     * Calculates the average events per seconds.  Note that the window from which the average is calculated is determined by
     * a ring buffer (timestamps).  This buffer contains the most recent timestamps but if too few events have occurred then
     * the buffer is only partly filled.
     *
     * @param untilNow use until <i>now</i> as end of the window to count (alternatively the timestamp saved for the last event is used)
     * @return calls per seconds, or -1 if fewer than two events were counted
     */
    public double callsPerSecond(boolean untilNow) {
        synchronized (this) {
            // Fewer than two events give no time span to divide by.
            if (calls < 2) return -1;
            int r1 = 0;
            int r2 = inptr;
            // Once the ring has wrapped, the oldest entry is at inptr and all RESOLUTION slots
            // count. Before that, slots 0..inptr-1 are used.
            if (calls >= times.length) {
                r1 = inptr;
                r2 = times.length;
            }
            // The newest stamp is just before inptr, wrapping to the last slot when inptr is 0.
            long ts2 = untilNow ? System.currentTimeMillis() : (inptr != 0 ? times[inptr - 1] : times[times.length - 1]);
            long ts1 = times[r1];
            // Events counted over a span in milliseconds. For example, 1000 events in 2000 ms give
            // 500.0. If all stamps share one millisecond, the result is infinite.
            return (r2 * 1000.) / (ts2 - ts1);
        }
    }

    /**
     * Prints the counters (name, overall calls, persecond and persecond until now).
     *
     * @return formatted string
     */
    @Override
    public String toString() {
        return Misc.stringformatter(name, 50) + " " + Misc.numberformatter(calls(), 6, "-", null) + " " + Misc.floatformatter(callsPerSecond(false), 8, 2) + " " + Misc.floatformatter(
                callsPerSecond(true), 8, 2);
    }

    /**
     * Prints all counters sorted by name.
     *
     * @return formatted string
     */
    public static String printStats() {
        // isEmpty is read outside the cs lock.
        if (cs.isEmpty()) return "no statistics collected so far\n";
        StringBuilder sb = new StringBuilder();
        synchronized (cs) {
            // sort
            int sz = cs.size();
            String[] arr = new String[sz];
            cs.keySet().toArray(arr);
            // Simple exchange sort by name, quadratic in the number of counters.
            for (int i = 0; i < sz - 1; i++) {
                for (int j = i; j < sz; j++) {
                    if (arr[i].compareTo(arr[j]) > 0) {
                        String t = arr[i];
                        arr[i] = arr[j];
                        arr[j] = t;
                    }
                }
            }
            for (int i = 0; i < sz; i++) {
                String el = arr[i];
                sb.append("   ").append(cs.get(el).toString() + '\n');
            }
        }
        return sb.toString();
    }

}
