/*
 * Stand-in for libincycore, the native proxy core of INCY, which cannot be had here.
 *
 * It exports the 24 functions of core/IncycoreLib.kt with matching C signatures, but holds no
 * real proxy protocol: IncycoreXrayStart serves SOCKS5 CONNECT (RFC 1929 user/password when the
 * inbound has accounts), HTTP CONNECT and plain HTTP proxy requests on the config's first
 * mixed/socks inbound and relays every connection straight to its target. Pings are plain TCP
 * connects to the server of the config's "proxy" outbound. Returned strings are malloc'd (the
 * caller frees them with libc free); NULL means success.
 *
 * Build: gcc -shared -fPIC -O2 -pthread -o libincycore.so incycore.c
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))
#define MAXACC 8
#define MAXCONN 1024
#define DIAL_MS 10000

/* ── Tiny JSON scan: just enough to find values by key ─────────────────────────────────────── */

static const char *ws(const char *p)
{
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

/* Returns the end of the JSON value at p, or NULL when it is malformed. */
static const char *skip(const char *p)
{
    int depth = 0;
    p = ws(p);
    if (!p || !*p) return NULL;
    do {
        if (*p == '"') {
            for (p++; *p && *p != '"'; p++)
                if (*p == '\\' && p[1]) p++;
            if (!*p) return NULL;
            p++;
        } else if (*p == '{' || *p == '[') {
            depth++, p++;
        } else if (*p == '}' || *p == ']') {
            depth--, p++;
        } else if (depth == 0) {
            while (*p && !strchr(",}] \t\r\n", *p)) p++;
            return p;
        } else {
            p++;
        }
    } while (depth > 0 && *p);
    return depth == 0 ? p : NULL;
}

/* The value of member key of the object at o, or NULL. */
static const char *get(const char *o, const char *key)
{
    size_t kl = strlen(key);
    o = ws(o);
    if (!o || *o != '{') return NULL;
    for (o = ws(o + 1); o && *o == '"'; o = ws(o + 1)) {
        const char *k = o + 1, *v = ws(skip(o));
        if (!v || *v != ':') return NULL;
        v = ws(v + 1);
        if ((size_t)(skip(o) - 1 - k) == kl && memcmp(k, key, kl) == 0) return v;
        o = ws(skip(v));
        if (!o || *o != ',') return NULL;
    }
    return NULL;
}

/* First element of the array at a / the element after e; NULL at the end. */
static const char *first(const char *a)
{
    a = ws(a);
    if (!a || *a != '[') return NULL;
    a = ws(a + 1);
    return *a == ']' ? NULL : a;
}

static const char *next(const char *e)
{
    e = ws(skip(e));
    return e && *e == ',' ? ws(e + 1) : NULL;
}

/* Copies the string at v, unescaped, into out; 0 when v is not a string. */
static int str(const char *v, char *out, size_t n)
{
    size_t i = 0;
    v = ws(v);
    if (!v || *v != '"') return 0;
    for (v++; *v && *v != '"'; v++) {
        unsigned c = (unsigned char)*v;
        if (c == '\\') {
            c = (unsigned char)*++v;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
            else if (c == 'r') c = '\r';
            else if (c == 'b') c = '\b';
            else if (c == 'f') c = '\f';
            else if (c == 'u') {
                char hex[5] = {0};
                if (strlen(v + 1) < 4) return 0;
                memcpy(hex, v + 1, 4);
                c = (unsigned)strtoul(hex, NULL, 16);
                v += 4;
                if (c >= 0x80 && i + 3 < n) {
                    if (c >= 0x800) out[i++] = (char)(0xE0 | c >> 12), out[i++] = (char)(0x80 | (c >> 6 & 0x3F));
                    else out[i++] = (char)(0xC0 | c >> 6);
                    c = 0x80 | (c & 0x3F);
                }
            } else if (!c) return 0;
        }
        if (i + 1 < n) out[i++] = (char)c;
    }
    out[i] = 0;
    return *v == '"';
}

/* The integer at v (a number or a numeric string), or -1. */
static long num(const char *v)
{
    char s[32];
    v = ws(v);
    if (!v) return -1;
    if (*v == '"') return str(v, s, sizeof s) && *s ? strtol(s, NULL, 10) : -1;
    return (*v >= '0' && *v <= '9') ? strtol(v, NULL, 10) : -1;
}

static int streq(const char *v, const char *want)
{
    char s[64];
    return str(v, s, sizeof s) && strcmp(s, want) == 0;
}

/* Server of an outbound: settings.vnext[0] or settings.servers[0]. */
static int server_of(const char *ob, char *host, size_t n, int *port)
{
    const char *s = get(ob, "settings"), *v = first(get(s, "vnext"));
    if (!v) v = first(get(s, "servers"));
    return v && str(get(v, "address"), host, n) && *host && (*port = (int)num(get(v, "port"))) > 0;
}

/* Server of the outbound tagged "proxy", else of the first outbound that names one. */
static int find_server(const char *conf, char *host, size_t n, int *port)
{
    const char *e, *obs = get(conf, "outbounds");
    for (e = first(obs); e; e = next(e))
        if (streq(get(e, "tag"), "proxy")) return server_of(e, host, n, port);
    for (e = first(obs); e; e = next(e))
        if (server_of(e, host, n, port)) return 1;
    return 0;
}

/* ── Networking helpers ────────────────────────────────────────────────────────────────────── */

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Connects to host:port within timeout_ms; the socket, or -1 with a message in err. */
static int dial(const char *host, int port, int timeout_ms, char *err, size_t n)
{
    struct addrinfo hints, *res, *ai;
    long long end = now_ms() + timeout_ms;
    char ps[16];
    int fd = -1, rc;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", port);
    if ((rc = getaddrinfo(host, ps, &hints, &res)) != 0) {
        snprintf(err, n, "resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    snprintf(err, n, "connect %s:%d: timed out", host, port);
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        int left = (int)(end - now_ms()), e = 0;
        socklen_t el = sizeof e;
        struct pollfd pf;
        if (left <= 0) break;
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) < 0) {
            pf.fd = fd, pf.events = POLLOUT;
            if (errno != EINPROGRESS) e = errno;
            else if ((rc = poll(&pf, 1, left)) == 0) e = ETIMEDOUT;
            else if (rc < 0) e = errno;
            else getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &el);
        }
        if (e) {
            snprintf(err, n, "connect %s:%d: %s", host, port, strerror(e));
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd >= 0) fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
}

