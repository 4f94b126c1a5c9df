/*
 * Forwards Wi-Fi state broadcasts and Wi-Fi network state broadcasts to one NetworkListener, along
 * with the current Wi-Fi NetworkInfo from ConnectivityManager. setNetworkListener must be called
 * before broadcasts arrive, or they are ignored.
 */
package org.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

	public static boolean isRegistered = false;
	private NetworkInfo networkInfo;
	private NetworkListener networkListener = null;

	public void setNetworkListener(NetworkListener networkListener) {
		this.networkListener = networkListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println("######## ACTION : " + action);
		// Other actions are logged and then dropped.
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
				|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			if (networkListener != null) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				System.out.println("@@@@@@123");
				NetworkInfo networkInfo = null;
				if (cm != null) {
					// If the connectivity service is unavailable, networkInfo stays null and the
					// listener receives null.
					networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				}
				networkListener.notifyNetworkStateChanged(networkInfo);
			}
		}
	}
}
