package de.priritor;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adds a timer thread pool executor to create a threded timer version
 *
 */
public class TimeOuterFirer implements Runnable {
	public static final int DEFAULT_CORE_POOL_SIZE = 20;
	public static final int DEFAULT_EXCESS_KEEPALIVE = 3000;
	public static final boolean DEFAULT_ALLOW_CORE_THREAD_TIMEOUT = true;
	public static final int DEFAULT_MAX_POOL_SIZE = 3000;
	/**
	 * In nanoseconds: 60 * 10^9 ns = 60 s, compared against differences of System.nanoTime.
	 */
	public static final long LONGRUNNING = 60000000000l; // 1min

	protected static int backlogUseCounter; // number of times backlog queue was utilised
	protected static int initialMaximumPoolSize;

	/**
	 * A cached pool; init() later sets core size, keepalive and maximum. Tasks the pool rejects go
	 * to the backlog.
	 */
	protected static final ThreadPoolExecutor tp =
			(ThreadPoolExecutor) Executors.newCachedThreadPool();
	/**
	 * Tasks currently inside run(), keyed by hex id. An entry exists only between the start and
	 * the end of run().
	 */
	protected static final java.util.concurrent.ConcurrentHashMap<String, TimeOuterFirer> running =
			new java.util.concurrent.ConcurrentHashMap<>();
	private static final AtomicInteger idcnt = new AtomicInteger();
	protected static volatile boolean doStats = false;
	/**
	 * Tasks rejected by the pool wait here. Its own monitor guards wait/notify with the backlog
	 * thread.
	 */
	private static final Queue<Runnable> backlog = new java.util.concurrent.LinkedBlockingQueue<>();

	static {
		// hands rejected tasks from the backlog back to the pool
		final Thread t2 = new Thread(new Runnable() {
			@Override
			public void run() {
				Runnable r;
				// Waits while the backlog is empty, then resubmits one task per pass. The 1 ms
				// sleep limits how fast a rejecting pool is retried.
				while (true) {
					r = null;
					synchronized (backlog) {
						try {
							if (backlog.isEmpty())
								backlog.wait();

							r = backlog.poll();
						} catch (final InterruptedException ie) {
						}
					}
					if (r != null) {
						try {
							backlogUseCounter++;
							tp.execute(r);
						} catch (final java.util.concurrent.RejectedExecutionException e) {
							// Still rejected: the task goes back to the tail and is retried on a
							// later pass, so backlog order can change.
							synchronized (backlog) {
								backlog.add(r);
							}
						}
					}
					try {
						Thread.sleep(1);
					} catch (final InterruptedException ie) {
					}
				}
			}
		});
		t2.setName("TimeOuterFirer backlog");
		t2.setPriority(Thread.MIN_PRIORITY + 1);
		// Daemon, so this endless loop does not keep the JVM alive.
		t2.setDaemon(true);
		t2.start();
	}

	public static int getBacklogUseCounter() {
		return backlogUseCounter;
	}

	/** This is the runnable object which does the work
	 */
	protected final Runq_Runnable rr; // the listener to be called

	/** optional user'd defined information which is also supplied to listener
	 */
	protected final int hint;

	/** hex id taken from a running counter; key of this task in running
	 */
	protected final String id; // id's are in time order

	protected long runningSince; // to be filled in by Thread when starting up
	protected Thread t; // to be filled in by Thread

	protected TimeOuterFirer(final Runq_Runnable rr, final int hint) {
		this.rr = rr;
		this.hint = hint;
		// Ids come from a shared counter, so they rise with creation order; for example, counter
		// 26 gives id "1a".
		id = Integer.toHexString(idcnt.incrementAndGet());
	}

	/** Initiates the Threadpool with the default core size
	 */
	public static void init() {
		init(DEFAULT_CORE_POOL_SIZE);
	}

	/** Initiates the Threadpool with an core size of initCoreSize
	 *
	 * @param initCoreSize
	 */
	public static void init(final int initCoreSize) {
		init(initCoreSize, DEFAULT_EXCESS_KEEPALIVE);
	}

	/** Initiates the Threadpool with an core size of initCoreSize with a specific KeepAliveTime
	 *
	 * @param initCoreSize
	 * @param keepAliveExcess keepAlive in ms
	 */
	public static void init(final int initCoreSize, final long keepAliveExcess) {
		init(initCoreSize, keepAliveExcess, DEFAULT_ALLOW_CORE_THREAD_TIMEOUT);
	}

