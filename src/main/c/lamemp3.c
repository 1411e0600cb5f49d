#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame;

// channels is an AudioFormat channel mask, one bit a channel
JNIEXPORT void JNICALL Java_com_tencent_taisdk_TAISimpleLame_init(JNIEnv *env, jclass cls,
        jint inSampleRate, jint channels, jint outSampleRate, jint outBitrate, jint quality) {
    if (lame) lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, __builtin_popcount(channels));
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_tencent_taisdk_TAISimpleLame_encode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf) {
    jshort *l = (*env)->GetShortArrayElements(env, left, 0), *r = (*env)->GetShortArrayElements(env, right, 0);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, 0);
    int n = lame_encode_buffer(lame, l, r, samples, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return n;
}
