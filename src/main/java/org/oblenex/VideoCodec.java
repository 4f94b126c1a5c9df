/*
 * Gives one interface to two native video codec wrappers, chosen once by the EnumVideoCodec passed
 * to the constructor: H264 uses a Media object and VP8 a CodecJNI object. EncodeFrame, DecodeFrame
 * and convertYUV4202RGB24 switch on that type. Most other methods call straight into one wrapper,
 * so they need the matching codec type, or the field they use is null.
 */
package org.oblenex;

import org.alvotec.video.CodecJNI;
import org.alvotec.video.Media;

public class VideoCodec {

	CodecJNI codecJNI = null;
	Media media= null;
	
	EnumVideoCodec enumVideoCodec;

	private static final int SUCCESS = 1;
	private static final int FAILURE = -1;
	
	public VideoCodec(EnumVideoCodec enumVideoCodec) {
		this.enumVideoCodec = enumVideoCodec;
		
		// Only the wrapper for the chosen type is created; the other field stays null.
		switch (enumVideoCodec) {
			case H264:
				this.media = new Media();
				break;
				
			case VP8:
				this.codecJNI = new CodecJNI();
				break;
				
			default:
				break;
		}
	}
	
	public EnumVideoCodec getEnumVideoCodec() {
		return this.enumVideoCodec;
	}
	
	public int InitializeFFmpeg(int width, int height, int bitrate, int max_bframe, int keyframeinterval, int cqp) {
		return media.InitializeFFmpeg(width, height, bitrate, max_bframe, keyframeinterval, cqp);
	}
	
	/**
	 * For H264 this returns the native decoder's result. On the VP8 path the decoder writes into
	 * decodedFrame, and the returned result stays 0.
	 */
	public int DecodeFrame(byte[] frame, byte[] decodedFrame, int decIndex) {
		int result = 0;
		
		switch (enumVideoCodec) {
			case H264:
				result = DecodeH264(frame, decodedFrame);
				break;
				
			case VP8:
				decodeVPX(frame, decodedFrame, frame.length, decIndex);
				break;
				
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * Takes an NV21 preview frame and returns a new array holding exactly the encoded bytes, or
	 * null when the encoder produced none. For H264, data is the output buffer the encoder fills,
	 * and it must be large enough for one encoded frame.
	 */
	public byte[] EncodeFrame(byte[] nv21, byte[] data, int width, int height, byte[] coded_frame) {
		int result = 0, i = 0;
		byte[] encodedFrame = null;
		
		switch (enumVideoCodec) {
			case H264:
				// Planar YUV 4:2:0 takes 1.5 bytes per pixel: 176x144 gives 25344 luma bytes plus
				// 12672 chroma bytes, 38016 in all.
				byte[] yuv420 = new byte[width * height * 3 / 2];
				yuv420spToYuv420(nv21, yuv420, height, width);
				
				result = EncodeH264(yuv420, data, null, coded_frame);
				
				if(result > 0) {
					encodedFrame = new byte[result];
					
					for (i = 0; i < result; i++) {
						encodedFrame[i] = data[i];
					}
				}
				break;
				
			case VP8:
				// VP8 input goes from NV21 to RGB at 3 bytes per pixel, then to planar YUV 4:2:0,
				// before it is encoded into a fixed 256 KiB output buffer.
				byte[] vpxdata = new byte[256 * 1024];
				byte[] rgbdata = new byte[width * height * 3];
				byte[] yuvdata = new byte[width * height + (width * height / 2)];
				
				codecJNI.yuv420sp2rgb(nv21, width, height, 256, rgbdata);
				
				codecJNI.ConvertRGB2YUV420(rgbdata, yuvdata, width, height);
				
				result = encodeVPX(width, height, yuvdata, vpxdata);
				
				// A result of 3 bytes or fewer gives null, the same as no output.
				if(result > 3) {
					encodedFrame = new byte[result];
					
					for (i = 0; i < result; i++) {
						encodedFrame[i] = vpxdata[i];
					}
				}
				
				break;

			default:
				break;
		}
		
		return encodedFrame;
	}
	
	public int EncodeH264(byte[] yuvdata, byte[] h264data, byte[] yuv420pdata, byte[] codec_frame){
		return media.EncodeH264(yuvdata, h264data, yuv420pdata, codec_frame);
	}

	public int DecodeH264(byte[] h264data, byte[] yuvdata) {
		return media.DecodeH264(h264data, yuvdata);
	}

	public void ExitFFmpeg() {
		media.ExitFFmpeg();
	}

	public void yuv420sp2rgb(byte[] in, int width, int height, int textureSize, byte[] out) {
		media.yuv420sp2rgb(in, width, height, textureSize, out);
	}

	public int initializeVPXCodec(int width, int height, int keyframeinterval, int targetbitrate) {
		return codecJNI.InitializeVPXCodec(width, height, keyframeinterval, targetbitrate);
	}

	public int encodeVPX(int width, int height, byte[] yuvdata, byte[] vpxdata) {
		return codecJNI.EncodeVPX(width, height, yuvdata, vpxdata);
	}

	public void exitVPXCodec() {
		codecJNI.ExitVPXCodec();
	}

	public int decodeVPX(byte[] vpxdata, byte[] yuvdata, int frame_size, int dec_index) {
		return codecJNI.DecodeVPX(vpxdata, yuvdata, frame_size, dec_index);
	}

	public void yuv420spToYuv420(byte[] yuv420sp, byte[] yuv420, int height, int width) {
		media.yuv420spToYuv420(yuv420sp, yuv420, height, width);
	}

	public void convertRGB2YUV420(byte[] rgbdata, byte[] yuvdata, int width, int height) {
		media.ConvertRGB2YUV420(rgbdata, yuvdata, width, height);
	}

	/**
	 * The only conversion that switches on the codec type; the other conversions use media and
	 * need H264.
	 */
	public void convertYUV4202RGB24(byte[] yuvdata, byte[] rgbdata, int width, int height) {
		
		switch (enumVideoCodec) {
			case H264:
				media.ConvertYUV4202RGB24(yuvdata, rgbdata, width, height);
				break;
				
			case VP8:
				codecJNI.ConvertYUV4202RGB24(yuvdata, rgbdata, width, height);
				break;
				
			default:
				break;
		}
	}

	public CodecJNI getCodecJNI() {
		return codecJNI;
	}

	public void setCodecJNI(CodecJNI codecJNI) {
		this.codecJNI = codecJNI;
	}

	public int Scale(int src_w, int src_h, byte[] in, int dst_w, int dst_h, byte[] out) {
		return media.Scale(src_w, src_h, in, dst_w, dst_h, out);
	}

}
