package de.priritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeOuterTest {
	@Test
	public void containerTakenBeforeCancelOrRescheduleDoesNotFire() throws InterruptedException {
		final AtomicInteger fired = new AtomicInteger();
		TimeOuter t = TimeOuterFactory.create("TimeOuterTest");
		t.init(new TimeOutable() {
			@Override
			public void timeout(TimeOuter x) {
				fired.incrementAndGet();
			}
		});
		t.reschedule(60000);
		TimeOuterContainer taken = t.container;
		t.cancel();
		t.fire(taken);
		t.reschedule(60000);
		t.fire(taken);
		assertTrue(t.scheduled());
		t.reschedule(20);
		for (long end = System.nanoTime() + 60_000_000_000L; fired.get() == 0 && System.nanoTime() < end; )
			Thread.sleep(10);
		Thread.sleep(200); // room for a wrong firing of the taken container to show
		assertEquals(1, fired.get());
		assertFalse(t.scheduled());
	}
}
