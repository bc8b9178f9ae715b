/*
 * Stand-in for the native ralmevex voice codec (libralmevex.so) that
 * com.ralmevex.digisocial.RalmeVexLib loads: the codec itself is not available, so this library
 * implements the same JNI functions for the JVM that runs the app and passes the audio through
 * uncompressed. A voice file is raw 16-bit mono PCM at the rate it was recorded with (the app
 * records and plays at the same suggested rate). Encoding and decoding keep pace with real time,
 * as reading the microphone and writing to the speaker do on a phone.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libralmevex.so stubs/native/ralmevex.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_ralmevex_digisocial_RalmeVexLib_##name

static FILE *enc_out;
static long enc_rate, enc_bytes;
static double enc_start;

static FILE *dec_in;
static long dec_rate, dec_bytes;
static double dec_start;
static int dec_stream, dec_total, dec_end;

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Waits until `bytes` of 16-bit mono audio at `rate` have had time to play since `start`. */
static void keep_pace(double start, long bytes, long rate) {
    if (rate <= 0) return;
    double ahead = start + (double) bytes / (rate * 2) - now();
    if (ahead > 0) usleep((useconds_t) (ahead * 1e6));
}

/* The value after option `opt` in a codec argument string such as "-fs 8000 -if /a/b.wb+". */
static int arg(JNIEnv *env, jstring params, const char *opt, char *out, size_t size) {
    const char *s = (*env)->GetStringUTFChars(env, params, NULL);
    const char *p = strstr(s, opt);
    int found = 0;
    if (p) {
        p += strlen(opt);
        while (*p == ' ') p++;
        size_t n = strcspn(p, " ");
        if (n < size) {
            memcpy(out, p, n);
            out[n] = 0;
            found = 1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, params, s);
    return found;
}

JNIEXPORT jstring JNICALL FN(test)(JNIEnv *env, jclass cls, jstring a) {
    return a;
}

JNIEXPORT jint JNICALL FN(openRalmevexEncoder)(JNIEnv *env, jclass cls, jstring param, jint channel,
                                               jint rate, jint fmt) {
    char path[4096];
    if (enc_out || channel != 1 || fmt != 16 || !arg(env, param, "-of", path, sizeof path)) return -1;
    enc_out = fopen(path, "wb");
    if (!enc_out) return -2;
    enc_rate = rate;
    enc_bytes = 0;
    enc_start = now();
    return 0;
}

JNIEXPORT jint JNICALL FN(closeRalmevexEncoder)(JNIEnv *env, jclass cls) {
    if (!enc_out) return -1;
    fclose(enc_out);
    enc_out = NULL;
    return 0;
}

JNIEXPORT jint JNICALL FN(encodeRalmevex)(JNIEnv *env, jclass cls, jbyteArray buffer, jint size) {
    if (!enc_out || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = fwrite(b, 1, (size_t) size, enc_out);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    enc_bytes += (long) n;
    keep_pace(enc_start, enc_bytes, enc_rate);
    return (jint) n;
}

/* Copies the rest of in to out; the count of bytes written. */
static size_t copy_stream(FILE *in, FILE *out) {
    char buf[8192];
    size_t n, total = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) total += fwrite(buf, 1, n, out);
    return total;
}

/* Appends a raw PCM file to the open encoder's output. */
JNIEXPORT jint JNICALL FN(encRalmevexFile)(JNIEnv *env, jclass cls, jstring fileName) {
    const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *in = enc_out ? fopen(s, "rb") : NULL;
    (*env)->ReleaseStringUTFChars(env, fileName, s);
    if (!in) return -1;
    size_t total = copy_stream(in, enc_out);
    fclose(in);
    enc_bytes += (long) total;
    return (jint) total;
}

static jint open_decoder(JNIEnv *env, jstring param) {
    char path[4096], rate[32];
    if (dec_in || !arg(env, param, "-if", path, sizeof path)) return -1;
    dec_in = fopen(path, "rb");
    if (!dec_in) return -2;
    dec_rate = arg(env, param, "-fs", rate, sizeof rate) ? atol(rate) : 0;
    dec_bytes = 0;
    dec_start = now();
    return 0;
}

JNIEXPORT jint JNICALL FN(openRalmevexDecoder)(JNIEnv *env, jclass cls, jstring param) {
    dec_stream = 0;
    return open_decoder(env, param);
}

/* The file may still be downloading: totalLength bytes of it are there, all of it once isEnd. */
JNIEXPORT jint JNICALL FN(openRalmevexStreamDecoder)(JNIEnv *env, jclass cls, jstring param,
                                                     jint totalLength, jint isEnd) {
    dec_stream = 1;
    dec_total = totalLength;
    dec_end = isEnd;
    return open_decoder(env, param);
}

JNIEXPORT jint JNICALL FN(updateStreamDataLength)(JNIEnv *env, jclass cls, jint totalLength, jint isEnd) {
    dec_total = totalLength;
    dec_end = isEnd;
    return 0;
}

JNIEXPORT jint JNICALL FN(closeRalmevexDecoder)(JNIEnv *env, jclass cls) {
    if (!dec_in) return -1;
    fclose(dec_in);
    dec_in = NULL;
    return 0;
}

/* Fills buffer with the next audio; -1 at the end, -2 while a stream waits for more data. */
JNIEXPORT jint JNICALL FN(decodeRalmevex)(JNIEnv *env, jclass cls, jbyteArray buffer, jint size) {
    if (!dec_in || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return -1;
    long want = size;
    if (dec_stream && !dec_end && dec_bytes + want > dec_total) want = dec_total - dec_bytes;
    if (want <= 0) return dec_stream && !dec_end ? -2 : -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = fread(b, 1, (size_t) want, dec_in);
    if (n < (size_t) size) memset(b + n, 0, (size_t) size - n);
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    clearerr(dec_in);
    if (n == 0) return dec_stream && !dec_end ? -2 : -1;
    dec_bytes += (long) n;
    keep_pace(dec_start, dec_bytes, dec_rate);
    return (jint) n;
}

/* Writes the decoded (raw) rest of the open input to fileName. */
JNIEXPORT jint JNICALL FN(decRalmevexFile)(JNIEnv *env, jclass cls, jstring fileName) {
    const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *out = dec_in ? fopen(s, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, fileName, s);
    if (!out) return -1;
    size_t total = copy_stream(dec_in, out);
    fclose(out);
    dec_bytes += (long) total;
    return (jint) total;
}
