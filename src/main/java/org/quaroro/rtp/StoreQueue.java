/*
 * Map of RTP packets by integer key, shared between threads. put wakes one waiting thread, while
 * get, remove and containsKey block as long as the map is empty. Once any entry exists, they look
 * up the given key, which may still be absent and then gives null or false.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class StoreQueue {
	
	public ConcurrentHashMap<Integer , RtpPacket> store = new ConcurrentHashMap<Integer , RtpPacket>();

	public synchronized void put(Integer key , RtpPacket rtpPacket) {
			store.put(key, rtpPacket);
			notify();
	}

	public synchronized RtpPacket remove( Integer key) throws InterruptedException {
		
		while (store.isEmpty()) {
			wait();
		}
		return store.remove( key);
	}

	public synchronized RtpPacket get( Integer key) throws InterruptedException {
		while (store.isEmpty()) {
			wait();
		}
		return  store.get( key);
	}
	
	public synchronized int size() {
			return store.size();
	}
	
	

	public synchronized boolean containsKey( Integer key)throws InterruptedException {
		
		while (store.isEmpty()) {
			wait();
		}
		return store.containsKey( key);
	}

	public synchronized void clear(){
			 store.clear();
	}
}
