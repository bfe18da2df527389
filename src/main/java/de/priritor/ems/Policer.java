package de.priritor.ems;

import de.priritor.Misc;

/**
 * Base class for bandwidth policers.
 **/
public abstract class Policer
{
	final static int AVG = 8;

	/** Maximum length of a sleep in ms. */
	final static int MAX_SLEEP = 1000;

	/** The reference bandwidth in bytes per second. */
	final static long REF_BW = 100000L;

	/** The desired RX bandwidth in bytes per second. */
	public volatile int RX_bytesPerSec;

	/** The currently calculated sleep values for RX. */
	volatile int RX_currentSleep;

	/** The current RX rate. */
	public volatile int RX_rate;

	/** The desired TX bandwidth in bytes per second. */
	public volatile int TX_bytesPerSec;

	/** The currently calculated sleep values for TX. */
	volatile int TX_currentSleep;

	/** The current TX rate. */
	public volatile int TX_rate;

	Object RX_currentSleepLock = new Object();

	Object TX_currentSleepLock = new Object();

	/**
	 * Sets the downstream and upstream bandwidths to the given value.
	 * 
	 * @param bytesPerSec
	 *            The bandwidth in bytes per second. 0 means unlimited.
	 * @see calcSleep
	 * @see RX_setBandwidth
	 * @see TX_setBandwidth
	 **/
	public void setBandwidth(int bytesPerSec)
	{
		RX_setBandwidth(bytesPerSec);
		TX_setBandwidth(bytesPerSec);
	}

	/**
	 * Sets the downstream bandwidth to the given value.
	 * 
	 * @param bytesPerSec
	 *            The bandwidth in bytes per second. 0 means unlimited.
	 * @see calcSleep
	 * @see setBandwidth
	 * @see TX_setBandwidth
	 **/
	public void RX_setBandwidth(int bytesPerSec)
	{
		RX_bytesPerSec = bytesPerSec;
	}

