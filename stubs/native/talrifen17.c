/*
 * Stand-in for libtalrifen17, the runtime's renderer and script engine, which is not rebuilt here.
 * It exports every native method the Java tree declares, reports each call as one line through
 * android.util.Log.i("talrifen17", "<method> <arg> ..."), plays the engine's part of the life cycle
 * (platform thread, onStarted, onInitialized, main window, splash, onDestroyed once shut down), keeps
 * each XPush handle's connection (connect, disconnect, and commands answered while connected) and answers
 * everything else plainly.
 * The build compiles every C file of stubs/native/ into target/native/libtalrifen17.so with gcc -shared -fPIC.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* TalrifenThread handles: the platform thread's function, and the main-window work run on the UI thread. */
#define PLATFORM_THREAD 1
#define MAIN_WINDOW_TASK 2
/* Handle of the main window the stand-in creates. */
#define MAIN_WINDOW 1

static jobject layout;              /* global ref to the TalrifenLayout given to setupJNI */
static volatile jint width, height; /* main window size, as last sized */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t prepared = PTHREAD_COND_INITIALIZER;
static int platformReady;

/* XPush handles connected (XPushNativeConnect) and not disconnected since this engine started. */
#define MAX_PUSH 64
static jlong pushHandles[MAX_PUSH];
static int pushCount;
static pthread_mutex_t pushLock = PTHREAD_MUTEX_INITIALIZER;

/* Whether the handle was connected; set 1 marks it connected, 0 disconnected, -1 leaves it. */
static jboolean pushConnected(jlong id, int set)
{
	int i;
	jboolean was;

	pthread_mutex_lock(&pushLock);
	for (i = 0; i < pushCount && pushHandles[i] != id; i++)
		;
	was = i < pushCount;
	if (set == 1 && !was && pushCount < MAX_PUSH)
		pushHandles[pushCount++] = id;
	else if (set == 0 && was)
		pushHandles[i] = pushHandles[--pushCount];
	pthread_mutex_unlock(&pushLock);
	return was;
}

static void append(char **buf, size_t *len, const char *s)
{
	size_t n = strlen(s);
	*buf = realloc(*buf, *len + n + 1);
	memcpy(*buf + *len, s, n + 1);
	*len += n;
}

static void appendObject(JNIEnv *env, char **buf, size_t *len, jobject obj)
{
	jstring text;
	const char *chars;

	if (obj == NULL) {
		append(buf, len, "null");
		return;
	}
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	if ((*env)->IsInstanceOf(env, obj, classClass))
		text = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;"));
	else
		text = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		text = NULL;
	}
	if (text == NULL) {
		append(buf, len, "?");
		return;
	}
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	append(buf, len, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

/*
 * Logs "<method> <arg> ..." with one type letter per argument: i int (also short), j long,
 * z boolean, S java String, O object (toString; a Class by name), A array (by length).
 */
static void report(JNIEnv *env, const char *method, const char *types, ...)
{
	char *buf = NULL, num[64];
	size_t len = 0;
	va_list ap;

	append(&buf, &len, method);
	va_start(ap, types);
	for (const char *t = types; *t; t++) {
		append(&buf, &len, " ");
		switch (*t) {
		case 'i': snprintf(num, sizeof num, "%d", va_arg(ap, int)); append(&buf, &len, num); break;
		case 'j': snprintf(num, sizeof num, "%lld", (long long) va_arg(ap, jlong)); append(&buf, &len, num); break;
		case 'z': append(&buf, &len, va_arg(ap, int) ? "true" : "false"); break;
		case 'A': {
			jarray array = va_arg(ap, jarray);
			if (array == NULL) {
				append(&buf, &len, "null");
			} else {
				snprintf(num, sizeof num, "[%d]", (*env)->GetArrayLength(env, array));
				append(&buf, &len, num);
			}
			break;
		}
		default: appendObject(env, &buf, &len, va_arg(ap, jobject)); break; /* 'S' and 'O' */
		}
	}
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jstring tag = (*env)->NewStringUTF(env, "talrifen17");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), tag, msg);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	free(buf);
}