static int readn(int fd, void *buf, size_t n)
{
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, (char *)buf + got, n - got, 0);
        if (r <= 0) return 0;
        got += (size_t)r;
    }
    return 1;
}

static int sendall(int fd, const void *buf, size_t n)
{
    while (n > 0) {
        ssize_t r = send(fd, buf, n, MSG_NOSIGNAL);
        if (r <= 0) return 0;
        buf = (const char *)buf + r, n -= (size_t)r;
    }
    return 1;
}

/* Splits "host:port" or "[v6]:port" (an optional "user:pass@" in front is dropped). */
static int hostport(const char *s, char *host, size_t n, int defport)
{
    const char *at = strchr(s, '@'), *c;
    size_t hl;
    if (at) s = at + 1;
    if (*s == '[') {
        if (!(c = strchr(s, ']'))) return -1;
        hl = (size_t)(c - s - 1), s++, c = c[1] == ':' ? c + 1 : NULL;
    } else {
        c = strrchr(s, ':');
        if (c && strchr(s, ':') != c) c = NULL; /* bare IPv6 address, no port */
        hl = c ? (size_t)(c - s) : strlen(s);
    }
    if (hl == 0 || hl >= n) return -1;
    memcpy(host, s, hl);
    host[hl] = 0;
    return c ? atoi(c + 1) : defport;
}

/* ── The proxy server ──────────────────────────────────────────────────────────────────────── */

static struct {
    char listen[256];
    int port, nacc;
    char user[MAXACC][256], pass[MAXACC][256];
} ib;

static pthread_mutex_t life = PTHREAD_MUTEX_INITIALIZER; /* start/stop */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;   /* conns, running */
static int lfd = -1, running, conns[MAXCONN];            /* conns hold fd + 1, 0 = free */
static pthread_t acceptor;
static int64_t stats[4];                                 /* tx pkts, tx bytes, rx pkts, rx bytes */

