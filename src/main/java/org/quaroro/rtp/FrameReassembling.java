package org.quaroro.rtp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The purpose of this class is to reassemble frame according to stored packets
 * 
 * 
 */
public class FrameReassembling {
	private long timeSpan = 0;
	private ByteArrayOutputStream arrayStream = null;

	/**
	 * Maps SSRC to StreamInfo, whose frame collection is keyed by RTP timestamp.
	 */
	private HashMap<Long, StreamInfo> videoJitter = new HashMap<Long, StreamInfo>();

	private MediaFrameListener mediaFrameListener = null;
	private boolean frameComplete = false;

	private String videoCodec = null;

	public FrameReassembling() {
		arrayStream = new ByteArrayOutputStream(); // new instance for all the byte streams
	}

	/**
	 * This method is used to get the media frame listener
	 * */

	public MediaFrameListener getMediaFrameListener() {
		return mediaFrameListener;
	}

	/**
	 * This method is used to return video codec
	 * */
	public String getVideoCodec() {
		return videoCodec;
	}

	/**
	 * This method is used to set video codec
	 * 
	 * @param videoCodec
	 *            is passed
	 * */

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	/**
	 * This method is used to set frame listener
	 * 
	 * @param mediaFrameListener
	 *            is passed
	 * */

	public void setMediaFrameListener(MediaFrameListener mediaFrameListener) {
		this.mediaFrameListener = mediaFrameListener;
	}

	/**
	 * This method is used to add packet
	 * 
	 * @param packet
	 *            is passed
	 * */

	public void addPacket(RtpPacket packet) {

		Log.d("VDO", "addPacket(RtpPacket packet){ "+packet.getSscr()+"seq"+packet.getSequenceNumber());

		if (videoJitter.containsKey(packet.getSscr())) { // if SSRC exists

			StreamInfo streamInfo = videoJitter.get(packet.getSscr());

			HashMap<Long, FrameInfo> frameCollection = streamInfo.getVideoFrameCollection(); // get collection of frames by SSRC

			FrameInfo frameInfo = null;
			LinkedList<RtpPacket> rtpPacketQueue = null;
			
			// Packets sharing a timestamp belong to the same frame.
			if (frameCollection.containsKey(packet.getTimestamp())) { 
				
				frameInfo = frameCollection.get(packet.getTimestamp());
				rtpPacketQueue = frameInfo.getPckQueue();
				rtpPacketQueue.add(packet);
				
			} 
			
			else { // entering the else loop if frame timestamp does not exist

				frameInfo = new FrameInfo(); 	// create new frame info block

				rtpPacketQueue = new LinkedList<RtpPacket>(); 
				rtpPacketQueue.add(packet); 	// add packet to the list

				// Starts at 0 because the count is incremented just below for this packet too.
				frameInfo.setPacketCount(0); 
				frameInfo.setPckQueue(rtpPacketQueue);
				frameCollection.put(packet.getTimestamp(), frameInfo); 
				
			}

			frameInfo.setPacketCount(frameInfo.getPacketCount() + 1);
			Log.d("VDO", "addPacket(RtpPacket packet){ aaaaaaaaaaaa" + packet.hasMarker());
			
			if (packet.hasMarker()) { // if marker exists
				byte[] data = null;

				// Example: previous frame ended at 99 and packets 100, 101, 102 arrived, so 102 -
				// 99 = 3 equals the count, taken modulo 65536 as sequence numbers wrap. Packets are
				// joined in arrival order, not sequence order.
				if (((packet.getSequenceNumber() - streamInfo.getLastFrameSeqNo()) & 0xFFFF) == frameInfo.getPacketCount()) { // if no packet of the frame is missing
					
					data = getAssembledFrame(rtpPacketQueue);
					Log.d("VDO", "frame reassembled data is "+data);
					
					if (data != null) {

						Log.d("VDO", "frame reassembled "+packet.getSscr());
						// The listener must be set before a complete frame arrives.
						mediaFrameListener.notifyMediaFrame(data,packet.getSscr());
						
					}

					rtpPacketQueue.clear(); 
					frameCollection.remove(packet.getTimestamp()); // remove the frame timestamp from collection

				} 
				
					else { // entering the else loop if number of packet is not matching timestamp

					Log.d("PKTDRP", "Frame Skipped " + System.currentTimeMillis()
							+ "Last Received  SEQ " + packet.getSequenceNumber());

					frameComplete = false; 
					rtpPacketQueue.clear(); // clears the list
					frameCollection.remove(packet.getTimestamp());// remove the frame from collection

				}
				// Updated even for a skipped frame, so the next frame is measured from this
				// marker.
				streamInfo.setLastFrameSeqNo(packet.getSequenceNumber());
				

			}

		} else {
			
			HashMap<Long, FrameInfo> videoFrameCollection = new HashMap<Long, FrameInfo>();
			
			FrameInfo frameInfo = new FrameInfo();
			LinkedList<RtpPacket> pckQueue = new LinkedList<RtpPacket>();
			pckQueue.add(packet);
			frameInfo.setPacketCount(1);
			frameInfo.setPckQueue(pckQueue);
			videoFrameCollection.put(packet.getTimestamp(), frameInfo);
			
			StreamInfo videoStreamInfo = new StreamInfo();
			// Set one below this packet so a frame starting here passes the completeness check.
			videoStreamInfo.setLastFrameSeqNo(packet.getSequenceNumber() - 1);
			videoStreamInfo.setVideoFrameCollection(videoFrameCollection);

			videoJitter.put(packet.getSscr(), videoStreamInfo);

			Log.d("add", "addPacket(RtpPacket packet){ bbbbbbbbbbbbbbbbb"+packet.hasMarker());
			
			if (packet.hasMarker()) {
				byte[] data = getAssembledFrame(pckQueue);
				
				Log.d("VDO", "Assemled pacet data"+data);
				
				if (data != null) {

					Log.d("add", "frame "+packet.getSscr());
					Log.d("VDO", "Media frame listener"+mediaFrameListener);
					mediaFrameListener.notifyMediaFrame(data,packet.getSscr());

				}
				// clear list
				pckQueue.clear();
				videoFrameCollection.remove(packet.getTimestamp());
				// The stream entry is then removed, so the next packet of this SSRC starts a new
				// stream.
				videoStreamInfo.setLastFrameSeqNo(packet.getSequenceNumber());
				// remove ssrc record
				
				videoJitter.remove(packet.getSscr());
				
			}

		}
		
	}

