/*
 * Stand-in for the native Cocos2d-x game's library, which is not part of this project: it only
 * implements DrawView.sendImageData by handing the path it got to DrawView.log, through which the
 * game's C++ logs.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_co_dorsazo_kewbt_DrawView_sendImageData(JNIEnv *env, jclass cls, jstring filepath)
{
	jmethodID log = (*env)->GetStaticMethodID(env, cls, "log", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, log, filepath);
}
