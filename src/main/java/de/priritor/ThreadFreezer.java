/*
 * Parks threads on this monitor until thaw, a sleep timeout or an interrupt, which is swallowed;
 * frozen counts waiters so thaw notifies only when one exists.
 */
package de.priritor;

public class ThreadFreezer
{
	int frozen = 0;

	public synchronized void freeze()
	{
		++frozen;
		try { wait(); } catch (InterruptedException e) {}
		--frozen;
	}

	public synchronized void sleep(long ms)
	{
		if (ms <= 0)
			return;

		++frozen;
		try { wait(ms); } catch (InterruptedException e) {}
		--frozen;
	}

	public synchronized void thaw()
	{
		if (frozen > 0)
			notifyAll();
	}
}
