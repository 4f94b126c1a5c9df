/*
 * Native side of org.alvotec.video.CodecJNI's VP8 coding on libvpx: one encoder, and one decoder
 * for each remote stream so that each keeps its own reference frames. Built into libcommedia.so.
 */
#include <jni.h>
#include <string.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>

#define SUCCESS 1
#define FAILURE -1
#define DECODERS 4

static vpx_codec_ctx_t encoder;
static vpx_codec_ctx_t decoders[DECODERS];
static int initialized = 0;
static vpx_codec_pts_t next_pts = 0;

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ExitVPXCodec(JNIEnv *env, jobject obj)
{
	int i;

	if (initialized) {
		vpx_codec_destroy(&encoder);
		for (i = 0; i < DECODERS; i++) {
			vpx_codec_destroy(&decoders[i]);
		}
		initialized = 0;
	}
}

/* Target bitrate in kbit/s */
JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_InitializeVPXCodec(JNIEnv *env, jobject obj,
		jint width, jint height, jint keyframeinterval, jint targetbitrate)
{
	vpx_codec_enc_cfg_t config;
	int i;

	Java_org_alvotec_video_CodecJNI_ExitVPXCodec(env, obj);
	if (vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &config, 0) != VPX_CODEC_OK) {
		return FAILURE;
	}
	config.g_w = width;
	config.g_h = height;
	config.g_timebase.num = 1;
	config.g_timebase.den = 15;
	config.g_lag_in_frames = 0;
	config.rc_end_usage = VPX_CBR;
	config.rc_target_bitrate = targetbitrate;
	config.kf_max_dist = keyframeinterval;
	if (vpx_codec_enc_init(&encoder, vpx_codec_vp8_cx(), &config, 0) != VPX_CODEC_OK) {
		return FAILURE;
	}
	for (i = 0; i < DECODERS; i++) {
		if (vpx_codec_dec_init(&decoders[i], vpx_codec_vp8_dx(), NULL, 0) != VPX_CODEC_OK) {
			while (i-- > 0) {
				vpx_codec_destroy(&decoders[i]);
			}
			vpx_codec_destroy(&encoder);
			return FAILURE;
		}
	}
	next_pts = 0;
	initialized = 1;
	return SUCCESS;
}

/* Encodes one planar YUV420 picture; returns the bytes written to out */
JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_EncodeVPX(JNIEnv *env, jobject obj,
		jint width, jint height, jbyteArray yuv420, jbyteArray out)
{
	int capacity = (*env)->GetArrayLength(env, out);
	int written = 0;
	vpx_image_t image;
	vpx_codec_iter_t iter = NULL;
	const vpx_codec_cx_pkt_t *packet;
	vpx_codec_err_t result;
	jbyte *in;

	if (!initialized || (*env)->GetArrayLength(env, yuv420) < width * height * 3 / 2) {
		return -1;
	}
	in = (*env)->GetByteArrayElements(env, yuv420, NULL);
	vpx_img_wrap(&image, VPX_IMG_FMT_I420, width, height, 1, (unsigned char *) in);
	result = vpx_codec_encode(&encoder, &image, next_pts++, 1, 0, VPX_DL_REALTIME);
	(*env)->ReleaseByteArrayElements(env, yuv420, in, JNI_ABORT);
	if (result != VPX_CODEC_OK) {
		return -1;
	}
	while ((packet = vpx_codec_get_cx_data(&encoder, &iter)) != NULL) {
		if (packet->kind == VPX_CODEC_CX_FRAME_PKT && written + (int) packet->data.frame.sz <= capacity) {
			(*env)->SetByteArrayRegion(env, out, written, packet->data.frame.sz, packet->data.frame.buf);
			written += packet->data.frame.sz;
		}
	}
	return written;
}

/* Decodes frame_size bytes with decoder dec_index; returns the bytes of picture written */
JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_DecodeVPX(JNIEnv *env, jobject obj,
		jbyteArray vpx, jbyteArray yuv420, jint frame_size, jint dec_index)
{
	vpx_codec_iter_t iter = NULL;
	vpx_image_t *image;
	vpx_codec_err_t result;
	jbyte *in, *out;
	int plane, row, width, height, written = 0;

	if (!initialized || dec_index < 0 || dec_index >= DECODERS
			|| frame_size > (*env)->GetArrayLength(env, vpx)) {
		return -1;
	}
	in = (*env)->GetByteArrayElements(env, vpx, NULL);
	result = vpx_codec_decode(&decoders[dec_index], (const uint8_t *) in, frame_size, NULL, 0);
	(*env)->ReleaseByteArrayElements(env, vpx, in, JNI_ABORT);
	if (result != VPX_CODEC_OK || (image = vpx_codec_get_frame(&decoders[dec_index], &iter)) == NULL) {
		return result == VPX_CODEC_OK ? 0 : -1;
	}
	if ((int) (image->d_w * image->d_h + 2 * ((image->d_w + 1) / 2) * ((image->d_h + 1) / 2))
			> (*env)->GetArrayLength(env, yuv420)) {
		return -1;
	}
	out = (*env)->GetByteArrayElements(env, yuv420, NULL);
	for (plane = 0; plane < 3; plane++) {
		width = plane ? (image->d_w + 1) / 2 : image->d_w;
		height = plane ? (image->d_h + 1) / 2 : image->d_h;
		for (row = 0; row < height; row++) {
			memcpy(out + written, image->planes[plane] + row * image->stride[plane], width);
			written += width;
		}
	}
	(*env)->ReleaseByteArrayElements(env, yuv420, out, 0);
	return written;
}
