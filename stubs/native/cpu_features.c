/*
 * Stand-in for the native cpu_features library that com.selnoto.features.CpuFeatures loads: the
 * library is not available, so this one reports the CPU of the device that the run sets up, read
 * from the JVM's os.arch setting ("armv7l" is an ARMv7 phone with VFPv3 and NEON, "x86..." an x86
 * one; any other is unknown).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libcpu_features.so stubs/native/cpu_features.c
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_selnoto_features_CpuFeatures_##name

enum { FAMILY_UNKNOWN, FAMILY_ARM, FAMILY_X86 };

/* The device's os.arch, copied into buf. */
static void arch(JNIEnv *env, char *buf, size_t n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "os.arch"));
    buf[0] = 0;
    if (v != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        strncpy(buf, s, n - 1);
        buf[n - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, v, s);
    }
}

JNIEXPORT jint JNICALL FN(getCpuFamily)(JNIEnv *env, jclass c) {
    char a[64];
    arch(env, a, sizeof a);
    if (strncmp(a, "arm", 3) == 0) return FAMILY_ARM;
    if (a[0] == 'x' || strcmp(a, "amd64") == 0 || (a[0] == 'i' && strstr(a, "86") != NULL)) return FAMILY_X86;
    return FAMILY_UNKNOWN;
}

JNIEXPORT jlong JNICALL FN(getCpuFeatures)(JNIEnv *env, jclass c) {
    char a[64];
    arch(env, a, sizeof a);
    /* ARMv7 | VFPv3 | NEON */
    if (strncmp(a, "arm", 3) == 0 && atoi(a + strcspn(a, "0123456789")) >= 7) return 1 | 2 | 4;
    return 0;
}
