/*
 * Holds a byte array and a string key, both set and read through plain accessors with no checks on
 * either value.
 */
package org.quaroro.rtp;

/**
 * Data queued for one remote endpoint, keyed by SSRC and IP address.
 */
public class EndpointData {

	private byte[] data;
	private String key;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
