/*
 * Native side of org.alvotec.audio.Speex: narrowband Speex voice coding (libspeex), and the echo
 * canceller and preprocessor (libspeexdsp). Built into libspeex.so by the Maven build.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define FRAME_SIZE 160
#define SAMPLING_RATE 8000
/* More than the largest narrowband frame, in bytes */
#define MAX_FRAME_BYTES 64

static void *enc_state = NULL;
static void *dec_state = NULL;
static SpeexBits enc_bits;
static SpeexBits dec_bits;
static SpeexEchoState *echo_state = NULL;
static SpeexPreprocessState *preprocess_state = NULL;
static int echo_frame_size = FRAME_SIZE;

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_init(JNIEnv *env, jobject obj, jint level)
{
	int quality = level;
	int rate = SAMPLING_RATE;

	enc_state = speex_encoder_init(&speex_nb_mode);
	dec_state = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(enc_state, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(dec_state, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_bits_init(&enc_bits);
	speex_bits_init(&dec_bits);
}

/* Encodes whole frames of samples into one bit stream; returns its byte count */
static int encode_frames(const jshort *samples, int frames, char *out, int max_bytes)
{
	int i;

	speex_bits_reset(&enc_bits);
	for (i = 0; i < frames; i++) {
		speex_encode_int(enc_state, (spx_int16_t *) samples + i * FRAME_SIZE, &enc_bits);
	}
	return speex_bits_write(&enc_bits, out, max_bytes);
}

/* Decodes every frame of a bit stream; returns the number of samples written */
static int decode_frames(char *in, int size, jshort *out, int max_frames)
{
	int frames = 0;

	speex_bits_read_from(&dec_bits, in, size);
	while (frames < max_frames
			&& speex_decode_int(dec_state, &dec_bits, out + frames * FRAME_SIZE) == 0) {
		frames++;
	}
	return frames * FRAME_SIZE;
}

JNIEXPORT jbyteArray JNICALL Java_org_alvotec_audio_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jint size, jint level)
{
	int quality = level;
	int frames = size / FRAME_SIZE;
	int max_bytes = frames * MAX_FRAME_BYTES + MAX_FRAME_BYTES;
	char *out = malloc(max_bytes);
	jshort *samples = (*env)->GetShortArrayElements(env, lin, NULL);
	int nbytes;
	jbyteArray encoded;

	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	nbytes = encode_frames(samples + offset, frames, out, max_bytes);
	(*env)->ReleaseShortArrayElements(env, lin, samples, JNI_ABORT);

	encoded = (*env)->NewByteArray(env, nbytes);
	(*env)->SetByteArrayRegion(env, encoded, 0, nbytes, (jbyte *) out);
	free(out);
	return encoded;
}

JNIEXPORT jshortArray JNICALL Java_org_alvotec_audio_Speex_decode(JNIEnv *env, jobject obj,
		jbyteArray encoded, jint size, jint offset)
{
	/* A narrowband frame takes at least 5 bits */
	int max_frames = size * 8 / 5 + 1;
	jshort *out = malloc(sizeof(jshort) * max_frames * FRAME_SIZE);
	jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
	int nsamples = decode_frames((char *) in + offset, size, out, max_frames);
	jshortArray decoded;

	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	decoded = (*env)->NewShortArray(env, nsamples);
	(*env)->SetShortArrayRegion(env, decoded, 0, nsamples, out);
	free(out);
	return decoded;
}

JNIEXPORT jshortArray JNICALL Java_org_alvotec_audio_Speex_encodeAnddecode(JNIEnv *env, jobject obj,
		jshortArray sampleData)
{
	int length = (*env)->GetArrayLength(env, sampleData);
	jshortArray result = (*env)->NewShortArray(env, length);
	jshort frame[FRAME_SIZE];
	char bytes[MAX_FRAME_BYTES];
	int i, n, nbytes;

	for (i = 0; i < length; i += FRAME_SIZE) {
		n = length - i < FRAME_SIZE ? length - i : FRAME_SIZE;
		memset(frame, 0, sizeof(frame));
		(*env)->GetShortArrayRegion(env, sampleData, i, n, frame);
		nbytes = encode_frames(frame, 1, bytes, MAX_FRAME_BYTES);
		decode_frames(bytes, nbytes, frame, 1);
		(*env)->SetShortArrayRegion(env, result, i, n, frame);
	}
	return result;
}

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_SetupEchoCanceller(JNIEnv *env, jobject obj,
		jint frame_size, jint filter_length, jint sampling_rate)
{
	int rate = sampling_rate;

	echo_frame_size = frame_size;
	echo_state = speex_echo_state_init(frame_size, filter_length);
	speex_echo_ctl(echo_state, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
}

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_SetupPreprocessor(JNIEnv *env, jobject obj,
		jint frame_size, jint sampling_rate)
{
	int denoise = 1;

	preprocess_state = speex_preprocess_state_init(frame_size, sampling_rate);
	speex_preprocess_ctl(preprocess_state, SPEEX_PREPROCESS_SET_DENOISE, &denoise);
	speex_preprocess_ctl(preprocess_state, SPEEX_PREPROCESS_SET_ECHO_STATE, echo_state);
}

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_EchoCancel(JNIEnv *env, jobject obj,
		jshortArray rec, jshortArray play, jshortArray out)
{
	int frames = (*env)->GetArrayLength(env, rec) / echo_frame_size;
	jshort *rec_samples = (*env)->GetShortArrayElements(env, rec, NULL);
	jshort *play_samples = (*env)->GetShortArrayElements(env, play, NULL);
	jshort *out_samples = (*env)->GetShortArrayElements(env, out, NULL);
	int i, at;

	for (i = 0; i < frames; i++) {
		at = i * echo_frame_size;
		speex_echo_cancellation(echo_state, rec_samples + at, play_samples + at, out_samples + at);
		speex_preprocess_run(preprocess_state, out_samples + at);
	}
	(*env)->ReleaseShortArrayElements(env, rec, rec_samples, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, play, play_samples, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, out, out_samples, 0);
}

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_EchoCapturePreprocessorRun(JNIEnv *env, jobject obj,
		jshortArray input)
{
	int frames = (*env)->GetArrayLength(env, input) / echo_frame_size;
	jshort *samples = (*env)->GetShortArrayElements(env, input, NULL);
	jshort *captured = malloc(sizeof(jshort) * echo_frame_size);
	int i, at;

	for (i = 0; i < frames; i++) {
		at = i * echo_frame_size;
		memcpy(captured, samples + at, sizeof(jshort) * echo_frame_size);
		speex_echo_capture(echo_state, captured, samples + at);
		speex_preprocess_run(preprocess_state, samples + at);
	}
	free(captured);
	(*env)->ReleaseShortArrayElements(env, input, samples, 0);
}

JNIEXPORT void JNICALL Java_org_alvotec_audio_Speex_close(JNIEnv *env, jobject obj)
{
	if (enc_state != NULL) {
		speex_encoder_destroy(enc_state);
		speex_decoder_destroy(dec_state);
		speex_bits_destroy(&enc_bits);
		speex_bits_destroy(&dec_bits);
		enc_state = dec_state = NULL;
	}
	if (preprocess_state != NULL) {
		speex_preprocess_state_destroy(preprocess_state);
		preprocess_state = NULL;
	}
	if (echo_state != NULL) {
		speex_echo_state_destroy(echo_state);
		echo_state = NULL;
	}
}
