/*
 * libzenrorex_mp3: JNI glue between CodificadorMp3 and the LAME encoder (libmp3lame).
 * The handle is the lame_global_flags pointer; the MP3 is streamed front to back, so no
 * Xing/Info tag is written (it would have to be patched into the first frame afterwards).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <lame/lame.h>

static jbyteArray aBytes(JNIEnv *env, const unsigned char *datos, int n) {
    jbyteArray salida = (*env)->NewByteArray(env, n);
    if (salida != NULL && n > 0) (*env)->SetByteArrayRegion(env, salida, 0, n, (const jbyte *) datos);
    return salida;
}

JNIEXPORT jlong JNICALL
Java_com_zenrorex_app_CodificadorMp3_nativoIniciar(JNIEnv *env, jobject self, jint frecuencia, jint bitrate) {
    lame_global_flags *lame = lame_init();
    if (lame == NULL) return 0;
    lame_set_in_samplerate(lame, frecuencia);
    lame_set_out_samplerate(lame, frecuencia);
    lame_set_num_channels(lame, 2);
    lame_set_mode(lame, JOINT_STEREO);
    lame_set_VBR(lame, vbr_off);
    lame_set_brate(lame, bitrate);
    lame_set_quality(lame, 2);
    lame_set_bWriteVbrTag(lame, 0);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        return 0;
    }
    return (jlong) (intptr_t) lame;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zenrorex_app_CodificadorMp3_nativoCodificar(JNIEnv *env, jobject self, jlong handle, jshortArray pcm, jint frames) {
    lame_global_flags *lame = (lame_global_flags *) (intptr_t) handle;
    /* LAME's documented worst case: 1.25 * samples + 7200 bytes. */
    int capacidad = (int) (1.25 * frames) + 7200;
    unsigned char *mp3 = malloc(capacidad);
    if (mp3 == NULL) return NULL;
    jshort *muestras = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (muestras == NULL) {
        free(mp3);
        return NULL;
    }
    int n = lame_encode_buffer_interleaved(lame, muestras, frames, mp3, capacidad);
    (*env)->ReleaseShortArrayElements(env, pcm, muestras, JNI_ABORT);
    jbyteArray salida = n < 0 ? NULL : aBytes(env, mp3, n);
    free(mp3);
    return salida;
}

JNIEXPORT jbyteArray JNICALL
Java_com_zenrorex_app_CodificadorMp3_nativoFinalizar(JNIEnv *env, jobject self, jlong handle) {
    lame_global_flags *lame = (lame_global_flags *) (intptr_t) handle;
    unsigned char mp3[7200];
    int n = lame_encode_flush(lame, mp3, sizeof mp3);
    lame_close(lame);
    return n < 0 ? NULL : aBytes(env, mp3, n);
}

JNIEXPORT void JNICALL
Java_com_zenrorex_app_CodificadorMp3_nativoCancelar(JNIEnv *env, jobject self, jlong handle) {
    lame_close((lame_global_flags *) (intptr_t) handle);
}
