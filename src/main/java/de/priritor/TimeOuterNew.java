package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeOuterNew implements TimeOuter, Runnable
{
	// so the total delay can be max 60 seconds (excluding how long processing actually takes)
	// this is to handle system clock advancements, it shortens the sleep time, but we'll always
	// get to the real time, eventually.. at least according to System.currentTimeMillis()
	protected final static long			MAX_DELAY       = 60 * 1000;
	protected final static long			MIN_DELAY       = 0;
	protected final static int				PRIO_TIMER      = Thread.MAX_PRIORITY - 1;
	protected static Thread					timer           = null;
	protected final static ConcurrentSkipListSet<TimeOuterNewContainer> schedule
	         = new ConcurrentSkipListSet<TimeOuterNewContainer>();
	protected final static Object			sleeper         = new Object();
	private static boolean					wakeup          = false;
	protected int							periodic;
	protected int							autoreschedule;
	protected int							precision;
	protected final String					t_name;
	protected TimeOutable					t_caller;
	protected Socket						socket;
	protected DatagramSocket				datagramsocket;
	protected TimeOuterNewContainer			container;
	protected long							oldWhenNext;
	protected long							newWhenNext;

	static
	{
		startTimer();
		if (OsArchHelper.android)
			TimeOuterFirer.init(5);
		else
			TimeOuterFirer.init();
	}

	protected TimeOuterNew(String name)
	{
		if (name != null)
			t_name = name;
		else
			t_name = "";
	}

	protected TimeOuterNew(Socket s)
	{
		this(null, s, null);
	}

	protected TimeOuterNew(Socket s, String name)
	{
		this(null, s, name);
	}

	protected TimeOuterNew(DatagramSocket ds)
	{
		this(ds, (String)null);
	}

	/**
	 * Datagram variants reject null so the instance always has something to close.
	 */
	protected TimeOuterNew(DatagramSocket ds, String name)
	{
		if (ds == null)
			throw new IllegalArgumentException("datagram socket is null");

		datagramsocket = ds;
		t_name = (name == null ? "" : name);
	}

	protected TimeOuterNew(TimeOutable caller)
	{
		this(caller, null, null);
	}

	protected TimeOuterNew(TimeOutable caller, String name)
	{
		this(caller, null, name);
	}

	/**
	 * At least one of caller or socket is required; the name defaults to an empty string.
	 */
	private TimeOuterNew(TimeOutable caller, Socket sock, String name)
	{
		if (caller == null && sock == null) throw new IllegalArgumentException("need at least one non-null argument");

		if (caller != null) t_caller = caller;
		if (sock != null) socket = sock;

		if (name != null)
			t_name = name;
		else
			t_name = "";
	}

	public void init(TimeOutable caller)
	{
		t_caller = caller;
	}

	public void init(Socket sock)
	{
		socket = sock;
	}

	public void init(DatagramSocket dsock)
	{
		datagramsocket = dsock;
	}

	static TimeOuterNew _create(Object what, String name)
	{
		TimeOuterNew ton;
		if (what instanceof TimeOutable)
			ton = new TimeOuterNew((TimeOutable)what, name);
		else if (what instanceof Socket)
			ton = new TimeOuterNew((Socket)what, name);
		else if (what instanceof DatagramSocket)
			ton = new TimeOuterNew((DatagramSocket)what, name);
		else
			throw new IllegalArgumentException("bad argument to TimeOuterNew._create");
		return ton;
	}

	static TimeOuterNew _create(String name)
	{
		return new TimeOuterNew(name);
	}

	public synchronized void setPrecision(int prec)
	{
		precision = prec;
	}

	/**
	 * The three fields are set under the monitor before rescheduling, which takes the monitor
	 * again, so fire() never sees a mixed mode. Precision is reset.
	 */
	public void periodic(int period)
	{
		synchronized (this) {
			periodic = period;
			autoreschedule = 0;
			precision = 0;
		}
		reschedule(period);
	}

	public void autoReschedule(int period)
	{
		synchronized (this) {
			autoreschedule = period;
			periodic = 0;
			precision = 0;
		}
		reschedule(period);
	}

	public synchronized void reschedule(int delay)
	{
		_reschedule(TimeOuterFactory.currentTimeMillis() + delay);
	}

	public void advance(int delay)
	{
		long then = TimeOuterFactory.currentTimeMillis() + delay;
		_advance(then);
	}

	public void advance(long then)
	{
		if (TimeOuterFactory.correct_time_thread != null && then != 0) {
			System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
			try {
				throw new Exception ("stack trace");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_advance(then);
	}

	public void advance_IKnowWhatIAmDoing(long then)
	{
		_advance(then);
	}

	protected synchronized void _advance(long then)
	{
		// Only moves the timeout earlier; an unscheduled timer is always scheduled. A zero "then"
		// reaches _reschedule only when nothing is queued.
		if (container == null || then < container.when) {
			_reschedule(then);
		}
	}

	public void pushback(int delay)
	{
		long then = TimeOuterFactory.currentTimeMillis() + delay;
		_pushback(then);
	}

	public void pushback(long then)
	{
		if (TimeOuterFactory.correct_time_thread != null && then != 0) {
			System.out.println("DEPRECATED call to TimeOuter.advance(long then) with clock skew correction running");
			try {
				throw new Exception ("stack trace");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_pushback(then);
	}

	protected synchronized void _pushback(long then)
	{
		// Only moves the timeout later; a zero "then" never passes the comparison while queued.
		if (container == null || then > container.when) {
			_reschedule(then);
		}
	}

	public void reschedule(long next)
	{
		if (TimeOuterFactory.correct_time_thread != null && next != 0) {
			System.out.println("DEPRECATED call to TimeOuter.reschedule(long then) with clock skew correction running");
			try {
				throw new Exception ("stack trace");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		synchronized (this) {
			_reschedule(next);
		}
	}

	/**
	 * Callers must hold this object's monitor. A zero "when" cancels: any queued container is
	 * removed and nothing new is added. With precision set, a time that rounds down to the same
	 * value as the current container's time is ignored; e.g. precision 1000 and when 12345 give 12000.
	 */
	protected void _reschedule(long when)
	{
		if (precision != 0 && when != 0 && container != null) {
			long newwhen = (when / precision) * precision;
			if (newwhen == (container.when / precision) * precision) return;
		}
		// Cancelling while nothing is queued still clears both repeat modes, so a timer fired but
		// not yet rerun will not requeue itself.
		if (when == 0 && container == null) {
			autoreschedule = 0;
			periodic = 0;
		} else {
			if (container != null) {
				schedule.remove(container);
				container = null;
			}
			// A fresh container with a new id is always created, so the timer thread can tell a
			// stale polled container from the current one by identity.
			if (when != 0) {
				container = new TimeOuterNewContainer(when, this);
				schedule.add(container);
				TimeOuterNewContainer first = null;
				try {
					first = schedule.first();
				} catch (NoSuchElementException ex) {
					// nope, we'll get it anyway!
				}
				// because we may miss it being the first if someone is adding tasks left and right
				// we luckily have the newly created one instance in "container"
				if (first != null && first == container) {
					synchronized (sleeper) { wakeup = true; sleeper.notify(); }
				}
			}
		}
	}

	synchronized public boolean scheduled()
	{
		return (container != null);
	}

	synchronized public int scheduledIn()
	{
		// Returns Integer.MAX_VALUE when unscheduled; the cast truncates differences beyond the
		// int range and is negative when overdue.
		return (container == null ? Integer.MAX_VALUE : (int)(container.when -TimeOuterFactory.currentTimeMillis()));
	}

	synchronized public long scheduledAt()
	{
		return (container != null ? container.when : 0);
	}

	synchronized public void cancel()
	{
		autoreschedule = 0;
		periodic = 0;
		precision = 0;
		_reschedule(0);
	}

	// intended use: while in timeout(t), call stopPeriodic() on t, check if anything needs to be done, then call reschedule(...) again
	public synchronized void stopPeriodic()
	{
		periodic = 0;
	}

	// same as above, but for autoReschedule-mode
	public synchronized void stopAutoReschedule()
	{
		autoreschedule = 0;
	}

	// clear the container & set old / new "when" - done by timer thread before adding to Firer.
	// this is done with the monitor of this object held by the timer thread.
	private void fire()
	{
		// if object is fired, remember oldWhen.
		// if userspace decides on a periodic timer, reschedule old when+periodic
		oldWhenNext = container.when;
		container = null;
		if (periodic != 0)
			newWhenNext = oldWhenNext + periodic;
		TimeOuterFirer.fire(this);
	}

	/**
	 * Runs on the firer after fire(). Sockets are closed before the callback, and close errors are
	 * ignored so the callback still runs.
	 */
	public void run() {
		if (socket != null)
			try
		{
				socket.close();
		} catch (IOException ex)
		{
		} 
		if (datagramsocket != null)
			try
		{
			datagramsocket.close();
		} catch (Exception ex)
		{
		}
		if (t_caller != null)
			try
		{
			t_caller.timeout(this);
		} catch (Exception ex)
		{
			System.out.println("TimeOuter " + t_name + " caught Exception:");
			// if this end here, something bad has happened, so print a stack trace.. :-(
			ex.printStackTrace();
		};
		// Rescheduling happens after the callback, so a stopPeriodic() or stopAutoReschedule()
		// made inside timeout() prevents the repeat.
		synchronized (this)
		{
			if (autoreschedule != 0) {
				// use pre-fire set "oldWhenNext"
				long now = TimeOuterFactory.currentTimeMillis();
				long l_when = oldWhenNext + autoreschedule;
				// If the next slot already lies in the past, the timer fires at once instead of at
				// the missed time; e.g. old 1000, period 500, now 2000 gives 2000.
				if (l_when - now > 0)
					_reschedule(l_when);
				else
					_reschedule(now);
			}
			// newWhenNext is never cleared, so a value from an earlier periodic run can still be
			// used here.
			if (periodic != 0 && newWhenNext != 0)
				_reschedule(newWhenNext);
		}
	}

	private static void timerProcess() {
		long delay;
		for (;;) {
			delay = MAX_DELAY;
			synchronized (sleeper) { wakeup = false; }
			// The earliest container is removed first and re-added if not yet due; a removed
			// container that is due but no longer matches its owner's current container was
			// rescheduled or cancelled meanwhile and is dropped without firing.
			TimeOuterNewContainer tc = schedule.pollFirst();
			if (tc != null) {
				long now = TimeOuterFactory.currentTimeMillis();
				if (tc.when <= now) {
					// don't fire yet, first push the timeoutable onto the pending list, so he will be fired in order of expiration / schedule"ing".
					TimeOuterNew t = tc.to;
					// The owner's monitor is held so no reschedule or cancel can swap the
					// container between the identity check and fire().
					synchronized (t) { // don't allow anyone to reschedule the entry while handing it to the firer
						if (t.container == tc) {
							// container is fired within a synchronized(t), so it can't be rescheduled, scheduled etc. from outside meanwhile
							t.fire();
						}
						// After a fired entry the loop polls again at once, so several due entries
						// are handed over without sleeping.
						delay = 0;
					}
				} else {
					schedule.add(tc);
					delay = tc.when - now;
					// Capping the wait means a forward jump of the system clock is noticed within
					// at most MAX_DELAY; e.g. an entry due in 5 minutes is checked again after 60
					// seconds.
					if (delay > MAX_DELAY) delay = MAX_DELAY;
				}
			}
			// A notify from _reschedule wakes this wait early when a new entry becomes the
			// earliest; spurious or interrupted wakeups just rerun the loop.
			if (delay > 0) synchronized (sleeper) {
				try
					{ if (!wakeup) sleeper.wait(delay); }
				catch (InterruptedException iex) { }
			}
		}
	}

	static void startTimer()
	{
		timer = new Thread(new Runnable() { public void run() {
			try
			{
				timerProcess();
			} catch (Exception e)
			{
				Barfers.barf("TimeOuter.timerProcess", e);
			}
		}});
		timer.setName("TimeOuter");
		timer.setDaemon(true);
		timer.setPriority(PRIO_TIMER);
		timer.start();
	}
	
	public String toString()
	{
		return toString(TimeOuterFactory.currentTimeMillis());
	}
	
	protected String toString(long now)
	{
		String name = t_name;
	
		if (name == null) name = "";
		long wn = 0;
		synchronized (this)
		{
			if (container != null) wn = container.when;
		}
	
		StringBuilder sb = new StringBuilder(128);
		sb.append('"'); sb.append(name); sb.append('"');
		// Pads names to 30 characters so listing columns line up; longer names get no padding.
		int l = 30 - name.length();
		if (l < 0) l = 0;
		sb.append("                              ".substring(0, l));
		sb.append(" when="); sb.append(wn);
		if (wn != 0)
		{
			sb.append(" (in ");
			sb.append(wn - now);
			sb.append(" ms)");
		}
		String type;
		if (socket != null)
			type = "socket_closer";
		else if (datagramsocket != null)
			type = "datagram_socket_closer";
		else
			type = "timeout_caller";
	
		sb.append(" type=");
		sb.append(type);
	
		return sb.toString();
	}
	
	public static String listTimeOuters()
	{
		Map<String, Integer> stat = new TreeMap<String, Integer>();
		StringBuilder sb = new StringBuilder(65536);
		// Iterating the skip-list set is weakly consistent, so the listing may miss or include
		// entries changed meanwhile.
		sb.append("Timer Task: ").append(timer.toString()).append("\r\n");
		int total = 0;
		
		Iterator<TimeOuterNewContainer> i = schedule.iterator();
		long now = TimeOuterFactory.currentTimeMillis();
		while (i.hasNext())
		{
			TimeOuterNewContainer tc = i.next();
			TimeOuterNew t = tc.to;
			sb.append("   ");
			sb.append(t.toString(now));
			sb.append("\r\n");
			Integer cnt = stat.get(t.t_name);
			if (cnt == null) cnt = 1; else cnt = cnt + 1;
			stat.put(t.t_name, cnt);
			total++;
		}
		sb.append("\r\nStatistics:\r\n");
		Iterator<Map.Entry<String, Integer>> ii = stat.entrySet().iterator();
		
		while (ii.hasNext())
		{
			Map.Entry<String, Integer> e = ii.next();
			sb.append(' ');
			sb.append(Misc.numberformatter(e.getValue(), 4));
			sb.append(' ');
			sb.append(e.getKey());
			sb.append("\r\n");
		}
		sb.append("----------\r\nTotal: ");
		sb.append(total);
		sb.append("\r\n");
		return sb.toString();
	}
	
	public static String status()
	{
		StringBuilder sb = new StringBuilder(64);
		sb.append("TIMEOUTER status: ");
		sb.append(schedule.size());
		sb.append(" tasks");
		return sb.toString();
	}

	public synchronized void clear()
	{
		cancel();
		t_caller = null;
		socket = null;
		datagramsocket = null;
	}

	synchronized public String desc()
	{
		return datagramsocket != null ? "DatagramSocket" : socket != null ? "Socket" : t_caller != null ? t_caller.getClass().getName() : "Thread interrupter";
	}

	protected static class TimeOuterNewContainer implements Comparable<TimeOuterNewContainer>
	{
		private static final AtomicInteger cnt = new AtomicInteger();
		final long when;
		final TimeOuterNew to;
		final int id;

		protected TimeOuterNewContainer(long when, TimeOuterNew to)
		{
			super();
			this.when = when;
			this.to = to;
			this.id = cnt.getAndIncrement();
		}
		
		/**
		 * Ties on the due time are broken by creation id, so distinct containers never compare
		 * equal and the set keeps both; equal times fire in scheduling order.
		 */
		public int compareTo(TimeOuterNewContainer other)
		{
			int i = -1;
			if (when < other.when)
				i = -1;
			else if (when > other.when)
				i = 1;
			else if (id < other.id)
				i = -1;
			else if (id > other.id)
				i = 1;
			else
				i = 0;
			return i;
		}
	}
}
