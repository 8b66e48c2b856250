/*
 * 替身：hackersim_llama 推理库的简易替代品（不是推理引擎）。
 *
 * 原版是对本地推理引擎的封装，这里拿不到。本文件只实现 LlamaBridge 声明的 JNI 方法，
 * 让程序自己的代码能跑通：加载时只校验 GGUF 魔数；生成时把 prompt 里最后一轮用户
 * 提问原样逐字回送（ChatML 或 DeepSeek 两种格式），每个字之间停约 20ms，可被 nativeStop 打断。
 * 全程用 UTF-16（GetStringChars / NewString），中文和 emoji 原样通过。
 */
#define _POSIX_C_SOURCE 199309L
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <uchar.h>
#include "com_example_hackersim_LlamaBridge.h"

static volatile int g_loaded = 0;
static volatile int g_stop = 0;
static int g_nctx = 0;

JNIEXPORT jboolean JNICALL Java_com_example_hackersim_LlamaBridge_nativeLoadModel(
        JNIEnv *env, jclass cls, jstring modelPath, jint nCtxSize, jint nThreads) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    if (path == NULL) return JNI_FALSE;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (f == NULL) return JNI_FALSE;
    char magic[4];
    size_t n = fread(magic, 1, 4, f);
    fclose(f);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0) return JNI_FALSE;
    g_nctx = nCtxSize;
    g_loaded = 1;
    return JNI_TRUE;
}

/* 标记串长度（UTF-16 单元数） */
static jsize ulen(const char16_t *pat) {
    jsize pl = 0;
    while (pat[pl]) pl++;
    return pl;
}

/* 在 s[0..len) 中找 pat 最后一次出现的位置；没有返回 -1 */
static jsize last_index(const jchar *s, jsize len, const char16_t *pat) {
    jsize pl = ulen(pat);
    for (jsize i = len - pl; i >= 0; i--) {
        if (memcmp(s + i, pat, pl * sizeof(jchar)) == 0) return i;
    }
    return -1;
}

static jsize index_from(const jchar *s, jsize len, jsize from, const char16_t *pat) {
    jsize pl = ulen(pat);
    for (jsize i = from; i + pl <= len; i++) {
        if (memcmp(s + i, pat, pl * sizeof(jchar)) == 0) return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_example_hackersim_LlamaBridge_nativeComplete(
        JNIEnv *env, jclass cls, jstring prompt, jint maxTokens, jobject cb) {
    if (!g_loaded) return -1;
    g_stop = 0;
    jsize len = (*env)->GetStringLength(env, prompt);
    const jchar *s = (*env)->GetStringChars(env, prompt, NULL);
    if (s == NULL) return -2;

    /* 最后一轮用户提问：ChatML 或 DeepSeek */
    static const char16_t CHATML_USER[] = u"<|im_start|>user\n";
    static const char16_t CHATML_END[]  = u"<|im_end|>";
    static const char16_t DS_USER[]     = u"<｜User｜>";
    static const char16_t DS_ASST[]     = u"<｜Assistant｜>";
    jsize begin = -1, end = -1;
    jsize a = last_index(s, len, CHATML_USER);
    jsize b = last_index(s, len, DS_USER);
    if (a >= 0 && a > b) {
        begin = a + ulen(CHATML_USER);
        end = index_from(s, len, begin, CHATML_END);
    } else if (b >= 0) {
        begin = b + ulen(DS_USER);
        end = index_from(s, len, begin, DS_ASST);
    }
    if (begin >= 0 && end < 0) end = len;

    jclass cbCls = (*env)->GetObjectClass(env, cb);
    jmethodID onToken = (*env)->GetMethodID(env, cbCls, "onToken", "(Ljava/lang/String;)V");
    int limit = maxTokens < g_nctx ? maxTokens : g_nctx;
    int tokens = 0, rc = 0;
    struct timespec pause = {0, 20 * 1000 * 1000};
    for (jsize i = begin; begin >= 0 && onToken != NULL && i < end && tokens < limit; tokens++) {
        if (g_stop) { rc = 1; break; }
        /* 一个字符一个 token；代理对（emoji）整体发出 */
        jsize w = (s[i] >= 0xD800 && s[i] <= 0xDBFF && i + 1 < end) ? 2 : 1;
        jstring piece = (*env)->NewString(env, s + i, w);
        (*env)->CallVoidMethod(env, cb, onToken, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) break;
        i += w;
        nanosleep(&pause, NULL);
    }
    (*env)->ReleaseStringChars(env, prompt, s);
    return rc;
}

JNIEXPORT void JNICALL Java_com_example_hackersim_LlamaBridge_nativeStop(JNIEnv *env, jclass cls) {
    g_stop = 1;
}

JNIEXPORT jboolean JNICALL Java_com_example_hackersim_LlamaBridge_nativeIsLoaded(JNIEnv *env, jclass cls) {
    return g_loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_example_hackersim_LlamaBridge_nativeUnload(JNIEnv *env, jclass cls) {
    g_loaded = 0;
}
