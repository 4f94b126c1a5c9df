/*
 * Checks RtpSocket over both transports. Over two UDPServer instances, a packet is sent and
 * received with its length, fields and source port recorded in a ReceiverDatabean, and close shuts
 * both servers. Over a UDPEngine, connectRemote sets where send goes, and a receive after
 * stopUDPListener throws IOException.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaroro.udp.UDPEngine;
import org.quaroro.udp.UDPServer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpSocketTest {

	@Test
	public void rtpOverAGivenUdpServerSendsAndReceives() throws Exception {
		UDPServer one = new UDPServer(0);
		UDPServer two = new UDPServer(0);
		RtpSocket sender = new RtpSocket(one, InetAddress.getByName("127.0.0.1"), two.getLocalPort());
		RtpSocket receiver = new RtpSocket(two);
		sender.send(Frames.packet(4, 9, 1, true, 42));
		// The 100-byte buffer is larger than the 13-byte datagram, so receive must set the length
		// to what actually arrived.
		RtpPacket packet = new RtpPacket(new byte[100], 100);
		ReceiverDatabean source = new ReceiverDatabean();
		receiver.receive(packet, source);
		assertEquals(13, packet.getLength());
		assertEquals(9, packet.getSequenceNumber());
		assertEquals(42, packet.getPacket()[12]);
		// The reported source port is the sending server's own bound port.
		assertEquals(one.getLocalPort(), source.getPort());
		sender.close();
		receiver.close();
		assertTrue(one.isClosed() && two.isClosed());
	}

	@Test
	public void rtpOverAUdpEngineSendsToTheConnectedPeerAndThrowsSocketErrors() throws Exception {
		UDPServer peer = new UDPServer(0);
		// The timeout bounds peer.receive to five seconds.
		peer.setSoTimeout(5000);
		UDPEngine engine = new UDPEngine(0);
		RtpSocket socket = new RtpSocket(engine);
		socket.connectRemote(InetAddress.getByName("127.0.0.1"), peer.getLocalPort());
		socket.send(Frames.packet(4, 9, 1, true, 42));
		DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
		peer.receive(datagram);
		assertEquals(13, datagram.getLength());
		engine.stopUDPListener();
		assertThrows(IOException.class, () -> socket.receive(new RtpPacket(new byte[100], 100), new ReceiverDatabean()));
		peer.close();
	}
}
