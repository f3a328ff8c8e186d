/*
 * srt_wrapper: the native side of com.norvanix.srt.SrtSocket, SourceSrtSocket and TargetSrtSocket,
 * over libsrt. A handle points at one wrapped_socket: the bound socket, and the connection that reads
 * and writes once it is made (the socket itself when it connects out, the accepted one when it
 * listens). Every Java caller passes a length where the parameter is named offset.
 */
#include <jni.h>
#include <srt/srt.h>
#include <arpa/inet.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    SRTSOCKET sock;
    SRTSOCKET conn;
    int listening;
    /* the peer as connected to or accepted from: libsrt's srt_getpeername gives an empty address */
    struct sockaddr_storage peer;
} wrapped_socket;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    srt_startup();
    return JNI_VERSION_1_8;
}

static wrapped_socket *of(jlong handle) {
    return (wrapped_socket *) (intptr_t) handle;
}

/* Fills addr from a java.net.InetSocketAddress; returns its length, or 0 when it can't. */
static int to_sockaddr(JNIEnv *env, jobject address, struct sockaddr_storage *addr) {
    jclass cls = (*env)->GetObjectClass(env, address);
    jint port = (*env)->CallIntMethod(env, address,
            (*env)->GetMethodID(env, cls, "getPort", "()I"));
    jobject inet = (*env)->CallObjectMethod(env, address,
            (*env)->GetMethodID(env, cls, "getAddress", "()Ljava/net/InetAddress;"));
    if (inet == NULL) {
        return 0;
    }
    jstring host = (jstring) (*env)->CallObjectMethod(env, inet,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inet), "getHostAddress", "()Ljava/lang/String;"));
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    int len = 0;
    memset(addr, 0, sizeof(*addr));
    struct sockaddr_in *v4 = (struct sockaddr_in *) addr;
    struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) addr;
    if (inet_pton(AF_INET, text, &v4->sin_addr) == 1) {
        v4->sin_family = AF_INET;
        v4->sin_port = htons((uint16_t) port);
        len = sizeof(*v4);
    } else {
        char plain[INET6_ADDRSTRLEN];
        strncpy(plain, text, sizeof(plain) - 1);
        plain[sizeof(plain) - 1] = 0;
        char *scope = strchr(plain, '%');
        if (scope != NULL) {
            *scope = 0;
        }
        if (inet_pton(AF_INET6, plain, &v6->sin6_addr) == 1) {
            v6->sin6_family = AF_INET6;
            v6->sin6_port = htons((uint16_t) port);
            len = sizeof(*v6);
        }
    }
    (*env)->ReleaseStringUTFChars(env, host, text);
    return len;
}

static jobject to_java(JNIEnv *env, struct sockaddr_storage *addr) {
    char text[INET6_ADDRSTRLEN];
    int port;
    if (addr->ss_family == AF_INET) {
        struct sockaddr_in *v4 = (struct sockaddr_in *) addr;
        inet_ntop(AF_INET, &v4->sin_addr, text, sizeof(text));
        port = ntohs(v4->sin_port);
    } else {
        struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) addr;
        inet_ntop(AF_INET6, &v6->sin6_addr, text, sizeof(text));
        port = ntohs(v6->sin6_port);
    }
    jclass cls = (*env)->FindClass(env, "java/net/InetSocketAddress");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    return (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, text), port);
}

