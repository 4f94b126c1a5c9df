/*
 * A plain mutable record of a peer's address, port, SSRC and a per-peer sequence counter. No
 * method here advances the counter, so callers must read it and set it themselves.
 */
package org.quaroro.rtp;

/**
 * A remote endpoint: its address, port, SSRC and the next sequence number to send to it.
 */
public class RemoteEndpoint {

	private String ipaddress;
	private int port;
	private long ssrc;
	/**
	 * A new endpoint's counter starts at 0.
	 */
	private int seqno = 0;

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getSsrc() {
		return ssrc;
	}

	public void setSsrc(long ssrc) {
		this.ssrc = ssrc;
	}

	public int getSeqno() {
		return seqno;
	}

	public void setSeqno(int seqno) {
		this.seqno = seqno;
	}
}
