package org.alvotec.video;

/**
 * JNI bindings for H.264 coding, scaling and YUV/RGB conversion.
 */
public class Media {

	public native int InitializeFFmpeg(int width, int height, int stride,
			int frame_rate, int bit_rate, int thread_count);

	public native void yuv420sp2rgb(byte[] yuv420sp, int width, int height,
			int buf_width, byte[] rgb_data);

	public native void yuv420spToYuv420(byte[] yuv420sp, byte[] yuv420,
			int width, int height);

	public native void ConvertYUV4202RGB24(byte[] yuv, byte[] dst,
			int frameWidth, int frameHeight);

	public native int EncodeH264(byte[] H264Bytes, byte[] yuv,
			byte[] lengthOfEncodedData, byte[] isCodecConfig);

	public native int DecodeH264(byte output[], byte[] h264Bytes);
	
	public native void ExitFFmpeg();

	public native String HelloWorld();
	public native String stringFromJNI();
	
	public native int Scale(int src_width, int src_height,byte dts_data[], int dst_width, int dst_height,byte src_data[] );
	static {
		// Loaded during class initialization, before any native method of this class can be
		// called; a missing library fails with UnsatisfiedLinkError.
		System.loadLibrary("commedia");
	}
	
	public native void ConvertRGB2YUV420(byte[] src, byte[] dstI420,
			int frameWidth, int frameHeight);

}