	/**
	 * Drops all stored frames of the given stream
	 * 
	 * @param packetSsrc
	 */
	public void clear(long packetSsrc) {
		try {
			StreamInfo streamInfo = videoJitter.get(packetSsrc);
			
			if (streamInfo != null) {
				HashMap<Long, FrameInfo> frameCollection = streamInfo.getVideoFrameCollection();
				frameCollection.clear();
				
			}
			videoJitter.remove(packetSsrc);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// Always notifies the listener with a null frame and SSRC 0, even when no stream existed.
		mediaFrameListener.notifyMediaFrame(null,0);
	}
	/**
	 * Return true if the frame is completed
	 */
	public boolean isFrameComplete() {
		return frameComplete;
	}
	/**
	 * Set the frame complete status
	 * 
	 * @param frameComplete
	 */
	public void setFrameComplete(boolean frameComplete) {
		this.frameComplete = frameComplete;
	}
	/**
	 * Assembled frame as an array of bytes
	 */
	public byte[] getAssembledFrame() {
		// Returns whatever the shared stream holds and starts a fresh one.
		byte[] frame = arrayStream.toByteArray();
		arrayStream = new ByteArrayOutputStream();
		return frame;
	}

	/**
	 * Assembled frame as an array of bytes
	 */
	public byte[] getAssembledFrame(LinkedList<RtpPacket> rtpPacketQueue) {
		ListIterator<RtpPacket> itr = rtpPacketQueue.listIterator();
		Log.i("VDO","came to getAssembledFrame queue size"+rtpPacketQueue.size());
		while (itr.hasNext()) {

			try {
				RtpPacket pckt = itr.next();
				byte[] buffer = pckt.getPacket();
				// Skips the 12-byte RTP header; a packet that throws is left out while the rest
				// are still joined.
				arrayStream.write(buffer, 12, pckt.getLength() - 12);

			} catch (Exception e) {
				Log.e("VDO", "Exception in getassembled frame");
				e.printStackTrace();
			}

		}
		
		Log.i("VDO", "Assempled packets succesfully 111");
		
		byte[] frame = arrayStream.toByteArray();
		// A fresh stream keeps these bytes out of the next frame.
		arrayStream = new ByteArrayOutputStream(); // create new stream for next frame
		return frame; // return assembled frame

	}// end of getAssembledFrame()

}