/* Registers fd so a stop can end it; 0 when the server is no longer running. */
static int track(int fd)
{
    int i, ok;
    pthread_mutex_lock(&mu);
    ok = running;
    for (i = 0; ok && i < MAXCONN; i++)
        if (!conns[i]) { conns[i] = fd + 1; break; }
    pthread_mutex_unlock(&mu);
    return ok;
}

static void untrack_close(int fd)
{
    int i;
    if (fd < 0) return;
    pthread_mutex_lock(&mu);
    for (i = 0; i < MAXCONN; i++)
        if (conns[i] == fd + 1) conns[i] = 0;
    close(fd);
    pthread_mutex_unlock(&mu);
}

static int check_user(const char *u, const char *p)
{
    int i;
    for (i = 0; i < ib.nacc; i++)
        if (!strcmp(u, ib.user[i]) && !strcmp(p, ib.pass[i])) return 1;
    return 0;
}

/* Dials for a client and registers the socket; -1 on failure. */
static int dial_tracked(const char *host, int port)
{
    char err[512];
    int t = port > 0 && port < 65536 ? dial(host, port, DIAL_MS, err, sizeof err) : -1;
    if (t >= 0 && !track(t)) close(t), t = -1;
    return t;
}

static int socks5(int c)
{
    unsigned char b[262];
    char host[256], u[256], p[256];
    int i, ok = 0, want = ib.nacc ? 2 : 0, t;
    if (!readn(c, b, 2) || !readn(c, b + 2, b[1])) return -1;
    for (i = 0; i < b[1]; i++)
        if (b[2 + i] == want) ok = 1;
    b[0] = 5, b[1] = ok ? (unsigned char)want : 0xFF;
    if (!sendall(c, b, 2) || !ok) return -1;
    if (want == 2) {
        if (!readn(c, b, 2) || !readn(c, u, b[1])) return -1;
        u[b[1]] = 0;
        if (!readn(c, b, 1) || !readn(c, p, b[0])) return -1;
        p[b[0]] = 0;
        ok = check_user(u, p);
        b[0] = 1, b[1] = ok ? 0 : 1;
        if (!sendall(c, b, 2) || !ok) return -1;
    }
    if (!readn(c, b, 4)) return -1;
    if (b[1] != 1 || (b[3] != 1 && b[3] != 3 && b[3] != 4)) {
        t = -1, b[1] = b[1] != 1 ? 7 : 8; /* command / address type not supported */
    } else {
        if (b[3] == 3) {
            if (!readn(c, b + 4, 1) || !readn(c, host, b[4])) return -1;
            host[b[4]] = 0;
        } else {
            if (!readn(c, b + 4, b[3] == 1 ? 4 : 16)) return -1;
            inet_ntop(b[3] == 1 ? AF_INET : AF_INET6, b + 4, host, sizeof host);
        }
        if (!readn(c, b + 4, 2)) return -1;
        t = dial_tracked(host, b[4] << 8 | b[5]);
        b[1] = t < 0 ? 5 : 0;
    }
    b[0] = 5, b[2] = 0, b[3] = 1;
    memset(b + 4, 0, 6);
    if (!sendall(c, b, 10) && t >= 0) untrack_close(t), t = -1;
    return t;
}