	/** Initiates the Threadpool with an core size of initCoreSize with a specific KeepAliveTime
	 *
	 * @param initCoreSize
	 * @param keepAliveExcess keepAlive in ms
	 * @param allowCoreThreadTimeOut
	 */
	public static void init(final int initCoreSize, final long keepAliveExcess, final boolean allowCoreThreadTimeOut) {
		init(initCoreSize, keepAliveExcess, allowCoreThreadTimeOut, DEFAULT_MAX_POOL_SIZE);
	}

	/** Initiates the Threadpool with an core size of initCoreSize with a specific KeepAliveTime
	 * @param initCoreSize
	 * @param keepAliveExcess keepAlive in ms
	 * @param allowCoreThreadTimeOut
	 * @param initialMaximumPoolSize max pool size
	 */
	public static void init(final int initCoreSize, final long keepAliveExcess, final boolean allowCoreThreadTimeOut, final int initialMaximumPoolSize) {
		tp.setCorePoolSize(initCoreSize);
		tp.setKeepAliveTime(keepAliveExcess, TimeUnit.MILLISECONDS);
		tp.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
		TimeOuterFirer.initialMaximumPoolSize = initialMaximumPoolSize;
		// Integer.MAX_VALUE keeps the pool's current maximum unchanged.
		if (initialMaximumPoolSize < Integer.MAX_VALUE)
			tp.setMaximumPoolSize(initialMaximumPoolSize);
	}

	public static void setMaxPoolSize(final int initialMaximumPoolSize) {
		tp.setMaximumPoolSize(initialMaximumPoolSize);
	}

	public static int getMaxPoolSize() {
		return tp.getMaximumPoolSize();
	}

	public static int getCurrentlyRunning() {
		return tp.getActiveCount();
	}

	public static int getBacklogSize() {
		synchronized (backlog) {
			return backlog.size();
		}
	}

	public static int getInitialMaxPoolSize() {
		return initialMaximumPoolSize;
	}

	/** Runs the listener in the pool; if the pool rejects it, it goes to the backlog
	 *
	 * @param rr The listener to call back
	 * @param hint custom information for callback
	 * @return false if the task was put into the backlog
	 */
	public static boolean fire(final Runq_Runnable rr, final int hint) {
		// Counted at submission, including tasks that end up in the backlog.
		if (doStats)
			doStatistics(rr, hint);

		final TimeOuterFirer pi = new TimeOuterFirer(rr, hint);

		try {
			tp.execute(pi);
			return true;
		} catch (final java.util.concurrent.RejectedExecutionException e) {
			// Notifies while holding the lock so the backlog thread waiting in wait() wakes up.
			synchronized (backlog) {
				backlog.add(pi);
				backlog.notify();
			}
			return false;
		}
	}

	/**
	 * convenience, uses hint 0
	 *
	 * @param rr
	 */
	public static boolean fire(final Runq_Runnable rr) {
		return fire(rr, 0);
	}

	/**
	 * for backlogging Runnables
	 *
	 * @param rr
	 */
	public static boolean fire(final Runnable rr) {
		try {
			tp.execute(rr);
			return true;
		} catch (final java.util.concurrent.RejectedExecutionException e) {
			synchronized (backlog) {
				backlog.add(rr);
				backlog.notify();
			}
			return false;
		}
	}

