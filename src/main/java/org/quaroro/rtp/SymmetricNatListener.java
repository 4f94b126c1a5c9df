/*
 * Receives the IP address and port to use for remote media.
 */
package org.quaroro.rtp;

public interface SymmetricNatListener {
	public void notifyMediaAddress(String ipAddress, int remoteMediaPort);

}
