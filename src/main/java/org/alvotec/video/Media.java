/*
 * Declares native H.264 encoding and decoding, colour conversion and scaling from the commedia
 * library. These are instance methods with no Java state, so any Media object reaches the same
 * native code.
 */
package org.alvotec.video;

public class Media {

	public native int InitializeFFmpeg(int width, int height, int bitrate,
			int max_bframe, int keyframeinterval, int cqp);

	public native void yuv420sp2rgb(byte[] yuv420sp, int width, int height,
			int buf_width, byte[] rgb_data);

	public native void yuv420spToYuv420(byte[] yuv420sp, byte[] yuv420,
			int height, int width);

	public native void ConvertYUV4202RGB24(byte[] yuv, byte[] dst,
			int frameWidth, int frameHeight);

	public native int EncodeH264(byte[] yuv, byte[] H264Bytes,
			byte[] lengthOfEncodedData, byte[] isCodecConfig);

	public native int DecodeH264(byte[] h264Bytes, byte output[]);
	
	public native void ExitFFmpeg();

	public native String HelloWorld();
	public native String stringFromJNI();
	
	public native int Scale(int src_width, int src_height,byte src_data[], int dst_width, int dst_height,byte dst_data[] );
	static {
		System.loadLibrary("commedia");
	}
	
	public native void ConvertRGB2YUV420(byte[] src, byte[] dstI420,
			int frameWidth, int frameHeight);

}