static void b64(const char *in, char *out)
{
    static const char tab[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t i, n = strlen(in);
    for (i = 0; i < n; i += 3) {
        unsigned v = (unsigned char)in[i] << 16 | (i + 1 < n ? (unsigned char)in[i + 1] << 8 : 0) |
                     (i + 2 < n ? (unsigned char)in[i + 2] : 0);
        *out++ = tab[v >> 18 & 63], *out++ = tab[v >> 12 & 63];
        *out++ = i + 1 < n ? tab[v >> 6 & 63] : '=';
        *out++ = i + 2 < n ? tab[v & 63] : '=';
    }
    *out = 0;
}

/* Proxy-Authorization check for HTTP requests (only when the inbound has accounts). */
static int http_auth_ok(const char *hdr)
{
    char want[1100], pair[520];
    const char *l;
    int i;
    if (!ib.nacc) return 1;
    for (l = strstr(hdr, "\r\n"); l && l[2] != '\r'; l = strstr(l + 2, "\r\n")) {
        if (strncasecmp(l + 2, "Proxy-Authorization:", 20)) continue;
        for (l += 22; *l == ' '; l++) {}
        if (strncasecmp(l, "Basic ", 6)) return 0;
        for (l += 6; *l == ' '; l++) {}
        for (i = 0; i < ib.nacc; i++) {
            snprintf(pair, sizeof pair, "%s:%s", ib.user[i], ib.pass[i]);
            b64(pair, want);
            if (!strncmp(l, want, strlen(want)) && (l[strlen(want)] == '\r' || l[strlen(want)] == ' ')) return 1;
        }
        return 0;
    }
    return 0;
}

static int http(int c)
{
    static const char e407[] = "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic "
                               "realm=\"proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
    static const char e400[] = "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
    static const char e200[] = "HTTP/1.1 200 Connection established\r\n\r\n";
    static const char e502[] = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
    char h[16385], method[16], uri[4096], ver[16], host[256], *end, *out, *l, *o, *path;
    int n = 0, r, t, port;
    size_t hl;
    while (!(end = memmem(h, (size_t)n, "\r\n\r\n", 4))) {
        if (n == (int)sizeof h - 1 || (r = (int)recv(c, h + n, sizeof h - 1 - (size_t)n, 0)) <= 0) return -1;
        n += r;
    }
    hl = (size_t)(end + 4 - h);
    h[n] = 0;
    if (strlen(h) < hl || sscanf(h, "%15s %4095s %15s", method, uri, ver) != 3) return sendall(c, e400, sizeof e400 - 1), -1;
    if (!http_auth_ok(h)) return sendall(c, e407, sizeof e407 - 1), -1;
    if (!strcmp(method, "CONNECT")) {
        port = hostport(uri, host, sizeof host, 443);
        if ((t = dial_tracked(host, port)) < 0)
            return sendall(c, e502, sizeof e502 - 1), -1;
        if (sendall(c, e200, sizeof e200 - 1) && sendall(t, h + hl, (size_t)n - hl)) return t;
        return untrack_close(t), -1;
    }
    if (strncasecmp(uri, "http://", 7)) return sendall(c, e400, sizeof e400 - 1), -1;
    path = strchr(uri + 7, '/');
    if (path) *path = 0; /* cut the authority off for hostport */
    port = hostport(uri + 7, host, sizeof host, 80);
    if (path) *path = '/';
    if ((t = dial_tracked(host, port)) < 0) return sendall(c, e502, sizeof e502 - 1), -1;
    /* Request line in origin form; Proxy-* and Connection headers dropped; the server closes. */
    if (!(o = out = malloc((size_t)n + strlen(uri) + 64))) return untrack_close(t), -1;
    o += sprintf(o, "%s %s %s\r\n", method, path ? path : "/", ver);
    for (l = strstr(h, "\r\n") + 2; l < end + 2; l = strstr(l, "\r\n") + 2) {
        size_t ll = (size_t)(strstr(l, "\r\n") + 2 - l);
        if (strncasecmp(l, "Proxy-", 6) && strncasecmp(l, "Connection:", 11)) memcpy(o, l, ll), o += ll;
    }
    o += sprintf(o, "Connection: close\r\n\r\n");
    memcpy(o, h + hl, (size_t)n - hl), o += (size_t)n - hl;
    r = sendall(t, out, (size_t)(o - out));
    free(out);
    if (!r) untrack_close(t), t = -1;
    return t;
}

static void relay(int c, int t)
{
    struct pollfd p[2] = {{c, POLLIN, 0}, {t, POLLIN, 0}};
    int fds[2] = {c, t}, i;
    char buf[16384];
    while (p[0].fd >= 0 || p[1].fd >= 0) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (i = 0; i < 2; i++) {
            ssize_t r;
            if (p[i].fd < 0 || !p[i].revents) continue;
            if ((r = recv(fds[i], buf, sizeof buf, 0)) < 0) return;
            if (r == 0) { /* half-close: pass the EOF on, keep the other direction */
                shutdown(fds[1 - i], SHUT_WR);
                p[i].fd = -1;
                continue;
            }
            if (!sendall(fds[1 - i], buf, (size_t)r)) return;
            __atomic_add_fetch(&stats[i * 2], 1, __ATOMIC_RELAXED);
            __atomic_add_fetch(&stats[i * 2 + 1], r, __ATOMIC_RELAXED);
        }
    }
}

