/*
 * A synchronized first-in first-out hand-off from producer threads to a consumer. addMsg appends
 * an item and wakes one waiting thread, and getMsg blocks until an item exists, then removes the
 * oldest.
 */
package org.quaroro.rtp;

import java.util.LinkedList;

/**
 * First-in first-out message queue between the senders and the DataSender thread. getMsg waits
 * while the queue is empty.
 */
public class Queue {

	private LinkedList<Object> messages = new LinkedList<Object>();

	public synchronized void addMsg(Object msg) {
		messages.addLast(msg);
		notify();
	}

	public synchronized Object getMsg() throws InterruptedException {
		// The loop checks for emptiness again after every wakeup, because wait can return without
		// a matching notify.
		while (messages.isEmpty()) {
			wait();
		}
		return messages.removeFirst();
	}
}
