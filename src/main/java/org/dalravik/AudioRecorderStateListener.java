/*
 * Callback reporting whether the audio recorder has failed, as a flag.
 */
package org.dalravik;

public interface AudioRecorderStateListener {
	
	void notifyRecorderFailed(boolean failed);
}
