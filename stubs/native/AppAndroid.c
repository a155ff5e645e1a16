/*
 * Stand-in for the game's native engine (libAppAndroid), which can't be had here. Each native
 * method that the Java side declares reports its call and arguments through android.util.Log,
 * tag "Engine", so a run prints, and a test can see, what reached the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void Report(JNIEnv* env, const char* format, ...)
{
	va_list args;
	va_start(args, format);
	int length = vsnprintf(NULL, 0, format, args);
	va_end(args);

	char* message = malloc(length + 1);
	va_start(args, format);
	vsnprintf(message, length + 1, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, message));
	free(message);
}

JNIEXPORT void JNICALL Java_com_calvotor_puzzlerpg_AppAndroid_NativeOnRegisteredForRemoteNotifications(
	JNIEnv* env, jclass clazz, jlong userData, jstring registrationId)
{
	const char* id = (*env)->GetStringUTFChars(env, registrationId, NULL);
	Report(env, "NativeOnRegisteredForRemoteNotifications(%lld, %s)", (long long)userData, id);
	(*env)->ReleaseStringUTFChars(env, registrationId, id);
}

JNIEXPORT void JNICALL Java_com_fenrelix_seoul_AndroidCommerceManager_NativePurchaseComplete(
	JNIEnv* env, jclass clazz, jstring productId, jstring orderId, jstring receipt, jint result, jstring skus)
{
	const char* p = (*env)->GetStringUTFChars(env, productId, NULL);
	const char* o = (*env)->GetStringUTFChars(env, orderId, NULL);
	const char* r = (*env)->GetStringUTFChars(env, receipt, NULL);
	const char* s = (*env)->GetStringUTFChars(env, skus, NULL);
	Report(env, "NativePurchaseComplete(%s, %s, %s, %d, %s)", p, o, r, (int)result, s);
	(*env)->ReleaseStringUTFChars(env, productId, p);
	(*env)->ReleaseStringUTFChars(env, orderId, o);
	(*env)->ReleaseStringUTFChars(env, receipt, r);
	(*env)->ReleaseStringUTFChars(env, skus, s);
}

JNIEXPORT void JNICALL Java_com_fenrelix_seoul_AndroidCommerceManager_NativeReceiveProductInfo(
	JNIEnv* env, jclass clazz, jboolean success, jstring skus)
{
	const char* s = (*env)->GetStringUTFChars(env, skus, NULL);
	Report(env, "NativeReceiveProductInfo(%s, %s)", success ? "true" : "false", s);
	(*env)->ReleaseStringUTFChars(env, skus, s);
}