/*
 * Calls a Java method the way the engine does: static on className when obj is NULL, else on obj.
 * The return type is taken from the signature. A Java exception is left pending for the caller.
 */
static jvalue call(JNIEnv *env, jobject obj, const char *className, const char *name, const char *sig, ...)
{
	jvalue result;
	va_list ap;
	jclass cls = obj ? (*env)->GetObjectClass(env, obj) : className ? (*env)->FindClass(env, className) : NULL;
	jmethodID method = cls == NULL ? NULL : obj ? (*env)->GetMethodID(env, cls, name, sig) : (*env)->GetStaticMethodID(env, cls, name, sig);

	memset(&result, 0, sizeof result);
	if (method == NULL)
		return result;
	va_start(ap, sig);
	switch (strchr(sig, ')')[1]) {
	case 'V':
		if (obj) (*env)->CallVoidMethodV(env, obj, method, ap); else (*env)->CallStaticVoidMethodV(env, cls, method, ap);
		break;
	case 'I':
		result.i = obj ? (*env)->CallIntMethodV(env, obj, method, ap) : (*env)->CallStaticIntMethodV(env, cls, method, ap);
		break;
	default:
		result.l = obj ? (*env)->CallObjectMethodV(env, obj, method, ap) : (*env)->CallStaticObjectMethodV(env, cls, method, ap);
		break;
	}
	va_end(ap);
	if ((*env)->ExceptionCheck(env))
		result.l = NULL;
	return result;
}

static jobject make(JNIEnv *env, const char *className, const char *sig, ...)
{
	jobject obj;
	va_list ap;
	jclass cls = (*env)->FindClass(env, className);

	va_start(ap, sig);
	obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), ap);
	va_end(ap);
	return obj;
}

static jobject helper(JNIEnv *env)
{
	return call(env, NULL, "com/talrifen/TalrifenAppHelper", "getInstance", "()Lcom/talrifen/TalrifenAppHelper;").l;
}

static jobject mainRect(JNIEnv *env)
{
	return make(env, "android/graphics/Rect", "(IIII)V", 0, 0, width, height);
}

static jobject origin(JNIEnv *env)
{
	return make(env, "android/graphics/Point", "(II)V", 0, 0);
}

static void setPlatformReady(int ready)
{
	pthread_mutex_lock(&lock);
	platformReady = ready;
	pthread_cond_broadcast(&prepared);
	pthread_mutex_unlock(&lock);
}

/* The platform thread: prepare its looper, tell the helper it started, then loop until released. */
static void runPlatformThread(JNIEnv *env)
{
	call(env, NULL, "com/talrifen/util/ThreadUtils", "preparePlatformThread", "()V");
	setPlatformReady(1);
	if ((*env)->ExceptionCheck(env))
		return;
	call(env, helper(env), NULL, "onStarted", "()V");
	if ((*env)->ExceptionCheck(env))
		return;
	call(env, NULL, "com/talrifen/util/ThreadUtils", "loopPlatformThread", "()V");
}

/* On the UI thread: make the main window at the layout's size and close the splash. */
static void createMainWindow(JNIEnv *env)
{
	jintArray info;
	jint size[2] = {0, 0};

	if (layout == NULL)
		return;
	info = call(env, layout, NULL, "getLayoutInfo", "()[I").l;
	if ((*env)->ExceptionCheck(env))
		return;
	if (info != NULL)
		(*env)->GetIntArrayRegion(env, info, 0, 2, size);
	width = size[0];
	height = size[1];
	call(env, layout, NULL, "createPlatformView", "(JJLandroid/graphics/Rect;Z)Lcom/talrifen/view/TalrifenView;",
			(jlong) MAIN_WINDOW, (jlong) 0, mainRect(env), JNI_TRUE);
	if ((*env)->ExceptionCheck(env))
		return;
	call(env, layout, NULL, "closeSplash", "()V");
}

