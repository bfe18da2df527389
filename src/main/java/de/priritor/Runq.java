package de.priritor;

import java.util.ArrayList;

/**
 * Thread-safe FIFO of callbacks; all access locks the list.
 */
public class Runq
{
	final ArrayList<Runq_Runnable> queue = new ArrayList<>();

	public int size()
	{
		synchronized (queue)
		{
			return queue.size();
		}
	}

	public void clear()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	public void add(Runq_Runnable e)
	{
		synchronized (queue)
		{
			queue.add(e);
		}
	}

	/**
	 * Identity comparison: an equal but distinct object is still added.
	 */
	public void addOnce(Runq_Runnable e)
	{
		synchronized (queue)
		{
			int size = queue.size();

			for (int i=0; i<size; ++i)
				if (queue.get(i) == e)
					return;

			queue.add(e);
		}
	}

	/**
	 * Removes every occurrence by identity; the index stays put after a removal so the shifted
	 * next entry is checked.
	 */
	public void remove(Runq_Runnable e)
	{
		synchronized (queue)
		{
			int size = queue.size();

			for (int i=0; i<size; )
			if (queue.get(i) == e)
			{
				queue.remove(i);
				size--;
			}
			else
				i++;
		}
	}

	public Runq_Runnable removeFirst()
	{
		synchronized (queue)
		{
			if (! queue.isEmpty())
			{
				return queue.remove(0);
			}
			else
				return null;
		}
	}

	/**
	 * Runs at most maxToRun entries; a negative value runs until the queue is empty.
	 */
	public void runThisMany(int maxToRun, int flags)
	{
		// check the count before taking an entry so that none is dequeued without being run
		for (Runq_Runnable e; maxToRun-- != 0 && (e = removeFirst()) != null; )
		{
			e.runq_run(flags);
		}
	}
}
