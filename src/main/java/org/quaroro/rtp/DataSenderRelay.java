/*
 * Runs as a thread that takes EndpointData items from a Queue and sends each non-null payload over
 * RTP through an RtpEngineRelay to the RemoteEndpoint found under the item's key. Each send is
 * logged under tag call with its SSRC. Payloads under CHUNK_SIZE go out as one marked packet, and
 * larger ones are split by fragmentandSend. Every packet carries the endpoint's SSRC and current
 * sequence number, which is then incremented. setEndpointMap and setRtpEngineRelay must be called
 * before start, because run dereferences both.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

/**
 * Data sender thread
 * 
 * 
 */
public class DataSenderRelay extends Thread {

	private Queue iDataQueue = null;
	/**
	 * Volatile so that stopDataSender from another thread is seen; the loop checks it once per
	 * dequeued message.
	 */
	private volatile boolean running = true;
	OutputStream ous = null;
	private RtpEngineRelay rtpEngine = null;
	private HashMap<String, RemoteEndpoint> endpointMap = null;

	private MediaFrameListener frameListener;

	public HashMap<String, RemoteEndpoint> getEndpointMap() {
		return endpointMap;
	}

	public void setEndpointMap(HashMap<String, RemoteEndpoint> endpointMap) {
		this.endpointMap = endpointMap;
	}

	public DataSenderRelay(Queue aDataQueue) {
		iDataQueue = aDataQueue;
	}
	public DataSenderRelay() {
		
	}
	
	public void setFrameListener(MediaFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public void setRtpEngineRelay(RtpEngineRelay rtpengine) {
		this.rtpEngine = rtpengine;
	}

	public RtpEngineRelay getRtpEngine() {
		return rtpEngine;
	}

	/** Continuously read the data queue for incoming buffer **/
	public void run() {

		try {

			for (; running;) {

				if (iDataQueue != null) {

					EndpointData endpointData = (EndpointData) iDataQueue
							.getMsg();
					if (endpointData.getData() != null) {
						// Exactly 1024 bytes goes to fragmentandSend, which sends it as one packet
						// whose marker is set because sendcount drops to 0.
						if (endpointData.getData().length < CHUNK_SIZE) {

							RemoteEndpoint remoteEndpoint = endpointMap
									.get(endpointData.getKey());
							if (remoteEndpoint != null) {
								long timespan = new Date().getTime();

								ByteArrayOutputStream dataArray = new ByteArrayOutputStream();
								// 12 zero bytes reserve the RTP header position ahead of the
								// payload, and the receiver strips them again when it joins
								// payloads.
								dataArray.write(new byte[12]);
								dataArray.write(endpointData.getData(), 0,
										endpointData.getData().length);
								byte[] rtpadata = dataArray.toByteArray();
								RtpPacket rtpp = new RtpPacket(rtpadata,
										rtpadata.length);
								rtpp.setSscr(remoteEndpoint.getSsrc());
								rtpp.setTimestamp(timespan);
								rtpp.setSequenceNumber(remoteEndpoint.getSeqno());
								rtpp.setMarker(true);
								// The shared engine is pointed at this endpoint's address and port
								// before each send, since the map can hold several endpoints.
								rtpEngine.setRemoteAddress(InetAddress
										.getByName(remoteEndpoint
												.getIpaddress()));
								rtpEngine.setRemotePort(remoteEndpoint
										.getPort());
								Log.d("call", (new Date())+" send from datasender1 "+rtpp.getSscr());
								rtpEngine.send(rtpp);

								// The sequence number advances only after a send that did not
								// throw, so gaps at the receiver mean lost packets.
								remoteEndpoint.setSeqno(remoteEndpoint.getSeqno() + 1);

							}

						} else {

							RemoteEndpoint remoteEndpoint = endpointMap
									.get(endpointData.getKey());
							if (remoteEndpoint != null) {
								fragmentandSend(remoteEndpoint, endpointData.getData());
							}

						}

					} // not null
				}

			}
		} catch (Exception ex) {
			// An exception here stops the thread for good and is passed to the frame listener when
			// one is set.
			ex.printStackTrace();
			if (frameListener != null) {
				frameListener.notifyError(ex.getMessage());
			}
		}

	}


	public void stopDataSender() {

		running = false;

	}

	/** Size of the fragment to be send in on rtp packet **/
	private static final int CHUNK_SIZE = 1024;

	/**
	 * Fragmentation of data for the rtp transport with chunk size
	 * 
	 * @param capturedbytes
	 */
	private void fragmentandSend(RemoteEndpoint remoteEndpoint, byte[] capturedbytes) {

		try {

			// One timestamp covers all fragments of the frame, which is how the receiver keys them
			// together.
			long timespan = new Date().getTime();

			// fragment frame to chunks
			RtpPacket videortppPacket = null;
			int sendcount = capturedbytes.length;
			int lastFragment = 0;
			int i = 0;
			// Example: 3000 bytes yields fragments of 1024, 1024 and 952 bytes at offsets 0, 1024
			// and 2048, and only the 952-byte fragment is marked.
			for (; i < capturedbytes.length; i += CHUNK_SIZE) {

				ByteArrayOutputStream outFrame = new ByteArrayOutputStream();
				lastFragment = 0;
				if (sendcount >= CHUNK_SIZE) {

					outFrame.write(new byte[12]);
					outFrame.write(capturedbytes, i, CHUNK_SIZE);
					sendcount -= CHUNK_SIZE;
					// last fragment of a frame whose size is a multiple of the chunk size
					if (sendcount == 0) {
						lastFragment = 1;
					}

				} else {
					outFrame.write(new byte[12]);
					outFrame.write(capturedbytes, i, sendcount);
					lastFragment = 1;

				}
				byte[] outArray = outFrame.toByteArray();

				videortppPacket = new RtpPacket(outArray, outArray.length);
				videortppPacket.setSscr(remoteEndpoint.getSsrc());
				
				if (lastFragment == 1) {
					videortppPacket.setMarker(true);
					lastFragment = 0;
				} else {
					videortppPacket.setMarker(false);
				}

				videortppPacket.setTimestamp(timespan);
				videortppPacket.setSequenceNumber(remoteEndpoint.getSeqno());
				rtpEngine.setRemoteAddress(InetAddress
						.getByName(remoteEndpoint.getIpaddress()));
				rtpEngine.setRemotePort(remoteEndpoint.getPort());
				Log.d("call", (new Date())+" send from datasender2 "+videortppPacket.getSscr());
				rtpEngine.send(videortppPacket);
				remoteEndpoint.setSeqno(remoteEndpoint.getSeqno() + 1);

				
				outFrame.close();
			}

		} catch (Exception e) {
			// The exception is swallowed here, so the rest of the frame is skipped while the run
			// loop carries on.
			e.printStackTrace();

		}

	}
	

}
