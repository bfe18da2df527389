/*
 * Tracks byte counters, an open-stream count and per-second send and receive rates for a
 * connection, and notifies weakly held listeners whenever the rates are recomputed. sentBytes and
 * receivedBytes add to both a lifetime total and a since-last-update amount; updateRates turns the
 * latter into bytes per second, resets it, then hands notification to TimeOuterFirer. Counters and
 * rates are guarded by the object's monitor, while the listener list has its own lock. Once stop
 * has run, adding, removing and rate updates return without effect.
 */
package de.priritor.ems;

import de.priritor.TimeOuterFirer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionStatistics {
	protected int	openStreams;
	protected int	sendRate;
	protected int receiveRate;
	protected long	sentBytes;
	protected long	receivedBytes;
	protected long lastReset;
	/**
	 * Bytes counted since lastReset; each updateRates divides these by the elapsed time and then
	 * zeroes them.
	 */
	protected long lastReceivedBytes = 0, lastSentBytes=0;
	protected boolean stopped;
	
	/**
	 * Weak references, so registering does not keep a listener alive; cleared entries are pruned
	 * during add and notification.
	 */
	protected final ArrayList<WeakReference<ConnectionStatisticsListener>> listeners = new ArrayList<WeakReference<ConnectionStatisticsListener>>();
	
	public ConnectionStatistics() {
		this.lastReset = System.currentTimeMillis();
	}
	
	/**
	 * Only the first call gets past the stopped check and clears the list; the two locks are taken
	 * one after the other, never nested.
	 */
	public void stop() {
		synchronized (this) {
			if (this.stopped) return;
			this.stopped = true;
		}
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	public void addConnectionStatisticsListener(ConnectionStatisticsListener listener) {
		synchronized (this) {
			if (this.stopped) return;
		}
		synchronized (listeners) {
			// Drops cleared references while scanning, and returns early if the same instance (by
			// identity) is already registered, so duplicates are never added.
			for (Iterator<WeakReference<ConnectionStatisticsListener>> it = listeners.iterator(); it.hasNext(); ) {
				ConnectionStatisticsListener l = it.next().get();
				if (l == null) it.remove();
				else if (l == listener) return;
			}
			listeners.add(new WeakReference<ConnectionStatisticsListener>(listener));
		}
	}
	
	public void removeConnectionStatisticsListener(ConnectionStatisticsListener listener) {
		synchronized (this) {
			if (this.stopped) return;
		}
		synchronized (listeners) {
			// The scan keeps going after a match, so every entry identical to listener is removed;
			// a null argument removes cleared references.
			for (Iterator<WeakReference<ConnectionStatisticsListener>> it = listeners.iterator(); it.hasNext(); ) {
				ConnectionStatisticsListener l = it.next().get();
				if (l == listener) it.remove();
			}
		}
	}

	public synchronized int getOpenStreams() {
		return this.openStreams;
	}

	public synchronized void setOpenStreams(int openStreams) {
		this.openStreams = openStreams;
	}

	public synchronized int getSendRate() {
		return this.sendRate;
	}
	
	public synchronized int getReceiveRate() {
		return this.receiveRate;
	}

	public synchronized void setSendRate(int sendRate) {
		this.sendRate = sendRate;
	}
	
	public synchronized void setReceiveRate(int receiveRate) {
		this.receiveRate = receiveRate;
	}

	public synchronized long getSentBytes() {
		return this.sentBytes;
	}
	
	public synchronized long getReceivedBytes() {
		return this.receivedBytes;
	}

	public synchronized void sentBytes(int bytes) {
		// Zero or negative counts are ignored, so totals never decrease.
		if (bytes <= 0) return;
		this.sentBytes += bytes;
		this.lastSentBytes += bytes;
	}

	public synchronized void receivedBytes(int bytes) {
		if (bytes <= 0) return;
		this.receivedBytes += bytes;
		this.lastReceivedBytes += bytes;
	}

	public void updateRates() {
		synchronized (this) {
			if (this.stopped) return;
			
			long now = System.currentTimeMillis();
			long elapsedMs = now-this.lastReset;
			// Clamping to 1 ms avoids division by zero when the clock has not advanced or has gone
			// backwards.
			if (elapsedMs<=0) elapsedMs = 1;
			// Example: 5000 bytes over 2500 ms gives 1000*5000/2500 = 2000 bytes per second.
			this.sendRate = (int)(1000*this.lastSentBytes/(elapsedMs));
			this.receiveRate = (int)(1000*this.lastReceivedBytes/(elapsedMs));
			this.lastReset = now;
			this.lastSentBytes = 0;
			this.lastReceivedBytes = 0;
		}
		// Called after leaving the monitor, so listener callbacks never run while this object's
		// lock is held.
		tellListeners();
	}

	protected void tellListeners() {
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				ArrayList<ConnectionStatisticsListener> lCopy;
				// A snapshot is taken under the lock and callbacks run after it is released, so a
				// listener may add or remove listeners from inside its callback.
				synchronized (listeners) {
					lCopy = new ArrayList<ConnectionStatisticsListener>(listeners.size());

					for (Iterator<WeakReference<ConnectionStatisticsListener>> it = listeners.iterator(); it.hasNext(); ) {
						ConnectionStatisticsListener l = it.next().get();
						if (l == null) it.remove();
						else lCopy.add(l);
					}
				}

				for (ConnectionStatisticsListener l : lCopy)
					l.connectionStatisticsUpdated();
			}
		});
	}
}
