package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** The TimeOuter offers timeouts with millisecond and nanosecond precision
 * for callbacks or socket operations.
 */
@SuppressWarnings("JavadocReference")
public class TimeOuter implements Runnable, Comparable<TimeOuter>
{
	/**
	 * Sets up the firing thread pool before any instance can be scheduled, with separate
	 * parameters on Android.
	 */
	static
	{
		if (OsArchHelper.android)
			TimeOuterFirer.init(5, 3000, true, 300);
		else
			TimeOuterFirer.init();
	}

	public TimeOuter(String name)
	{
		if (name != null)
			t_name = name;
		else
			t_name = "(" + instanceNumber + ")";
	}

	public synchronized void init(TimeOutable t)
	{
		t_caller = t;
	}

	public synchronized void init(Socket s)
	{
		socket = s;
	}

	public synchronized void init(DatagramSocket ds)
	{
		datagramsocket = ds;
	}

	/**
	 * With a nonzero precision, a reschedule within that many nanoseconds of the current time is
	 * ignored.
	 */
	public synchronized void setPrecision(int precisionInMs)
	{
		precision = precisionInMs * F_MS;
	}

	public synchronized void setPrecisionNanos(long precisionInNs)
	{
		precision = precisionInNs;
	}

	/** Schedule periodic timeouts. The next timeout is scheduled one period after the
	 * previously scheduled time, even if that time has already passed.
	 * @param period Time Interval that will be used for periodic rescheduling.
	 */
	public synchronized void periodic(int period)
	{
		// Millisecond arguments become nanoseconds; int * long promotes to long, so no int
		// overflow.
		periodic = period * F_MS;
		autoreschedule = 0;
		precision = 0;
		_reschedule(System.nanoTime() + periodic);
	}
	
	/** like periodic() but period is in nanoseconds
	 * @param period Time Interval that will be used for periodic rescheduling.
	 */
	public synchronized void periodicNanos(int period)
	{
		periodic = period;
		autoreschedule = 0;
		precision = 0;
		_reschedule(System.nanoTime() + periodic);
	}

	/** Set a time interval that will be used for auto-rescheduling. If the next time
	 * has already passed, the timeout is scheduled immediately.
	 * @param interval Time Interval that will be used for auto-rescheduling.
	 */
	public synchronized void autoReschedule(int interval)
	{
		periodic = 0;
		autoreschedule = interval * F_MS;
		precision = 0;
		_reschedule(System.nanoTime() + autoreschedule);
	}

	/** like autoreschedule() but interval is in nanoseconds
	 * @param interval Time Interval that will be used for auto-rescheduling.
	 */
	public synchronized void autoRescheduleNanos(long interval)
	{
		periodic = 0;
		autoreschedule = interval;
		precision = 0;
		_reschedule(System.nanoTime() + autoreschedule);
	}

	/** schedule the timeout after the given number of milliseconds
	 * @param timeoutAfterMs timeout after the given number of milliseconds
	 */
	public synchronized void reschedule(int timeoutAfterMs)
	{
		_reschedule(System.nanoTime() + timeoutAfterMs * F_MS);
	}
	
	public synchronized void rescheduleNanos(long timeoutAfterNs)
	{
		_reschedule(System.nanoTime() + timeoutAfterNs);
	}

	/** reschedule the timeout earlier
	 * @param timeoutAfterMs reschedule the timeout earlier
	 */
	public void advance(int timeoutAfterMs)
	{
		_advance(System.nanoTime() + timeoutAfterMs * F_MS);
	}
	
	/** like advance() but time is given in nanoseconds */
	public void advanceNanos(long timeoutAfterNs)
	{
		_advance(System.nanoTime() + timeoutAfterNs);
	}

	/** reschedule the timeout later
	 * @param timeoutAfterMs reschedule the timeout later
	 */
	public void pushback(int timeoutAfterMs)
	{
		_pushback(System.nanoTime() + timeoutAfterMs * F_MS);
	}

	/** like pushback() but time is given in nanoseconds */
	public void pushbackNanos(long timeoutAfterNs)
	{
		_pushback(System.nanoTime() + timeoutAfterNs);
	}

	public synchronized boolean scheduled()
	{
		return container != null;
	}
	
	/** when is this scheduled to fire */
	public synchronized int scheduledIn()
	{
		// MAX_VALUE means not scheduled; a scheduled far time is capped one below to stay
		// distinguishable.
		if (container == null)
			return Integer.MAX_VALUE;

		long delta = container.when - System.nanoTime();

		delta /= F_MS;

		if (delta >= Integer.MAX_VALUE)
			return Integer.MAX_VALUE - 1;
		else
		if (delta < Integer.MIN_VALUE)
			return Integer.MIN_VALUE;
		else
			return (int) delta;
	}

	public synchronized long scheduledInNanos()
	{
		if (container == null)
			return Long.MAX_VALUE;

		return container.when - System.nanoTime();
	}

	/** cancel the scheduled timeout. also cancels periodic rescheduling. */
	public synchronized void cancel()
	{
		periodic = 0;
		autoreschedule = 0;
		precision = 0;
		_reschedule(null);
	}

	/** cancel periodic rescheduling */
	@SuppressWarnings("unused")
	public synchronized void stopPeriodic()
	{
		periodic = 0;
	}

