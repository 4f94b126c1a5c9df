package org.quaroro.rtp;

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
			data[i] = (byte) (i * 7 + size);
		}
		return data;
	}

	static int port(RtpEngine engine) {
		return engine.getRtpSocket().udpEngine.getBindPort();
	}
}