static void *client(void *arg)
{
    int c = (int)(intptr_t)arg, t = -1;
    unsigned char b;
    if (recv(c, &b, 1, MSG_PEEK) == 1) t = b == 5 ? socks5(c) : http(c);
    if (t >= 0) relay(c, t);
    untrack_close(t);
    untrack_close(c);
    return NULL;
}

static void *accept_loop(void *arg)
{
    pthread_attr_t at;
    (void)arg;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    for (;;) {
        pthread_t th;
        int c = accept4(lfd, NULL, NULL, SOCK_CLOEXEC);
        if (c < 0) {
            if (__atomic_load_n(&running, __ATOMIC_RELAXED) && (errno == EINTR || errno == ECONNABORTED || errno == EMFILE ||
                                                               errno == ENFILE || errno == ENOBUFS || errno == ENOMEM)) {
                if (errno != EINTR && errno != ECONNABORTED) usleep(100000);
                continue;
            }
            break;
        }
        if (!track(c)) close(c);
        else if (pthread_create(&th, &at, client, (void *)(intptr_t)c) != 0) untrack_close(c);
    }
    pthread_attr_destroy(&at);
    pthread_mutex_lock(&mu);
    running = 0; /* also when accept failed on its own: IsRunning then reports 0 */
    pthread_mutex_unlock(&mu);
    return NULL;
}

static void stop_locked(void)
{
    int i;
    if (lfd < 0) return;
    pthread_mutex_lock(&mu);
    running = 0;
    shutdown(lfd, SHUT_RDWR);
    for (i = 0; i < MAXCONN; i++)
        if (conns[i]) shutdown(conns[i] - 1, SHUT_RDWR);
    pthread_mutex_unlock(&mu);
    pthread_join(acceptor, NULL);
    close(lfd);
    lfd = -1;
}

static char *errf(const char *fmt, const char *a, const char *b)
{
    char *s = malloc(strlen(fmt) + strlen(a) + strlen(b) + 1);
    if (s) sprintf(s, fmt, a, b);
    return s;
}

EXPORT char *IncycoreXrayStart(const char *json)
{
    struct addrinfo hints, *ai = NULL;
    const char *e, *s, *a;
    char ps[16], proto[64];
    int fd = -1, one = 1, rc;
    pthread_mutex_lock(&life);
    if (lfd >= 0 && __atomic_load_n(&running, __ATOMIC_RELAXED)) {
        pthread_mutex_unlock(&life);
        return strdup("xray is already running");
    }
    stop_locked(); /* a server whose accept loop died on its own */
    memset(&ib, 0, sizeof ib);
    for (e = first(get(json, "inbounds")); e; e = next(e))
        if (str(get(e, "protocol"), proto, sizeof proto) && (!strcmp(proto, "mixed") || !strcmp(proto, "socks"))) break;
    if (!e || (ib.port = (int)num(get(e, "port"))) <= 0 || ib.port > 65535) {
        pthread_mutex_unlock(&life);
        return strdup(e ? "the mixed/socks inbound has no valid port" : "config has no mixed/socks inbound");
    }
    if (!str(get(e, "listen"), ib.listen, sizeof ib.listen) || !*ib.listen) strcpy(ib.listen, "127.0.0.1");
    s = get(e, "settings");
    if (streq(get(s, "auth"), "password"))
        for (a = first(get(s, "accounts")); a && ib.nacc < MAXACC; a = next(a))
            if (str(get(a, "user"), ib.user[ib.nacc], 256) && str(get(a, "pass"), ib.pass[ib.nacc], 256)) ib.nacc++;

    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM, hints.ai_flags = AI_PASSIVE;
    snprintf(ps, sizeof ps, "%d", ib.port);
    if ((rc = getaddrinfo(ib.listen, ps, &hints, &ai)) != 0) {
        pthread_mutex_unlock(&life);
        return errf("listen %s: %s", ib.listen, gai_strerror(rc));
    }
    fd = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, ai->ai_addr, ai->ai_addrlen) < 0 || listen(fd, 128) < 0) {
        char *err = errf("listen %s:%s: ", ib.listen, ps);
        char *full = err ? errf("%s%s", err, strerror(errno)) : NULL;
        free(err);
        if (fd >= 0) close(fd);
        freeaddrinfo(ai);
        pthread_mutex_unlock(&life);
        return full;
    }
    freeaddrinfo(ai);
    lfd = fd;
    memset(stats, 0, sizeof stats);
    running = 1;
    if (pthread_create(&acceptor, NULL, accept_loop, NULL) != 0) {
        running = 0;
        close(lfd);
        lfd = -1;
        pthread_mutex_unlock(&life);
        return strdup("cannot start the accept thread");
    }
    pthread_mutex_unlock(&life);
    return NULL;
}

