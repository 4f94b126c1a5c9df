/*
 * A mutable holder that a receive call fills with the sender's address string and port, which the
 * caller then reads back.
 */
package org.quaroro.rtp;

/**
 * The source address and port of a received datagram.
 */
public class ReceiverDatabean {

	private String ipAddress;
	private int port;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
