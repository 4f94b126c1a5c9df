/*
 * Loads the native speex library and keeps one shared Speex object whose native methods encode,
 * decode and cancel echo. getInstance runs initializeSpeex only while the flag is 0. closeSpeex
 * releases the native side and resets the flag, so the next getInstance builds and sets up a new
 * object.
 */
package org.alvotec.audio;

import android.util.Log;

public class Speex {

	private static final int DEFAULT_COMPRESSION = 6;

	/**
	 * 0 until getInstance has run the setup, then 1; closeSpeex sets it back to 0.
	 */
	private static int initialized = 0;

	private static Speex _instance =null;
	

	static {
		System.loadLibrary("speex");
		_instance = new Speex();
	}

	/**
	 * Call to initialize the Speex library.
	 */
	public static void initializeSpeex() {
		Log.d("speex","initializeSpeex() called");
		
		// The echo canceller then gets 160, 1600 and 8000 as its frame size, filter length and
		// sampling rate, and the preprocessor gets 160 and 8000.
		_instance.init(4);
		
		// Initializing echo canceller
		_instance.SetupEchoCanceller(160, 1600, 8000);
		
		//Setting up preprocessor
		_instance.SetupPreprocessor(160, 8000);
		
		Log.d("speex","EchoFilter called");
		
	}
	
	public native void init(int aCompressionLevel);

	

	public native byte[] encode(short[] lin, int offset, int size, int aCompressionLevel);

	public native short[] decode(byte[] encoded, int size, int offset);
	
	public native void SetupEchoCanceller(int frame_size, int filter_length, int sampling_rate_);
	
	public native void SetupPreprocessor(int frame_size, int sampling_rate_);
	
	public native short[] encodeAnddecode(short[] sampleData);
	
	public native void EchoCapturePreprocessorRun(short input[]);
	
	
	public native void EchoCancel(short rec[],short play[],short out[]);
	
	public native void close();

	public void closeSpeex(){
		if(_instance != null){
			initialized = 0;
			_instance.close();		
			// With the field null, the next getInstance creates a fresh object instead of reusing
			// the closed one.
			_instance = null;
		}
	}
	
	/**
	 * Call to get the only instance of this class
	 * 
	 * @return a reference to the only instance of this class
	 */
	public static Speex getInstance() {
		if (initialized == 0) {
			if (_instance == null) {
				_instance = new Speex();
			}
			
			initializeSpeex();
			initialized = 1;
		}

		Log.d("speex","speex_instance "+_instance);
		return _instance;
	}
}
