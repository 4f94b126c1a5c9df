/*
 * Exercises VideoCodec's H.264 and VP8 paths, its colour conversions and its scaler on 176x144
 * NV21 frames. assertFramesSurvive encodes three frames whose bright square moves 4 pixels right
 * each time and decodes each into the same buffer. Each decoded frame must have a mean luma
 * difference below 4. With H.264, it also checks the decode size and that only the first frame is
 * flagged as a key frame. The conversion test round-trips one colour through RGB and planar YUV,
 * then checks that scaling keeps dark and bright halves apart.
 */
package org.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCodecTest {

	private static final int W = 176;
	private static final int H = 144;
	/**
	 * A full luma plane plus half as many chroma bytes: 176*144*3/2 = 38016.
	 */
	private static final int YUV_SIZE = W * H * 3 / 2;

	/** A camera frame: a gradient with a bright square at the given offset, and some colour. */
	private static byte[] nv21(int shift) {
		byte[] frame = new byte[YUV_SIZE];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean square = x >= 40 + shift && x < 90 + shift && y >= 30 && y < 80;
				// Gradient luma is 40 + (x+y)/4, which peaks at 40 + 318/4 = 119, so the square's
				// 220 stands out clearly.
				frame[y * W + x] = (byte) (square ? 220 : 40 + (x + y) / 4);
			}
		}
		for (int i = W * H; i < YUV_SIZE; i++) {
			// Chroma bytes alternate 150 at even indices and 110 at odd ones.
			frame[i] = (byte) (i % 2 == 0 ? 150 : 110);
		}
		return frame;
	}

	private static double meanLumaDifference(byte[] a, byte[] b) {
		double sum = 0;
		for (int i = 0; i < W * H; i++) {
			sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		}
		return sum / (W * H);
	}

	private static void assertNear(int expected, byte actual, int tolerance) {
		assertTrue(expected + " vs " + (actual & 0xFF), Math.abs(expected - (actual & 0xFF)) <= tolerance);
	}

	private static void assertFramesSurvive(VideoCodec codec, byte[] coded) {
		byte[] decoded = new byte[YUV_SIZE];
		for (int i = 0; i < 3; i++) {
			byte[] camera = nv21(4 * i);
			byte[] encoded = codec.EncodeFrame(camera, new byte[100000], W, H, coded);
			int result = codec.DecodeFrame(encoded, decoded, 0);
			// VP8 passes null here, so its decode result and key-frame flag are not checked.
			if (coded != null) {
				assertEquals(YUV_SIZE, result);
				assertEquals(i == 0 ? 1 : 0, coded[0]);
			}
			double difference = meanLumaDifference(camera, decoded);
			assertTrue("mean luma difference " + difference, difference < 4);
		}
	}

	@Test
	public void h264FramesDecodeCloseToTheCameraFrames() {
		VideoCodec codec = new VideoCodec(EnumVideoCodec.H264);
		assertEquals(1, codec.InitializeFFmpeg(W, H, 256000, 0, 15, 20));
		assertFramesSurvive(codec, new byte[1]);
		codec.ExitFFmpeg();
	}

	@Test
	public void vp8FramesDecodeCloseToTheCameraFrames() {
		VideoCodec codec = new VideoCodec(EnumVideoCodec.VP8);
		assertEquals(1, codec.initializeVPXCodec(W, H, 15, 512));
		assertFramesSurvive(codec, null);
		codec.exitVPXCodec();
	}

	@Test
	public void colourSurvivesConversionsAndScalingKeepsHalvesApart() {
		VideoCodec codec = new VideoCodec(EnumVideoCodec.H264);
		byte[] nv21 = new byte[YUV_SIZE];
		for (int i = 0; i < YUV_SIZE; i++) {
			// Uniform luma of 120; the NV21 chroma bytes are 170 at even offsets (V) and 100 at
			// odd offsets (U).
			nv21[i] = (byte) (i < W * H ? 120 : i % 2 == 0 ? 170 : 100);
		}
		byte[] rgb = new byte[W * H * 3];
		codec.yuv420sp2rgb(nv21, W, H, 256, rgb);
		int[] colour = {188, 98, 65};
		for (int i = 0; i < 3; i++) {
			// Pixel 60 of row 50 at 3 bytes per pixel. The expected values match BT.601 limited
			// range: 1.164·(120−16) + 1.596·(170−128) ≈ 188 for red, and likewise 98 for green and
			// 65 for blue.
			assertNear(colour[i], rgb[W * 3 * 50 + 3 * 60 + i], 4);
		}
		byte[] yuv = new byte[YUV_SIZE];
		codec.convertRGB2YUV420(rgb, yuv, W, H);
		assertNear(120, yuv[0], 2);
		// In the planar output, U follows luma and V starts at W*H*5/4. So U must be near 100 and
		// V near 170.
		assertNear(100, yuv[W * H], 2);
		assertNear(170, yuv[W * H * 5 / 4], 2);
		byte[] back = new byte[W * H * 3];
		codec.convertYUV4202RGB24(yuv, back, W, H);
		for (int i = 0; i < 3; i++) {
			assertNear(colour[i], back[W * 3 * 50 + 3 * 60 + i], 4);
		}

		byte[] halves = new byte[YUV_SIZE];
		for (int i = 0; i < YUV_SIZE; i++) {
			// Luma is 16 left of column 88 and 235 from it on, with neutral chroma.
			halves[i] = (byte) (i >= W * H ? 128 : i % W < W / 2 ? 16 : 235);
		}
		byte[] half = new byte[YUV_SIZE / 4];
		// Scale must return the output size, a quarter of the input: 38016 / 4 = 9504 bytes for
		// 88x72.
		assertEquals(half.length, codec.Scale(W, H, halves, W / 2, H / 2, half));
		// Row 20 of the 88-wide output; columns 2 and 85 sit well inside each half, away from the
		// blended edge.
		int row = W / 2 * 20;
		assertNear(16, half[row + 2], 2);
		assertNear(235, half[row + W / 2 - 3], 2);
	}
}
