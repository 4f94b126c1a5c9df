package org.util;

/**
 * Enum for the various Audio Codecs that can be used
 * 
 *
 */
public enum AudioCodecFormat{

	/** G.711
	 * */
	EAudioG711,
	
	/** Speex
	 * */
	EAudioSpeex,
	
	/** G729
	 * */
	EAudioG729, 
	
	/** Default
	 * */
	EDEFAULT;

}
