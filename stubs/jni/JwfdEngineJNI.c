/*
 * JwfdEngineJNI.c - stand-in for the maker's JwfdEngineJNI library (used by JwfdEngine). It
 * reads a plain, unencrypted container (see container.h), decrypts nothing and ignores the key
 * and iv.
 *
 * The book's parts are the entries named "cover", "publish" and "menu"; the parts found by path
 * are named "syn/xml/<path>", "syn/jpg/<path>", "syn/png/<path>", "syn/mp3/<path>" and
 * "cr/xml/<path>" ... "cr/mp3/<path>". A missing entry gives null.
 */
#include "container.h"

JNIEXPORT jlong JNICALL Java_com_garsavel_engine_JwfdEngine_nativeOpen(
        JNIEnv *env, jobject self, jstring fileName, jstring key, jlong iv)
{
    (void)self; (void)key; (void)iv;
    return container_open(env, fileName);
}

JNIEXPORT void JNICALL Java_com_garsavel_engine_JwfdEngine_nativeClose(
        JNIEnv *env, jobject self, jlong handle)
{
    (void)env; (void)self;
    container_close(handle);
}

#define JWFD_BOOK(NAME, ENTRY) \
    JNIEXPORT jbyteArray JNICALL Java_com_garsavel_engine_JwfdEngine_##NAME( \
            JNIEnv *env, jobject self, jlong handle) \
    { (void)self; return bytes_of(env, find_entry(env, handle, ENTRY, NULL, 0, NULL)); }

#define JWFD_PATH(NAME, PREFIX) \
    JNIEXPORT jbyteArray JNICALL Java_com_garsavel_engine_JwfdEngine_##NAME( \
            JNIEnv *env, jobject self, jlong handle, jstring path) \
    { (void)self; return bytes_of(env, find_entry(env, handle, PREFIX, path, 0, NULL)); }

JWFD_BOOK(nativeGetCoverImg, "cover")
JWFD_BOOK(nativeGetPublishXml, "publish")
JWFD_BOOK(nativeGetMenuXml, "menu")
JWFD_PATH(nativeGetSynXml, "syn/xml/")
JWFD_PATH(nativeGetSynJpg, "syn/jpg/")
JWFD_PATH(nativeGetSynPng, "syn/png/")
JWFD_PATH(nativeGetSynMp3, "syn/mp3/")
JWFD_PATH(nativeGetCRXml, "cr/xml/")
JWFD_PATH(nativeGetCRJpg, "cr/jpg/")
JWFD_PATH(nativeGetCRPng, "cr/png/")
JWFD_PATH(nativeGetCRMp3, "cr/mp3/")