/* Hands the main-window work to the UI thread, as a TalrifenThread used as a Runnable. */
static void postMainWindow(JNIEnv *env)
{
	jobject task = make(env, "com/talrifen/util/TalrifenThread", "(J)V", (jlong) MAIN_WINDOW_TASK);
	if (task != NULL)
		call(env, NULL, "com/talrifen/util/ThreadUtils", "postToUiThread", "(Ljava/lang/Runnable;)V", task);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}

/* ---- com.talrifen.TalrifenAppHelper ---- */
#define HELPER(name) Java_com_talrifen_TalrifenAppHelper_##name

JNIEXPORT void JNICALL HELPER(nativeSetupJNIHelper)(JNIEnv *env, jobject self, jclass appHelper, jclass activity, jclass mainView, jclass context, jobject context2)
{
	report(env, "nativeSetupJNIHelper", "OOOOO", appHelper, activity, mainView, context, context2);
}

JNIEXPORT void JNICALL HELPER(nativeSetupAssetManager)(JNIEnv *env, jobject self, jobject assets)
{
	report(env, "nativeSetupAssetManager", "O", assets);
}

JNIEXPORT void JNICALL HELPER(nativeSetupActivity)(JNIEnv *env, jobject self, jobject activity)
{
	report(env, "nativeSetupActivity", "O", activity);
}

JNIEXPORT void JNICALL HELPER(nativeSetDeployUpdateType)(JNIEnv *env, jobject self, jstring type)
{
	report(env, "nativeSetDeployUpdateType", "S", type);
}

JNIEXPORT void JNICALL HELPER(nativeSetLicenseDomainURL)(JNIEnv *env, jobject self, jstring url)
{
	report(env, "nativeSetLicenseDomainURL", "S", url);
}

