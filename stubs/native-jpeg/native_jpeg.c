/*
 * Stand-in for the native JPEG encoder library "native-jpeg", which can't be had. RoxSaverJPEG declares
 * its three native methods; each is handed on to jpeg.NativeJpegStandIn, which encodes a real JPEG of
 * the rendered tiles in Java.
 */
#include <jni.h>
#include <stdarg.h>

static void call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass standIn = (*env)->FindClass(env, "jpeg/NativeJpegStandIn");
    if (standIn == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, standIn, name, signature);
    if (method == NULL) return;
    va_list args;
    va_start(args, signature);
    (*env)->CallStaticVoidMethodV(env, standIn, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeHeader(
        JNIEnv *env, jobject encoder, jobject out, jbyteArray buffer,
        jint imageWidth, jint imageHeight, jint tileWidth, jint tileHeight, jint quality) {
    call(env, "writeHeader", "(Ljava/lang/Object;Ljava/io/OutputStream;IIIII)V",
         encoder, out, imageWidth, imageHeight, tileWidth, tileHeight, quality);
}

JNIEXPORT void JNICALL Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_readChunkInSwappedOrder(
        JNIEnv *env, jobject encoder, jobject out, jbyteArray buffer) {
    call(env, "readChunk", "(Ljava/lang/Object;Ljava/io/OutputStream;)V", encoder, out);
}

JNIEXPORT void JNICALL Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeEOF(
        JNIEnv *env, jobject encoder, jobject out, jbyteArray buffer) {
    call(env, "writeEOF", "(Ljava/lang/Object;Ljava/io/OutputStream;)V", encoder, out);
}
