/*
 * Loopback tests of RtpEngine. a and b are fresh engines on free ports, b reports to frames, and
 * network is a plain socket the test uses to read, drop or forward datagrams. The tests cover
 * fragmented frames arriving whole, audio reordering across the sequence wrap, resending a dropped
 * video packet, gap requests across the wrap, turning retransmission off and on, and the NAT
 * helpers. stopEngines runs after every test, so each test must call startEngines first.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEngineTest {

	private static final String LOCAL = "127.0.0.1";
	/**
	 * JUnit builds a new instance per test, so each test gets its own socket.
	 */
	private final DatagramSocket network = Frames.newSocket();
	private final Frames frames = new Frames();
	private RtpEngine a;
	private RtpEngine b;

	private void startEngines() throws Exception {
		a = new RtpEngine(0);
		b = new RtpEngine(0);
		b.registerFrameListener(frames);
		b.start();
	}

	@After
	public void stopEngines() {
		a.stopRTPEngine();
		b.stopRTPEngine();
		network.close();
	}

	private DatagramPacket receiveFromNetwork() throws Exception {
		DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
		network.receive(datagram);
		return datagram;
	}

	private void forwardToB(DatagramPacket datagram) throws Exception {
		// Only the port is changed, since the datagram already carries the loopback address it
		// came from.
		datagram.setPort(Frames.port(b));
		network.send(datagram);
	}

	@Test
	public void sentFramesArriveWhole() throws Exception {
		startEngines();
		b.setBuddyVideoSsrc(7);
		a.addRemoteEndpoint(7, LOCAL, Frames.port(b));
		byte[] big = Frames.pattern(2500);
		byte[] small = Frames.pattern(500);
		a.sendData(7, LOCAL, big);
		a.sendData(7, LOCAL, small);
		// 2500 bytes span several packets that must be rebuilt, and the two frames keep their
		// order.
		assertArrayEquals(big, frames.next());
		assertArrayEquals(small, frames.next());
	}

	@Test
	public void buddyAudioFramesArriveInOrder() throws Exception {
		startEngines();
		b.setBuddyAudioSsrc(9);
		InetAddress local = InetAddress.getByName(LOCAL);
		// 65534 arrives after 65535 was handed on and is dropped, so only payloads 65535&15 = 15
		// and 0&15 = 0 arrive.
		for (int seq : new int[] {65535, 65534, 0}) {
			a.send(Frames.packet(9, seq, seq, true, seq & 15), local, Frames.port(b));
		}
		assertEquals(15, frames.next()[0]);
		assertEquals(0, frames.next()[0]);
		assertNull(frames.next(300));
	}

	@Test
	public void lostVideoPacketIsAskedForAndResent() throws Exception {
		startEngines();
		a.setMyVideoSsrc(21);
		a.start();
		b.setBuddyVideoSsrc(21);
		b.setRemoteAddress(InetAddress.getByName(LOCAL));
		b.setRemotePort(Frames.port(a));
		// a sends through the test's socket, which loses the middle fragment on its way to b
		a.addRemoteEndpoint(21, LOCAL, network.getLocalPort());
		byte[] frame = Frames.pattern(2500);
		a.sendData(21, LOCAL, frame);
		// The frame comes as exactly three datagrams, and the middle one, sequence 1, is read and
		// discarded.
		DatagramPacket first = receiveFromNetwork();
		receiveFromNetwork();
		DatagramPacket last = receiveFromNetwork();
		forwardToB(first);
		forwardToB(last);
		// b's request reaches a, which resends sequence 1 through the test socket.
		DatagramPacket resent = receiveFromNetwork();
		assertEquals(1, new RtpPacket(resent.getData(), resent.getLength()).getSequenceNumber());
		forwardToB(resent);
		assertArrayEquals(frame, frames.next());
	}

	@Test
	public void videoGapAcrossTheSequenceWrapIsAskedForPacketByPacket() throws Exception {
		startEngines();
		b.setBuddyVideoSsrc(22);
		b.setRemoteAddress(InetAddress.getByName(LOCAL));
		b.setRemotePort(network.getLocalPort());
		frames.fillGapAcrossTheWrap(network, Frames.port(b), 22);
	}

	@Test
	public void retransmissionOffDeliversDirectlyAndBackOnResyncsAtAKeyFrame() throws Exception {
		startEngines();
		b.setBuddyVideoSsrc(30);
		InetAddress local = InetAddress.getByName(LOCAL);
		// With retransmission off, packet 5 goes straight to the listener.
		b.resetRetransmision(false);
		a.send(Frames.packet(30, 5, 5, true, 5), local, Frames.port(b));
		assertEquals(5, frames.next()[0]);
		b.resetRetransmision(true);
		RtpPacket keyFrame = Frames.packet(30, 8, 8, true, 8);
		keyFrame.setPayloadType(14);
		// After retransmission is turned back on, 6 is not delivered; delivery resumes at key
		// frame 8 and continues with 9.
		for (RtpPacket packet : new RtpPacket[] {Frames.packet(30, 6, 6, true, 6), keyFrame, Frames.packet(30, 9, 9, true, 9)}) {
			a.send(packet, local, Frames.port(b));
		}
		assertEquals(8, frames.next()[0]);
		assertEquals(9, frames.next()[0]);
	}

	@Test
	public void natHelpersReportTheMediaAddressAndReachThePeer() throws Exception {
		startEngines();
		LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		b.setHaveToSetPort(true);
		b.registerSymNatListener((ip, port) -> reports.add(ip + ":" + port));
		a.sendDummyPackets(LOCAL, Frames.port(b));
		// The address is reported once as InetAddress text with a leading slash, and nothing more
		// arrives within 300 ms.
		assertEquals("/" + LOCAL + ":" + Frames.port(a), reports.poll(5, TimeUnit.SECONDS));
		assertNull(reports.poll(300, TimeUnit.MILLISECONDS));

		a.sendSpecialMessage(new byte[] {1, 2, 3}, InetAddress.getByName(LOCAL), network.getLocalPort());
		DatagramPacket special = receiveFromNetwork();
		RtpPacket packet = new RtpPacket(special.getData(), special.getLength());
		// 15 bytes: the 12-byte header plus the three message bytes, sent with the marker set.
		// Byte 14 is the last message byte, 3.
		assertEquals(15, packet.getLength());
		assertTrue(packet.hasMarker());
		assertEquals(3, special.getData()[14]);

		a.addRemoteEndpoint(5, LOCAL, network.getLocalPort());
		a.sendDummyPackets(LOCAL, 5L);
		// A dummy packet sent to endpoint 5 carries 555 payload bytes after the 12-byte header.
		assertEquals(12 + 555, receiveFromNetwork().getLength());
	}
}
