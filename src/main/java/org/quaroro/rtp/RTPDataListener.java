/*
 * Callback that passes on a received RTP packet with an int and a source key.
 */
package org.quaroro.rtp;

public interface RTPDataListener {
	
	
	public void notifyRTPData(RtpPacket rtpPacket,int value, String src_Key);

}
