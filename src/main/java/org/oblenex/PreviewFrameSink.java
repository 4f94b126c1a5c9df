/*
 * Receiver of preview frames as ByteBuffers, exposing a lock for frame access plus size, format
 * and mode settings.
 */
package org.oblenex;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public interface PreviewFrameSink {
	
	abstract void setNextFrame(ByteBuffer buf);
	
	abstract ReentrantLock getFrameLock();
	
	public void setPreviewFrameSize(int width, int height, int previewFormat);
	
	public void setMode(int Mode);

}
