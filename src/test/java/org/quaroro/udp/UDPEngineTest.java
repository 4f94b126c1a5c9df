/*
 * Has a second UDPEngine send over loopback to a listening one, first to an explicit destination,
 * then to a stored remote address and port. The callback queues payload, sender IP and port as one
 * string, so the test waits for each delivery with a timeout. Repeated sends must not grow the
 * count of open descriptors, and stopping the engines must write "Socket Error" to the socket log.
 */
package org.quaroro.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPEngineTest {

	@Test
	public void datagramsReachTheListenerAndStoppingLogsTheSocketError() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "COMMedia/socketlog.txt");
		log.getParentFile().mkdirs();
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		UDPEngine engine = new UDPEngine(0);
		engine.setUdpListener((data, ip, port) -> received.add(new String(data) + " " + ip + " " + port));
		engine.startUDPListener();

		UDPEngine other = new UDPEngine();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		String from = " /127.0.0.1 " + other.getBindPort();
		other.sendUDP("on a thread".getBytes(), local, engine.getBindPort());
		assertEquals("on a thread" + from, received.poll(5, TimeUnit.SECONDS));
		other.setRemoteAddress(local);
		other.setRemotePort(engine.getBindPort());
		other.sendUDP("now".getBytes());
		assertEquals("now" + from, received.poll(5, TimeUnit.SECONDS));

		// each threaded send appends a line to the log file and closes it again
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 40; i++) {
			other.sendUDP("again".getBytes(), local, engine.getBindPort());
		}
		for (int i = 0; i < 40; i++) {
			assertNotNull(received.poll(5, TimeUnit.SECONDS));
		}
		// With 30 descriptors open before the loop, the 40 sends must leave fewer than 50 open;
		// the slack of 20 covers descriptors opened by other threads.
		assertTrue(new File("/proc/self/fd").list().length < open + 20);

		Thread.sleep(200); // the listener is back in receive, where closing the socket ends its loop
		engine.stopUDPListener();
		other.stopUDPListener();
		boolean logged = false;
		// Polls up to 50 times at 100 ms intervals, giving the engines five seconds to write the
		// log.
		for (int i = 0; i < 50 && !logged; i++) {
			Thread.sleep(100);
			logged = new String(Files.readAllBytes(log.toPath())).contains("Socket Error");
		}
		assertTrue(logged);
	}
}
