/*
 * Stand-in for libslide_show_creator_jni, the JNI side of SlideShowCreator, which can't be had
 * here. It keeps what one call sets and a later one reads (recipe path, music) in a slot whose
 * number is the object's mNativeContext, and lets the stand-in engine write the recipe.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "SlideshowCreator.h"

#define SLOTS 32

struct creator {
    int used;
    char *recipe_path;
    char *music_path;
    long duration_ms;
    int last_index;
};

static struct creator slots[SLOTS];

static jfieldID context_field(JNIEnv *env, jobject thiz)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "I");
}

static struct creator *get(JNIEnv *env, jobject thiz)
{
    int n = (*env)->GetIntField(env, thiz, context_field(env, thiz));
    return (n > 0 && n <= SLOTS && slots[n - 1].used) ? &slots[n - 1] : NULL;
}

static char *copy(JNIEnv *env, jstring s)
{
    const char *chars;
    char *result;
    if (s == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    return (*env)->CallObjectMethod(env, obj, m);
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeSetup(JNIEnv *env, jobject thiz)
{
    int i;
    for (i = 0; i < SLOTS; i++) {
        if (!slots[i].used) {
            memset(&slots[i], 0, sizeof(slots[i]));
            slots[i].used = 1;
            slots[i].last_index = -1;
            (*env)->SetIntField(env, thiz, context_field(env, thiz), i + 1);
            return;
        }
    }
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeSetQssConfigFile(JNIEnv *env, jobject thiz, jstring path)
{
    /* the stand-in engine needs no quality settings */
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeSetRecipeFilePath(JNIEnv *env, jobject thiz, jstring path)
{
    struct creator *c = get(env, thiz);
    if (c != NULL) {
        free(c->recipe_path);
        c->recipe_path = copy(env, path);
    }
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeSetMusicInfo(JNIEnv *env, jobject thiz, jobject music)
{
    struct creator *c = get(env, thiz);
    jmethodID duration;
    if (c == NULL || music == NULL) {
        return;
    }
    free(c->music_path);
    c->music_path = copy(env, (jstring) call(env, music, "getMusicFilePath", "()Ljava/lang/String;"));
    duration = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, music), "getDuration", "()J");
    c->duration_ms = (long) (*env)->CallLongMethod(env, music, duration);
}

JNIEXPORT jstring JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeCreateSlideshowRecipe(JNIEnv *env, jobject thiz,
        jint theme, jobject photos)
{
    struct creator *c = get(env, thiz);
    jclass list;
    jint count, i;
    const char **urls;
    jstring result = NULL;
    int ok;

    if (c == NULL || photos == NULL) {
        return NULL;
    }
    list = (*env)->GetObjectClass(env, photos);
    count = (*env)->CallIntMethod(env, photos, (*env)->GetMethodID(env, list, "size", "()I"));
    urls = calloc(count > 0 ? count : 1, sizeof(char *));
    for (i = 0; i < count; i++) {
        jobject photo = (*env)->CallObjectMethod(env, photos,
                (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;"), i);
        urls[i] = copy(env, (jstring) call(env, photo, "getUrlLarge", "()Ljava/lang/String;"));
        (*env)->DeleteLocalRef(env, photo);
    }
    ok = ssc_write_recipe(c->recipe_path, theme, c->music_path, c->duration_ms, urls, count,
                          &c->last_index) == 0;
    if (ok) {
        result = (*env)->NewStringUTF(env, c->recipe_path);
    }
    for (i = 0; i < count; i++) {
        free((void *) urls[i]);
    }
    free(urls);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeGetLastPhotoIndex(JNIEnv *env, jobject thiz)
{
    struct creator *c = get(env, thiz);
    return c != NULL ? c->last_index : -1;
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeRelease(JNIEnv *env, jobject thiz)
{
    struct creator *c = get(env, thiz);
    if (c != NULL) {
        free(c->recipe_path);
        free(c->music_path);
        memset(c, 0, sizeof(*c));
        (*env)->SetIntField(env, thiz, context_field(env, thiz), 0);
    }
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeFinalize(JNIEnv *env, jobject thiz)
{
    Java_com_velnenor_musicslideshow_lib_SlideShowCreator_nativeRelease(env, thiz);
}