static void throw_srt(JNIEnv *env, const char *what) {
    char message[256];
    snprintf(message, sizeof(message), "%s: %s", what, srt_getlasterror_str());
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jlong JNICALL Java_com_norvanix_srt_SrtSocket_create(JNIEnv *env, jobject self, jobject address) {
    struct sockaddr_storage addr;
    int len = to_sockaddr(env, address, &addr);
    if (len == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unresolved address");
        return 0;
    }
    SRTSOCKET sock = srt_create_socket();
    if (sock == SRT_INVALID_SOCK) {
        throw_srt(env, "srt_create_socket");
        return 0;
    }
    int on = 1;
    srt_setsockflag(sock, SRTO_REUSEADDR, &on, sizeof(on));
    /* live mode takes 1316 bytes by default; the Java side sends up to MAX_PAYLOAD_SIZE (1456) */
    int payload = 1456;
    srt_setsockflag(sock, SRTO_PAYLOADSIZE, &payload, sizeof(payload));
    if (srt_bind(sock, (struct sockaddr *) &addr, len) == SRT_ERROR) {
        throw_srt(env, "srt_bind");
        srt_close(sock);
        return 0;
    }
    wrapped_socket *s = calloc(1, sizeof(wrapped_socket));
    s->sock = sock;
    s->conn = SRT_INVALID_SOCK;
    return (jlong) (intptr_t) s;
}

/* Reads answer at once: nothing arrived yet gives 0 instead of blocking. */
static void make_reads_nonblocking(SRTSOCKET conn) {
    int off = 0;
    srt_setsockflag(conn, SRTO_RCVSYN, &off, sizeof(off));
}

JNIEXPORT void JNICALL Java_com_norvanix_srt_SourceSrtSocket_connect(JNIEnv *env, jobject self, jlong handle,
                                                                    jobject remote) {
    wrapped_socket *s = of(handle);
    struct sockaddr_storage addr;
    int len = to_sockaddr(env, remote, &addr);
    if (len == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "Unresolved address");
        return;
    }
    if (srt_connect(s->sock, (struct sockaddr *) &addr, len) == SRT_ERROR) {
        throw_srt(env, "srt_connect");
        return;
    }
    s->conn = s->sock;
    s->peer = addr;
    make_reads_nonblocking(s->conn);
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_TargetSrtSocket_accept(JNIEnv *env, jobject self, jlong handle) {
    wrapped_socket *s = of(handle);
    if (!s->listening) {
        if (srt_listen(s->sock, 1) == SRT_ERROR) {
            return JNI_FALSE;
        }
        s->listening = 1;
    }
    struct sockaddr_storage addr;
    int len = sizeof(addr);
    SRTSOCKET conn = srt_accept(s->sock, (struct sockaddr *) &addr, &len);
    if (conn == SRT_INVALID_SOCK) {
        return JNI_FALSE;
    }
    s->conn = conn;
    s->peer = addr;
    make_reads_nonblocking(conn);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_SrtSocket_isOpened(JNIEnv *env, jobject self, jlong handle) {
    wrapped_socket *s = of(handle);
    return s->conn != SRT_INVALID_SOCK && srt_getsockstate(s->conn) == SRTS_CONNECTED;
}

JNIEXPORT jobject JNICALL Java_com_norvanix_srt_SrtSocket_getRemoteAddress(JNIEnv *env, jobject self, jlong handle) {
    wrapped_socket *s = of(handle);
    if (s->conn == SRT_INVALID_SOCK) {
        return NULL;
    }
    return to_java(env, &s->peer);
}

JNIEXPORT jint JNICALL Java_com_norvanix_srt_SrtSocket_read(JNIEnv *env, jobject self, jlong handle, jbyteArray buf,
                                                           jint length) {
    wrapped_socket *s = of(handle);
    if (s->conn == SRT_INVALID_SOCK) {
        return 0;
    }
    jsize size = (*env)->GetArrayLength(env, buf);
    if (length > size) {
        length = size;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int res = srt_recvmsg(s->conn, (char *) data, length);
    if (res == SRT_ERROR && srt_getlasterror(NULL) == SRT_EASYNCRCV) {
        res = 0;
    }
    (*env)->ReleaseByteArrayElements(env, buf, data, res > 0 ? 0 : JNI_ABORT);
    return res;
}

JNIEXPORT jint JNICALL Java_com_norvanix_srt_SrtSocket_write(JNIEnv *env, jobject self, jlong handle, jbyteArray buf,
                                                            jint length) {
    wrapped_socket *s = of(handle);
    if (s->conn == SRT_INVALID_SOCK) {
        return -1;
    }
    jsize size = (*env)->GetArrayLength(env, buf);
    if (length > size) {
        length = size;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buf, NULL);
    int res = srt_sendmsg2(s->conn, (const char *) data, length, NULL);
    (*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
    return res;
}

JNIEXPORT void JNICALL Java_com_norvanix_srt_SrtSocket_close(JNIEnv *env, jobject self, jlong handle) {
    wrapped_socket *s = of(handle);
    if (s->conn != SRT_INVALID_SOCK && s->conn != s->sock) {
        srt_close(s->conn);
    }
    srt_close(s->sock);
}

JNIEXPORT jboolean JNICALL Java_com_norvanix_srt_SrtSocket_isClosed(JNIEnv *env, jobject self, jlong handle) {
    SRT_SOCKSTATUS state = srt_getsockstate(of(handle)->sock);
    return state == SRTS_BROKEN || state == SRTS_CLOSING || state == SRTS_CLOSED || state == SRTS_NONEXIST;
}
