/*
 * Stand-in for libdecoder.so, the wake-word engine behind com.zenvivo.recognize.library.jni.NativeWakeUp
 * (the real engine and its model cannot be had). init reads the wake word from keyword.txt in the model
 * directory; process treats a loud burst in 16-bit PCM as that word: on the first quiet chunk that asks for a
 * check after a burst it writes mKeyWord as "word:score:offset" (score = the burst's mean level, 0..1; offset =
 * the byte where the burst ended) and returns 1, once per burst. One engine per process, as the Java side shares one.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define BURST_LEVEL 0.2

static char word[128];
static int loaded;
static long bytes_seen;
static long burst_end = -1;
static double best;

static void clear(void) {
    bytes_seen = 0;
    burst_end = -1;
    best = 0;
}

JNIEXPORT jint JNICALL Java_com_zenvivo_recognize_library_jni_NativeWakeUp_init(JNIEnv *env, jobject self, jstring modelPath) {
    const char *dir = (*env)->GetStringUTFChars(env, modelPath, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/keyword.txt", dir);
    (*env)->ReleaseStringUTFChars(env, modelPath, dir);
    FILE *f = fopen(path, "r");
    loaded = f != NULL && fgets(word, sizeof word, f) != NULL;
    if (f != NULL) {
        fclose(f);
    }
    word[strcspn(word, "\r\n")] = 0;
    loaded = loaded && word[0] != 0;
    clear();
    return loaded ? 0 : -1;
}

/* bytes: the chunk; length: its size; state: 0 first, 1 more, -1 last; check: 1 to look for the word. */
JNIEXPORT jint JNICALL Java_com_zenvivo_recognize_library_jni_NativeWakeUp_process(JNIEnv *env, jobject self,
        jbyteArray bytes, jint length, jstring unused, jint state, jint check) {
    if (!loaded) {
        return -1;
    }
    if (state == 0) {
        clear();
    }
    jbyte *pcm = (*env)->GetByteArrayElements(env, bytes, NULL);
    double sum = 0;
    int samples = length / 2;
    for (int i = 0; i < samples; i++) {
        short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        sum += s < 0 ? -s : s;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, pcm, JNI_ABORT);
    double level = samples > 0 ? sum / samples / 32768.0 : 0;
    bytes_seen += length;
    if (level >= BURST_LEVEL) {
        burst_end = bytes_seen;
        best = level > best ? level : best;
    }
    if (!check || burst_end < 0 || burst_end == bytes_seen) {
        return 0;
    }
    char keyword[256];
    snprintf(keyword, sizeof keyword, "%s:%.2f:%ld", word, best, burst_end);
    burst_end = -1;
    best = 0;
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "mKeyWord", "Ljava/lang/String;");
    (*env)->SetObjectField(env, self, field, (*env)->NewStringUTF(env, keyword));
    return 1;
}

JNIEXPORT void JNICALL Java_com_zenvivo_recognize_library_jni_NativeWakeUp_reset(JNIEnv *env, jobject self) {
    clear();
}

JNIEXPORT void JNICALL Java_com_zenvivo_recognize_library_jni_NativeWakeUp_release(JNIEnv *env, jobject self) {
    loaded = 0;
    clear();
}
