/* Stands in for hev-socks5-tunnel with the app's JNI glue (libhev-socks5-tunnel.so): startWithYaml
 * logs in once to the SOCKS5 server named in the YAML, then reads packets from the TUN descriptor and
 * counts them until stop(); it has no TCP/IP stack, so nothing is forwarded or written back. */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

static int quit;
/* tx: read from the TUN; rx: written to the TUN (never, here). */
static size_t tx_packets, tx_bytes, rx_packets, rx_bytes;

void hev_socks5_tunnel_stats(size_t *tx_p, size_t *tx_b, size_t *rx_p, size_t *rx_b)
{
    *tx_p = __atomic_load_n(&tx_packets, __ATOMIC_RELAXED);
    *tx_b = __atomic_load_n(&tx_bytes, __ATOMIC_RELAXED);
    *rx_p = __atomic_load_n(&rx_packets, __ATOMIC_RELAXED);
    *rx_b = __atomic_load_n(&rx_bytes, __ATOMIC_RELAXED);
}

/* Copies the value of the indented "key: value" line (quotes dropped) into out; empty if absent. */
static void yaml_value(const char *yaml, const char *key, char *out, size_t size)
{
    char pat[32];
    const char *p;
    size_t n = 0;

    snprintf(pat, sizeof pat, " %s:", key);
    out[0] = 0;
    if (!(p = strstr(yaml, pat))) return;
    p += strlen(pat);
    while (*p == ' ' || *p == '\'') p++;
    while (p[n] && p[n] != '\'' && p[n] != '\n' && n + 1 < size) n++;
    memcpy(out, p, n);
    out[n] = 0;
}

/* SOCKS5 greeting, plus the username/password login (RFC 1929) when the YAML has credentials. */
static int socks5_login(const char *yaml)
{
    char addr[64], port[16], user[256], pass[256];
    unsigned char buf[520];
    struct sockaddr_in sa = { .sin_family = AF_INET };
    struct timeval tv = { 5, 0 };
    int fd, ok = 0;

    yaml_value(yaml, "address", addr, sizeof addr);
    yaml_value(yaml, "port", port, sizeof port);
    yaml_value(yaml, "username", user, sizeof user);
    yaml_value(yaml, "password", pass, sizeof pass);
    sa.sin_port = htons(atoi(port));
    if (inet_pton(AF_INET, addr, &sa.sin_addr) != 1) return -1;
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *)&sa, sizeof sa) == 0) {
        unsigned char method = user[0] ? 2 : 0;
        unsigned char hello[3] = { 5, 1, method };
        if (write(fd, hello, 3) == 3 && recv(fd, buf, 2, MSG_WAITALL) == 2 && buf[0] == 5 && buf[1] == method) {
            size_t ul = strlen(user), pl = strlen(pass), n = 0;
            if (!method) {
                ok = 1;
            } else {
                buf[n++] = 1;
                buf[n++] = ul; memcpy(buf + n, user, ul); n += ul;
                buf[n++] = pl; memcpy(buf + n, pass, pl); n += pl;
                ok = write(fd, buf, n) == (ssize_t)n && recv(fd, buf, 2, MSG_WAITALL) == 2 && buf[1] == 0;
            }
        }
    }
    close(fd);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_drateria_drateria_HevSocks5Tunnel_startWithYaml(JNIEnv *env, jclass cls, jstring yaml, jint tun_fd)
{
    unsigned char packet[65536];
    struct pollfd pfd = { .fd = tun_fd, .events = POLLIN };
    const char *cfg = (*env)->GetStringUTFChars(env, yaml, NULL);
    int rc;

    if (!cfg) return -1;
    __atomic_store_n(&quit, 0, __ATOMIC_SEQ_CST);
    rc = socks5_login(cfg);
    (*env)->ReleaseStringUTFChars(env, yaml, cfg);
    if (rc) {
        fprintf(stderr, "hev stand-in: SOCKS5 login failed\n");
        return -1;
    }
    __atomic_store_n(&tx_packets, 0, __ATOMIC_RELAXED);
    __atomic_store_n(&tx_bytes, 0, __ATOMIC_RELAXED);
    __atomic_store_n(&rx_packets, 0, __ATOMIC_RELAXED);
    __atomic_store_n(&rx_bytes, 0, __ATOMIC_RELAXED);
    while (!__atomic_load_n(&quit, __ATOMIC_SEQ_CST)) {
        int r = poll(&pfd, 1, 100);
        if (r < 0 && errno != EINTR) return -1;
        if (r <= 0) continue;
        if (pfd.revents & (POLLERR | POLLNVAL)) return -1;
        ssize_t n = read(tun_fd, packet, sizeof packet);
        if (n > 0) {
            __atomic_add_fetch(&tx_packets, 1, __ATOMIC_RELAXED);
            __atomic_add_fetch(&tx_bytes, (size_t)n, __ATOMIC_RELAXED);
        } else if (n == 0 || (errno != EAGAIN && errno != EINTR)) {
            return -1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_drateria_drateria_HevSocks5Tunnel_stop(JNIEnv *env, jclass cls)
{
    __atomic_store_n(&quit, 1, __ATOMIC_SEQ_CST);
}
