/*
 * Stand-in for the app's native library behind com.example.testemail.FeedbackJavaNatives (not
 * among these sources). Each native reports its call and the values it received as one line
 * through java.lang.System.out (logcat on a device) and keeps nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void reportString(JNIEnv *env, const char *name, jstring value) {
    char line[1024];
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(line, sizeof line, "%s %s", name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    report(env, line);
}

static void reportInt(JNIEnv *env, const char *name, jint value) {
    char line[64];
    snprintf(line, sizeof line, "%s %d", name, (int) value);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_sendLatLong(
        JNIEnv *env, jclass cls, jdouble latitude, jdouble longitude) {
    char line[128];
    snprintf(line, sizeof line, "sendLatLong %f %f", latitude, longitude);
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_sendLogoImgPath(
        JNIEnv *env, jclass cls, jstring logoImgPath) {
    reportString(env, "sendLogoImgPath", logoImgPath);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_sendRecognizedText(
        JNIEnv *env, jclass cls, jstring text) {
    reportString(env, "sendRecognizedText", text);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_sendVKHeight(
        JNIEnv *env, jclass cls, jint VKHeight) {
    reportInt(env, "sendVKHeight", VKHeight);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_sendSwKeysHeight(
        JNIEnv *env, jclass cls, jint SwKeysHeight) {
    reportInt(env, "sendSwKeysHeight", SwKeysHeight);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_showShares(
        JNIEnv *env, jclass cls) {
    report(env, "showShares");
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_showContacts(
        JNIEnv *env, jclass cls) {
    report(env, "showContacts");
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_showInvites(
        JNIEnv *env, jclass cls) {
    report(env, "showInvites");
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_setTouchAvailable(
        JNIEnv *env, jclass cls, jint isTouch) {
    reportInt(env, "setTouchAvailable", isTouch);
}

JNIEXPORT void JNICALL Java_com_example_testemail_FeedbackJavaNatives_setTouchRecognized(
        JNIEnv *env, jclass cls, jint isTouch) {
    reportInt(env, "setTouchRecognized", isTouch);
}
