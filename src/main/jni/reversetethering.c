/*
 * Native part of the app, loaded as "reversetethering" by RTService and MainActivity.
 *
 * k()/s() hand AppState the licence check's key and salt. The project has no key and makes none
 * (the licence stand-in refuses whatever it gets), so both return NULL.
 *
 * sendVersion() is the client's half of the handshake: it sends the app's version code to the desktop
 * server as one frame whose body is the decimal version code in ASCII.
 */
#include <jni.h>
#include <stdio.h>

/** No licence key: returns NULL. */
JNIEXPORT jstring JNICALL
Java_com_obvivik_reversetethering_RTService_k(JNIEnv *env, jclass cls)
{
	return NULL;
}

/** No licence salt: returns NULL. */
JNIEXPORT jbyteArray JNICALL
Java_com_obvivik_reversetethering_RTService_s(JNIEnv *env, jclass cls)
{
	return NULL;
}

/** Same as RTService.k(): no licence key. */
JNIEXPORT jstring JNICALL
Java_com_obvivik_reversetethering_ui_MainActivity_k(JNIEnv *env, jclass cls)
{
	return NULL;
}

/** Same as RTService.s(): no licence salt. */
JNIEXPORT jbyteArray JNICALL
Java_com_obvivik_reversetethering_ui_MainActivity_s(JNIEnv *env, jclass cls)
{
	return NULL;
}

/**
 * Sends versionCode as decimal ASCII through tunnel.sendBytes(byte[]) and returns its result.
 * Returns false for a null tunnel or when any JNI call fails.
 */
JNIEXPORT jboolean JNICALL
Java_com_obvivik_reversetethering_RTService_sendVersion(JNIEnv *env, jobject self, jobject context,
		jobject tunnel, jint versionCode)
{
	char text[16];
	int len;
	jclass tunnelClass;
	jmethodID sendBytes;
	jbyteArray body;
	jboolean sent;

	if (tunnel == NULL)
		return JNI_FALSE;

	len = snprintf(text, sizeof(text), "%d", (int) versionCode);

	tunnelClass = (*env)->GetObjectClass(env, tunnel);
	sendBytes = (*env)->GetMethodID(env, tunnelClass, "sendBytes", "([B)Z");
	(*env)->DeleteLocalRef(env, tunnelClass);
	if (sendBytes == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}

	body = (*env)->NewByteArray(env, len);
	if (body == NULL) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	(*env)->SetByteArrayRegion(env, body, 0, len, (const jbyte *) text);

	sent = (*env)->CallBooleanMethod(env, tunnel, sendBytes, body);
	(*env)->DeleteLocalRef(env, body);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return sent;
}
