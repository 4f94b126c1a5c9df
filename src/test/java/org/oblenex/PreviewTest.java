/*
 * Drives Preview against a Robolectric camera. After surfaceCreated opens the camera, the test
 * offers preview sizes, and surfaceChanged must pick 240x160 and report it through
 * notifyResolution before a preview frame is passed on. stopPreview releases the camera, can be
 * called twice, and leaves camera null. A second create and change starts previewing again.
 */
package org.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Test
	public void previewReportsTheSmallestSizeWithinAndFramesUntilStopped() {
		Preview preview = new Preview(RuntimeEnvironment.getApplication());
		List<Object> heard = new ArrayList<Object>();
		preview.setVideoFrameCallback(new VideoFrameCallback() {
			@Override
			public void notifyVideoFrame(byte[] data) {
				heard.add(data);
			}

			@Override
			public void notifyResolution(int width, int height) {
				heard.add(width + "x" + height);
			}
		});
		preview.surfaceCreated(preview.getHolder());
		Camera camera = preview.camera;
		Camera.Parameters parameters = camera.getParameters();
		// 200x300 is smaller but taller than the current 320x240
		parameters.set("preview-size-values", "640x480,320x240,200x300,240x160");
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
		byte[] frame = new byte[240 * 160 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		// The list order shows the resolution is reported before the frame.
		assertEquals(Arrays.asList("240x160", frame), heard);

		preview.stopPreview();
		assertTrue(shadowOf(camera).isReleased());
		preview.stopPreview();
		assertNull(preview.camera);

		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
		assertTrue(shadowOf(preview.camera).isPreviewing());
		// No frame is invoked after the restart, so the one extra entry comes from the restarted
		// preview's callbacks.
		assertEquals(3, heard.size());
	}
}