EXPORT char *IncycoreXrayStop(void)
{
    pthread_mutex_lock(&life);
    stop_locked();
    pthread_mutex_unlock(&life);
    return NULL;
}

EXPORT int IncycoreXrayIsRunning(void)
{
    return __atomic_load_n(&running, __ATOMIC_RELAXED) ? 1 : 0;
}

EXPORT void IncycoreGetStats(int64_t *txPackets, int64_t *txBytes, int64_t *rxPackets, int64_t *rxBytes)
{
    int64_t *out[4] = {txPackets, txBytes, rxPackets, rxBytes};
    int i;
    for (i = 0; i < 4; i++)
        if (out[i]) *out[i] = __atomic_load_n(&stats[i], __ATOMIC_RELAXED);
}

/* ── Pings ─────────────────────────────────────────────────────────────────────────────────── */

static char *ping(const char *host, int port, int timeout, int64_t *delay)
{
    char err[512];
    long long t0 = now_ms();
    int fd;
    if (delay) *delay = -1;
    if (port <= 0 || port > 65535) return strdup("invalid port");
    fd = dial(host, port, timeout > 0 ? timeout : 5000, err, sizeof err);
    if (fd < 0) return strdup(err);
    close(fd);
    if (delay) *delay = now_ms() - t0;
    return NULL;
}

static char *ping_config(const char *conf, int timeout, int64_t *delay)
{
    char host[256];
    int port;
    if (delay) *delay = -1;
    if (!find_server(conf, host, sizeof host, &port)) return strdup("config has no outbound server");
    return ping(host, port, timeout, delay);
}

EXPORT char *IncycorePingConfig(const char *configJSON, int timeout, const char *testURL, const char *proxyAddr,
                                int64_t *delayOut)
{
    (void)testURL, (void)proxyAddr;
    return ping_config(configJSON, timeout, delayOut);
}

EXPORT char *IncycorePingProxy(int timeout, const char *testURL, const char *proxy, int64_t *delayOut)
{
    char auth[512], host[256] = "";
    const char *s = strstr(proxy, "://");
    size_t n;
    (void)testURL;
    s = s ? s + 3 : proxy;
    n = strcspn(s, "/");
    if (n >= sizeof auth) return strdup("invalid proxy address");
    memcpy(auth, s, n);
    auth[n] = 0;
    return ping(host, hostport(auth, host, sizeof host, -1), timeout, delayOut);
}

EXPORT char *IncycorePingConfigs(const char *configsJSON, int timeout, const char *testURL)
{
    size_t cap = 256, len = 0;
    char *out = malloc(cap), *inner = NULL;
    const char *e;
    int i = 0;
    (void)testURL;
    if (!out) return NULL;
    out[len++] = '[';
    for (e = first(configsJSON); e; e = next(e), i++) {
        int64_t d = -1;
        const char *conf = e, *p;
        char *err, item[700];
        int k = 0;
        if (*e == '"' && (inner = malloc(strlen(e) + 1)) && str(e, inner, strlen(e) + 1)) conf = inner;
        err = ping_config(conf, timeout, &d);
        free(inner), inner = NULL;
        k = snprintf(item, sizeof item, "%s{\"index\":%d,\"delay\":%lld,\"error\":", i ? "," : "", i, (long long)d);
        if (!err) k += snprintf(item + k, sizeof item - (size_t)k, "null}");
        else {
            item[k++] = '"';
            for (p = err; *p && k < 680; p++) {
                if (*p == '"' || *p == '\\') item[k++] = '\\';
                item[k++] = (unsigned char)*p < 0x20 ? ' ' : *p;
            }
            k += snprintf(item + k, sizeof item - (size_t)k, "\"}");
        }
        free(err);
        if (len + (size_t)k + 2 > cap) {
            char *grown = realloc(out, cap = (len + (size_t)k + 2) * 2);
            if (!grown) return free(out), NULL;
            out = grown;
        }
        memcpy(out + len, item, (size_t)k), len += (size_t)k;
    }
    out[len++] = ']';
    out[len] = 0;
    return out;
}

