/*
 * Native side of org.alvotec.video.Media: H.264 coding through FFmpeg (libx264 encoder, h264
 * decoder), and the colour conversions and scaling through libswscale that Media and
 * org.alvotec.video.CodecJNI share. Built into libcommedia.so, with vpx_jni.c, by the Maven build.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

#define SUCCESS 1
#define FAILURE -1

static AVCodecContext *encoder = NULL;
static AVCodecContext *decoder = NULL;
static AVFrame *frame = NULL;
static AVPacket *packet = NULL;
static int64_t next_pts = 0;

/*
 * Converts or resizes a picture from one Java array into another with libswscale, through
 * aligned and padded buffers as libswscale wants them. Returns the bytes written, or -1 when
 * either array is too small or the conversion is not possible.
 */
static int convert(JNIEnv *env, jbyteArray src, enum AVPixelFormat src_format, int src_width,
		int src_height, jbyteArray dst, enum AVPixelFormat dst_format, int dst_width, int dst_height)
{
	uint8_t *src_data[4] = {NULL}, *dst_data[4] = {NULL}, *packed[4];
	int src_linesize[4], dst_linesize[4], packed_linesize[4];
	int src_size = av_image_get_buffer_size(src_format, src_width, src_height, 1);
	int dst_size = av_image_get_buffer_size(dst_format, dst_width, dst_height, 1);
	struct SwsContext *sws;
	jbyte *bytes;

	if (src_size < 0 || dst_size < 0 || (*env)->GetArrayLength(env, src) < src_size
			|| (*env)->GetArrayLength(env, dst) < dst_size) {
		return -1;
	}
	sws = sws_getContext(src_width, src_height, src_format, dst_width, dst_height, dst_format,
			SWS_BICUBIC | SWS_ACCURATE_RND, NULL, NULL, NULL);
	if (sws == NULL || av_image_alloc(src_data, src_linesize, src_width, src_height, src_format, 64) < 0
			|| av_image_alloc(dst_data, dst_linesize, dst_width, dst_height, dst_format, 64) < 0) {
		dst_size = -1;
	} else {
		bytes = (*env)->GetByteArrayElements(env, src, NULL);
		av_image_fill_arrays(packed, packed_linesize, (uint8_t *) bytes, src_format, src_width, src_height, 1);
		av_image_copy(src_data, src_linesize, (const uint8_t **) packed, packed_linesize,
				src_format, src_width, src_height);
		(*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
		sws_scale(sws, (const uint8_t * const *) src_data, src_linesize, 0, src_height, dst_data, dst_linesize);
		bytes = (*env)->GetByteArrayElements(env, dst, NULL);
		av_image_copy_to_buffer((uint8_t *) bytes, dst_size, (const uint8_t * const *) dst_data,
				dst_linesize, dst_format, dst_width, dst_height, 1);
		(*env)->ReleaseByteArrayElements(env, dst, bytes, 0);
	}
	av_freep(&src_data[0]);
	av_freep(&dst_data[0]);
	sws_freeContext(sws);
	return dst_size;
}

/* The rows of the RGB picture are width pixels wide, whatever the texture size */
JNIEXPORT void JNICALL Java_org_alvotec_video_Media_yuv420sp2rgb(JNIEnv *env, jobject obj,
		jbyteArray nv21, jint width, jint height, jint texture_size, jbyteArray rgb)
{
	convert(env, nv21, AV_PIX_FMT_NV21, width, height, rgb, AV_PIX_FMT_RGB24, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_yuv420sp2rgb(JNIEnv *env, jobject obj,
		jbyteArray nv21, jint width, jint height, jint texture_size, jbyteArray rgb)
{
	Java_org_alvotec_video_Media_yuv420sp2rgb(env, obj, nv21, width, height, texture_size, rgb);
}

/* Takes the height before the width, as VideoCodec passes them */
JNIEXPORT void JNICALL Java_org_alvotec_video_Media_yuv420spToYuv420(JNIEnv *env, jobject obj,
		jbyteArray nv21, jbyteArray yuv420, jint height, jint width)
{
	convert(env, nv21, AV_PIX_FMT_NV21, width, height, yuv420, AV_PIX_FMT_YUV420P, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ConvertRGB2YUV420(JNIEnv *env, jobject obj,
		jbyteArray rgb, jbyteArray yuv420, jint width, jint height)
{
	convert(env, rgb, AV_PIX_FMT_RGB24, width, height, yuv420, AV_PIX_FMT_YUV420P, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ConvertRGB2YUV420(JNIEnv *env, jobject obj,
		jbyteArray rgb, jbyteArray yuv420, jint width, jint height)
{
	Java_org_alvotec_video_Media_ConvertRGB2YUV420(env, obj, rgb, yuv420, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ConvertYUV4202RGB24(JNIEnv *env, jobject obj,
		jbyteArray yuv420, jbyteArray rgb, jint width, jint height)
{
	convert(env, yuv420, AV_PIX_FMT_YUV420P, width, height, rgb, AV_PIX_FMT_RGB24, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ConvertYUV4202RGB24(JNIEnv *env, jobject obj,
		jbyteArray yuv420, jbyteArray rgb, jint width, jint height)
{
	Java_org_alvotec_video_Media_ConvertYUV4202RGB24(env, obj, yuv420, rgb, width, height);
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_Scale(JNIEnv *env, jobject obj, jint src_width,
		jint src_height, jbyteArray in, jint dst_width, jint dst_height, jbyteArray out)
{
	return convert(env, in, AV_PIX_FMT_YUV420P, src_width, src_height,
			out, AV_PIX_FMT_YUV420P, dst_width, dst_height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ExitFFmpeg(JNIEnv *env, jobject obj)
{
	avcodec_free_context(&encoder);
	avcodec_free_context(&decoder);
	av_frame_free(&frame);
	av_packet_free(&packet);
}

/* Opens the H.264 encoder, a constant quantizer of cqp when cqp > 0, and the decoder */
JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_InitializeFFmpeg(JNIEnv *env, jobject obj,
		jint width, jint height, jint bitrate, jint max_bframe, jint keyframeinterval, jint cqp)
{
	const AVCodec *h264_encoder = avcodec_find_encoder_by_name("libx264");
	const AVCodec *h264_decoder = avcodec_find_decoder(AV_CODEC_ID_H264);

	Java_org_alvotec_video_Media_ExitFFmpeg(env, obj);
	if (h264_encoder == NULL || h264_decoder == NULL) {
		return FAILURE;
	}
	encoder = avcodec_alloc_context3(h264_encoder);
	encoder->width = width;
	encoder->height = height;
	encoder->pix_fmt = AV_PIX_FMT_YUV420P;
	encoder->time_base = (AVRational) {1, 15};
	encoder->framerate = (AVRational) {15, 1};
	encoder->gop_size = keyframeinterval;
	encoder->max_b_frames = max_bframe;
	av_opt_set(encoder->priv_data, "preset", "ultrafast", 0);
	av_opt_set(encoder->priv_data, "tune", "zerolatency", 0);
	if (cqp > 0) {
		av_opt_set_int(encoder->priv_data, "qp", cqp, 0);
	} else {
		encoder->bit_rate = bitrate;
	}
	decoder = avcodec_alloc_context3(h264_decoder);
	decoder->thread_count = 1;
	decoder->flags |= AV_CODEC_FLAG_LOW_DELAY;
	frame = av_frame_alloc();
	packet = av_packet_alloc();
	next_pts = 0;
	if (avcodec_open2(encoder, h264_encoder, NULL) < 0 || avcodec_open2(decoder, h264_decoder, NULL) < 0) {
		Java_org_alvotec_video_Media_ExitFFmpeg(env, obj);
		return FAILURE;
	}
	return SUCCESS;
}

/* Encodes one planar YUV420 picture; returns the bytes written to out, 0 or less for none */
JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_EncodeH264(JNIEnv *env, jobject obj,
		jbyteArray yuv420, jbyteArray out, jbyteArray unused, jbyteArray coded_frame)
{
	int size = av_image_get_buffer_size(AV_PIX_FMT_YUV420P, encoder->width, encoder->height, 1);
	jbyte *in;
	int result;
	jbyte key;

	if ((*env)->GetArrayLength(env, yuv420) < size) {
		return -1;
	}
	in = (*env)->GetByteArrayElements(env, yuv420, NULL);
	frame->format = AV_PIX_FMT_YUV420P;
	frame->width = encoder->width;
	frame->height = encoder->height;
	frame->pts = next_pts++;
	av_image_fill_arrays(frame->data, frame->linesize, (uint8_t *) in, AV_PIX_FMT_YUV420P,
			encoder->width, encoder->height, 1);
	result = avcodec_send_frame(encoder, frame);
	(*env)->ReleaseByteArrayElements(env, yuv420, in, JNI_ABORT);
	if (result < 0) {
		return result;
	}
	result = avcodec_receive_packet(encoder, packet);
	if (result < 0) {
		return result == AVERROR(EAGAIN) ? 0 : result;
	}
	result = packet->size;
	if (result > (*env)->GetArrayLength(env, out)) {
		result = -1;
	} else {
		(*env)->SetByteArrayRegion(env, out, 0, result, (jbyte *) packet->data);
		if (coded_frame != NULL) {
			key = (packet->flags & AV_PKT_FLAG_KEY) ? 1 : 0;
			(*env)->SetByteArrayRegion(env, coded_frame, 0, 1, &key);
		}
	}
	av_packet_unref(packet);
	return result;
}

/* Decodes H.264 into a planar YUV420 picture; returns its bytes, 0 while there is none yet */
JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_DecodeH264(JNIEnv *env, jobject obj,
		jbyteArray h264, jbyteArray yuv420)
{
	int length = (*env)->GetArrayLength(env, h264);
	int result;
	jbyte *out;

	if (av_new_packet(packet, length) < 0) {
		return -1;
	}
	(*env)->GetByteArrayRegion(env, h264, 0, length, (jbyte *) packet->data);
	result = avcodec_send_packet(decoder, packet);
	av_packet_unref(packet);
	if (result < 0) {
		return result;
	}
	result = avcodec_receive_frame(decoder, frame);
	if (result < 0) {
		return result == AVERROR(EAGAIN) ? 0 : result;
	}
	result = av_image_get_buffer_size(frame->format, frame->width, frame->height, 1);
	if (result > (*env)->GetArrayLength(env, yuv420)) {
		result = -1;
	} else {
		out = (*env)->GetByteArrayElements(env, yuv420, NULL);
		av_image_copy_to_buffer((uint8_t *) out, result, (const uint8_t * const *) frame->data,
				frame->linesize, frame->format, frame->width, frame->height, 1);
		(*env)->ReleaseByteArrayElements(env, yuv420, out, 0);
	}
	av_frame_unref(frame);
	return result;
}

JNIEXPORT jstring JNICALL Java_org_alvotec_video_Media_HelloWorld(JNIEnv *env, jobject obj)
{
	char text[128];

	snprintf(text, sizeof(text), "commedia on FFmpeg %s", av_version_info());
	return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_org_alvotec_video_Media_stringFromJNI(JNIEnv *env, jobject obj)
{
	return Java_org_alvotec_video_Media_HelloWorld(env, obj);
}
