/*
 * Stand-in for the native library of the Zomato photo-filters library (not served by any registry
 * here). PhotoActivity loads "NativeImageProcessor" when it starts; the filters themselves run in
 * plain Java (stubs/libs/java/com/zomato/photofilters), so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