/* ── Geo data, versions and the parts the stand-in does not have ──────────────────────────── */

static int copy_or_empty(const char *src, const char *dst)
{
    char buf[65536];
    ssize_t r = 0;
    int in = open(src, O_RDONLY | O_CLOEXEC), out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    while (out >= 0 && in >= 0 && (r = read(in, buf, sizeof buf)) > 0)
        if (write(out, buf, (size_t)r) != r) r = -1;
    if (in >= 0) close(in);
    if (out < 0) return -1;
    return close(out) < 0 || r < 0 ? -1 : 0;
}

EXPORT char *IncycoreCutGeoData(const char *datDir, const char *dstDir, const char *cutCodeJSON)
{
    static const char *names[] = {"geoip.dat", "geosite.dat"};
    char path[4096], src[4096];
    size_t i;
    (void)cutCodeJSON;
    snprintf(path, sizeof path, "%s", dstDir);
    for (i = 1; path[i]; i++) /* mkdir -p */
        if (path[i] == '/') {
            path[i] = 0;
            mkdir(path, 0755);
            path[i] = '/';
        }
    if (mkdir(path, 0755) < 0 && errno != EEXIST) return errf("mkdir %s: %s", dstDir, strerror(errno));
    for (i = 0; i < 2; i++) {
        snprintf(src, sizeof src, "%s/%s", datDir, names[i]);
        snprintf(path, sizeof path, "%s/%s", dstDir, names[i]);
        if (copy_or_empty(src, path) < 0) return errf("write %s: %s", path, strerror(errno));
    }
    return NULL;
}

EXPORT char *IncycoreVersion(void) { return strdup("incycore-stub 0.1 (stand-in)"); }
EXPORT char *IncycoreXrayVersion(void) { return strdup("incycore-stub 0.1 (stand-in, direct relay)"); }
EXPORT char *IncycoreValidateAssets(const char *assetsDir) { (void)assetsDir; return NULL; }
EXPORT void IncycoreInitMemory(void) {}
EXPORT void IncycoreMemorySetLimit(int64_t maxBytes) { (void)maxBytes; }
EXPORT void IncycoreMemorySetGCPercent(int percent) { (void)percent; }
EXPORT void IncycoreReleaseMemory(void) {}
EXPORT void IncycoreSetAssetsPath(const char *path) { (void)path; }
EXPORT void IncycoreSetMphCachePath(const char *cachePath) { (void)cachePath; }
EXPORT char *IncycoreMphCacheBuild(const char *configJSON, const char *assetsPath, const char *outputPath)
{
    (void)configJSON, (void)assetsPath, (void)outputPath;
    return NULL;
}
EXPORT int IncycoreMphCacheExists(const char *cachePath) { (void)cachePath; return 0; }
EXPORT char *IncycoreTun2SocksStart(int tunFd, const char *configYAML)
{
    (void)tunFd, (void)configYAML;
    return strdup("not supported by the stand-in");
}
EXPORT char *IncycoreTun2SocksStop(void) { return NULL; }
EXPORT int IncycoreTun2SocksIsRunning(void) { return 0; }
EXPORT char *IncycoreStartVPN(const char *xrayConfig, int tunFd, const char *tun2socksConfig)
{
    (void)xrayConfig, (void)tunFd, (void)tun2socksConfig;
    return strdup("not supported by the stand-in");
}
EXPORT char *IncycoreStopVPN(void) { return NULL; }
