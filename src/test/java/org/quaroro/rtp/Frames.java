/*
 * As a MediaFrameListener, this class queues non-null frames for next to poll with a timeout. Its
 * static methods build RTP packets with one payload byte, open a loopback socket, send packets to
 * an engine's port and collect the sequence numbers of retransmission requests.
 * fillGapAcrossTheWrap scripts one loss-and-recovery exchange, which both the RtpEngine and
 * RtpEngineRelay tests run.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A MediaFrameListener that keeps the frames it gets, and packet helpers for the tests. */
class Frames implements MediaFrameListener {

	final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	@Override
	public void notifyMediaFrame(byte[] frame, long ssrc) {
		if (frame != null) {
			frames.add(frame);
		}
	}

	@Override
	public void notifyError(String message) {
	}

	@Override
	public void notifyPacketRequestMessage(long ssrc, int seqNo, String remoteAddress) {
	}

	/** The next frame, or null when none comes within the given milliseconds. */
	byte[] next(long millis) throws InterruptedException {
		return frames.poll(millis, TimeUnit.MILLISECONDS);
	}

	byte[] next() throws InterruptedException {
		return next(5000);
	}

	/** A packet with one payload byte. */
	static RtpPacket packet(long ssrc, int seq, long timestamp, boolean marker, int payload) {
		// 13 bytes: the 12-byte header plus one payload byte. The payload type stays 0 unless the
		// caller sets it.
		RtpPacket packet = new RtpPacket(new byte[13], 13);
		packet.setSscr(ssrc);
		packet.setSequenceNumber(seq);
		packet.setTimestamp(timestamp);
		packet.setMarker(marker);
		packet.packet[12] = (byte) payload;
		return packet;
	}

	static byte[] pattern(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Bytes depend on both index and size, so pattern(500) begins 244, 251, 2 as i*7+500
			// wraps modulo 256.
			data[i] = (byte) (i * 7 + size);
		}
		return data;
	}

	/** A socket on loopback that waits up to 5 s in receive. */
	static DatagramSocket newSocket() {
		try {
			// Port 0 binds any free port.
			DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			socket.setSoTimeout(5000);
			return socket;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void send(DatagramSocket network, int port, RtpPacket packet) throws Exception {
		network.send(new DatagramPacket(packet.getPacket(), packet.getLength(), InetAddress.getByName("127.0.0.1"), port));
	}

	/** The sequence numbers of the next count packet requests (payload type 11) from the network. */
	static Set<Integer> requests(DatagramSocket network, int count) throws Exception {
		Set<Integer> asked = new TreeSet<Integer>();
		for (int i = 0; i < count; i++) {
			DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
			network.receive(datagram);
			RtpPacket request = new RtpPacket(datagram.getData(), datagram.getLength());
			// Every datagram read here must be a request, so any other packet fails the assertion.
			assertEquals(11, request.getPayloadType());
			// A TreeSet drops repeats, so six requests for two numbers collapse to {0, 65535}.
			asked.add(request.getSequenceNumber());
		}
		return asked;
	}

	/**
	 * Key frame 65534, then 1 reach the engine on port: it asks three times each for 65535 and 0
	 * across the wrap, and once they come, hands on both frames in order. Then 2 stays lost past two
	 * requests: the engine waits for key frame 6, not the one before the wrap, and goes on from it.
	 */
	void fillGapAcrossTheWrap(DatagramSocket network, int port, long ssrc) throws Exception {
		RtpPacket keyFrame = packet(ssrc, 65534, 1, true, 1);
		// In these tests, payload type 14 marks a key frame.
		keyFrame.setPayloadType(14);
		send(network, port, keyFrame);
		assertArrayEquals(new byte[] {1}, next());
		send(network, port, packet(ssrc, 1, 3, true, 4));
		assertEquals(new TreeSet<Integer>(Arrays.asList(0, 65535)), requests(network, 6));
		send(network, port, packet(ssrc, 65535, 2, false, 2));
		send(network, port, packet(ssrc, 0, 2, true, 3));
		// 65535 without a marker and 0 with one share timestamp 2, so they form a single two-byte
		// frame.
		assertArrayEquals(new byte[] {2, 3}, next());
		assertArrayEquals(new byte[] {4}, next());
		// Sequence 2 is never sent, so 3, 4 and 5 are held back and 6 and 7 are the next frames
		// delivered.
		for (int seq = 3; seq <= 7; seq++) {
			RtpPacket later = packet(ssrc, seq, seq, true, seq);
			later.setPayloadType(seq == 6 ? 14 : 0);
			send(network, port, later);
		}
		assertArrayEquals(new byte[] {6}, next());
		assertArrayEquals(new byte[] {7}, next());
	}

	static int port(RtpEngine engine) {
		// Reads the bound port through the engine's socket, which is needed when the engine was
		// created with port 0.
		return engine.getRtpSocket().udpEngine.getBindPort();
	}
}
