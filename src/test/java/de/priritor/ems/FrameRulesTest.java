package de.priritor.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FrameRulesTest {
	@Test
	public void frameQueuePutsControlTypesFirstAndKeepsOneKeepalive() {
		FrameQueue q = new FrameQueue();
		int[] in = { 34, 9, 0, 34, 0, 12, 7 };
		for (int t : in)
			assertTrue(q.enqueue(Frame.getInstance(t, new byte[] { (byte) t })));
		int[] out = { 7, 12, 0, 34, 9, 34 };
		for (int t : out)
			assertEquals(t, q.dequeue().getType());
		assertNull(q.dequeue());
	}

	@Test
	public void profilePackUpUnpackRoundTrip() {
		Profile p = new Profile();
		p.name = "Premium";
		p.expiry_date = 1893456000;
		p.bw_uplink = 512;
		p.bw_downlink = 2048;
		p.fairqueue = true;
		p.expiry_warning = false;
		Profile q = Profile.unpack(p.packUp());
		assertEquals("Premium", q.name);
		assertEquals(1893456000, q.expiry_date);
		assertEquals(512, q.bw_uplink);
		assertEquals(2048, q.bw_downlink);
		assertTrue(q.fairqueue);
		assertEquals(false, q.expiry_warning);
	}

	@Test
	public void profileServergroupConditionTestsListedGroups() {
		Profile p = new Profile("none", null, "de", "srv", Arrays.asList("servergroup gold", "if servergroup gold", "fairqueue", "fi"));
		assertTrue(p.fairqueue);
	}

	@Test
	public void hogCountsMoreThanAThousandNames() {
		Hog.setLog();
		for (int i = 0; i < 2500; i++)
			Hog.count("host" + i + ":80");
	}

	@Test
	public void sentRateFallsToZeroAfterTrafficStops() {
		StreamStats s = new StreamStats();
		s.sent_last -= StreamStats.AVGTIME;
		s.countSentFrame(Frame.getInstance(Frame.FRAME_STREAM_DATA, 1, 1, new byte[1000]));
		assertTrue(s.bandwidthSent > 0);
		long t = s.sent_last;
		s.hogPeriodic(t + 1000);
		s.hogPeriodic(t + StreamStats.AVGTIME + 1000);
		assertEquals(0, s.bandwidthSent);
	}

	@Test
	public void tmessageCarriesLongAndTrailingEmptyArgument() {
		TMessage m = new TMessage(new TMessage("MSG_X", new Object[] { 5000000000L, "" }, TMessage.LEVEL_WARN).getFrame());
		assertEquals("MSG_X", m.getMessage());
		assertEquals(TMessage.LEVEL_WARN, m.getLevel());
		assertEquals(2, m.getArgs().length);
		assertEquals(5000000000L, m.getArg(0));
		assertEquals("", m.getArg(1));
	}
}
