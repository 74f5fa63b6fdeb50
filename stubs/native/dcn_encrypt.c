/*
 * Stand-in for the game-centre SDK's native library dcn_encrypt (loaded by
 * com.dorrevik.db.DatabaseUtil), which can't be had. Each value is computed from its inputs
 * only: a plain 64-bit FNV-1a digest, in hex, of the inputs joined with '|'. It is not the
 * maker's algorithm and holds no hidden data.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

#define FNV_START 1469598103934665603ULL

static uint64_t fnv(uint64_t h, const char *s) {
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

static uint64_t fnv_jstr(JNIEnv *env, uint64_t h, jstring s) {
    if (s == NULL) return fnv(h, "");
    const char *u = (*env)->GetStringUTFChars(env, s, 0);
    h = fnv(h, u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return h;
}

static uint64_t fnv_array(JNIEnv *env, uint64_t h, jobjectArray params) {
    if (params == NULL) return h;
    jsize n = (*env)->GetArrayLength(env, params);
    for (jsize i = 0; i < n; i++) {
        if (i > 0) h = fnv(h, "|");
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, params, i);
        h = fnv_jstr(env, h, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return h;
}

static jstring hex(JNIEnv *env, uint64_t h) {
    char b[17];
    snprintf(b, sizeof b, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, b);
}

/* the app's package name, the one device fact read here */
static uint64_t fnv_package(JNIEnv *env, uint64_t h, jobject context) {
    if (context == NULL) return fnv(h, "");
    jclass c = (*env)->GetObjectClass(env, context);
    jmethodID m = (*env)->GetMethodID(env, c, "getPackageName", "()Ljava/lang/String;");
    jstring pkg = (jstring) (*env)->CallObjectMethod(env, context, m);
    return fnv_jstr(env, h, pkg);
}

#define FN(name) Java_com_dorrevik_db_DatabaseUtil_##name

JNIEXPORT jstring JNICALL FN(hashDeviceInfo)(JNIEnv *env, jclass c, jobject context) {
    return hex(env, fnv_package(env, fnv(FNV_START, "device|"), context));
}

JNIEXPORT jstring JNICALL FN(hashDeviceInfo_1v45)(JNIEnv *env, jclass c, jobject context) {
    return hex(env, fnv_package(env, fnv(FNV_START, "device45|"), context));
}

JNIEXPORT jstring JNICALL FN(sdkEncrypt)(JNIEnv *env, jclass c, jstring value) {
    return hex(env, fnv_jstr(env, FNV_START, value));
}

JNIEXPORT jstring JNICALL FN(getUdid)(JNIEnv *env, jclass c, jobject context, jstring value) {
    return hex(env, fnv_jstr(env, fnv(fnv_package(env, FNV_START, context), "|"), value));
}

/* true when dir holds the dynamic library file */
JNIEXPORT jboolean JNICALL FN(load)(JNIEnv *env, jclass c, jstring dir) {
    if (dir == NULL) return JNI_FALSE;
    const char *u = (*env)->GetStringUTFChars(env, dir, 0);
    char path[4096];
    snprintf(path, sizeof path, "%s/libdcn_dynamic.so", u);
    (*env)->ReleaseStringUTFChars(env, dir, u);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return JNI_FALSE;
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(unload)(JNIEnv *env, jclass c) {
}

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in-1");
}

JNIEXPORT jstring JNICALL FN(getDeviceStats)(JNIEnv *env, jclass c, jobject context) {
    return hex(env, fnv_package(env, fnv(FNV_START, "stats|"), context));
}

JNIEXPORT jstring JNICALL FN(signParam2)(JNIEnv *env, jclass c, jobject context, jstring key, jint tag,
        jobjectArray params) {
    char t[16];
    snprintf(t, sizeof t, "|%d|", (int) tag);
    return hex(env, fnv_array(env, fnv(fnv_jstr(env, FNV_START, key), t), params));
}

JNIEXPORT jstring JNICALL FN(signParam)(JNIEnv *env, jclass c, jobject context, jobjectArray params) {
    return hex(env, fnv_array(env, FNV_START, params));
}
