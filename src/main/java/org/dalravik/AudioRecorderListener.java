/*
 * Callback through which recorded audio is handed on as raw bytes.
 */
package org.dalravik;

public interface AudioRecorderListener {
	void notifyAudioData( byte[] audioData);
}