/* Starts the platform thread and returns once its looper is prepared (onStarted follows on that thread). */
JNIEXPORT void JNICALL HELPER(nativeStartupPlatform)(JNIEnv *env, jobject self, jboolean isMainThread)
{
	report(env, "nativeStartupPlatform", "z", isMainThread);
	pthread_mutex_lock(&pushLock);
	pushCount = 0; /* a new engine has no push connection */
	pthread_mutex_unlock(&pushLock);
	if (isMainThread) {
		call(env, NULL, "com/talrifen/util/ThreadUtils", "preparePlatformThread", "()V");
		return;
	}
	setPlatformReady(0);
	jobject thread = make(env, "com/talrifen/util/TalrifenThread", "(JLjava/lang/String;)V",
			(jlong) PLATFORM_THREAD, (*env)->NewStringUTF(env, "TalrifenPlatform"));
	if (thread == NULL)
		return;
	call(env, thread, NULL, "start", "()V");
	if ((*env)->ExceptionCheck(env))
		return;
	pthread_mutex_lock(&lock);
	while (!platformReady)
		pthread_cond_wait(&prepared, &lock);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL HELPER(nativeInitializeApplication)(JNIEnv *env, jobject self, jstring parameters)
{
	report(env, "nativeInitializeApplication", "S", parameters);
	call(env, self, NULL, "onInitialized", "()V");
}

JNIEXPORT void JNICALL HELPER(nativeLoadApplication)(JNIEnv *env, jobject self)
{
	report(env, "nativeLoadApplication", "");
	postMainWindow(env);
}

JNIEXPORT void JNICALL HELPER(nativeLoadApplication2)(JNIEnv *env, jobject self, jstring bootstrapURL, jstring appFilesPath, jstring projectURL)
{
	report(env, "nativeLoadApplication2", "SSS", bootstrapURL, appFilesPath, projectURL);
	postMainWindow(env);
}

JNIEXPORT void JNICALL HELPER(nativeReleasePlatform)(JNIEnv *env, jobject self)
{
	report(env, "nativeReleasePlatform", "");
	call(env, NULL, "com/talrifen/util/ThreadUtils", "quitPlatformThread", "()V");
}

/* The engine has shut down: it tells the helper (onDestroyed). */
JNIEXPORT void JNICALL HELPER(nativeShutdownPlatform)(JNIEnv *env, jobject self)
{
	report(env, "nativeShutdownPlatform", "");
	call(env, self, NULL, "onDestroyed", "()V");
}

JNIEXPORT void JNICALL HELPER(nativeExit)(JNIEnv *env, jobject self)
{
	report(env, "nativeExit", "");
}

/* ---- com.talrifen.util.TalrifenThread ---- */
JNIEXPORT void JNICALL Java_com_talrifen_util_TalrifenThread_callThreadFunction(JNIEnv *env, jclass cls, jlong handle)
{
	report(env, "callThreadFunction", "j", handle);
	if (handle == PLATFORM_THREAD)
		runPlatformThread(env);
	else if (handle == MAIN_WINDOW_TASK)
		createMainWindow(env);
}

/* ---- com.talrifen.TalrifenActivity ---- */
JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_resumePlatform(JNIEnv *env, jobject self)
{
	report(env, "resumePlatform", "");
}

JNIEXPORT void JNICALL Java_com_talrifen_TalrifenActivity_pausePlatform(JNIEnv *env, jobject self)
{
	report(env, "pausePlatform", "");
}

/* ---- com.talrifen.view.TalrifenLayout ---- */
JNIEXPORT void JNICALL Java_com_talrifen_view_TalrifenLayout_setupJNI(JNIEnv *env, jobject self)
{
	report(env, "setupJNI", "O", self);
	if (layout != NULL)
		(*env)->DeleteGlobalRef(env, layout);
	layout = (*env)->NewGlobalRef(env, self);
}

/* ---- com.talrifen.view.googlemap.TalrifenMapManager ---- */
JNIEXPORT void JNICALL Java_com_talrifen_view_googlemap_TalrifenMapManager_sendWebviewEvent(JNIEnv *env, jobject self, jint param)
{
	report(env, "sendWebviewEvent", "i", param);
}

/* ---- com.talrifen.util.FileUtils ---- */
JNIEXPORT jstring JNICALL Java_com_talrifen_util_FileUtils_getPath(JNIEnv *env, jclass cls, jint fd)
{
	char link[64], path[4096];
	ssize_t n;

	report(env, "getPath", "i", fd);
	snprintf(link, sizeof link, "/proc/self/fd/%d", fd);
	n = readlink(link, path, sizeof path - 1);
	path[n < 0 ? 0 : n] = '\0';
	return (*env)->NewStringUTF(env, path);
}

/* ---- com.talrifen.view.TalrifenView ---- */
#define VIEW(name) Java_com_talrifen_view_TalrifenView_##name

JNIEXPORT void JNICALL VIEW(accessibilityTouchMove)(JNIEnv *env, jobject self, jobject event) { report(env, "accessibilityTouchMove", "O", event); }
JNIEXPORT void JNICALL VIEW(nativeDrawWindow)(JNIEnv *env, jobject self, jobject rect) { report(env, "nativeDrawWindow", "O", rect); }
JNIEXPORT void JNICALL VIEW(nativeSendGestureEvent)(JNIEnv *env, jobject self, jobject event, jint type) { report(env, "nativeSendGestureEvent", "Oi", event, type); }
JNIEXPORT void JNICALL VIEW(nativeSendKeyEvent)(JNIEnv *env, jobject self, jobject event) { report(env, "nativeSendKeyEvent", "O", event); }
JNIEXPORT void JNICALL VIEW(nativeSendKeypadEvent)(JNIEnv *env, jobject self, jint type, jint vkCode, jlong unicode, jobject event) { report(env, "nativeSendKeypadEvent", "iijO", type, vkCode, unicode, event); }
JNIEXPORT void JNICALL VIEW(nativeSendMotionEvent)(JNIEnv *env, jobject self, jobject event) { report(env, "nativeSendMotionEvent", "O", event); }
JNIEXPORT void JNICALL VIEW(nativeSetSurface)(JNIEnv *env, jobject self, jobject surface) { report(env, "nativeSetSurface", "O", surface); }
JNIEXPORT void JNICALL VIEW(paintWindow)(JNIEnv *env, jobject self, jobject surface, jobject rect) { report(env, "paintWindow", "OO", surface, rect); }
JNIEXPORT void JNICALL VIEW(sendFocusEvent)(JNIEnv *env, jobject self, jint type, jobject event, jlong bounds) { report(env, "sendFocusEvent", "iOj", type, event, bounds); }
JNIEXPORT void JNICALL VIEW(sendOnCommand)(JNIEnv *env, jobject self, jint value, jlong handle) { report(env, "sendOnCommand", "ij", value, handle); }
JNIEXPORT void JNICALL VIEW(sendOnPaint)(JNIEnv *env, jobject self, jlong rect) { report(env, "sendOnPaint", "j", rect); }
JNIEXPORT void JNICALL VIEW(sendSelectionHandleCenterDragging)(JNIEnv *env, jobject self, jboolean drag) { report(env, "sendSelectionHandleCenterDragging", "z", drag); }
JNIEXPORT void JNICALL VIEW(sendSelectionHandleMovedPos)(JNIEnv *env, jobject self, jint oldPos, jint newPos, jint scrollDragLine) { report(env, "sendSelectionHandleMovedPos", "iii", oldPos, newPos, scrollDragLine); }
JNIEXPORT void JNICALL VIEW(updateKeyState)(JNIEnv *env, jobject self, jobject event) { report(env, "updateKeyState", "O", event); }
JNIEXPORT void JNICALL VIEW(nativeAccessibilityGesture)(JNIEnv *env, jobject self, jint direction) { report(env, "nativeAccessibilityGesture", "i", direction); }
JNIEXPORT void JNICALL VIEW(nativeAccessibilityHover)(JNIEnv *env, jobject self, jlong handle, jobject point) { report(env, "nativeAccessibilityHover", "jO", handle, point); }
JNIEXPORT void JNICALL VIEW(nativeCancelSelectionText)(JNIEnv *env, jobject self) { report(env, "nativeCancelSelectionText", ""); }
JNIEXPORT jboolean JNICALL VIEW(nativeIsPreventCache)(JNIEnv *env, jobject self) { report(env, "nativeIsPreventCache", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VIEW(nativeIsPreventClipboard)(JNIEnv *env, jobject self) { report(env, "nativeIsPreventClipboard", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VIEW(nativeIsPreventCookie)(JNIEnv *env, jobject self) { report(env, "nativeIsPreventCookie", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL VIEW(nativeIsPreventScreenshot)(JNIEnv *env, jobject self) { report(env, "nativeIsPreventScreenshot", ""); return JNI_FALSE; }
JNIEXPORT void JNICALL VIEW(nativeResetScroll)(JNIEnv *env, jobject self, jstring objectId) { report(env, "nativeResetScroll", "S", objectId); }

JNIEXPORT void JNICALL VIEW(sendViewSize)(JNIEnv *env, jobject self, jint w, jint h)
{
	report(env, "sendViewSize", "ii", w, h);
	width = w;
	height = h;
}

/* ---- com.talrifen.Native ---- */
#define NATIVE(name) Java_com_talrifen_Native_##name

JNIEXPORT void JNICALL NATIVE(SendApplicationEvent)(JNIEnv *env, jclass cls, jstring callType, jstring json) { report(env, "SendApplicationEvent", "SS", callType, json); }
JNIEXPORT void JNICALL NATIVE(SendWapperDeviceEvent)(JNIEnv *env, jclass cls, jstring json, jstring tag) { report(env, "SendWapperDeviceEvent", "SS", json, tag); }
JNIEXPORT void JNICALL NATIVE(SendWapperEvent)(JNIEnv *env, jclass cls, jlong id, jstring callback, jstring value, jstring tag) { report(env, "SendWapperEvent", "jSSS", id, callback, value, tag); }
JNIEXPORT void JNICALL NATIVE(SendDeviceEvent)(JNIEnv *env, jclass cls, jstring a, jstring b, jstring c) { report(env, "SendDeviceEvent", "SSS", a, b, c); }
JNIEXPORT void JNICALL NATIVE(SendFileUpDownEvent)(JNIEnv *env, jclass cls, jstring type, jstring id, jstring json) { report(env, "SendFileUpDownEvent", "SSS", type, id, json); }
JNIEXPORT void JNICALL NATIVE(IntervalKickTimer)(JNIEnv *env, jclass cls, jint id, jlong timer) { report(env, "IntervalKickTimer", "ij", id, timer); }
JNIEXPORT void JNICALL NATIVE(GetSDcardPath)(JNIEnv *env, jclass cls, jstring path) { report(env, "GetSDcardPath", "S", path); }
JNIEXPORT void JNICALL NATIVE(GetMimeType)(JNIEnv *env, jclass cls, jstring json) { report(env, "GetMimeType", "S", json); }
JNIEXPORT void JNICALL NATIVE(SendTalrifenEvent)(JNIEnv *env, jclass cls, jstring type, jstring json, jstring tag) { report(env, "SendTalrifenEvent", "SSS", type, json, tag); }
JNIEXPORT void JNICALL NATIVE(DesktopMode)(JNIEnv *env, jclass cls) { report(env, "DesktopMode", ""); }
JNIEXPORT void JNICALL NATIVE(SendSystemUIEvent)(JNIEnv *env, jclass cls, jstring json, jstring tag) { report(env, "SendSystemUIEvent", "SS", json, tag); }
JNIEXPORT void JNICALL NATIVE(ShowErrorMsg)(JNIEnv *env, jclass cls) { report(env, "ShowErrorMsg", ""); }
JNIEXPORT void JNICALL NATIVE(SendSystemEvent)(JNIEnv *env, jclass cls, jstring type, jstring json) { report(env, "SendSystemEvent", "SS", type, json); }
JNIEXPORT jboolean JNICALL NATIVE(XPushNativeCommand)(JNIEnv *env, jclass cls, jlong id, jstring command, jstring param) { report(env, "XPushNativeCommand", "jSS", id, command, param); return pushConnected(id, -1); }
JNIEXPORT jboolean JNICALL NATIVE(XPushNativeConnect)(JNIEnv *env, jclass cls, jlong id, jstring address, jstring param) { report(env, "XPushNativeConnect", "jSS", id, address, param); pushConnected(id, 1); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL NATIVE(XPushNativeDisconnect)(JNIEnv *env, jclass cls, jlong id, jboolean force) { report(env, "XPushNativeDisconnect", "jz", id, force); return pushConnected(id, 0); }
JNIEXPORT jboolean JNICALL NATIVE(XPushNativeIsConnected)(JNIEnv *env, jclass cls, jlong id) { report(env, "XPushNativeIsConnected", "j", id); return pushConnected(id, -1); }
JNIEXPORT jboolean JNICALL NATIVE(XPushNativeRequestMessage)(JNIEnv *env, jclass cls, jlong id, jstring name, jobjectArray args) { report(env, "XPushNativeRequestMessage", "jSA", id, name, args); return pushConnected(id, -1); }
JNIEXPORT void JNICALL NATIVE(SendExtendedAPIEvent)(JNIEnv *env, jclass cls, jlong id, jobject data) { report(env, "SendExtendedAPIEvent", "jO", id, data); }

/* ---- com.talrifen.util.TalrifenElementUtils: rectangles and the bitmap size are the main window's, points (0,0), scales 1 ---- */
#define ELEMENT(name) Java_com_talrifen_util_TalrifenElementUtils_##name

JNIEXPORT jboolean JNICALL ELEMENT(canScrollHorizontally)(JNIEnv *env, jclass cls, jlong h, jint direction, jboolean needScroll) { report(env, "canScrollHorizontally", "jiz", h, direction, needScroll); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL ELEMENT(canScrollVertically)(JNIEnv *env, jclass cls, jlong h, jint direction, jboolean needScroll) { report(env, "canScrollVertically", "jiz", h, direction, needScroll); return JNI_FALSE; }
JNIEXPORT jobject JNICALL ELEMENT(copyWindowBitmap)(JNIEnv *env, jclass cls, jlong h, jobject bitmap) { report(env, "copyWindowBitmap", "jO", h, bitmap); return bitmap; }
JNIEXPORT jint JNICALL ELEMENT(getAccessibilityStat)(JNIEnv *env, jclass cls, jlong h) { report(env, "getAccessibilityStat", "j", h); return 0; }
JNIEXPORT jobject JNICALL ELEMENT(getBoundRect)(JNIEnv *env, jclass cls, jlong h) { report(env, "getBoundRect", "j", h); return mainRect(env); }
JNIEXPORT jobject JNICALL ELEMENT(getChildNodes)(JNIEnv *env, jclass cls, jlong h, jshort type) { report(env, "getChildNodes", "ji", h, type); return NULL; }
JNIEXPORT jobject JNICALL ELEMENT(getClientOffset)(JNIEnv *env, jclass cls, jlong h) { report(env, "getClientOffset", "j", h); return origin(env); }
JNIEXPORT jobject JNICALL ELEMENT(getClientRect)(JNIEnv *env, jclass cls, jlong h) { report(env, "getClientRect", "j", h); return mainRect(env); }
JNIEXPORT jobject JNICALL ELEMENT(getClippedRectByParent)(JNIEnv *env, jclass cls, jlong h) { report(env, "getClippedRectByParent", "j", h); return mainRect(env); }
JNIEXPORT jstring JNICALL ELEMENT(getElementId)(JNIEnv *env, jclass cls, jlong h) { report(env, "getElementId", "j", h); return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jlong JNICALL ELEMENT(getFocusedElementHandle)(JNIEnv *env, jclass cls, jlong h) { report(env, "getFocusedElementHandle", "j", h); return 0; }
JNIEXPORT jobject JNICALL ELEMENT(getMainNodes)(JNIEnv *env, jclass cls, jlong h, jshort type) { report(env, "getMainNodes", "ji", h, type); return NULL; }
JNIEXPORT jdouble JNICALL ELEMENT(getNativeWindowScaleX)(JNIEnv *env, jclass cls) { report(env, "getNativeWindowScaleX", ""); return 1.0; }
JNIEXPORT jdouble JNICALL ELEMENT(getNativeWindowScaleY)(JNIEnv *env, jclass cls) { report(env, "getNativeWindowScaleY", ""); return 1.0; }
JNIEXPORT jshort JNICALL ELEMENT(getNodeType)(JNIEnv *env, jclass cls, jlong h) { report(env, "getNodeType", "j", h); return 0; }
JNIEXPORT jlong JNICALL ELEMENT(getParentNode)(JNIEnv *env, jclass cls, jlong h, jshort type) { report(env, "getParentNode", "ji", h, type); return 0; }
JNIEXPORT jobject JNICALL ELEMENT(getRealBoundRect)(JNIEnv *env, jclass cls, jlong h, jboolean capture) { report(env, "getRealBoundRect", "jz", h, capture); return mainRect(env); }
JNIEXPORT jobject JNICALL ELEMENT(getRect)(JNIEnv *env, jclass cls, jlong h) { report(env, "getRect", "j", h); return mainRect(env); }
JNIEXPORT jint JNICALL ELEMENT(getScale)(JNIEnv *env, jclass cls, jlong h) { report(env, "getScale", "j", h); return 1; }
JNIEXPORT jdouble JNICALL ELEMENT(getScaleX)(JNIEnv *env, jclass cls) { report(env, "getScaleX", ""); return 1.0; }
JNIEXPORT jdouble JNICALL ELEMENT(getScaleY)(JNIEnv *env, jclass cls) { report(env, "getScaleY", ""); return 1.0; }
JNIEXPORT jobject JNICALL ELEMENT(getScrollOffset)(JNIEnv *env, jclass cls, jlong h) { report(env, "getScrollOffset", "j", h); return origin(env); }
JNIEXPORT jdouble JNICALL ELEMENT(getTargetScale)(JNIEnv *env, jclass cls) { report(env, "getTargetScale", ""); return 1.0; }
JNIEXPORT jobject JNICALL ELEMENT(getUpdateBoundRect)(JNIEnv *env, jclass cls, jlong h, jboolean capture) { report(env, "getUpdateBoundRect", "jz", h, capture); return mainRect(env); }
JNIEXPORT jdouble JNICALL ELEMENT(getViewportInitScale)(JNIEnv *env, jclass cls, jlong h) { report(env, "getViewportInitScale", "j", h); return 1.0; }
JNIEXPORT jdouble JNICALL ELEMENT(getViewportMaximumScale)(JNIEnv *env, jclass cls, jlong h) { report(env, "getViewportMaximumScale", "j", h); return 1.0; }
JNIEXPORT jdouble JNICALL ELEMENT(getViewportMinimumScale)(JNIEnv *env, jclass cls, jlong h) { report(env, "getViewportMinimumScale", "j", h); return 1.0; }
JNIEXPORT jboolean JNICALL ELEMENT(getViewportUserScalable)(JNIEnv *env, jclass cls, jlong h) { report(env, "getViewportUserScalable", "j", h); return JNI_FALSE; }
JNIEXPORT jobject JNICALL ELEMENT(getWindowBitmapSize)(JNIEnv *env, jclass cls, jlong h) { report(env, "getWindowBitmapSize", "j", h); return make(env, "android/graphics/Point", "(II)V", width, height); }
JNIEXPORT jlong JNICALL ELEMENT(hitTest)(JNIEnv *env, jclass cls, jlong h, jlong wrapper, jobject point) { report(env, "hitTest", "jjO", h, wrapper, point); return 0; }
JNIEXPORT jlong JNICALL ELEMENT(hitTestByControl)(JNIEnv *env, jclass cls, jlong h, jlong wrapper, jobject point) { report(env, "hitTestByControl", "jjO", h, wrapper, point); return 0; }
JNIEXPORT jlong JNICALL ELEMENT(hitTestChild)(JNIEnv *env, jclass cls, jlong h, jobject point, jint zorder) { report(env, "hitTestChild", "jOi", h, point, zorder); return 0; }
JNIEXPORT jboolean JNICALL ELEMENT(isEnable)(JNIEnv *env, jclass cls, jlong h) { report(env, "isEnable", "j", h); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL ELEMENT(isRealVisible)(JNIEnv *env, jclass cls, jlong h) { report(env, "isRealVisible", "j", h); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL ELEMENT(isVisible)(JNIEnv *env, jclass cls, jlong h) { report(env, "isVisible", "j", h); return JNI_TRUE; }
JNIEXPORT jlong JNICALL ELEMENT(nativeGetWrapperHandleFromControlNode)(JNIEnv *env, jclass cls, jlong h) { report(env, "nativeGetWrapperHandleFromControlNode", "j", h); return 0; }
