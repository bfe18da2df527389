/*
 * Rate-limits repeated attempts. Each backoff call counts an attempt, and once backoff_after
 * attempts fall inside one window the caller sleeps, with each later delay scaled by
 * backoff_factor plus backoff_add. The counters reset once the window deadline passes, and cancel
 * wakes sleepers and stops all future waiting.
 */
package de.priritor.ems;

public class Backoff {
	// upper limit for backoff_atmost, in milliseconds
	final static int MAXIMUM_BACKOFF = 1000 * 60;
	
	final int backoff_after;
	final int backoff_initial;
	final double backoff_factor;
	final int backoff_add;
	final int backoff_atmost;
	final boolean isClone;
	
	int counter;
	int last_backoff;
	long when_to_clear;
	
	public Backoff(int backoff_after, int backoff_initial, double backoff_factor, int backoff_add, int backoff_atmost) {
		this(backoff_after, backoff_initial, backoff_factor, backoff_add, backoff_atmost, false);
	}
	Backoff(int backoff_after, int backoff_initial, double backoff_factor, int backoff_add, int backoff_atmost, boolean isClone) {
		this.backoff_after = backoff_after;
		this.backoff_initial = backoff_initial;
		this.backoff_factor = backoff_factor;
		this.backoff_add = backoff_add;
		// A limit of 0 stays 0, and calc_backoff treats 0 as no cap.
		this.backoff_atmost = backoff_atmost > MAXIMUM_BACKOFF ? MAXIMUM_BACKOFF : backoff_atmost;
		this.isClone = isClone;
		this.waiter = new Object();
	}
	
	public Backoff cloneThis() {
		return new Backoff(backoff_after, backoff_initial, backoff_factor, backoff_add, backoff_atmost, true);
	}
	public boolean isClone() {
		return isClone;
	}

	
	synchronized void clear() {
		counter = 0;
		last_backoff = 0;
		when_to_clear = 0;
	}
	
	
	
	final Object waiter;

	/**
	 * Waiting is done in a loop because wait can return early; an interrupt is re-asserted and
	 * ends the waiting.
	 */
	public void backoff() {
		long when_to_clear = calc_backoff();
		if (when_to_clear == 0) {
			return;
		}
		boolean interrupted = false;
		long now = System.currentTimeMillis();
		while (!interrupted && !cancelled) {
			long sleep_time = when_to_clear - now;
			if (sleep_time <= 0) {
				break;
			}
			synchronized(waiter) {
				try {
					waiter.wait(sleep_time);
				} catch (InterruptedException e) {
					interrupted = true;
					Thread.currentThread().interrupt();
				}
			}
			now = System.currentTimeMillis();
		}
	}
	
	boolean cancelled;
	
	public void cancel() {
		synchronized (this) {
			if (cancelled) {
				return;
			}
			cancelled = true;
		}
		synchronized (waiter) {
			waiter.notifyAll();
		}
	}
	
	/**
	 * Returns the earlier deadline, or now, as the moment to wait for, and pushes the deadline
	 * further out. With after=3, initial=100, factor=2, call 3 at t=20 returns 110 and moves the
	 * deadline to 210.
	 */
	long calc_backoff() {
		synchronized(this) {
			long now = System.currentTimeMillis();
			// point in time to wait for
			long wait_until;
			if (when_to_clear <= now) {
				if (when_to_clear != 0) {
					clear();
				}
				wait_until = now;
			} else {
				wait_until = when_to_clear;
			}
			counter++;
			if (counter < backoff_after) {
				// not backing off yet
				when_to_clear = now + backoff_initial;
				return 0;
			} else if (counter == backoff_after) {
				last_backoff = backoff_initial;
			} else {
				last_backoff = ((int)(last_backoff * backoff_factor)) + backoff_add;
			}
			if (backoff_atmost != 0 && last_backoff > backoff_atmost) {
				last_backoff = backoff_atmost;
			}

			if (when_to_clear == 0) {
				// no backoff period running
				when_to_clear = now + last_backoff;
			} else {
				when_to_clear = when_to_clear + last_backoff;
				// add backoff amount
			}
			
			return wait_until;
		}
	}
	
}
