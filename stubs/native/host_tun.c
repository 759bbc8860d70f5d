/* Stands in for the kernel's TUN device on the Robolectric host (libhost_tun.so, used by robohost.HostFd):
 * a datagram socket pair put behind two open descriptors, so each write on one end is one packet
 * read on the other; and the int behind a java.io.FileDescriptor, which JDK 17 keeps from reflection. */
#include <jni.h>
#include <errno.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

static jint fd_of(JNIEnv *env, jobject fd)
{
    jclass c = (*env)->GetObjectClass(env, fd);
    return (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, c, "fd", "I"));
}

JNIEXPORT jint JNICALL Java_robohost_HostFd_fdOf(JNIEnv *env, jclass cls, jobject fd)
{
    return fd_of(env, fd);
}

JNIEXPORT void JNICALL Java_robohost_HostFd_socketPair(JNIEnv *env, jclass cls, jobject a, jobject b)
{
    int sv[2];
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, sv) == 0) {
        int ok = dup2(sv[0], fd_of(env, a)) >= 0 && dup2(sv[1], fd_of(env, b)) >= 0;
        int err = errno;
        close(sv[0]);
        close(sv[1]);
        if (ok) return;
        errno = err;
    }
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
}
