/*
 * Stand-in for the native core (libgojni, a Go library built with gomobile), which can't be had
 * here. It holds only the natives of api.Api that the project calls: api gives back the method and
 * its arguments, start keeps the tunnel's fd and one socket of its own, protected through the
 * Protector it is handed, and stop closes both.
 *
 * It also stands in for the device's tunnel behind VpnService.Builder.establish() (the shadow
 * device.ShadowVpnServiceBuilder): openTun opens tun0 and gives it an IPv4 address, and the kernel
 * removes tun0 once its fd is closed.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <linux/if.h>
#include <linux/if_tun.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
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

static jint tun_failure(JNIEnv *env, const char *what, int fd) {
    char message[128];
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    if (fd >= 0) {
        close(fd);
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    return -1;
}

JNIEXPORT jint JNICALL Java_device_ShadowVpnServiceBuilder_openTun(JNIEnv *env, jclass cls,
                                                                   jstring address, jint prefix) {
    int fd = open("/dev/net/tun", O_RDWR);
    if (fd < 0) {
        return tun_failure(env, "/dev/net/tun", -1);
    }
    struct ifreq ifr = {0};
    strncpy(ifr.ifr_name, "tun0", IFNAMSIZ);
    ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
    if (ioctl(fd, TUNSETIFF, &ifr) < 0) {
        return tun_failure(env, "tun0", fd);
    }
    struct sockaddr_in *in = (struct sockaddr_in *) &ifr.ifr_addr;
    in->sin_family = AF_INET;
    const char *text = (*env)->GetStringUTFChars(env, address, NULL);
    int parsed = inet_pton(AF_INET, text, &in->sin_addr);
    (*env)->ReleaseStringUTFChars(env, address, text);
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    if (parsed != 1 || ioctl(s, SIOCSIFADDR, &ifr) < 0) {
        close(s);
        return tun_failure(env, "tun0 address", fd);
    }
    in->sin_addr.s_addr = htonl(prefix > 0 ? 0xffffffffu << (32 - prefix) : 0);
    ioctl(s, SIOCSIFNETMASK, &ifr);
    close(s);
    return fd;
}

JNIEXPORT void JNICALL Java_device_ShadowVpnServiceBuilder_closeFd(JNIEnv *env, jclass cls,
                                                                   jint fd) {
    close(fd);
}
