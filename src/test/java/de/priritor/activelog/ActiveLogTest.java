package de.priritor.activelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ActiveLogTest {
	final List<Integer> events = new ArrayList<Integer>();
	final Set<Thread> threads = new HashSet<Thread>();

	final ActiveLogWatcher watcher = new ActiveLogWatcher() {
		@Override
		public void appended(LogRecord lr) {
			add(lr.key);
		}

		@Override
		public void removed(LogRecord lr) {
			add(-lr.key);
		}

		void add(int e) {
			synchronized (events) {
				events.add(e);
				threads.add(Thread.currentThread());
				events.notifyAll();
			}
		}
	};

	@Test
	public void boundedReplayedToNewWatcherAndClearedOnItsThread() throws InterruptedException {
		ActiveLog log = new ActiveLog();
		for (int i = 1; i <= 205; i++)
			log.log(2, "host" + i, null);
		assertEquals(200, log.getLength());
		assertNull(log.getByKey(5));
		assertEquals("host6", log.getByKey(6).what);

		log.registerWatcher(watcher);
		log.log(3, "host206", "list");
		log.clear();
		assertEquals(0, log.getLength());
		assertNull(log.getByKey(206));

		List<Integer> want = new ArrayList<Integer>();
		for (int k = 6; k <= 206; k++)
			want.add(k);
		for (int k = 6; k <= 206; k++)
			want.add(-k);
		synchronized (events) {
			long end = System.currentTimeMillis() + 60000;
			while (events.size() < want.size() && System.currentTimeMillis() < end)
				events.wait(100);
			assertEquals(want, events);
			assertEquals(1, threads.size());
			assertNotSame(Thread.currentThread(), threads.iterator().next());
		}
	}
}
