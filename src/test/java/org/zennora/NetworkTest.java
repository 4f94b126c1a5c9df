/*
 * Exercises WifiEngine and NetworkBroadcastReceiver under Robolectric. The public address comes
 * from a local UDP reflector and the local address from a shadowed Wi-Fi connection. Broadcast
 * intents are fed straight to onReceive to see which of them reach the listener.
 */
package org.zennora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.PublicIpReflector;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void publicAddressIsWhatTheReflectorSaw() throws Exception {
		// Binding to port 0 on loopback gives a free port, which is passed to getPublicInetaddress
		// together with the host.
		DatagramSocket reflector = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				PublicIpReflector.serve(reflector);
			} catch (Exception closed) {
			}
		}).start();
		assertEquals("127.0.0.1", new WifiEngine(context).getPublicInetaddress("127.0.0.1", reflector.getLocalPort()));
		reflector.close();
	}

	@Test
	public void localAddressIsTheWifiAddressAsDottedText() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("192.168.1.20", new WifiEngine(context).getLocalInetaddress());
	}

	@Test
	public void wifiAndNetworkChangesReachTheListener() {
		NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver();
		// This intent is sent before any listener is set, so it checks that onReceive copes with
		// no listener, and it is not counted later.
		receiver.onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		List<NetworkInfo> heard = new ArrayList<NetworkInfo>();
		receiver.setNetworkListener(heard::add);
		receiver.onReceive(context, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		receiver.onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// A screen-on intent is neither a Wi-Fi state change nor a network state change, so only
		// two calls reach the listener.
		receiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(2, heard.size());
		assertEquals(ConnectivityManager.TYPE_WIFI, heard.get(0).getType());
		assertEquals(ConnectivityManager.TYPE_WIFI, heard.get(1).getType());
	}
}
