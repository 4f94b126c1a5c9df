/*
 * Callback for Wi-Fi connectivity changes; the NetworkInfo argument may be null.
 */
package org.zennora;

import android.net.NetworkInfo;

public interface NetworkListener {

	public void notifyNetworkStateChanged(NetworkInfo networkInfo);
}
