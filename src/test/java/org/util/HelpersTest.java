/*
 * Checks the power-of-two helpers, that StoreQueue.get blocks until another thread puts a packet
 * under the same key, and that PacketStoreReceiveMap records the key of its latest put.
 */
package org.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quaroro.rtp.PacketStoreReceiveMap;
import org.quaroro.rtp.RtpPacket;
import org.quaroro.rtp.StoreQueue;

public class HelpersTest {

	@Test
	public void powersOfTwoAndLog2() {
		assertFalse(GenericFunctions.isPowerOfTwo(0));
		assertTrue(GenericFunctions.isPowerOfTwo(1));
		assertTrue(GenericFunctions.isPowerOfTwo(64));
		assertFalse(GenericFunctions.isPowerOfTwo(96));
		assertEquals(8, GenericFunctions.nextPowerOfTwo(5));
		// A value that is already a power of two comes back unchanged, so 8 gives 8, while 5
		// rounds up to 8.
		assertEquals(8, GenericFunctions.nextPowerOfTwo(8));
		assertEquals(3.0, GenericFunctions.log2(8), 1e-9);
	}

	@Test
	public void storeQueueGetWaitsUntilSomethingIsPut() throws Exception {
		StoreQueue queue = new StoreQueue();
		RtpPacket packet = new RtpPacket(new byte[12], 12);
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			queue.put(4, packet);
		}).start();
		long start = System.currentTimeMillis();
		assertSame(packet, queue.get(4));
		// The put happens after 200 ms; requiring only 150 ms leaves room for coarse timers.
		assertTrue(System.currentTimeMillis() - start >= 150);
	}

	@Test
	public void packetStoreReceiveMapRemembersTheLastKeyPut() {
		PacketStoreReceiveMap map = new PacketStoreReceiveMap();
		RtpPacket packet = new RtpPacket(new byte[12], 12);
		map.put("7", new RtpPacket(new byte[12], 12));
		// Key 3 held nothing before, yet put returns the packet it has just stored.
		assertSame(packet, map.put("3", packet));
		assertEquals("3", map.getLastValue());
		assertSame(packet, map.get("3"));
	}
}
