/*
 * Tests RtpEngineRelay, which looks SSRCs up in the audio and video tables given to setSsrcTables.
 * The first test shows that a send for SSRC 8 reaches nobody while the audio table lacks that
 * SSRC. Once it is mapped, a 1500-byte frame reaches a second relay whole, and getlostPacket
 * returns kept packets by their sequence number as a decimal string. The second test runs the
 * shared wrap-around gap script against a relay.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEngineRelayTest {

	@Test
	public void relaySendsWithSsrcTablesAndKeepsVideoPacketsForResending() throws Exception {
		RtpEngineRelay a = new RtpEngineRelay(0);
		RtpEngineRelay b = new RtpEngineRelay(0);
		HashMap<Long, String> audio = new HashMap<Long, String>();
		a.setSsrcTables(audio, new HashMap<Long, String>());
		b.setSsrcTables(new HashMap<Long, String>(), new HashMap<Long, String>());
		a.setMyVideoSsrc(8);
		b.setBuddyVideoSsrc(8);
		Frames frames = new Frames();
		b.registerFrameListener(frames);
		b.start();

		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The short timeout turns "nothing was sent" into a SocketTimeoutException within 300 ms.
		socket.setSoTimeout(300);
		a.setRemoteAddress(socket.getLocalAddress());
		a.setRemotePort(socket.getLocalPort());
		a.send(Frames.packet(8, 40, 1, true, 1));
		try {
			socket.receive(new DatagramPacket(new byte[64], 64));
			throw new AssertionError("sent with an empty audio table");
		} catch (SocketTimeoutException expected) {
		}
		socket.close();

		// The test relies on the relay seeing this later change to the same map object it was
		// given.
		audio.put(8L, "127.0.0.1");
		a.addRemoteEndpoint(8, "127.0.0.1", b.getRtpSocket().udpEngine.getBindPort());
		byte[] frame = Frames.pattern(1500);
		a.sendData(8, "127.0.0.1", frame);
		assertArrayEquals(frame, frames.next());
		// Both the packet numbered 1 from the frame and packet 40 sent directly are kept; 999 and
		// a non-numeric key give null.
		assertEquals(1, a.getlostPacket("1").getSequenceNumber());
		assertEquals(40, a.getlostPacket("40").getSequenceNumber());
		assertNull(a.getlostPacket("999"));
		assertNull(a.getlostPacket("one"));
		a.stopRTPEngine();
		b.stopRTPEngine();
	}

	@Test
	public void relayAsksForAVideoGapAcrossTheSequenceWrapPacketByPacket() throws Exception {
		RtpEngineRelay b = new RtpEngineRelay(0);
		b.setSsrcTables(new HashMap<Long, String>(), new HashMap<Long, String>());
		b.setBuddyVideoSsrc(8);
		Frames frames = new Frames();
		b.registerFrameListener(frames);
		DatagramSocket network = Frames.newSocket();
		b.setRemoteAddress(network.getLocalAddress());
		b.setRemotePort(network.getLocalPort());
		b.start();
		frames.fillGapAcrossTheWrap(network, b.getRtpSocket().udpEngine.getBindPort(), 8);
		b.stopRTPEngine();
		network.close();
	}
}
