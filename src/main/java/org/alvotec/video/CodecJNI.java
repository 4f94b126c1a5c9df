package org.alvotec.video;

/**
 * JNI bindings for VPX coding and colour conversion, in the native library commedia that Media
 * uses too.
 */
public class CodecJNI {

	static {
		System.loadLibrary("commedia");
	}

	public native int InitializeVPXCodec(int frameWidth, int frameHeight, int keyFrameInterval, int vpxKbps	);
	public native void ExitVPXCodec();
	public native int EncodeVPX(int frameWidth, int frameHeight, byte[] vpxI420,byte output[]);
	
	
	public native int DecodeVPX(byte[] vpx,byte output[],int vpxLength, int decoderIndex);
	public native void yuv420sp2rgb(byte[] yuv420sp, int width, int height, int buf_width, byte[] rgb_data);
	public native void ConvertRGB2YUV420(byte[] src, byte[] dstI420, int frameWidth, int frameHeight);
	public native void ConvertYUV4202RGB24(byte[] yuv, byte[] dst, int frameWidth, int frameHeight);

}
