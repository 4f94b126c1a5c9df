/*
 * Concurrent map of received RTP packets by key; getLastValue returns the key most recently put,
 * or "1" before any put.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class PacketStoreReceiveMap extends ConcurrentHashMap<String, RtpPacket> {
	
	String lastKey="1";

	@Override
	public RtpPacket put(String key, RtpPacket value) 
	{
		super.put(key, value);
		lastKey=key;
		return value;
	}
	
	public String getLastValue() {
		
		return lastKey;
		
	}

	

}
