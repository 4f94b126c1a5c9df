package org.quaroro.rtp;

/**
 * 
 *         Interface implemented for listening the media data
 * 
 */
public interface MediaFrameListener {
	/** Called when a new frame is ready **/
	void notifyMediaFrame(byte[] frame, long ssrc);

	/** Exception Errors **/
	void notifyError(String message);
	
	/** called when packet needed again **/
	void notifyPacketRequestMessage(long ssrc,int seqNo, String remoteAddress);
}
