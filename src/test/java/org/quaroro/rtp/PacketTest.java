/*
 * Unit and loopback tests of the RTP layer. They cover RtpPacket header fields, FrameReassembling
 * dropping a frame that has a gap, and RetransmissionThread draining a StoreQueue in order and
 * requesting a gap across the 65535-to-0 wrap.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	@Test
	public void headerFieldsReadBackAndLeaveEachOtherAlone() {
		RtpPacket p = new RtpPacket(new byte[12], 12);
		// The 33-bit timestamp must be cut to its low 32 bits, 0x23456789.
		p.setSscr(0xFFFFFFFEL);
		p.setTimestamp(0x123456789L);
		p.setSequenceNumber(65535);
		p.setPayloadType(14);
		p.setMarker(true);
		assertEquals(0xFFFFFFFEL, p.getSscr());
		assertEquals(0x23456789L, p.getTimestamp());
		assertEquals(65535, p.getSequenceNumber());
		assertEquals(14, p.getPayloadType());
		assertTrue(p.hasMarker());
		// Byte 1 is 0x8E, marker 0x80 plus type 14. Bytes 2-3 hold 65535, bytes 4-7 the cut
		// timestamp and bytes 8-11 the SSRC.
		assertArrayEquals(new byte[] {0, (byte) 0x8E, -1, -1, 0x23, 0x45, 0x67, (byte) 0x89, -1, -1, -1, (byte) 0xFE},
				p.getPacket());

		// Changing one field must leave the neighbouring fields unchanged.
		p.setPayloadType(11);
		assertTrue(p.hasMarker());
		p.setMarker(false);
		assertEquals(11, p.getPayloadType());
		p.setSequenceNumber(1);
		assertEquals(0x23456789L, p.getTimestamp());
		assertEquals(0xFFFFFFFEL, p.getSscr());
	}

	@Test
	public void frameWithMissingPacketIsDroppedAndNextFrameArrives() throws Exception {
		Frames frames = new Frames();
		FrameReassembling reassembling = new FrameReassembling();
		reassembling.setMediaFrameListener(frames);
		// The frame at timestamp 100 lacks sequence 1 and must be dropped. The complete frame at
		// 200 must arrive as {4, 5}, with nothing after it.
		reassembling.addPacket(Frames.packet(3, 0, 100, false, 1));
		reassembling.addPacket(Frames.packet(3, 2, 100, true, 3));
		reassembling.addPacket(Frames.packet(3, 3, 200, false, 4));
		reassembling.addPacket(Frames.packet(3, 4, 200, true, 5));
		assertArrayEquals(new byte[] {4, 5}, frames.next(1000));
		assertNull(frames.next(100));
	}

	@Test
	public void storeQueuePacketsReachTheListenerInOrder() throws Exception {
		RtpEngine engine = new RtpEngine(0);
		Frames frames = new Frames();
		engine.registerFrameListener(frames);
		StoreQueue queue = new StoreQueue();
		// The packets are put out of order. The thread, started at 0, must deliver them as one
		// frame 0, 1, 2, whose last packet carries the marker.
		queue.put(2, Frames.packet(6, 2, 5, true, 2));
		queue.put(0, Frames.packet(6, 0, 5, false, 0));
		queue.put(1, Frames.packet(6, 1, 5, false, 1));
		RetransmissionThread thread = new RetransmissionThread(engine, queue, 0);
		thread.start();
		assertArrayEquals(new byte[] {0, 1, 2}, frames.next());
		thread.stopThread();
		engine.stopRTPEngine();
	}

	@Test
	public void storeQueueGapIsAskedForPacketByPacketAcrossTheWrap() throws Exception {
		RtpEngine engine = new RtpEngine(0);
		Frames frames = new Frames();
		engine.registerFrameListener(frames);
		DatagramSocket network = Frames.newSocket();
		// Requests go to the test socket so the test can read them.
		engine.setRemoteAddress(network.getLocalAddress());
		engine.setRemotePort(network.getLocalPort());
		engine.start();
		// the engine has seen sequence number 1, two past the thread's 65535
		Frames.send(network, Frames.port(engine), Frames.packet(6, 1, 1, true, 1));
		assertArrayEquals(new byte[] {1}, frames.next());
		StoreQueue queue = new StoreQueue();
		queue.put(1, Frames.packet(6, 1, 3, true, 4));
		// With the thread starting at 65535 and only 1 stored, 65535 and 0 must be requested, six
		// requests in all.
		RetransmissionThread thread = new RetransmissionThread(engine, queue, 65535);
		thread.start();
		assertEquals(new TreeSet<Integer>(Arrays.asList(0, 65535)), Frames.requests(network, 6));
		queue.put(65535, Frames.packet(6, 65535, 2, false, 2));
		queue.put(0, Frames.packet(6, 0, 2, true, 3));
		assertArrayEquals(new byte[] {2, 3}, frames.next());
		assertArrayEquals(new byte[] {4}, frames.next());
		thread.stopThread();
		engine.stopRTPEngine();
		network.close();
	}
}
