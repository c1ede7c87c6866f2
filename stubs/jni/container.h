/*
 * container.h - the plain container reader shared by the stand-in libraries JwarEngineJNI and
 * JwfdEngineJNI. The maker's libraries read its encrypted content files and cannot be had; these
 * stand-ins read a plain, unencrypted container instead: they decrypt nothing and ignore every
 * key, password and iv they are given.
 *
 * The container is a file of entries, one after another. Each entry is a header line
 * "NAME<TAB>SIZE\n" (NAME in UTF-8 without tab or newline, SIZE the decimal number of data
 * bytes), then exactly SIZE bytes of data, then "\n". The whole file is read at open; a handle
 * is a pointer to the Container, and a handle of 0 finds nothing.
 */
#ifndef CONTAINER_H
#define CONTAINER_H

#define _POSIX_C_SOURCE 200809L /* fileno */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    const char *name;
    size_t name_len;
    const char *data;
    size_t size;
} Entry;

typedef struct {
    char *buf;
    Entry *entries;
    size_t count;
} Container;

static void container_free(Container *c)
{
    if (c != NULL) {
        free(c->buf);
        free(c->entries);
        free(c);
    }
}

/* Reads the whole file; NULL when it is missing or any entry is not whole. */
static Container *container_read(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    struct stat st;
    Container *c = calloc(1, sizeof *c);
    long len = c != NULL && fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode)
            ? (long)st.st_size : -1;
    int ok = len >= 0 && (c->buf = malloc((size_t)len + 1)) != NULL
            && fread(c->buf, 1, (size_t)len, f) == (size_t)len;
    fclose(f);
    size_t n = ok ? (size_t)len : 0, pos = 0, cap = 0;
    while (ok && pos < n) {
        char *head = c->buf + pos;
        char *tab = memchr(head, '\t', n - pos), *nl = memchr(head, '\n', n - pos);
        if (tab == NULL || nl == NULL || tab + 1 >= nl)
            break;
        uint64_t size = 0;
        for (char *d = tab + 1; ok && d < nl; d++) {
            ok = *d >= '0' && *d <= '9' && size <= INT32_MAX;
            size = size * 10 + (uint64_t)(*d - '0');
        }
        size_t data = (size_t)(nl + 1 - c->buf);
        ok = ok && size <= INT32_MAX && size < n - data && c->buf[data + size] == '\n';
        if (ok && c->count == cap) {
            Entry *grown = realloc(c->entries, (cap = cap ? cap * 2 : 64) * sizeof *grown);
            ok = grown != NULL;
            if (ok)
                c->entries = grown;
        }
        if (ok) {
            Entry e = {head, (size_t)(tab - head), c->buf + data, (size_t)size};
            c->entries[c->count++] = e;
            pos = data + (size_t)size + 1;
        }
    }
    if (!ok || pos < n) {
        container_free(c);
        return NULL;
    }
    return c;
}

/* prefix followed by the UTF-8 bytes of s (nothing for a null s), in a malloc'd buffer. */
static char *key_of(JNIEnv *env, const char *prefix, jstring s, size_t *len)
{
    size_t plen = strlen(prefix);
    jsize n = 0;
    jbyteArray utf = NULL;
    if (s != NULL) {
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes",
                "(Ljava/lang/String;)[B");
        utf = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env) || utf == NULL)
            return NULL;
        n = (*env)->GetArrayLength(env, utf);
    }
    char *key = malloc(plen + (size_t)n + 1);
    if (key != NULL) {
        memcpy(key, prefix, plen);
        if (n > 0)
            (*env)->GetByteArrayRegion(env, utf, 0, n, (jbyte *)(key + plen));
        key[plen + (size_t)n] = '\0';
        *len = plen + (size_t)n;
    }
    return key;
}

static jlong container_open(JNIEnv *env, jstring file)
{
    size_t len;
    char *path = key_of(env, "", file, &len);
    Container *c = path != NULL ? container_read(path) : NULL;
    free(path);
    return (jlong)(intptr_t)c;
}

static void container_close(jlong handle)
{
    container_free((Container *)(intptr_t)handle);
}

/* Item nth (from 0, in file order) of the entries named prefix + s; *total gets their count. */
static const Entry *find_entry(JNIEnv *env, jlong handle, const char *prefix, jstring s,
        jint nth, jint *total)
{
    const Container *c = (const Container *)(intptr_t)handle;
    const Entry *found = NULL;
    size_t len = 0;
    char *key = c != NULL ? key_of(env, prefix, s, &len) : NULL;
    jint count = 0;
    for (size_t i = 0; key != NULL && i < c->count && (found == NULL || total != NULL); i++) {
        const Entry *e = &c->entries[i];
        if (e->name_len == len && memcmp(e->name, key, len) == 0 && count++ == nth)
            found = e;
    }
    free(key);
    if (total != NULL)
        *total = count;
    return found;
}

/* A new byte[] with the entry's data; null for no entry. */
static jbyteArray bytes_of(JNIEnv *env, const Entry *e)
{
    if (e == NULL)
        return NULL;
    jbyteArray a = (*env)->NewByteArray(env, (jsize)e->size);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)e->size, (const jbyte *)e->data);
    return a;
}

#endif
