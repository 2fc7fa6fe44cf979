/*
 * libpuresock: native socket options for com.brinoro.net.ip.IPSocketNativeUtil.
 */
#include <jni.h>
#include <netinet/in.h>
#include <sys/socket.h>

/*
 * Sets IP_TRANSPARENT on (value true) or off on the socket fd.
 * Returns setsockopt's result: 0, or -1 on failure.
 */
JNIEXPORT jint JNICALL
Java_com_brinoro_net_ip_IPSocketNativeUtil_setIpTransparent(JNIEnv *env, jclass cls,
                                                            jint fd, jboolean value)
{
    int on = value ? 1 : 0;
    return setsockopt(fd, SOL_IP, IP_TRANSPARENT, &on, sizeof(on));
}
