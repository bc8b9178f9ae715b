/*
 * Stand-in for the native ralmevex voice codec (libralmevex.so) that
 * com.ralmevex.digisocial.RalmeVexLib loads: the codec itself is not available, so this library
 * implements the same JNI functions for the JVM that runs the app, with no real codec: it keeps
 * fewer, coarser samples. A voice file is one byte, the bit rate the app asks for ("-rate 12": 12
 * kbit/s, which the app counts as 12 * 128 bytes a second), then that many 8-bit mono samples a
 * second, each the mean of the recorded 16-bit samples of its time. Decoding gives 16-bit mono
 * PCM at the rate the player asks for ("-fs"), each sample held for its time. Encoding and
 * decoding keep pace with real time, as reading the microphone and writing to the speaker do on
 * a phone.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libralmevex.so stubs/native/ralmevex.c
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_ralmevex_digisocial_RalmeVexLib_##name

static FILE *enc_out;
static long enc_rate, enc_bytes, enc_out_rate, enc_phase, enc_sum, enc_count;
static double enc_start;

static FILE *dec_in;
static long dec_rate, dec_bytes, dec_src, dec_out, dec_phase;
static int dec_sample;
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
    char path[4096], kbps[32];
    if (enc_out || channel != 1 || fmt != 16 || rate <= 0 || !arg(env, param, "-of", path, sizeof path)
        || !arg(env, param, "-rate", kbps, sizeof kbps) || atol(kbps) <= 0 || atol(kbps) > 255) return -1;
    enc_out = fopen(path, "wb");
    if (!enc_out) return -2;
    fputc((int) atol(kbps), enc_out);
    enc_rate = rate;
    enc_out_rate = atol(kbps) * 128;
    enc_bytes = enc_phase = enc_sum = enc_count = 0;
    enc_start = now();
    return 0;
}

JNIEXPORT jint JNICALL FN(closeRalmevexEncoder)(JNIEnv *env, jclass cls) {
    if (!enc_out) return -1;
    fclose(enc_out);
    enc_out = NULL;
    return 0;
}

/* Encodes n bytes of 16-bit PCM: an 8-bit sample, the mean of the input's, each 1/enc_out_rate s. */
static size_t encode(const unsigned char *pcm, size_t n) {
    size_t written = 0;
    for (size_t i = 0; i + 1 < n; i += 2) {
        enc_sum += (short) (pcm[i] | pcm[i + 1] << 8);
        enc_count++;
        enc_phase += enc_out_rate;
        if (enc_phase >= enc_rate) {
            enc_phase -= enc_rate;
            written += fputc(enc_sum / enc_count / 256, enc_out) != EOF;
            enc_sum = enc_count = 0;
        }
    }
    enc_bytes += (long) n;
    return written;
}

JNIEXPORT jint JNICALL FN(encodeRalmevex)(JNIEnv *env, jclass cls, jbyteArray buffer, jint size) {
    if (!enc_out || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = encode((unsigned char *) b, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    keep_pace(enc_start, enc_bytes, enc_rate);
    return (jint) n;
}

/* Encodes a raw PCM file onto the open encoder's output. */
JNIEXPORT jint JNICALL FN(encRalmevexFile)(JNIEnv *env, jclass cls, jstring fileName) {
    const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *in = enc_out ? fopen(s, "rb") : NULL;
    (*env)->ReleaseStringUTFChars(env, fileName, s);
    if (!in) return -1;
    unsigned char buf[8192];
    size_t n, total = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) total += encode(buf, n);
    fclose(in);
    return (jint) total;
}

static jint open_decoder(JNIEnv *env, jstring param) {
    char path[4096], rate[32];
    if (dec_in || !arg(env, param, "-if", path, sizeof path)) return -1;
    dec_in = fopen(path, "rb");
    if (!dec_in) return -2;
    int kbps = fgetc(dec_in);
    if (kbps <= 0) {
        fclose(dec_in);
        dec_in = NULL;
        return -3;
    }
    dec_src = kbps * 128L;
    dec_rate = arg(env, param, "-fs", rate, sizeof rate) ? atol(rate) : 0;
    if (dec_rate <= 0) dec_rate = dec_src;
    dec_bytes = 1;
    dec_out = dec_phase = 0;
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

/* Decodes up to n bytes of 16-bit PCM at dec_rate, reading at most avail bytes of the file. */
static size_t decode(unsigned char *pcm, size_t n, long avail) {
    size_t i = 0;
    while (i + 1 < n) {
        if (dec_phase <= 0) {
            int c = avail > 0 ? fgetc(dec_in) : EOF;
            if (c == EOF) break;
            avail--;
            dec_bytes++;
            dec_sample = (signed char) c * 256;
            dec_phase += dec_rate;
        }
        pcm[i++] = dec_sample & 0xff;
        pcm[i++] = (dec_sample >> 8) & 0xff;
        dec_phase -= dec_src;
    }
    return i;
}

/* Fills buffer with the next audio; -1 at the end, -2 while a stream waits for more data. */
JNIEXPORT jint JNICALL FN(decodeRalmevex)(JNIEnv *env, jclass cls, jbyteArray buffer, jint size) {
    if (!dec_in || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    size_t n = decode((unsigned char *) b, (size_t) size, dec_stream && !dec_end ? dec_total - dec_bytes : LONG_MAX);
    if (n < (size_t) size) memset(b + n, 0, (size_t) size - n);
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    clearerr(dec_in);
    if (n == 0) return dec_stream && !dec_end ? -2 : -1;
    dec_out += (long) n;
    keep_pace(dec_start, dec_out, dec_rate);
    return (jint) n;
}

/* Writes the rest of the open input, decoded to raw PCM, to fileName. */
JNIEXPORT jint JNICALL FN(decRalmevexFile)(JNIEnv *env, jclass cls, jstring fileName) {
    const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *out = dec_in ? fopen(s, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, fileName, s);
    if (!out) return -1;
    unsigned char buf[8192];
    size_t n, total = 0;
    while ((n = decode(buf, sizeof buf, LONG_MAX)) > 0) total += fwrite(buf, 1, n, out);
    fclose(out);
    return (jint) total;
}