	@Override
	public void run() {
		// Start time is set before registering in running, so listings see a filled-in value.
		runningSince = System.nanoTime();

		synchronized (running) {
			running.put(id, this);
		}
		t = Thread.currentThread();

		// Exceptions from the listener are reported and swallowed so the pool thread keeps
		// serving; Errors are not caught here.
		try {
			rr.runq_run(hint);
		} catch (final Exception e) {
			Barfers.barf("Runner", e);
		}

		// Resets the priority in case the listener changed it, since pool threads are reused for
		// other tasks.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		synchronized (running) {
			running.remove(id);
		}
	}

	/**
	 * Retrieves a list of tasks running for at least LONGRUNNING
	 *
	 * @return String
	 */
	public static String showLongRunning() {
		return showRunning(LONGRUNNING);
	}

	/**
	 * Retrieves a list of all running tasks
	 *
	 * @return String
	 */
	public static String showRunning() {
		return showRunning(0l);
	}

	/**
	 * Get listing of tasks that have been running for at least specified time (or everything)
	 *
	 * @param howLong time running
	 * @return list of running tasks and time running
	 */
	public static String showRunning(final long howLong) {
		final StringBuilder sb = new StringBuilder(1024);
		final long currentTime = System.nanoTime();

		synchronized (running) {
			// XXX should sort this
			for (final Map.Entry<String, TimeOuterFirer> me : running.entrySet()) {
				final TimeOuterFirer tof = me.getValue();
				// howLong 0 lists every task; otherwise only tasks running at least howLong ns.
				if (howLong != 0 && currentTime - tof.runningSince < howLong)
					continue;

				tof.toString(currentTime, sb);
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(128);
		toString(System.nanoTime(), sb);
		return sb.toString();
	}

	public void toString(final long currentTime, final StringBuilder sb) {
		sb.append(Misc.stringformatter(id, 8));
		sb.append(' ');
		// Elapsed nanoseconds become whole seconds: 2,500,000,000 ns shows as 2s.
		sb.append(Misc.numberformatter((currentTime - runningSince) / 1000000000l, 5));
		sb.append("s ");
		sb.append(hint);
		sb.append(' ');
		final String name = rr.runq_getName();
		if (name != null)
			sb.append(name);
		else
			sb.append(rr.toString());
	}

	/**
	 * interrupt the TimeOuterFirer task that found without caring about anybody else doing it
	 * first. works only with TF type tasks
	 *
	 * @param id
	 */
	public static boolean interrupt(final String id) {
		TimeOuterFirer i = null;

		synchronized (running) {
			i = running.get(id);
		}

		if (i != null)
			return i.interrupt(); // competition!!
		else
			return false;
	}

	/**
	 * interrupt the TimeOuterFirer task that found without caring about anybody else doing it
	 * first. works only with TF type tasks
	 *
	 * @param id
	 */
	public static boolean interrupt(final int id) {
		return interrupt(Integer.toHexString(id));
	}

	/**
	 * interrupt the running task; interrupt happens asynchronesly, expect some stack entries
	 * after return from rr.run()
	 */
	public boolean interrupt() {
		try {
			// t is set only once run() has started; before that, nothing is interrupted and false
			// is returned.
			if (t != null) {
				t.interrupt();
				return true;
			}
		} catch (final NullPointerException e) {
		}
		return false;
	}

	/**
	 * return the stack trace of the running TimeOuterFirer task with the given id
	 *
	 * @param id
	 */
	public static String threadStackTrace(final String id) {
		TimeOuterFirer i = null;

		synchronized (running) {
			i = running.get(id);
		}

		if (i != null)
			return threadStackTrace(i);
		else
			return "no such TimeOuterFirer: " + id;
	}

	public static String threadStackTrace(final TimeOuterFirer tf) {
		// A NullPointerException here is reported as the task's thread having gone away.
		try {
			return ThreadManagement.threadStackTrace(tf.t);
		} catch (final NullPointerException e) {
			return "thread in TimeOuterFirer went away: " + tf.id;
		}
	}

	public static String threadStackTrace() {
		final StringBuilder sb = new StringBuilder(4096);
		for (final Map.Entry<String, TimeOuterFirer> me : running.entrySet())
			sb.append(threadStackTrace(me.getValue()));
		return sb.toString();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// statistics code
	// -----------------------------------------------------------------------------------------------------------------

	/** count the call in CallStatistics; may be called from outside if desired, e.g. non TF's
	 */
	public static void doStatistics(final Runq_Runnable run, final int hint) {
		final StringBuilder sb = new StringBuilder(64);

		if (run instanceof TimeOuter) {
			sb.append("TO ");
			sb.append(((TimeOuter) run).desc());
		} else {
			sb.append("TOF ");
			String name = run.runq_getName();
			if (name == null)
				name = run.getClass().getName();
			else {
				final int ix = name.indexOf("=");
				// For example, "job=42" is counted as "job", so names differing only after '='
				// share one counter.
				if (ix > 0) // keep only the part before the first '='
					name = name.substring(0, ix);
			}

			sb.append(name);
			sb.append('(');
			sb.append(hint);
			sb.append(')');
		}

		CallStatistics.factory(sb.toString()).count();
	}

	/** turn on/off of the statistics for all TimerFactories
	 */
	public static void setStatsEnable(final boolean enable) {
		doStats = enable;
	}

	/** return true if statistics are collected
	 */
	public static boolean getStatsEnable() {
		return doStats;
	}

	public static int getPoolSize() {
		return tp.getPoolSize();
	}

	public static int getCreated() {
		return tp.getLargestPoolSize();
	}

	public static int getDestroyed() {
		// Peak size minus current size: a peak of 30 with 12 threads now gives 18.
		return tp.getLargestPoolSize() - tp.getPoolSize();
	}

	public static int getAlive() {
		return tp.getPoolSize();
	}

	public static int getRunning() {
		return tp.getActiveCount();
	}

	public static int getReaped() {
		return 0;
	}

	public static void reap(final int n) {
	}

	public static boolean reap() {
		return false;
	}

	public static void reapAll() {
	}
}
