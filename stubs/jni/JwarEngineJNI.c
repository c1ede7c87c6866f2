/*
 * JwarEngineJNI.c - stand-in for the maker's JwarEngineJNI library (used by JwarEngine and
 * JwarCidianEngine). It reads a plain, unencrypted container (see container.h), decrypts
 * nothing and ignores the access password.
 *
 * Entry names are item types as the Java code names them ("word", "kwld", "mp3 ", "gall", ...,
 * spaces count); the items of one type are numbered 0, 1, 2, ... in file order. An entry named
 * "attr:<key>" holds the decimal value of attribute <key>.
 */
#include "container.h"

static jint item_attr(JNIEnv *env, jlong handle, jstring key)
{
    const Entry *e = find_entry(env, handle, "attr:", key, 0, NULL);
    char num[32] = "";
    if (e != NULL)
        memcpy(num, e->data, e->size < sizeof num - 1 ? e->size : sizeof num - 1);
    return (jint)strtol(num, NULL, 10);
}

static jint item_total(JNIEnv *env, jlong handle, jstring type)
{
    jint total = 0;
    find_entry(env, handle, "", type, -1, &total);
    return total;
}

#define JWAR_EXPORTS(CLS) \
    JNIEXPORT jlong JNICALL Java_com_garsavel_engine_##CLS##_nativeOpen( \
            JNIEnv *env, jobject self, jstring name, jstring key) \
    { (void)self; (void)key; return container_open(env, name); } \
    JNIEXPORT void JNICALL Java_com_garsavel_engine_##CLS##_nativeClose( \
            JNIEnv *env, jobject self, jlong handle) \
    { (void)env; (void)self; container_close(handle); } \
    JNIEXPORT jint JNICALL Java_com_garsavel_engine_##CLS##_nativeItemAttr( \
            JNIEnv *env, jobject self, jlong handle, jstring key) \
    { (void)self; return item_attr(env, handle, key); } \
    JNIEXPORT jint JNICALL Java_com_garsavel_engine_##CLS##_nativeItemTotal( \
            JNIEnv *env, jobject self, jlong handle, jstring type) \
    { (void)self; return item_total(env, handle, type); } \
    JNIEXPORT jbyteArray JNICALL Java_com_garsavel_engine_##CLS##_nativeItemContent( \
            JNIEnv *env, jobject self, jlong handle, jstring type, jint index) \
    { (void)self; return bytes_of(env, find_entry(env, handle, "", type, index, NULL)); }

JWAR_EXPORTS(JwarEngine)
JWAR_EXPORTS(JwarCidianEngine)
