/*
 * Stand-in for libelib, the game's native engine, which is not part of this project. It has one
 * export for every native method of com.gardato.engine.ELib, reports each call with its arguments
 * through android.util.Log under the tag "ELib" (gameloop only on frames 1, 2 and every 60th) and
 * returns plain values. It holds no purchase key: check refuses every purchase.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_gardato_engine_ELib_##name
#define B(v) ((v) ? "true" : "false")

static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "ELib"), msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf, "null" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, int size)
{
	if (s == NULL) return "null";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

void FN(init)(JNIEnv *env, jclass c, jstring apk, jboolean large, jint dpi, jboolean camera)
{
	char a[512];
	say(env, "init(%s, %s, %d, %s)", str(env, apk, a, sizeof a), B(large), dpi, B(camera));
}

void FN(setPaths)(JNIEnv *env, jclass c, jstring data, jstring cache)
{
	char a[512], b[512];
	say(env, "setPaths(%s, %s)", str(env, data, a, sizeof a), str(env, cache, b, sizeof b));
}

/* 8-bit colour and a 16-bit depth buffer */
jint FN(eglmode)(JNIEnv *env, jclass c)
{
	say(env, "eglmode() = 3");
	return 3;
}

void FN(paused)(JNIEnv *env, jclass c, jboolean value)
{
	say(env, "paused(%s)", B(value));
}

jboolean FN(gameloop)(JNIEnv *env, jclass c)
{
	static long frames = 0;
	if (++frames <= 2 || frames % 60 == 0) say(env, "gameloop() frame %ld", frames);
	return JNI_TRUE;
}

void FN(setSize)(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "setSize(%d, %d)", width, height);
}

void FN(setPrice)(JNIEnv *env, jclass c, jboolean find, jint index, jstring price)
{
	char a[128];
	say(env, "setPrice(%s, %d, %s)", B(find), index, str(env, price, a, sizeof a));
}

void FN(touchesBegan)(JNIEnv *env, jclass c, jint uid, jfloat x, jfloat y)
{
	say(env, "touchesBegan(%d, %.1f, %.1f)", uid, x, y);
}

void FN(touchesMoved)(JNIEnv *env, jclass c, jint uid, jfloat x, jfloat y)
{
	say(env, "touchesMoved(%d, %.1f, %.1f)", uid, x, y);
}

void FN(touchesEnded)(JNIEnv *env, jclass c, jint uid, jfloat x, jfloat y)
{
	say(env, "touchesEnded(%d, %.1f, %.1f)", uid, x, y);
}

/* The body is shown as text, with bytes outside printable ASCII as '?'. */
void FN(httpResponse)(JNIEnv *env, jclass c, jint status, jbyteArray body, jlong requestId)
{
	char text[256] = "null";
	if (body != NULL) {
		jsize n = (*env)->GetArrayLength(env, body);
		if (n > (jsize) sizeof text - 1) n = sizeof text - 1;
		(*env)->GetByteArrayRegion(env, body, 0, n, (jbyte *) text);
		for (int i = 0; i < n; ++i) if (text[i] < 32 || text[i] > 126) text[i] = '?';
		text[n] = 0;
	}
	say(env, "httpResponse(%d, %s, %lld)", status, text, (long long) requestId);
}

void FN(emailCallback)(JNIEnv *env, jclass c, jboolean sent)
{
	say(env, "emailCallback(%s)", B(sent));
}

void FN(consume)(JNIEnv *env, jclass c, jint id, jint start, jint version)
{
	say(env, "consume(%d, %d, %d)", id, start, version);
}

jint FN(iapRespond)(JNIEnv *env, jclass c, jint product, jint respond, jint message)
{
	say(env, "iapRespond(%d, %d, %d)", product, respond, message);
	return 0;
}

jboolean FN(key)(JNIEnv *env, jclass c, jint keycode, jboolean down)
{
	say(env, "key(%d, %s)", keycode, B(down));
	return JNI_TRUE;
}

void FN(didRotate)(JNIEnv *env, jclass c, jint orientation)
{
	say(env, "didRotate(%d)", orientation);
}

void FN(callback)(JNIEnv *env, jclass c, jlong cid, jlong cbdata)
{
	say(env, "callback(%lld, %lld)", (long long) cid, (long long) cbdata);
}

jint FN(respond)(JNIEnv *env, jclass c, jint cid, jint respond, jint message)
{
	say(env, "respond(%d, %d, %d)", cid, respond, message);
	return 0;
}

/* The engine's purchase check: without the engine's key nothing passes, so it always answers 0. */
jint FN(check)(JNIEnv *env, jclass c, jint productid, jint version, jint lang, jint cpu, jstring apk, jstring versionName, jstring passphrase)
{
	char a[128], b[256], p[512];
	say(env, "check(%d, %d, %d, %d, %s, %s, %s) = 0", productid, version, lang, cpu, str(env, apk, a, sizeof a),
		str(env, versionName, b, sizeof b), str(env, passphrase, p, sizeof p));
	return 0;
}

jstring FN(SwrveGetKey)(JNIEnv *env, jclass c)
{
	say(env, "SwrveGetKey()");
	return (*env)->NewStringUTF(env, "stand-in-key");
}

jint FN(SwrveGetID)(JNIEnv *env, jclass c)
{
	say(env, "SwrveGetID()");
	return 1234;
}
