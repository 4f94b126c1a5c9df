/*
 * Receives each raw preview frame from Preview, and the preview resolution.
 */
package org.oblenex;

public interface VideoFrameCallback {

	public void notifyVideoFrame(byte[] data);
	public void notifyResolution(int width,int height);
}
