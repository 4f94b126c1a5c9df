/*
 * Receives each UDP payload with its source address and port.
 */
package org.quaroro.udp;

public interface UDPDataListener {
	public void notifyUDPPackets(byte[] data,String ipAddress,int port);
}
