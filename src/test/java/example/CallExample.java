/*
 * Runs a loopback call between two RtpEngine instances. B is bound with the buddy SSRCs and a
 * listener that sorts non-null frames into a video or audio queue by SSRC, then started. A
 * registers B's port as the remote endpoint for both SSRCs. A synthetic NV21 picture is
 * H.264-encoded, sent and decoded on B's side, and a few luma samples are compared. A Speex-coded
 * tone then makes the same trip. Each wait for a received frame is bounded at five seconds.
 */
package example;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.alvotec.audio.Speex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oblenex.EnumVideoCodec;
import org.oblenex.VideoCodec;
import org.quaroro.rtp.MediaFrameListener;
import org.quaroro.rtp.RtpEngine;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: two phones in a call on loopback. Phone A encodes a camera frame with
 * H.264 and a 20 ms voice frame with Speex and sends both; phone B receives, decodes and prints
 * them. Run with: mvn -B test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

	private static final String LOCAL = "127.0.0.1";
	private static final long VIDEO_SSRC = 1001;
	private static final long AUDIO_SSRC = 1002;
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;

	@Test
	public void call() throws Exception {
		LinkedBlockingQueue<byte[]> videoFrames = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<byte[]> audioFrames = new LinkedBlockingQueue<byte[]>();

		RtpEngine phoneB = new RtpEngine(40102);
		phoneB.setBuddyVideoSsrc(VIDEO_SSRC);
		phoneB.setBuddyAudioSsrc(AUDIO_SSRC);
		phoneB.registerFrameListener(new MediaFrameListener() {
			@Override
			public void notifyMediaFrame(byte[] frame, long ssrc) {
				// Null frames are skipped, so neither queue ever holds null.
				if (frame != null) {
					(ssrc == VIDEO_SSRC ? videoFrames : audioFrames).add(frame);
				}
			}

			@Override
			public void notifyError(String message) {
			}

			@Override
			public void notifyPacketRequestMessage(long ssrc, int seqNo, String remoteAddress) {
			}
		});
		phoneB.start();

		RtpEngine phoneA = new RtpEngine(40100);
		phoneA.setMyVideoSsrc(VIDEO_SSRC);
		phoneA.addRemoteEndpoint(VIDEO_SSRC, LOCAL, 40102);
		phoneA.addRemoteEndpoint(AUDIO_SSRC, LOCAL, 40102);

		// A camera frame in NV21: a gradient with a bright square
		byte[] camera = new byte[WIDTH * HEIGHT * 3 / 2];
		// The first WIDTH*HEIGHT bytes are luma, and the half-size block after them is chroma, set
		// to a neutral 128. Luma is 220 inside x 61..109 and y 41..89, and x + y/2 elsewhere. For
		// example, it is 0 at 0,0 and 200 at 150,100.
		for (int i = 0; i < camera.length; i++) {
			int x = i % WIDTH;
			int y = i / WIDTH;
			camera[i] = (byte) (i >= WIDTH * HEIGHT ? 128 : x > 60 && x < 110 && y > 40 && y < 90 ? 220 : x + y / 2);
		}
		VideoCodec codec = new VideoCodec(EnumVideoCodec.H264);
		codec.InitializeFFmpeg(WIDTH, HEIGHT, 256000, 0, 15, 0);
		// A one-byte out-parameter; a first byte of 1 is printed as a key frame.
		byte[] coded = new byte[1];
		byte[] h264 = codec.EncodeFrame(camera, new byte[100000], WIDTH, HEIGHT, coded);
		System.out.println("A sends an H.264 frame of " + h264.length + " bytes, key frame: " + (coded[0] == 1));
		phoneA.sendData(VIDEO_SSRC, LOCAL, h264);

		byte[] received = videoFrames.poll(5, TimeUnit.SECONDS);
		byte[] picture = new byte[camera.length];
		int size = codec.DecodeFrame(received, picture, 0);
		System.out.println("B receives " + received.length + " bytes and decodes a picture of " + size + " bytes");
		// The three probes land on the gradient corner (sent 0), inside the square at 80,50 (sent
		// 220) and on the gradient at 150,100 (sent 200).
		for (int i : new int[] {0, 50 * WIDTH + 80, 100 * WIDTH + 150}) {
			System.out.println("  luma at " + (i % WIDTH) + "," + (i / WIDTH) + ": sent " + (camera[i] & 0xFF)
					+ ", received " + (picture[i] & 0xFF));
		}
		codec.ExitFFmpeg();

		// A 20 ms voice frame: a 440 Hz tone at 8000 Hz
		short[] voice = new short[160];
		// 160 samples at 8000 Hz make 20 ms, and an amplitude of 6000 stays well within the range
		// of a short.
		for (int i = 0; i < voice.length; i++) {
			voice[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		Speex speex = Speex.getInstance();
		byte[] speexFrame = speex.encode(voice, 0, voice.length, 6);
		System.out.println("A sends a Speex frame of " + speexFrame.length + " bytes");
		phoneA.sendData(AUDIO_SSRC, LOCAL, speexFrame);
		byte[] heard = audioFrames.poll(5, TimeUnit.SECONDS);
		short[] samples = speex.decode(heard, heard.length, 0);
		System.out.println("B decodes " + samples.length + " samples; from sample 100 sent "
				+ Arrays.toString(Arrays.copyOfRange(voice, 100, 105)) + ", decoded "
				+ Arrays.toString(Arrays.copyOfRange(samples, 100, 105)));

		// Both engines are stopped at the end so their threads and sockets are released.
		phoneA.stopRTPEngine();
		phoneB.stopRTPEngine();
	}
}