	/**
	 * Sets the upstream bandwidth to the given value.
	 * 
	 * @param bytesPerSec
	 *            The bandwidth in bytes per second. 0 means unlimited.
	 * @see calcSleep
	 * @see RX_setBandwidth
	 * @see setBandwidth
	 **/
	public void TX_setBandwidth(int bytesPerSec)
	{
		TX_bytesPerSec = bytesPerSec;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given bandwidth.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see RX_sleep
	 * @see TX_sleep
	 * @see sleepy
	 * @see getSleep
	 * @see RX_getSleep
	 * @see TX_getSleep
	 **/
	public int sleep(int bw) throws InterruptedException
	{
		int tmp = RX_getSleep(bw);
		int tmp2 = TX_getSleep(bw);
		if (tmp > tmp2) tmp2 = tmp;
		if (tmp2 <= 0)
			return 0;
		Thread.sleep(tmp2);
		return tmp2;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given bandwidth. This function is
	 * the same as {@link #sleep(int)}, with the only exception, that is
	 * captures an InterruptedException.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see sleep
	 * @see RX_sleep
	 * @see RX_sleepy
	 * @see TX_sleep
	 * @see TX_sleepy
	 **/
	public int sleepy(int bw)
	{
		int rval = 0;
		try
		{
			rval = sleep(bw);
		}
		catch (InterruptedException ex)
		{
		}
		return rval;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given downstream bandwidth.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see sleep
	 * @see TX_sleep
	 * @see sleepy
	 * @see getSleep
	 * @see RX_getSleep
	 **/
	public int RX_sleep(int bw) throws InterruptedException
	{
		int st = RX_getSleep(bw);
		if (st <= 0)
			return 0;
		Thread.sleep(st);
		return st;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given upstream bandwidth.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see sleep
	 * @see RX_sleep
	 * @see sleepy
	 * @see getSleep
	 * @see TX_getSleep
	 **/
	public int TX_sleep(int bw) throws InterruptedException
	{
		int st = TX_getSleep(bw);
		if (st <= 0)
			return 0;
		Thread.sleep(st);
		return st;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given downstream bandwidth. This
	 * function is the same as {@link #RX_sleep(int)}, with the only exception,
	 * that is captures an InterruptedException.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see sleep
	 * @see sleepy
	 * @see RX_sleep
	 * @see RX_sleepy
	 * @see TX_sleep
	 * @see TX_sleepy
	 **/
	public int RX_sleepy(int bw)
	{
		int rval = 0;
		try
		{
			rval = RX_sleep(bw);
		}
		catch (InterruptedException ex)
		{
		}
		return rval;
	}

	/**
	 * Will cause the caling thread to sleep for the calculated time to create
	 * the given data delay. This function is used to put a pause between the
	 * sending of frames to approximate the given upstream bandwidth. This
	 * function is the same as {@link #TX_sleep(int)}, with the only exception,
	 * that is captures an InterruptedException.
	 * 
	 * @param bw
	 *            Number of bytes being sent.
	 * @return The time slept, in ms.
	 * @see sleep
	 * @see sleepy
	 * @see RX_sleep
	 * @see RX_sleepy
	 * @see TX_sleep
	 * @see TX_sleepy
	 **/
	public int TX_sleepy(int bw)
	{
		int rval = 0;
		try
		{
			rval = TX_sleep(bw);
		}
		catch (InterruptedException ex)
		{
		}
		return rval;
	}

	/**
	 * Fetches the currently calculated sleep time.
	 * 
	 * @return The sleep time in milliseconds.
	 * @see sleep
	 * @see sleepy
	 * @see RX_getSleep
	 * @see TX_getSleep
	 **/
	public int getSleep(int bw)
	{
		int tmp = RX_getSleep(bw);
		int tmp2 = TX_getSleep(bw);
		return (tmp > tmp2 ? tmp : tmp2);
	}

	/**
	 * Fetches the currently calculated sleep time.
	 * 
	 * @return The sleep time in milliseconds.
	 * @see RX_sleep
	 * @see RX_sleepy
	 * @see getSleep
	 * @see TX_getSleep
	 **/
	public int RX_getSleep(int bw)
	{
		int rval = 0;

		if (RX_bytesPerSec == 0) return 0;

		synchronized (RX_currentSleepLock)
		{
			rval = (int) (((long) RX_currentSleep * (long) bw / REF_BW));
		}

		// Max sleep
		if (rval > MAX_SLEEP) rval = MAX_SLEEP;

		// Negative means no delay
		if (rval < 0)
			return 0;
		else
			return rval;
	}

	/**
	 * Fetches the currently calculated sleep time.
	 * 
	 * @return The sleep time in milliseconds.
	 * @see TX_sleep
	 * @see TX_sleepy
	 * @see getSleep
	 * @see RX_getSleep
	 **/
	public int TX_getSleep(int bw)
	{
		int rval = 0;

		if (TX_bytesPerSec == 0) return 0;

		synchronized (TX_currentSleepLock)
		{
			rval = (int) (((long) TX_currentSleep * (long) bw / REF_BW));
		}

		// Max sleep
		if (rval > MAX_SLEEP) rval = MAX_SLEEP;

		// Negative means no delay
		if (rval < 0)
			return 0;
		else
			return rval;
	}

	protected void calcSleep()
	{
		RX_calcSleep();
		TX_calcSleep();
	}

	/**
	 * Calculates the sleep time for the current bandwidth.
	 * 
	 * @see setBandwidth
	 **/
	protected void RX_calcSleep()
	{
		int tmp;

		if (RX_bytesPerSec == 0)
		{
			// 0 means no throttling
			RX_currentSleep = 0;
			return;
		}

		tmp = (int) ((RX_rate - RX_bytesPerSec) * REF_BW / RX_bytesPerSec / 1000);
		synchronized (RX_currentSleepLock)
		{
			RX_currentSleep += tmp;
			if (RX_currentSleep < 0) RX_currentSleep = 0;
		}
	}

	/**
	 * Calculates the sleep time for the current bandwidth.
	 * 
	 * @see setBandwidth
	 **/
	protected void TX_calcSleep()
	{
		int tmp;

		if (TX_bytesPerSec == 0)
		{
			// 0 means no throttling
			TX_currentSleep = 0;
			return;
		}

		tmp = (int) ((TX_rate - TX_bytesPerSec) * REF_BW / TX_bytesPerSec / 1000);
		synchronized (TX_currentSleepLock)
		{
			TX_currentSleep += tmp;
			if (TX_currentSleep < 0) TX_currentSleep = 0;
		}
	}

	/** Returns the downstream rate in bytes per sec. */
	public int getRXrate()
	{
		return RX_rate;
	}

	/** Returns the upstream rate in bytes per sec. */
	public int getTXrate()
	{
		return TX_rate;
	}

	/** Returns the sum of the down and upstream rate in bytes per sec. */
	public int getRate()
	{
		return RX_rate + TX_rate;
	}

	/** Returns a user readable block of information. */
	public String getInfo()
	{
		final int tmpcap = 512;

		StringBuffer rval = new StringBuffer(tmpcap);

		rval.append("Policer type:    ");
		rval.append(getPolicerType());
		rval.append('\n');

		rval.append("Desired rate:    ");
		rval.append(Misc.numberformatter((RX_bytesPerSec + TX_bytesPerSec), 7, "k", 1024, " "));
		rval.append("B/s\n");

		rval.append("Current rate:    ");
		rval.append(Misc.numberformatter((RX_rate + TX_rate), 7, "k", 1024, " "));
		rval.append("B/s\n");

		rval.append("Desired RX rate: ");
		rval.append(Misc.numberformatter(RX_bytesPerSec, 7, "k", 1024, " "));
		rval.append("B/s\n");

		rval.append("RX rate:         ");
		rval.append(Misc.numberformatter(RX_rate, 7, "k", 1024, " "));
		rval.append("B/s");
		if (RX_bytesPerSec > 0)
		{
			double d = ((double) (RX_rate - RX_bytesPerSec) * 100.0 / (double) RX_bytesPerSec);
			if (d > 0.0)
			{
				rval.append(" (");
				rval.append(Misc.numberformatter(d, 0, 2));
				rval.append(" % over the top)");
			}
		}
		rval.append('\n');

		rval.append("Desired TX rate: ");
		rval.append(Misc.numberformatter(TX_bytesPerSec, 7, "k", 1024, " "));
		rval.append("B/s\n");

		rval.append("TX rate:         ");
		rval.append(Misc.numberformatter(TX_rate, 7, "k", 1024, " "));
		rval.append("B/s");
		if (TX_bytesPerSec > 0)
		{
			double d = ((double) (TX_rate - TX_bytesPerSec) * 100.0 / (double) TX_bytesPerSec);
			if (d > 0.0)
			{
				rval.append(" (");
				rval.append(Misc.numberformatter(d, 0, 2));
				rval.append(" % over the top)");
			}
		}
		rval.append('\n');

		rval.append("Ref RX sleep:  ");
		rval.append(Misc.numberformatter(RX_currentSleep, 7));
		rval.append(" ms (ref bw: ");
		rval.append(Misc.numberformatter(REF_BW, 5, null, true));
		rval.append(")\n");

		rval.append("Ref TX sleep:  ");
		rval.append(Misc.numberformatter(TX_currentSleep, 7));
		rval.append(" ms (ref bw: ");
		rval.append(Misc.numberformatter(REF_BW, 5, null, true));
		rval.append(")\n");

		return rval.toString();
	}

	/** Returns the type of policer. */
	abstract public String getPolicerType();
}
