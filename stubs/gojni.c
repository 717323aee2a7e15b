/*
 * Stand-in for the native core (libgojni, a Go library built with gomobile), which can't be had
 * here. It holds only the natives of api.Api that the project calls: api gives back the method and
 * its arguments, start keeps the tunnel's fd and one socket of its own, protected through the
 * Protector it is handed, and stop closes both.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int tunnel_fd = -1;
static int core_socket = -1;

JNIEXPORT void JNICALL Java_api_Api__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_api_Api_api(JNIEnv *env, jclass cls, jstring m, jstring args) {
    const char *method = (*env)->GetStringUTFChars(env, m, NULL);
    const char *arguments = (*env)->GetStringUTFChars(env, args, NULL);
    size_t size = strlen(method) + strlen(arguments) + 3;
    char *reply = malloc(size);
    snprintf(reply, size, "%s(%s)", method, arguments);
    (*env)->ReleaseStringUTFChars(env, m, method);
    (*env)->ReleaseStringUTFChars(env, args, arguments);
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

/* A Java exception from protectFD stays pending, so it reaches the caller of Api.start. */
JNIEXPORT void JNICALL Java_api_Api_start(JNIEnv *env, jclass cls, jstring config, jlong fd,
                                          jobject protector) {
    tunnel_fd = (int) fd;
    core_socket = socket(AF_INET, SOCK_DGRAM, 0);
    jclass protectorClass = (*env)->GetObjectClass(env, protector);
    jmethodID protectFD = (*env)->GetMethodID(env, protectorClass, "protectFD", "(J)V");
    (*env)->CallVoidMethod(env, protector, protectFD, (jlong) core_socket);
}

JNIEXPORT void JNICALL Java_api_Api_stop(JNIEnv *env, jclass cls) {
    if (core_socket >= 0) {
        close(core_socket);
        core_socket = -1;
    }
    if (tunnel_fd >= 0) {
        close(tunnel_fd);
        tunnel_fd = -1;
    }
}
