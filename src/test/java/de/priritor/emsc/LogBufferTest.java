package de.priritor.emsc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class LogBufferTest {

	static class Seen implements LogBuffer.Observer {
		final List<String> got = new ArrayList<String>();
		@Override
		public void receiveMessage(LogBuffer.LogMessage lm) {
			got.add(lm.getLevel() + ":" + lm.getMessage());
		}
	}

	@Test
	public void keepsTheLatestAndReplaysToNewObservers() {
		LogBuffer b = new LogBuffer();
		for (int i = 0; i < LogBuffer.MAX_MESSAGES + 5; i++)
			b.log(i % 5, "m" + i);
		Iterator<LogBuffer.LogMessage> it = b.iterator();
		assertEquals("m5", it.next().getMessage());
		int n = 1;
		for (; it.hasNext(); it.next())
			n++;
		assertEquals(LogBuffer.MAX_MESSAGES, n);

		b.clear();
		b.log(1, "old");
		Seen replayed = new Seen(), live = new Seen();
		b.registerObserver(replayed, true);
		b.registerObserver(live, false);
		b.log(4, "new");
		b.unregisterObserver(live);
		b.log(2, "later");
		assertEquals(Arrays.asList("1:old", "4:new", "2:later"), replayed.got);
		assertEquals(Arrays.asList("4:new"), live.got);
	}

	@Test
	public void listRoundTrip() {
		LogBuffer b = new LogBuffer();
		b.log(3, "a\tb");
		b.log(0, "c");
		List<String> l = new ArrayList<String>(Arrays.asList("stale"));
		b.dumpToList(l);
		assertEquals(2, l.size());
		l.add("not a message");
		LogBuffer r = new LogBuffer();
		r.restoreFromList(l);
		Seen s = new Seen();
		r.registerObserver(s, true);
		assertEquals(Arrays.asList("3:a\tb", "0:c"), s.got);
		assertEquals(b.iterator().next().getTimeStamp(), r.iterator().next().getTimeStamp());
	}
}