	@SuppressWarnings("unused")
	public synchronized void stopAutoReschedule()
	{
		autoreschedule = 0;
	}

	/** like cancel() but also cancels the TimeOutable */
	@SuppressWarnings("SameParameterValue")
	public synchronized void clear()
	{
		cancel();
		t_caller = null;
		socket = null;
		datagramsocket = null;
	}

	public synchronized String desc()
	{
		if (datagramsocket != null)
			return "DatagramSocket";
		else
		if (socket != null)
			return "Socket";
		else
		if (t_caller != null)
			return t_caller.getClass().getName();
		else
			return "Thread interrupter";
	}

	/**
	 * Caller must hold this lock. null cancels.
	 */
	protected void _reschedule(Long newTime)
	{
		if (precision != 0 && newTime != null && container != null && Math.abs(newTime - container.when) <= precision)
			return;

		if (newTime == null && container == null)			
		{
			// nothing scheduled: only reset the rescheduling intervals
			periodic = 0;
			autoreschedule = 0;
			return;
		}

		if (container != null)
		{
			TimeOuterFactory.schedule.removeFromSchedule(container);
			container = null;
		}

		if (newTime != null)
		{
			container = new TimeOuterContainer(this, newTime);
			TimeOuterFactory.schedule.addToSchedule(container);
		}
	}

	private synchronized void _advance(long newTime)
	{
		if (container == null || newTime < container.when)
			_reschedule(newTime);
	}

	private synchronized void _pushback(long newTime)
	{
		if (container == null || newTime > container.when)
			_reschedule(newTime);
	}
	
	@SuppressWarnings({"FieldCanBeLocal", "RedundantFieldInitialization"})
	final int instanceNumber = instanceCounter.getAndIncrement();
	static final AtomicInteger instanceCounter = new AtomicInteger();

	String t_name;
	TimeOutable t_caller;
	Socket socket;
	long nextScheduled, lastScheduled;
	DatagramSocket datagramsocket;
	long periodic, autoreschedule, precision;
	TimeOuterContainer container;

	/**
	 * Captures the fired time under the lock before handing over, so run() bases the next periodic
	 * time on the scheduled time, not on the actual firing time. A toc that is no longer the
	 * current container was cancelled or rescheduled after the schedule took it, and does not fire.
	 */
	void fire(TimeOuterContainer toc)
	{
		synchronized (this)
		{
			if (container != toc)
				return;
			lastScheduled = toc.when;
			container = null;

			if (periodic != 0)
				nextScheduled = lastScheduled + periodic;
			else
				nextScheduled = 0;
		}

		TimeOuterFirer.fire(this);
	}

	/**
	 * Fields are copied to locals so a concurrent clear() cannot null them between check and use.
	 */
	@Override
	public void run()
	{
		Socket socket = this.socket;
		if (socket != null)
		{
			try { socket.close(); } catch (IOException e) {}
		}

		DatagramSocket datagramsocket = this.datagramsocket;
		if (datagramsocket != null)
		{
			try { datagramsocket.close(); } catch (Exception e) {}
		}

		TimeOutable t_caller = this.t_caller;
		if (t_caller != null)
		{
			try
			{
				t_caller.timeout(this);
			}
			catch (Exception e)
			{
				System.out.println("TimeOuter " + t_name + " caught Exception:");
				e.printStackTrace();
			}
		}

		synchronized (this)
		{
			if (autoreschedule != 0)
			{
				long now = System.nanoTime();
				long newTime = lastScheduled + autoreschedule;

				// Auto-reschedule never schedules in the past: a missed slot fires now instead of
				// in a burst.
				if (newTime - now > 0)
					_reschedule(newTime);
				else
					_reschedule(now);

				lastScheduled = 0;
			}

			if (periodic != 0 && nextScheduled != 0)
			{
				_reschedule(nextScheduled);
				nextScheduled = 0;
			}
		}
	}

	private final static long
		F_MS = 1000000L;

	@Override
	public String toString()
	{
		return toString(System.nanoTime());
	}

	@SuppressWarnings("SameParameterValue")
	public String toString(long now)
	{
		TimeOuterContainer container = this.container;
		return toString(now, container != null ? container.when : 0);
	}

	String toString(long now, long when)
	{
		synchronized (this)
		{
			String name = t_name != null ? t_name : "";
			StringBuilder sb = new StringBuilder(128);
			sb.append('"');
			sb.append(name);
			sb.append('"');
			// Pads the quoted name to 30 characters for column output.
			int blen = 30 - name.length();
			sb.append("                              ".substring(0, blen < 0 ? 0 : blen));

			if (when != 0)
				sb.append(" (in ").append((when - now) / (double)F_MS).append(" ms)");

			String type =
				(socket != null)
				?
					"socket_closer"
				:
					(datagramsocket != null)
					?
						"datagram_socket_closer"
					:
						"timeout_caller";

			return sb.append(" type=").append(type).toString();
		}
	}

	/**
	 * Tie-breaker by creation order, so distinct instances never compare equal.
	 */
	@Override
	public int compareTo(TimeOuter arg)
	{
		if (this == arg)
			return 0;
		else
		if (instanceNumber < arg.instanceNumber)
			return -1;
		else
		if (instanceNumber > arg.instanceNumber)
			return 1;
		else
			return 0;
	}
}
