package org.quaroro.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEngineTest {

	private static final String LOCAL = "127.0.0.1";
	private final Frames frames = new Frames();
	private RtpEngine a;
	private RtpEngine b;

	private void startEngines() throws Exception {
		a = new RtpEngine(0);
		b = new RtpEngine(0);
		b.registerFrameListener(frames);
		b.start();
	}

	@After
	public void stopEngines() {
		a.stopRTPEngine();
		b.stopRTPEngine();
	}

	@Test
	public void sentFramesArriveWhole() throws Exception {
		startEngines();
		b.setBuddyVideoSsrc(7);
		a.addRemoteEndpoint(7, LOCAL, Frames.port(b));
		byte[] big = Frames.pattern(2500);
		byte[] small = Frames.pattern(500);
		a.sendData(7, LOCAL, big);
		a.sendData(7, LOCAL, small);
		assertArrayEquals(big, frames.next());
		assertArrayEquals(small, frames.next());
	}

	@Test
	public void buddyAudioFramesArriveInOrder() throws Exception {
		startEngines();
		b.setBuddyAudioSsrc(9);
		InetAddress local = InetAddress.getByName(LOCAL);
		for (int seq : new int[] {5, 4, 6}) {
			a.send(Frames.packet(9, seq, seq, true, seq), local, Frames.port(b));
		}
		assertEquals(5, frames.next()[0]);
		assertEquals(6, frames.next()[0]);
		assertNull(frames.next(300));
	}
}
