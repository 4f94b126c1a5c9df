/*
 * Checks the Speex singleton's coding round trip and its echo canceller with synthetic signals.
 * The first test resets the shared state with closeSpeex and encodes ten 20 ms frames of a 1 kHz
 * tone. It then compares the decoded signal's energy and its best normalised cross-correlation,
 * both from sample 320 on. The second test feeds 300 frames of Gaussian noise as both the played
 * and the recorded sound. It requires the remaining energy over the last 50 frames to be under a
 * tenth of the input energy.
 */
package org.alvotec.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeexTest {

	private static final int FRAME = 160;

	private static short[] tone(int frames) {
		short[] samples = new short[frames * FRAME];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
		}
		return samples;
	}

	private static double energy(short[] samples, int from) {
		double sum = 0;
		for (int i = from; i < samples.length; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return sum;
	}

	@Test
	public void toneSurvivesEncodingAndDecodingAfterCloseAndGetInstance() {
		// closing and setting up again gives encoder and decoder a fresh shared state
		Speex.getInstance().closeSpeex();
		short[] tone = tone(10);
		byte[] encoded = Speex.getInstance().encode(tone, 0, tone.length, 6);
		// quality 6 codes 11 kbit/s: 220 bits for each 20 ms frame
		assertEquals(10 * 220 / 8, encoded.length);
		short[] decoded = Speex.getInstance().decode(encoded, encoded.length, 0);
		assertEquals(tone.length, decoded.length);

		int from = 2 * FRAME;
		double ratio = energy(decoded, from) / energy(tone, from);
		assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
		double best = 0;
		// Trying lags 0..159 lets the decoded signal trail the input by up to one frame, and best
		// keeps the highest normalised correlation among them.
		for (int lag = 0; lag < FRAME; lag++) {
			double product = 0;
			for (int i = from; i < tone.length - lag; i++) {
				product += (double) tone[i] * decoded[i + lag];
			}
			best = Math.max(best, product / Math.sqrt(energy(tone, from) * energy(decoded, from)));
		}
		assertTrue("correlation " + best, best > 0.8);
		// A 170-sample input, which is not a whole number of frames, must still come back as 170
		// samples.
		assertEquals(170, Speex.getInstance().encodeAnddecode(Arrays.copyOf(tone, 170)).length);
	}

	@Test
	public void echoOfThePlayedSoundIsCancelled() {
		Speex speex = Speex.getInstance();
		Random random = new Random(1);
		double in = 0;
		double out = 0;
		for (int frame = 0; frame < 300; frame++) {
			short[] play = new short[FRAME];
			for (int i = 0; i < FRAME; i++) {
				play[i] = (short) (random.nextGaussian() * 3000);
			}
			short[] cancelled = new short[FRAME];
			speex.EchoCancel(play.clone(), play, cancelled);
			// Only frames 250..299 are summed, after the canceller has already processed 250
			// frames.
			if (frame >= 250) {
				in += energy(play, 0);
				out += energy(cancelled, 0);
			}
		}
		assertTrue("echo left " + out / in, out < in / 10);
	}
}
