/*
 * Stand-in for libPhotoAnalyzer, the native photo analyzer, which can't be had here. Framing
 * works from the meta data that the analyzer app stand-in writes (a tag, then the image's width
 * and height as big-endian ints): the frame is the largest centred rectangle of the photo with
 * the height/width ratio that CalibParam.aspectRatio carries, in fractions of the image size.
 */
#include <jni.h>

#define META_MAGIC 0x51535331

static long read_int(const jbyte *b)
{
    return ((long) (unsigned char) b[0] << 24) | ((long) (unsigned char) b[1] << 16)
            | ((long) (unsigned char) b[2] << 8) | (long) (unsigned char) b[3];
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_PhotoAnalyzer_nativeSetup(JNIEnv *env, jobject thiz)
{
    /* framing keeps no state between calls */
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_PhotoAnalyzer_nativeSetQssConfigFile(JNIEnv *env, jobject thiz, jstring path)
{
    /* the stand-in needs no quality settings */
}

JNIEXPORT jobject JNICALL
Java_com_velnenor_musicslideshow_lib_PhotoAnalyzer_nativeSearchFraming__Lcom_velnenor_musicslideshow_lib_ImageMeta_2Lcom_velnenor_musicslideshow_lib_CalibParam_2(
        JNIEnv *env, jobject thiz, jobject meta, jobject calib)
{
    jbyteArray bytes;
    jbyte head[12];
    float ratio, fw = 1.0f, fh = 1.0f;
    double width, height;
    jclass frame_class;
    jobject frame;

    if (meta == NULL || calib == NULL) {
        return NULL;
    }
    bytes = (jbyteArray) (*env)->GetObjectField(env, meta,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, meta), "meta", "[B"));
    if (bytes == NULL || (*env)->GetArrayLength(env, bytes) < 12) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, 12, head);
    width = (double) read_int(head + 4);
    height = (double) read_int(head + 8);
    ratio = (*env)->GetFloatField(env, calib,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, calib), "aspectRatio", "F"));
    if (read_int(head) != META_MAGIC || width <= 0 || height <= 0 || ratio <= 0) {
        return NULL;
    }
    if (height / width > ratio) {
        fh = (float) (width * ratio / height);
    } else {
        fw = (float) (height / ratio / width);
    }
    frame_class = (*env)->FindClass(env, "com/velnenor/musicslideshow/lib/FrameRect");
    frame = (*env)->NewObject(env, frame_class, (*env)->GetMethodID(env, frame_class, "<init>", "()V"));
    (*env)->SetFloatField(env, frame, (*env)->GetFieldID(env, frame_class, "x", "F"), (1.0f - fw) / 2);
    (*env)->SetFloatField(env, frame, (*env)->GetFieldID(env, frame_class, "y", "F"), (1.0f - fh) / 2);
    (*env)->SetFloatField(env, frame, (*env)->GetFieldID(env, frame_class, "width", "F"), fw);
    (*env)->SetFloatField(env, frame, (*env)->GetFieldID(env, frame_class, "height", "F"), fh);
    return frame;
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_PhotoAnalyzer_nativeRelease(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_com_velnenor_musicslideshow_lib_PhotoAnalyzer_nativeFinalize(JNIEnv *env, jobject thiz)
{
}
