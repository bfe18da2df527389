package de.priritor.ems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.junit.Test;

public class CoDecByteblockTest {
	@Test
	public void aFullCollectorTableMakesRoomForTheNextFrame() {
		CoDec_byteblock client = new CoDec_byteblock("abcdefghij", false), server = new CoDec_byteblock("abcdefghij", true);
		// 1000 frames of which only the first block arrives fill the table of collectors
		for (int i = 0; i < 1000; i++) {
			client.feedFrame(Frame.getInstance(Frame.FRAME_VPN_DATA, new byte[100]));
			server.feedBlock(client.getBlock(60));
			while (client.hasBlocks())
				client.getBlock(60);
		}
		client.feedFrame(Frame.getInstance(Frame.FRAME_VPN_DATA, new byte[] {1, 2, 3}));
		server.feedBlock(client.getBlock(1000));
		Frame f = server.getFrame();
		assertNotNull("the newest frame survives the eviction", f);
		assertEquals(34, f.getType());
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(f.getDataBuffer(), f.getDataLength()));
	}
}
