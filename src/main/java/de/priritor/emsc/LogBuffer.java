package de.priritor.emsc;

import de.priritor.LogFacility;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the latest log messages for the Messages screen and hands each new one to the registered
 * observers. Its contents survive restarts through Config.LOGBUFFER (dumpToList/restoreFromList).
 */
public class LogBuffer implements LogFacility {
	static final int MAX_MESSAGES = 1000;

	public interface Observer {
		void receiveMessage(LogMessage lm);
	}

	public static class LogMessage {
		final int level;
		final String message;
		final long timestamp;

		LogMessage(int level, String message, long timestamp) {
			this.level = level;
			this.message = message;
			this.timestamp = timestamp;
		}

		public int getLevel() { return level; }
		public String getMessage() { return message; }
		public long getTimeStamp() { return timestamp; }
	}

	private final ArrayDeque<LogMessage> messages = new ArrayDeque<LogMessage>();
	private final ArrayList<Observer> observers = new ArrayList<Observer>();

	/** Keeps every level; the screen filters. */
	@Override
	public int getMinLevel() {
		return 0;
	}

	@Override
	public void log(int level, String msg) {
		add(new LogMessage(level, msg, System.currentTimeMillis()));
	}

	private void add(LogMessage lm) {
		final Observer[] obs;
		synchronized (messages) {
			messages.addLast(lm);
			if (messages.size() > MAX_MESSAGES)
				messages.removeFirst();
			obs = observers.toArray(new Observer[0]);
		}
		for (Observer o : obs)
			o.receiveMessage(lm);
	}

	/** With replay, the stored messages go to o first. */
	public void registerObserver(Observer o, boolean replay) {
		final LogMessage[] stored;
		synchronized (messages) {
			stored = replay ? messages.toArray(new LogMessage[0]) : new LogMessage[0];
			if (!observers.contains(o))
				observers.add(o);
		}
		for (LogMessage lm : stored)
			o.receiveMessage(lm);
	}

	public void unregisterObserver(Observer o) {
		synchronized (messages) {
			observers.remove(o);
		}
	}

	public void clear() {
		synchronized (messages) {
			messages.clear();
		}
	}

	/** Iterates over a copy of the stored messages, oldest first. */
	public Iterator<LogMessage> iterator() {
		synchronized (messages) {
			return new ArrayList<LogMessage>(messages).iterator();
		}
	}

	/** Replaces the contents of l with one "time\tlevel\ttext" line per stored message. */
	public void dumpToList(List<String> l) {
		synchronized (messages) {
			l.clear();
			for (LogMessage lm : messages)
				l.add(lm.timestamp + "\t" + lm.level + "\t" + lm.message);
		}
	}

	/** Appends the messages of a list written by dumpToList; malformed lines are skipped. */
	public void restoreFromList(List<String> l) {
		for (String s : l) {
			String[] p = s.split("\t", 3);
			if (p.length == 3) {
				try {
					add(new LogMessage(Integer.parseInt(p[1]), p[2], Long.parseLong(p[0])));
				}
				catch (NumberFormatException e) { }
			}
		}
	}
}
