/*
 * Mutable holder for one frame under reassembly. FrameReassembling increments packetCount for each
 * packet with the frame's timestamp and keeps those packets in pckQueue in arrival order.
 * videoJitter and latFrameSeqNo are only stored and returned.
 */
package org.quaroro.rtp;

import java.util.HashMap;
import java.util.LinkedList;

public class FrameInfo {
	
	int packetCount = 0;
	private HashMap videoJitter =  new HashMap();
	int latFrameSeqNo = 0;

	LinkedList<RtpPacket> pckQueue = null;

	public int getPacketCount() {
		return packetCount;
	}

	public void setPacketCount(int packetCount) {
		this.packetCount = packetCount;
	}

	public HashMap getVideoJitter() {
		return videoJitter;
	}

	public void setVideoJitter(HashMap videoJitter) {
		this.videoJitter = videoJitter;
	}

	public int getLatFrameSeqNo() {
		return latFrameSeqNo;
	}

	public void setLatFrameSeqNo(int latFrameSeqNo) {
		this.latFrameSeqNo = latFrameSeqNo;
	}

	public LinkedList<RtpPacket> getPckQueue() {
		return pckQueue;
	}

	public void setPckQueue(LinkedList<RtpPacket> pckQueue) {
		this.pckQueue = pckQueue;
	}
	

}
