/* Stand-in for the native game library (libgame): no game here. The Java side's one native
   call, makeNativeCall, hands its argument back. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_ru_dalnoto_clocks_clocks_makeNativeCall(JNIEnv *env, jobject self, jstring str)
{
	return str;
}
