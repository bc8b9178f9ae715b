/*
 * Stand-in for the native ffmpeg video library (libffmpeg_jni_jb.so) that com.welnorel.jni.VideoLib
 * loads: ffmpeg itself is not available, so this library implements the same JNI functions for the
 * JVM that runs the app. It cuts the file it is given into the HLS segments the service uploads,
 * <out><prefix>-segment-<n>.ts from 1, as plain byte slices with no encoding (a nominal 10 s per
 * full slice), and writes the thumbnail <out><prefix>.jpg as one blank frame through
 * VideoLib.saveFrameToPath. After each segment it asks the controller whether to go on (false ends
 * the cut with ERRNO_NOT_CONTINUE, -3); a file it can't read gives ERRNO_DECODER_ERROR (-4).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libffmpeg_jni_jb.so stubs/native/ffmpeg.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define SLICE (256 * 1024)
#define SECONDS_PER_SLICE 10.0

static jint cut(JNIEnv *env, jobject info, jobject controller, jstring input, jstring output, jstring prefix) {
    const char *in_path = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out_dir = (*env)->GetStringUTFChars(env, output, NULL);
    const char *name = (*env)->GetStringUTFChars(env, prefix, NULL);
    jint ret = 0;
    FILE *in = fopen(in_path, "rb");
    char path[4096];
    char *buf = malloc(SLICE);
    jclass info_class = (*env)->GetObjectClass(env, info);
    jmethodID add_duration = (*env)->GetMethodID(env, info_class, "addSegmentDuration", "(D)V");
    jclass controller_class = (*env)->GetObjectClass(env, controller);
    jmethodID on_progress = (*env)->GetMethodID(env, controller_class, "onSegmentProcessChanged", "(IJ)Z");
    if (in == NULL) {
        ret = -4;
    } else {
        int n = 0;
        size_t got;
        while (ret == 0 && (got = fread(buf, 1, SLICE, in)) > 0) {
            FILE *out;
            n++;
            snprintf(path, sizeof path, "%s%s-segment-%d.ts", out_dir, name, n);
            out = fopen(path, "wb");
            if (out == NULL || fwrite(buf, 1, got, out) != got) {
                ret = -4;
            }
            if (out != NULL) {
                fclose(out);
            }
            (*env)->CallVoidMethod(env, info, add_duration, SECONDS_PER_SLICE * got / SLICE);
            if (ret == 0 && !(*env)->CallBooleanMethod(env, controller, on_progress, n, (jlong) got)) {
                ret = -3;
            }
        }
        fclose(in);
        if (ret == 0) {
            /* the thumbnail: a blank 320x240 frame */
            jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
            jclass config_class = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
            jfieldID argb = (*env)->GetStaticFieldID(env, config_class, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
            jmethodID create = (*env)->GetStaticMethodID(env, bitmap_class, "createBitmap",
                    "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
            jobject frame = (*env)->CallStaticObjectMethod(env, bitmap_class, create, 320, 240,
                    (*env)->GetStaticObjectField(env, config_class, argb));
            jclass lib = (*env)->FindClass(env, "com/welnorel/jni/VideoLib");
            jmethodID save = (*env)->GetStaticMethodID(env, lib, "saveFrameToPath",
                    "(Landroid/graphics/Bitmap;Ljava/lang/String;Lcom/welnorel/jni/VideoLib$VideoSegmentInfo;)V");
            snprintf(path, sizeof path, "%s%s.jpg", out_dir, name);
            (*env)->CallStaticVoidMethod(env, lib, save, frame, (*env)->NewStringUTF(env, path), info);
        }
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, input, in_path);
    (*env)->ReleaseStringUTFChars(env, output, out_dir);
    (*env)->ReleaseStringUTFChars(env, prefix, name);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_welnorel_jni_VideoLib_procVideo(JNIEnv *env, jclass cls, jobject info,
        jobject controller, jstring input, jstring output, jstring prefix) {
    return cut(env, info, controller, input, output, prefix);
}

JNIEXPORT jint JNICALL Java_com_welnorel_jni_VideoLib_procVideo4JB(JNIEnv *env, jclass cls, jobject info,
        jobject controller, jstring input, jstring output, jstring prefix, jint color_format) {
    return cut(env, info, controller, input, output, prefix);
}
