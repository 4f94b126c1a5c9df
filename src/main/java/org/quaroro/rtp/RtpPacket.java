/*
 * Reads and writes RTP header fields in place over a byte array the caller owns, so every setter
 * changes the array that getPacket returns. Byte 1 holds the marker in its top bit and the payload
 * type in its low seven bits. The sequence number, timestamp and SSRC are big-endian fields that
 * getField reads and setField writes. No bounds are checked, so the array must hold at least 12
 * bytes.
 */
package org.quaroro.rtp;

/**
 * An RTP packet over a byte array that it wraps, not copies. The fixed header of RFC 3550 sits in
 * bytes 0-11 in network byte order; the payload follows it.
 */
public class RtpPacket {

	public byte[] packet;
	public int packet_len;

	public RtpPacket(byte[] packet, int length) {
		this.packet = packet;
		this.packet_len = length;
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getLength() {
		return packet_len;
	}

	public boolean hasMarker() {
		return (packet[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		// Sets or clears only bit 7, so the payload type in the same byte is kept.
		packet[1] = (byte) (marker ? packet[1] | 0x80 : packet[1] & 0x7F);
	}

	public int getPayloadType() {
		return packet[1] & 0x7F;
	}

	public void setPayloadType(int payloadType) {
		// Keeps the marker bit and masks the type to 7 bits, so marker plus type 14 gives 0x8E.
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
	}

	public int getSequenceNumber() {
		return (int) getField(2, 2);
	}

	public void setSequenceNumber(int sequenceNumber) {
		setField(2, 2, sequenceNumber);
	}

	public long getTimestamp() {
		return getField(4, 4);
	}

	public void setTimestamp(long timestamp) {
		setField(4, 4, timestamp);
	}

	public long getSscr() {
		return getField(8, 4);
	}

	public void setSscr(long ssrc) {
		setField(8, 4, ssrc);
	}

	/** Reads an unsigned big-endian value of size bytes from offset. */
	private long getField(int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (packet[offset + i] & 0xFF);
		}
		return value;
	}

	/** Writes the low size bytes of value, big-endian, from offset. */
	private void setField(int offset, int size, long value) {
		// Writing from the last byte backwards stores the value big-endian and drops any bits
		// above size bytes. For example, 0x123456789 written in 4 bytes becomes 23 45 67 89.
		for (int i = size - 1; i >= 0; i--) {
			packet[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
