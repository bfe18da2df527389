/*
 * ems-native: JNI code for de.priritor.sockets.FD (a plain OS descriptor, Java field "fd") and the
 * raw IPv4 ICMP socket of de.priritor.sockets.ICMPSocket.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/stat.h>

/* errno of the calling thread's last failed call, kept apart from the JVM's own use of errno */
static __thread int last_errno;

static int get_fd(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, "fd", "I"));
}

/* 0 if buf[off..off+len) is inside the array, else an exception is pending */
static int check_range(JNIEnv *env, jbyteArray buf, jint off, jint len)
{
	if (buf != NULL && off >= 0 && len >= 0 && off <= (*env)->GetArrayLength(env, buf) - len)
		return 0;
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "bad buffer range");
	return -1;
}

static void throw_io(JNIEnv *env, const char *what, int err)
{
	char msg[160];
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_FD_errno(JNIEnv *env, jobject obj)
{
	return last_errno;
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_FD_read(JNIEnv *env, jobject obj, jbyteArray buf, jint off, jint len)
{
	if (check_range(env, buf, off, len))
		return -1;
	char *b = malloc(len ? len : 1);
	ssize_t n = read(get_fd(env, obj), b, len);
	if (n < 0)
		last_errno = errno;
	else
		(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *) b);
	free(b);
	return n;
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_FD_write(JNIEnv *env, jobject obj, jbyteArray buf, jint off, jint len)
{
	if (check_range(env, buf, off, len))
		return -1;
	char *b = malloc(len ? len : 1);
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) b);
	ssize_t n = write(get_fd(env, obj), b, len);
	if (n < 0)
		last_errno = errno;
	free(b);
	return n;
}

JNIEXPORT void JNICALL Java_de_priritor_sockets_FD_setNonBlockingMode(JNIEnv *env, jobject obj, jboolean nb)
{
	int fd = get_fd(env, obj);
	int fl = fcntl(fd, F_GETFL);
	if (fl < 0 || fcntl(fd, F_SETFL, nb ? fl | O_NONBLOCK : fl & ~O_NONBLOCK) < 0)
		last_errno = errno;
}

JNIEXPORT void JNICALL Java_de_priritor_sockets_FD_close(JNIEnv *env, jobject obj)
{
	int fd = get_fd(env, obj);
	struct stat st;
	/* a shutdown wakes a thread blocked in read on the same socket; close alone does not */
	if (fstat(fd, &st) == 0 && S_ISSOCK(st.st_mode))
		shutdown(fd, SHUT_RDWR);
	if (close(fd) < 0 && errno != EBADF)
		last_errno = errno;
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nOpen(JNIEnv *env, jclass cls)
{
	int fd = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
	return fd < 0 ? -errno : fd;
}

JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nSendTo(JNIEnv *env, jclass cls, jint fd, jbyteArray dst4,
		jbyteArray buf, jint off, jint len)
{
	if (check_range(env, buf, off, len) || check_range(env, dst4, 0, 4))
		return -1;
	struct sockaddr_in sa;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	(*env)->GetByteArrayRegion(env, dst4, 0, 4, (jbyte *) &sa.sin_addr);
	char *b = malloc(len ? len : 1);
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) b);
	ssize_t n = sendto(fd, b, len, 0, (struct sockaddr *) &sa, sizeof sa);
	int err = errno;
	free(b);
	if (n < 0)
		throw_io(env, "sendto", err);
	return n;
}

/* the whole IP packet, or -1 when nothing arrived within timeoutMs (0 waits without limit) */
JNIEXPORT jint JNICALL Java_de_priritor_sockets_ICMPSocket_nRecv(JNIEnv *env, jclass cls, jint fd, jbyteArray buf,
		jint off, jint len, jint timeoutMs)
{
	if (check_range(env, buf, off, len))
		return -1;
	struct pollfd p = { fd, POLLIN, 0 };
	int r = poll(&p, 1, timeoutMs > 0 ? timeoutMs : -1);
	if (r == 0)
		return -1;
	if (r < 0) {
		throw_io(env, "poll", errno);
		return -1;
	}
	char *b = malloc(len ? len : 1);
	ssize_t n = recv(fd, b, len, 0);
	int err = errno;
	if (n >= 0)
		(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *) b);
	free(b);
	if (n < 0)
		throw_io(env, "recv", err);
	return n;
}

JNIEXPORT void JNICALL Java_de_priritor_sockets_ICMPSocket_nClose(JNIEnv *env, jclass cls, jint fd)
{
	close(fd);
}
