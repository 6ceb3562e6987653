/*
 * Stand-in for the session part of the native vDM engine (libvdmengine); it is not the real
 * engine. Triggers queue sessions that run on the engine thread in VdmProxy.run(). In each DM
 * session a stand-in DM server plays the commands of a script file (one a line) named by the
 * system property vdm.server.script; what the engine sends to it is logged through vdm_log.
 */
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>

#include "vdm_stub.h"

#define NIA_KEY "vdm.nia"   /* registry key of the kept NIAs: hex of each, comma separated */
#define BOOT_ADDR_HTTP 1    /* BootMsgHandler.ADDR_TYPE_HTTP */

enum { K_DM, K_NIA_DM, K_REPORT, K_ABORT_REPORT, K_MULTI, K_BOOT, K_NIA, K_PS_NIA, K_DL };
enum { C_CLIENT, C_SERVER, C_DL };   /* who initiates, for the session enable mode */
enum { A_NONE, A_CLOSED, A_CONFIRM, A_INPUT, A_CHOICE, A_CANCEL, A_TIMEOUT };

struct session {
    struct session *next;
    int kind;
    char *account, *alert, *data, *path, *correlator;
    int len, records, index, profile, security;
    jobject initiator, handler;       /* global references, or NULL */
    const char *native_id;            /* initiator id of sessions started from native code */
    vdm_session_fn body;
    void *ctx;
};

struct plugin {
    struct plugin *next;
    char *prefix;
    vdm_exec_fn exec;
    vdm_add_fn add;
    void *ctx;
};

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t nia_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static struct session *queue, *dl_waiting, *current;
static struct plugin *plugins;
static int cancel_req, paused, stop_req, in_run, session_id;
static pthread_t engine_thread;
static char *cur_account;
/* the initiator of each kept NIA, in the order of the registry's list (under nia_mu) */
static jobject *nia_inits;
static int nia_n;
/* the dialog being answered, and the bootstrap's PIN */
static int dlg_waiting, dlg_answer, dlg_yes, dlg_bits, pin_waiting, pin_set;
static char *dlg_input;

/* ---- JNI ---- */

static jbyteArray bytes(JNIEnv *env, const char *s, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)s);
    return a;
}

static char *bytes_dup(JNIEnv *env, jbyteArray a, int len)
{
    char *p = calloc(1, len + 1);
    if (a && len > 0)
        (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    return p;
}

static char *dup(const char *s)
{
    return s ? strdup(s) : NULL;
}

/* ---- sending to the server ---- */

void vdm_session_send(const char *fmt, ...)
{
    va_list ap;
    char *msg;
    int n;

    va_start(ap, fmt);
    n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    msg = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(msg, n + 1, fmt, ap);
    va_end(ap);
    vdm_log(VDM_C_SESSION, VDM_L_INFO, "send: %s", msg);
    free(msg);
}

/* the DM status code that the server gets for an engine result */
static int dm_status(int err)
{
    switch (err) {
    case VDM_ERR_OK: return 200;
    case VDM_ERR_USER_CANCELLED: return 214;
    case VDM_ERR_NODE_MISSING: return 404;
    case VDM_ERR_ALERT_TIMEOUT: return 408;
    case VDM_ERR_NODE_ALREADY_EXISTS: return 418;
    default: return 500;
    }
}

/* ---- the queue ---- */

static void session_free(JNIEnv *env, struct session *s)
{
    if (s->initiator)
        (*env)->DeleteGlobalRef(env, s->initiator);
    if (s->handler)
        (*env)->DeleteGlobalRef(env, s->handler);
    free(s->account);
    free(s->alert);
    free(s->data);
    free(s->path);
    free(s->correlator);
    free(s);
}

static void list_free(JNIEnv *env, struct session *s)
{
    while (s) {
        struct session *n = s->next;
        session_free(env, s);
        s = n;
    }
}

/* 0 when a session of this class may be queued, else the error that refuses it */
static int refused(int cls)
{
    int mode;

    if (!vdm_is_started())
        return VDM_ERR_BAD_STATE;
    mode = vdm_session_enable_mode();   /* ALL_ENABLED, CLIENT_ONLY, SERVER_ONLY, ALL_DISABLED */
    if (mode == 3 || (mode == 1 && cls == C_SERVER) || (mode == 2 && cls == C_CLIENT))
        return VDM_ERR_SESSION_DISABLED;
    return 0;
}

static struct session *session_new(JNIEnv *env, int kind, const char *account, jobject initiator)
{
    struct session *s = calloc(1, sizeof *s);

    s->kind = kind;
    s->account = dup(account);
    if (initiator)
        s->initiator = (*env)->NewGlobalRef(env, initiator);
    return s;
}

static void signal_thread(JNIEnv *env)
{
    jobject t = vdm_obj(VDM_OBJ_THREAD);

    if (t) {
        (*env)->CallBooleanMethod(env, t, vdm_method(env, t, "signal", "()Z"));
        vdm_callback_error(env);
    }
}

static void append(struct session **list, struct session *s)
{
    while (*list)
        list = &(*list)->next;
    *list = s;
}

static void enqueue(JNIEnv *env, struct session *s)
{
    int draining;

    pthread_mutex_lock(&mu);
    append(&queue, s);
    /* a session queued by the engine thread's own run() is played by that run */
    draining = in_run && pthread_equal(engine_thread, pthread_self());
    pthread_mutex_unlock(&mu);
    if (!draining)
        signal_thread(env);
}

int vdm_session_client(const char *account, const char *alert_type, const char *data)
{
    JNIEnv *env = vdm_env();
    int err = refused(C_CLIENT);
    struct session *s;

    if (err)
        return err;
    s = session_new(env, K_DM, account, NULL);
    s->alert = dup(alert_type);
    s->data = dup(data);
    s->len = data ? strlen(data) : 0;
    s->native_id = alert_type ? alert_type : "client";
    enqueue(env, s);
    return 0;
}

int vdm_session_dl(vdm_session_fn body, void *ctx, int proceed)
{
    JNIEnv *env = vdm_env();
    int err = refused(C_DL);
    struct session *s;

    if (err)
        return err;
    s = session_new(env, K_DL, NULL, NULL);
    s->body = body;
    s->ctx = ctx;
    s->native_id = "DL";
    if (proceed) {
        enqueue(env, s);
    } else {
        pthread_mutex_lock(&mu);
        append(&dl_waiting, s);
        pthread_mutex_unlock(&mu);
    }
    return 0;
}

/* ---- plug-ins ---- */

static void plugin_add(const char *prefix, vdm_exec_fn exec, vdm_add_fn add, void *ctx)
{
    struct plugin *p = calloc(1, sizeof *p);

    p->prefix = strdup(prefix);
    p->exec = exec;
    p->add = add;
    p->ctx = ctx;
    pthread_mutex_lock(&mu);
    p->next = plugins;
    plugins = p;
    pthread_mutex_unlock(&mu);
}

void vdm_plugin_exec_owner(const char *prefix, vdm_exec_fn fn, void *ctx)
{
    plugin_add(prefix, fn, NULL, ctx);
}

void vdm_plugin_add_watch(const char *prefix, vdm_add_fn fn, void *ctx)
{
    plugin_add(prefix, NULL, fn, ctx);
}

void vdm_plugin_remove(void *ctx)
{
    struct plugin **pp = &plugins;

    pthread_mutex_lock(&mu);
    while (*pp) {
        struct plugin *p = *pp;
        if (p->ctx == ctx) {
            *pp = p->next;
            free(p->prefix);
            free(p);
        } else {
            pp = &p->next;
        }
    }
    pthread_mutex_unlock(&mu);
}

static int under(const char *uri, const char *prefix)
{
    return strncmp(uri, prefix, strlen(prefix)) == 0;
}

/* ---- steps, pause and cancel ---- */

/* Holds the session while it is paused; returns the error that ends it, or 0. */
static int step(void)
{
    int err;

    pthread_mutex_lock(&mu);
    while (paused && !cancel_req)
        pthread_cond_wait(&cv, &mu);
    err = cancel_req;
    pthread_mutex_unlock(&mu);
    return err;
}

/* Ends the running session with err and, off the engine thread, waits until it has ended. */
static void abort_current(int err)
{
    if (!current)
        return;
    cancel_req = err;
    pthread_cond_broadcast(&cv);
    if (in_run && pthread_equal(engine_thread, pthread_self()))
        return;
    while (current)
        pthread_cond_wait(&cv, &mu);
}

/* ---- accounts ---- */

static const char *acc_root(void)
{
    const char *r = vdm_cfg_str("dm12root");
    return r ? r : "./DMAcc";
}

static char *leaf(const char *node, const char *name)
{
    char uri[600], *v = NULL;
    int len;

    snprintf(uri, sizeof uri, "%s/%s", node, name);
    if (vdm_tree_get(uri, &v, &len, NULL) != 0)
        return NULL;
    return v;
}

/* The account id (node name or ServerID) of the account under the root that id names, or of
 * the first one when id is NULL (malloc'd); NULL when there is none. at gets its node. */
static char *find_account(const char *id, char at[512])
{
    char **names = NULL, *found = NULL, node[512];
    int n = 0, i;

    if (vdm_tree_children(acc_root(), &names, &n) != 0)
        return NULL;
    for (i = 0; i < n; i++) {
        char *sid;
        snprintf(node, sizeof node, "%s/%s", acc_root(), names[i]);
        sid = leaf(node, "ServerID");
        if (!found && (!id || strcmp(names[i], id) == 0 || (sid && strcmp(sid, id) == 0))) {
            found = strdup(id ? id : names[i]);
            strcpy(at, node);
        }
        free(sid);
        free(names[i]);
    }
    free(names);
    return found;
}

/* ---- dialogs ---- */

static void answer(int kind, int yes, int bits, const char *input)
{
    pthread_mutex_lock(&mu);
    if (dlg_waiting && dlg_answer == A_NONE) {
        dlg_answer = kind;
        dlg_yes = yes;
        dlg_bits = bits;
        dlg_input = dup(input);
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
}

/* Shows an ALERT of the script and waits for its answer (up to maxdt seconds); returns 0, or
 * USER_CANCELLED when the user cancelled it, or the session's cancel error. opts: the alert's
 * options ("DR=..&MAXLEN=..&IT=..&ET=.."), or NULL. */
static int alert(JNIEnv *env, int code, int mindt, int maxdt, char *opts, char *text)
{
    jobject mmi = vdm_obj(VDM_OBJ_MMI);
    char *items[64], *p, *q, *save;
    int n = 0, res, err, i, dr = -1, bits = 0, it = 1 /* ALPHANUMERIC */, et = 1 /* PLAIN */, max = 0;
    struct timespec end;
    jstring jt;

    if (!mmi)
        return VDM_ERR_BAD_STATE;
    for (p = opts ? strtok_r(opts, "&", &save) : NULL; p; p = strtok_r(NULL, "&", &save)) {
        if (strncmp(p, "IT=", 3) == 0 && p[3] && strchr("ANDTPI", p[3]))
            it = strchr("ANDTPI", p[3]) - "ANDTPI" + 1;
        else if (strncmp(p, "ET=", 3) == 0 && p[3] && strchr("TP", p[3]))
            et = strchr("TP", p[3]) - "TP" + 1;
        else if (strncmp(p, "MAXLEN=", 7) == 0)
            max = atoi(p + 7);
        else if (strncmp(p, "DR=", 3) == 0)   /* 1101: 0 or 1; 1103/1104: items from 1, "-" between */
            for (dr = atoi(p + 3), q = p + 3; *q; q += *q != 0) {
                i = strtol(q, &q, 10);
                if (i >= 1 && i <= 31)
                    bits |= 1 << (i - 1);
            }
    }
    for (p = strchr(text, '|'); p && n < 64; p = strchr(p + 1, '|')) {
        *p = 0;
        items[n++] = p + 1;
    }
    pthread_mutex_lock(&mu);
    dlg_waiting = 1;
    dlg_answer = A_NONE;
    free(dlg_input);
    dlg_input = NULL;
    pthread_mutex_unlock(&mu);

    jt = (*env)->NewStringUTF(env, text);
    if (code == 1100) {
        res = (*env)->CallIntMethod(env, mmi, vdm_method(env, mmi, "displayInfoMsg",
                "(Ljava/lang/String;III)I"), jt, mindt, maxdt, 1 /* GENERIC */);
    } else if (code == 1101) {
        res = (*env)->CallIntMethod(env, mmi, vdm_method(env, mmi, "displayConfirmation",
                "(Ljava/lang/String;III)I"), jt, mindt, maxdt,
                dr == 0 || dr == 1 ? dr + 1 /* NO, YES */ : 0 /* UNDEFINED */);
    } else if (code == 1102) {
        res = (*env)->CallIntMethod(env, mmi, vdm_method(env, mmi, "displayInputQuery",
                "(Ljava/lang/String;IIIIILjava/lang/String;)I"), jt, mindt, maxdt,
                it, et, max, n ? (*env)->NewStringUTF(env, items[0]) : NULL);
    } else {
        jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (i = 0; i < n; i++)
            (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
        res = (*env)->CallIntMethod(env, mmi, vdm_method(env, mmi, "displayChoiceList",
                "(Ljava/lang/String;II[Ljava/lang/String;IZ)I"), jt, mindt, maxdt, a, bits,
                (jboolean)(code == 1104));
    }
    if (vdm_callback_error(env))
        res = -1;

    clock_gettime(CLOCK_REALTIME, &end);
    end.tv_sec += maxdt;
    pthread_mutex_lock(&mu);
    while (res == 0 && dlg_answer == A_NONE && !cancel_req) {
        if (maxdt <= 0)
            pthread_cond_wait(&cv, &mu);
        else if (pthread_cond_timedwait(&cv, &mu, &end) == ETIMEDOUT && dlg_answer == A_NONE)
            dlg_answer = A_TIMEOUT;
    }
    dlg_waiting = 0;
    err = cancel_req;
    pthread_mutex_unlock(&mu);
    if (err)
        return err;

    if (res != 0) {
        vdm_session_send("STATUS ALERT %d 500", code);
    } else if (dlg_answer == A_CANCEL) {
        vdm_session_send("STATUS ALERT %d 214", code);
        return VDM_ERR_USER_CANCELLED;
    } else if (dlg_answer == A_TIMEOUT) {
        vdm_session_send("STATUS ALERT %d 408", code);
    } else if (dlg_answer == A_CONFIRM) {
        vdm_session_send("STATUS ALERT %d %d", code, dlg_yes ? 200 : 304);
    } else if (dlg_answer == A_INPUT) {
        vdm_session_send("RESULTS ALERT %d %s", code, dlg_input ? dlg_input : "");
    } else if (dlg_answer == A_CHOICE) {
        char sel[256] = "";
        for (i = 0; i < 31 && i < n; i++)
            if (dlg_bits & (1 << i))
                snprintf(sel + strlen(sel), sizeof sel - strlen(sel), "%s%d", *sel ? "-" : "", i + 1);
        vdm_session_send("RESULTS ALERT %d %s", code, sel);
    } else {
        vdm_session_send("STATUS ALERT %d 200", code);
    }
    return 0;
}

/* ---- the DM server stand-in ---- */

static char *script_path(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "vdm.server.script"));
    return vdm_strdup_j(env, v);
}

static void server_get(const char *uri)
{
    char *v = NULL, **names = NULL;
    int len = 0, n = 0, i, err;

    if (vdm_tree_type(uri) == VDM_NODE_INTERIOR) {
        err = vdm_tree_children(uri, &names, &n);
        if (!err) {
            len = 1;
            for (i = 0; i < n; i++)
                len += strlen(names[i]) + 1;
            v = calloc(1, len);
            for (i = 0; i < n; i++) {
                if (i)
                    strcat(v, "/");
                strcat(v, names[i]);
                free(names[i]);
            }
            free(names);
            len = strlen(v);
        }
    } else {
        err = vdm_tree_get(uri, &v, &len, NULL);
    }
    if (err)
        vdm_session_send("STATUS GET %s %d", uri, dm_status(err));
    else
        vdm_session_send("RESULTS %s %.*s", uri, len, v);
    free(v);
}

static void server_replace(JNIEnv *env, const char *uri, const char *value)
{
    static const char *formats[] = { "b64", "bin", "bool", "chr", "int", "node", "null", "xml",
                                     "date", "time", "float" };
    int err = vdm_tree_replace(uri, value, strlen(value));
    jobject tree = vdm_obj(VDM_OBJ_TREE);

    vdm_session_send("STATUS REPLACE %s %d", uri, dm_status(err));
    if (!err && tree && vdm_tree_notify_registered(VDM_N_REPLACE)) {
        char sid[16], *v = NULL, *format = NULL;
        int len = 0, f = 3, i;
        jstring type = (*env)->CallObjectMethod(env, tree, vdm_method(env, tree, "getProperty",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
                (*env)->NewStringUTF(env, uri), (*env)->NewStringUTF(env, "Type"));

        vdm_callback_error(env);
        vdm_tree_get(uri, &v, &len, &format);
        for (i = 0; format && i < 11; i++)
            if (strcmp(format, formats[i]) == 0)
                f = i;
        snprintf(sid, sizeof sid, "%d", session_id);
        /* NodeReplaceHandler: sessionId, sessionType, uri, uriSize, contentFormat,
         * contentFormatType, mac, size, type */
        (*env)->CallVoidMethod(env, tree, vdm_method(env, tree, "onReplaceNode",
                "(Ljava/lang/String;I[BIILjava/lang/String;Ljava/lang/String;II)V"),
                (*env)->NewStringUTF(env, sid), VDM_ST_DM, bytes(env, uri, strlen(uri)),
                (jint)strlen(uri), f, type ? type : (*env)->NewStringUTF(env, "text/plain"), NULL, len,
                VDM_NODE_LEAF);
        vdm_callback_error(env);
        free(v);
        free(format);
    }
}

static void server_add(const char *uri, const char *value)
{
    struct plugin *p;
    void *ctx[16];
    vdm_add_fn fns[16];
    int err, n = 0, i;

    err = value ? vdm_tree_add_leaf(uri, "chr", value, strlen(value)) : vdm_tree_add_interior(uri);
    vdm_session_send("STATUS ADD %s %d", uri, dm_status(err));
    if (err)
        return;
    pthread_mutex_lock(&mu);
    for (p = plugins; p && n < 16; p = p->next)
        if (p->add && under(uri, p->prefix)) {
            fns[n] = p->add;
            ctx[n++] = p->ctx;
        }
    pthread_mutex_unlock(&mu);
    for (i = 0; i < n; i++)
        fns[i](ctx[i], uri);
}

static void server_exec(JNIEnv *env, const char *uri, const char *correlator)
{
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    struct plugin *p;
    vdm_exec_fn fn = NULL;
    void *ctx = NULL;
    int err = 0, status = 0;

    if (tree && vdm_tree_notify_registered(VDM_N_PRE_EXEC)) {
        err = (*env)->CallIntMethod(env, tree, vdm_method(env, tree, "onPreExecNode",
                "(Ljava/lang/String;)I"), (*env)->NewStringUTF(env, uri));
        if (vdm_callback_error(env))
            err = VDM_ERR_UNSPECIFIC;
    }
    if (!err) {
        pthread_mutex_lock(&mu);
        for (p = plugins; p && !fn; p = p->next)
            if (p->exec && under(uri, p->prefix)) {
                fn = p->exec;
                ctx = p->ctx;
            }
        pthread_mutex_unlock(&mu);
        if (fn)
            err = fn(ctx, uri, correlator);
        else   /* NodeExecuteHandler: correlation_id, node_path */
            err = vdm_tree_exec_handler(uri, correlator, correlator ? strlen(correlator) : 0, uri);
        if (err == -1 && vdm_tree_type(uri) != VDM_NODE_NONE)
            status = 405;   /* an existing node that nothing executes: command not allowed */
        else if (err == -1)
            err = VDM_ERR_NODE_MISSING;
    }
    vdm_session_send("STATUS EXEC %s %d", uri, status ? status : dm_status(err));
}

/* VdmComm, the engine's transport (VdmProxy._comm); its far end is this stand-in. */
static jobject comm(JNIEnv *env)
{
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);

    return proxy ? (*env)->GetObjectField(env, proxy, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, proxy), "_comm", "Lcom/renbevex/vdm/comm/VdmComm;")) : NULL;
}

/* its connection timeout in seconds, 0 for none */
static int comm_timeout(JNIEnv *env)
{
    jobject c = comm(env);

    return c ? (*env)->GetIntField(env, c, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, c),
            "_connectionTimeout", "I")) : 0;
}

/* its certificate path (malloc'd), NULL when none is set */
static char *comm_certificate(JNIEnv *env)
{
    jobject c = comm(env);
    jclass k = c ? (*env)->GetObjectClass(env, c) : NULL;

    return k ? vdm_strdup_j(env, (*env)->GetStaticObjectField(env, k, (*env)->GetStaticFieldID(env,
            k, "_certificatePath", "Ljava/lang/String;"))) : NULL;
}

/* The server takes secs seconds to answer; returns 0, or the error of a cancel or stop meanwhile. */
static int server_wait(int secs)
{
    struct timespec end;
    int err;

    clock_gettime(CLOCK_REALTIME, &end);
    end.tv_sec += secs;
    pthread_mutex_lock(&mu);
    while (!cancel_req && !stop_req && pthread_cond_timedwait(&cv, &mu, &end) != ETIMEDOUT)
        ;
    err = cancel_req ? cancel_req : stop_req ? VDM_ERR_SHUTTING_DOWN : 0;
    pthread_mutex_unlock(&mu);
    return err;
}

/* A dropped connection: retried while the ConnectionRetryHandler agrees, up to MaxNetRetries. */
static int server_drop(JNIEnv *env, int type, int retry)
{
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);
    int go = retry <= vdm_cfg_int("MaxNetRetries", 3);

    if (go && proxy && vdm_handler_registered(VDM_H_CONN_RETRY)) {
        /* ConnectionRetryHandler: sessionType, retry, sessionError */
        go = (*env)->CallBooleanMethod(env, proxy, vdm_method(env, proxy, "connectionRetryNotify",
                "(III)Z"), type, retry, VDM_ERR_COMMS_FATAL);
        if (vdm_callback_error(env))
            go = 0;
    }
    if (!go)
        return VDM_ERR_COMMS_FATAL;
    vdm_log(VDM_C_COMM, VDM_L_INFO, "connection dropped: retry %d", retry);
    return 0;
}

static void headers_notify(JNIEnv *env, jobject map)
{
    jobject h = vdm_obj(VDM_OBJ_HEADERS);

    if (h && map) {
        (*env)->CallVoidMethod(env, h, vdm_method(env, h, "notify", "(Ljava/util/HashMap;)V"), map);
        vdm_callback_error(env);
    }
}

/* Plays the server's script; returns 0 or the error that ends the session. */
static int play_script(JNIEnv *env, int type)
{
    char *path = script_path(env), line[4096], *save;
    jobject headers = NULL;
    int err = 0, retry = 0;
    FILE *f;

    if (!path)
        return 0;
    f = fopen(path, "r");
    free(path);
    if (!f)
        return VDM_ERR_COMMS_FATAL;
    while (!err && fgets(line, sizeof line, f)) {
        char *cmd, *a, *b;
        line[strcspn(line, "\r\n")] = 0;
        if (!*line || (err = step()) != 0)
            continue;
        vdm_log(VDM_C_SESSION, VDM_L_DEBUG, "server: %s", line);
        if (!(cmd = strtok_r(line, " ", &save)))
            continue;
        (*env)->PushLocalFrame(env, 32);
        a = strtok_r(NULL, " ", &save);
        b = strtok_r(NULL, "", &save);
        if (strcmp(cmd, "GET") == 0 && a) {
            server_get(a);
        } else if (strcmp(cmd, "REPLACE") == 0 && a) {
            server_replace(env, a, b ? b : "");
        } else if (strcmp(cmd, "ADD") == 0 && a) {
            server_add(a, b);
        } else if (strcmp(cmd, "DELETE") == 0 && a) {
            vdm_session_send("STATUS DELETE %s %d", a, dm_status(vdm_tree_delete(a)));
        } else if (strcmp(cmd, "EXEC") == 0 && a) {
            server_exec(env, a, b);
        } else if (strcmp(cmd, "ALERT") == 0 && a && b) {
            int mindt = 0, maxdt = 0, off = 0;
            char *opts = NULL;
            sscanf(b, "%d %d %n", &mindt, &maxdt, &off);
            b += off;
            if (!strncmp(b, "DR=", 3) || !strncmp(b, "MAXLEN=", 7) || !strncmp(b, "IT=", 3) ||
                    !strncmp(b, "ET=", 3)) {   /* the alert's options */
                opts = strsep(&b, " ");
                b = b ? b : "";
            }
            err = alert(env, atoi(a), mindt, maxdt, opts, b);
        } else if (strcmp(cmd, "HEADER") == 0 && a) {
            jclass hm = (*env)->FindClass(env, "java/util/HashMap");
            if (!headers)
                headers = (*env)->NewGlobalRef(env, (*env)->NewObject(env, hm,
                        (*env)->GetMethodID(env, hm, "<init>", "()V")));
            (*env)->CallObjectMethod(env, headers, (*env)->GetMethodID(env, hm, "put",
                    "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
                    (*env)->NewStringUTF(env, a), (*env)->NewStringUTF(env, b ? b : ""));
        } else if (strcmp(cmd, "DROP") == 0) {
            err = server_drop(env, type, ++retry);
        } else if (strcmp(cmd, "WAIT") == 0 && a) {
            int timeout = comm_timeout(env);
            if (timeout > 0 && timeout < atoi(a)) {   /* no answer in time: the connection drops */
                vdm_log(VDM_C_COMM, VDM_L_INFO, "no answer in %d s", timeout);
                err = (err = server_wait(timeout)) ? err : server_drop(env, type, ++retry);
            } else {
                err = server_wait(atoi(a));
            }
        } else {
            vdm_log(VDM_C_SESSION, VDM_L_WARNING, "server: unknown command %s", cmd);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    fclose(f);
    if (headers) {
        headers_notify(env, headers);
        (*env)->DeleteGlobalRef(env, headers);
    }
    return err;
}

/* ---- sessions ---- */

static void notify_state(JNIEnv *env, struct session *s, int type, int state, int err)
{
    jobject ssn = vdm_obj(VDM_OBJ_SSN);

    if (!ssn)
        return;
    if (s->native_id)
        (*env)->CallVoidMethod(env, ssn, vdm_method(env, ssn, "notify", "(IIILjava/lang/String;)V"),
                type, state, err, (*env)->NewStringUTF(env, s->native_id));
    else
        (*env)->CallVoidMethod(env, ssn, vdm_method(env, ssn, "notify",
                "(IIILcom/renbevex/vdm/SessionInitiator;)V"), type, state, err, s->initiator);
    vdm_callback_error(env);
}

/* reads the nodes at path (up to records of them) and sends them */
static int send_report(struct session *s)
{
    char **names = NULL, uri[512], *v;
    int n = 0, i, len, err, sent = 0;

    if (vdm_tree_type(s->path) == VDM_NODE_LEAF) {
        names = malloc(sizeof *names);
        names[0] = strdup("");
        n = 1;
    } else if ((err = vdm_tree_children(s->path, &names, &n)) != 0) {
        return err;
    }
    for (i = 0; i < n; i++) {
        snprintf(uri, sizeof uri, *names[i] ? "%s/%s" : "%s", s->path, names[i]);
        v = NULL;
        len = 0;
        if (sent < s->records && vdm_tree_get(uri, &v, &len, NULL) == 0 && ++sent)
            vdm_session_send("ALERT 1226 %s %s %s %.*s", s->alert ? s->alert : "",
                    s->correlator ? s->correlator : "", uri, len, v);
        free(v);
        free(names[i]);
    }
    free(names);
    return 0;
}

static char *jfield(JNIEnv *env, jobject o, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jstring v = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"));
    char *r = vdm_strdup_j(env, v);
    return r ? r : strdup("");
}

/* fetches the alerts through VdmProxy.getMultiGenericAlerts and sends them */
static int send_multi(JNIEnv *env, struct session *s)
{
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);
    jintArray index = (*env)->NewIntArray(env, 1);
    jbyteArray corr = (*env)->NewByteArray(env, 1024);
    jobjectArray groups;
    char c[1025] = "";
    jint idx = s->index;
    int g, i, err;

    (*env)->SetIntArrayRegion(env, index, 0, 1, &idx);
    groups = (*env)->CallObjectMethod(env, proxy, vdm_method(env, proxy, "getMultiGenericAlerts",
            "([I[B)[[Lcom/renbevex/vdm/MultiGenericAlerts$GenericAlert;"), index, corr);
    if ((err = vdm_callback_error(env)) != 0)
        return err;
    (*env)->GetByteArrayRegion(env, corr, 0, 1024, (jbyte *)c);
    for (g = 0; groups && g < (*env)->GetArrayLength(env, groups); g++) {
        jobjectArray group = (*env)->GetObjectArrayElement(env, groups, g);
        for (i = 0; group && i < (*env)->GetArrayLength(env, group); i++) {
            jobject a = (*env)->GetObjectArrayElement(env, group, i);
            char *src = jfield(env, a, "sourcePath"), *tgt = jfield(env, a, "targetPath"),
                 *type = jfield(env, a, "type"), *fmt = jfield(env, a, "format"),
                 *mark = jfield(env, a, "mark"), *data = jfield(env, a, "data");
            vdm_session_send("ALERT 1226 %s %d source=%s target=%s type=%s format=%s mark=%s data=%s",
                    c, g, src, tgt, type, fmt, mark, data);
            free(src), free(tgt), free(type), free(fmt), free(mark), free(data);
            (*env)->DeleteLocalRef(env, a);
        }
    }
    return 0;
}

/* A DM session: the client's package, then the server's script. */
static int run_dm(JNIEnv *env, struct session *s)
{
    char node[512], *acc = find_account(s->account, node), *addr, *cert;
    struct stat st;
    FILE *f = NULL;
    int err;

    pthread_mutex_lock(&mu);
    free(cur_account);
    cur_account = acc;
    pthread_mutex_unlock(&mu);
    if (!acc)
        return VDM_ERR_NODE_MISSING;
    if ((err = step()) != 0)
        return err;
    addr = leaf(node, "Addr");
    cert = comm_certificate(env);
    /* https: the server's certificate is checked against the file at the certificate path */
    if (addr && strncmp(addr, "https:", 6) == 0 && cert &&
            (stat(cert, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(cert, "r")))) {
        vdm_log(VDM_C_COMM, VDM_L_ERROR, "certificate %s: no readable file", cert);
        err = VDM_ERR_COMMS_FATAL;
    }
    if (f)
        fclose(f);
    free(addr);
    free(cert);
    if (err)
        return err;
    if (s->kind == K_NIA_DM)
        vdm_session_send("ALERT 1200 %s session %d", acc, session_id);
    else
        vdm_session_send("ALERT 1201 %s", acc);
    if (s->kind == K_DM && s->alert)
        vdm_session_send("ALERT 1226 %s %.*s", s->alert, s->len, s->data ? s->data : "");
    else if (s->kind == K_ABORT_REPORT)
        vdm_session_send("ALERT 1226 %s", s->alert ? s->alert : "");
    else if (s->kind == K_REPORT)
        err = send_report(s);
    else if (s->kind == K_MULTI)
        err = send_multi(env, s);
    return err ? err : play_script(env, VDM_ST_DM);
}

/* value of name in the bootstrap message's "name=value" lines (malloc'd), NULL when absent */
static char *boot_value(struct session *s, const char *name)
{
    char *p = s->data, *e;
    size_t n = strlen(name);

    while (p && *p) {
        e = strchr(p, '\n');
        if (strncmp(p, name, n) == 0 && p[n] == '=')
            return strndup(p + n + 1, (e ? (size_t)(e - p) : strlen(p)) - n - 1);
        p = e ? e + 1 : NULL;
    }
    return NULL;
}

/* A bootstrap: the PIN, the WAP NSS, the address type; then the account and the CpObserver. */
static int run_boot(JNIEnv *env, struct session *s)
{
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);
    char *sid = boot_value(s, "ServerID"), *addr = boot_value(s, "Addr"), *nss = NULL;
    char node[512], uri[600], **names = NULL, num[16], *p, *e;
    int err = 0, type = BOOT_ADDR_HTTP, n = 0, i;
    const char *name = s->account ? s->account : sid;

    if (s->security >= 0) {
        pthread_mutex_lock(&mu);
        pin_waiting = 1;
        pin_set = 0;
        pthread_mutex_unlock(&mu);
        (*env)->CallVoidMethod(env, proxy, vdm_method(env, proxy, "getPin",
                "(Lcom/renbevex/vdm/BootMsgHandler;)V"), s->handler);
        err = vdm_callback_error(env);
        pthread_mutex_lock(&mu);
        while (!err && !pin_set && !cancel_req)
            pthread_cond_wait(&cv, &mu);
        pin_waiting = 0;
        if (!err)
            err = cancel_req;
        pthread_mutex_unlock(&mu);
        if (err)
            goto out;
        vdm_log(VDM_C_SESSION, VDM_L_INFO, "bootstrap: PIN set");
    }
    if (s->profile == 1 /* WAP */) {
        jbyteArray buf = (*env)->NewByteArray(env, 256);
        int len = (*env)->CallIntMethod(env, proxy, vdm_method(env, proxy, "getNss",
                "(Lcom/renbevex/vdm/BootMsgHandler;[B)I"), s->handler, buf);
        if ((err = vdm_callback_error(env)) != 0)
            goto out;
        nss = bytes_dup(env, buf, len < 0 ? 0 : len > 256 ? 256 : len);
    }
    if (addr) {
        type = (*env)->CallIntMethod(env, proxy, vdm_method(env, proxy, "getAddrType",
                "(Lcom/renbevex/vdm/BootMsgHandler;Ljava/lang/String;)I"), s->handler,
                (*env)->NewStringUTF(env, addr));
        if ((err = vdm_callback_error(env)) != 0)
            goto out;
    }
    if (!name) {
        err = VDM_ERR_INVALID_INPUT_PARAM;
        goto out;
    }
    if (vdm_tree_type(acc_root()) == VDM_NODE_NONE)
        vdm_tree_add_interior(acc_root());
    snprintf(node, sizeof node, "%s/%s", acc_root(), name);
    if (vdm_tree_type(node) != VDM_NODE_NONE) {
        if (!vdm_cfg_bool("AllowBootstrapOverwriteAccount", 0)) {
            err = VDM_ERR_NODE_ALREADY_EXISTS;
            goto out;
        }
        vdm_tree_delete(node);
    }
    if (vdm_cfg_bool("DMAccSingle", 0) && vdm_tree_children(acc_root(), &names, &n) == 0) {
        for (i = 0; i < n; i++) {
            snprintf(uri, sizeof uri, "%s/%s", acc_root(), names[i]);
            vdm_tree_delete(uri);
            free(names[i]);
        }
        free(names);
    }
    if ((err = vdm_tree_add_interior(node)) != 0)
        goto out;
    for (p = s->data; !err && p && *p; p = e ? e + 1 : NULL) {
        char *eq = strchr(p, '=');
        e = strchr(p, '\n');
        if (eq && (!e || eq < e)) {
            snprintf(uri, sizeof uri, "%s/%.*s", node, (int)(eq - p), p);
            err = vdm_tree_add_leaf(uri, "chr", eq + 1, (e ? e : eq + 1 + strlen(eq + 1)) - eq - 1);
        }
    }
    if (!err && nss) {
        snprintf(uri, sizeof uri, "%s/PrefConRef", node);
        err = vdm_tree_add_leaf(uri, "chr", nss, strlen(nss));
    }
    if (!err && addr) {
        snprintf(uri, sizeof uri, "%s/AddrType", node);
        snprintf(num, sizeof num, "%d", type);
        err = vdm_tree_add_leaf(uri, "int", num, strlen(num));
    }
    if (!err && vdm_handler_registered(VDM_H_CP)) {
        /* CpObserver: cp, vdmIdentifier, isSocket */
        (*env)->CallVoidMethod(env, proxy, vdm_method(env, proxy, "cpNotify",
                "(Ljava/lang/String;Ljava/lang/String;Z)V"), (*env)->NewStringUTF(env, node),
                (*env)->NewStringUTF(env, sid ? sid : name), (jboolean)(type != BOOT_ADDR_HTTP));
        err = vdm_callback_error(env);
    }
out:
    free(sid);
    free(addr);
    free(nss);
    return err;
}

/* ---- NIA: OMA DM notifications ---- */

struct nia {
    int version, ui, user, sid, vlen;
    char server[256];
    const unsigned char *digest, *vendor;
};

/* digest (16 bytes), version (10 bits), UI mode (2), initiator (1), future use (27), session id
 * (16), server id length (8), server id, vendor data */
static int nia_parse(const unsigned char *b, int n, struct nia *p)
{
    int sl;

    if (n < 24 || 24 + (sl = b[23]) > n)
        return VDM_ERR_INVALID_INPUT_PARAM;
    p->digest = b;
    p->version = (b[16] << 2) | (b[17] >> 6);
    p->ui = (b[17] >> 4) & 3;
    p->user = (b[17] >> 3) & 1;
    p->sid = (b[21] << 8) | b[22];
    memcpy(p->server, b + 24, sl);
    p->server[sl] = 0;
    p->vendor = b + 24 + sl;
    p->vlen = n - 24 - sl;
    return 0;
}

static char *hex(const unsigned char *b, int n)
{
    char *h = malloc(2 * n + 1);
    int i;

    for (i = 0; i < n; i++)
        sprintf(h + 2 * i, "%02x", b[i]);
    h[2 * n] = 0;
    return h;
}

/* the n hex digits at h as malloc'd bytes; *len gets their number */
static unsigned char *unhex(const char *h, int n, int *len)
{
    unsigned char *b = malloc(n / 2 + 1);
    unsigned int v;
    int i;

    for (i = 0; 2 * i + 1 < n; i++) {
        sscanf(h + 2 * i, "%2x", &v);
        b[i] = v;
    }
    *len = i;
    return b;
}

static char *reg_get(JNIEnv *env)
{
    jobject r = vdm_obj(VDM_OBJ_REGISTRY);
    jstring v;

    if (!r)
        return NULL;
    v = (*env)->CallObjectMethod(env, r, vdm_method(env, r, "getStringValue",
            "(Ljava/lang/String;)Ljava/lang/String;"), (*env)->NewStringUTF(env, NIA_KEY));
    vdm_callback_error(env);
    return vdm_strdup_j(env, v);
}

/* stores the kept NIAs; an empty list deletes the key */
static void reg_set(JNIEnv *env, const char *v)
{
    jobject r = vdm_obj(VDM_OBJ_REGISTRY);

    if (!r)
        return;
    if (*v)
        (*env)->CallIntMethod(env, r, vdm_method(env, r, "setStringValue",
                "(Ljava/lang/String;Ljava/lang/String;)I"), (*env)->NewStringUTF(env, NIA_KEY),
                (*env)->NewStringUTF(env, v));
    else
        (*env)->CallVoidMethod(env, r, vdm_method(env, r, "deleteKeysByPrefix",
                "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, NIA_KEY));
    vdm_callback_error(env);
}

/* tells the NIAMsgHandler about a NIA */
static void nia_notify(JNIEnv *env, struct session *s, const unsigned char *b, int n)
{
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);
    struct nia p;
    char *d;

    if (nia_parse(b, n, &p) != 0 || !proxy)
        return;
    d = hex(p.digest, 16);
    vdm_log(VDM_C_SESSION, VDM_L_INFO, "NIA: digest %s version %d ui %d initiator %s session %d server %s",
            d, p.version, p.ui, p.user ? "user" : "server", p.sid, p.server);
    free(d);
    /* NIAMsgHandler: mode, code, data, initiator */
    (*env)->CallVoidMethod(env, proxy, vdm_method(env, proxy, "notifyNIAMsgHandler",
            "(Lcom/renbevex/vdm/NIAMsgHandler;IS[BLcom/renbevex/vdm/SessionInitiator;)V"),
            s->handler, p.ui, (jshort)p.version, bytes(env, (const char *)p.vendor, p.vlen),
            s->initiator);
    if (vdm_callback_error(env))
        vdm_log(VDM_C_SESSION, VDM_L_WARNING, "NIA: the handler refused it");
}

/* keeps n initiators, NULL for those not known */
static void inits_keep(JNIEnv *env, int n)
{
    while (nia_n > n)
        if (nia_inits[--nia_n])
            (*env)->DeleteGlobalRef(env, nia_inits[nia_n]);
    nia_inits = realloc(nia_inits, (n + 1) * sizeof *nia_inits);
    while (nia_n < n)
        nia_inits[nia_n++] = NULL;
}

/* sets the initiator of the kept NIA i */
static void inits_set(JNIEnv *env, int i, jobject initiator)
{
    if (nia_inits[i])
        (*env)->DeleteGlobalRef(env, nia_inits[i]);
    nia_inits[i] = initiator ? (*env)->NewGlobalRef(env, initiator) : NULL;
}

/* K_NIA keeps the NIA and notifies it; K_PS_NIA notifies the kept ones again. Each kept one
 * takes the session's initiator. */
static void run_nia(JNIEnv *env, struct session *s)
{
    char *list, *h, *p;
    unsigned char *b;
    int n = 0, i;

    pthread_mutex_lock(&nia_mu);
    list = reg_get(env);
    for (h = list; h && *h; h = strchr(h, ',') ? strchr(h, ',') + 1 : NULL)
        n++;
    inits_keep(env, s->kind == K_NIA ? n + 1 : n);
    for (i = s->kind == K_NIA ? n : 0; i < nia_n; i++)
        inits_set(env, i, s->initiator);
    if (s->kind == K_NIA) {
        h = hex((const unsigned char *)s->data, s->len);
        p = malloc((list ? strlen(list) + 1 : 0) + strlen(h) + 1);
        sprintf(p, "%s%s%s", list ? list : "", list ? "," : "", h);
        reg_set(env, p);
        free(p);
        free(list);
        list = h;
    }
    pthread_mutex_unlock(&nia_mu);
    for (h = list; h && *h; h = p ? p + 1 : NULL) {
        p = strchr(h, ',');
        (*env)->PushLocalFrame(env, 16);
        b = unhex(h, p ? p - h : (int)strlen(h), &n);
        nia_notify(env, s, b, n);
        free(b);
        (*env)->PopLocalFrame(env, NULL);
    }
    free(list);
}

/* ---- the session loop ---- */

static void run_session(JNIEnv *env, struct session *s)
{
    int type = s->kind == K_BOOT ? VDM_ST_BOOTSTRAP : s->kind == K_DL ? VDM_ST_DL : VDM_ST_DM;
    int err;

    if (s->kind == K_NIA || s->kind == K_PS_NIA) {
        run_nia(env, s);
        return;
    }
    session_id = s->kind == K_NIA_DM ? s->index : session_id + 1;
    notify_state(env, s, type, VDM_SS_STARTED, 0);
    if (s->kind == K_BOOT)
        err = run_boot(env, s);
    else if (s->kind == K_DL)
        err = (err = step()) != 0 ? err : s->body(s->ctx);
    else
        err = run_dm(env, s);
    notify_state(env, s, type, err ? VDM_SS_ABORTED : VDM_SS_COMPLETE, err);
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_VdmProxy_run(JNIEnv *env, jobject self)
{
    struct session *s;
    int err = 0;

    pthread_mutex_lock(&mu);
    engine_thread = pthread_self();
    in_run = 1;
    while (!(err = stop_req ? VDM_ERR_SHUTTING_DOWN : 0) && (s = queue) != NULL) {
        queue = s->next;
        current = s;
        pthread_mutex_unlock(&mu);
        (*env)->PushLocalFrame(env, 64);
        run_session(env, s);
        (*env)->PopLocalFrame(env, NULL);
        session_free(env, s);
        pthread_mutex_lock(&mu);
        current = NULL;
        cancel_req = 0;
        pthread_cond_broadcast(&cv);
    }
    in_run = 0;
    pthread_mutex_unlock(&mu);
    return err;
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_VdmProxy_cancelSession(JNIEnv *env, jobject self)
{
    int err = VDM_ERR_BAD_STATE;

    pthread_mutex_lock(&mu);
    if (current) {
        cancel_req = VDM_ERR_CANCELLED;
        pthread_cond_broadcast(&cv);
        err = 0;
    }
    pthread_mutex_unlock(&mu);
    return err;
}

JNIEXPORT jboolean JNICALL Java_com_renbevex_vdm_VdmProxy_isIdle(JNIEnv *env, jobject self)
{
    jboolean idle;

    pthread_mutex_lock(&mu);
    idle = !queue && !current;
    pthread_mutex_unlock(&mu);
    return idle;
}

static void trigger(JNIEnv *env, struct session *s, int cls)
{
    int err = refused(cls);

    if (err) {
        session_free(env, s);
        vdm_throw(env, err);
    } else {
        enqueue(env, s);
    }
}

static struct session *session_j(JNIEnv *env, int kind, jstring account, jstring alert,
        jobject initiator)
{
    char *acc = vdm_strdup_j(env, account);
    struct session *s = session_new(env, kind, acc, initiator);

    free(acc);
    s->alert = vdm_strdup_j(env, alert);
    return s;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerDMSession(JNIEnv *env, jobject self,
        jstring account, jstring alert, jbyteArray message, jint len, jobject initiator)
{
    struct session *s = session_j(env, K_DM, account, alert, initiator);

    s->data = bytes_dup(env, message, len);
    s->len = len;
    trigger(env, s, C_CLIENT);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerReportSession(JNIEnv *env,
        jobject self, jstring path, jint records, jstring account, jstring alert,
        jstring correlator, jobject initiator)
{
    struct session *s = session_j(env, K_REPORT, account, alert, initiator);

    s->path = vdm_strdup_j(env, path);
    s->records = records;
    s->correlator = vdm_strdup_j(env, correlator);
    trigger(env, s, C_CLIENT);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerAbortReportSession(JNIEnv *env,
        jobject self, jstring account, jstring alert, jobject initiator)
{
    trigger(env, session_j(env, K_ABORT_REPORT, account, alert, initiator), C_CLIENT);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy__1_1triggerMultiGenericAlertSession(
        JNIEnv *env, jobject self, jstring account, jobject initiator, jintArray index)
{
    struct session *s = session_j(env, K_MULTI, account, NULL, initiator);
    jint i = 0;

    (*env)->GetIntArrayRegion(env, index, 0, 1, &i);
    s->index = i;
    trigger(env, s, C_CLIENT);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerBootstrapSession(JNIEnv *env,
        jobject self, jstring account, jint profile, jint security, jstring mac,
        jbyteArray message, jint len, jobject handler, jobject initiator)
{
    struct session *s = session_j(env, K_BOOT, account, NULL, initiator);

    s->profile = profile;
    s->security = security;
    s->data = bytes_dup(env, message, len);
    s->len = len;
    s->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
    trigger(env, s, C_SERVER);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerNIADmSession(JNIEnv *env,
        jobject self, jbyteArray nia, jint len, jobject initiator, jobject handler)
{
    struct session *s = session_new(env, K_NIA, NULL, initiator);
    struct nia p;

    s->data = bytes_dup(env, nia, len);
    s->len = len;
    s->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
    if (nia_parse((const unsigned char *)s->data, len, &p) != 0) {
        session_free(env, s);
        vdm_throw(env, VDM_ERR_INVALID_INPUT_PARAM);
        return;
    }
    trigger(env, s, C_SERVER);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_triggerPsNIADmSession(JNIEnv *env,
        jobject self, jobject initiator, jobject handler)
{
    struct session *s = session_new(env, K_PS_NIA, NULL, initiator);

    s->handler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
    trigger(env, s, C_SERVER);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_removeAllNIAsFromPs(JNIEnv *env, jobject self)
{
    jobject r = vdm_obj(VDM_OBJ_REGISTRY);

    pthread_mutex_lock(&nia_mu);
    if (r)   /* a VdmException of deleteKeysByPrefix goes on to the caller */
        (*env)->CallVoidMethod(env, r, vdm_method(env, r, "deleteKeysByPrefix", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, NIA_KEY));
    inits_keep(env, 0);
    pthread_mutex_unlock(&nia_mu);
}

/* starts the DM session of the oldest kept NIA, for its server id */
JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_notifyNIASessionProceed(JNIEnv *env,
        jobject self)
{
    unsigned char *b;
    struct session *s;
    struct nia p;
    char *list, *rest = NULL;
    jobject initiator = NULL;
    int n, err = refused(C_SERVER);

    if (err) {
        vdm_throw(env, err);
        return;
    }
    pthread_mutex_lock(&nia_mu);
    list = reg_get(env);
    if (list) {
        rest = strchr(list, ',');
        reg_set(env, rest ? rest + 1 : "");
        if (nia_n) {   /* the initiator of the NIA taken */
            initiator = nia_inits[0];
            memmove(nia_inits, nia_inits + 1, --nia_n * sizeof *nia_inits);
        }
    }
    pthread_mutex_unlock(&nia_mu);
    if (!list) {
        vdm_throw(env, VDM_ERR_BAD_STATE);
        return;
    }
    b = unhex(list, rest ? rest - list : (int)strlen(list), &n);
    free(list);
    nia_parse(b, n, &p);
    free(b);
    s = session_new(env, K_NIA_DM, p.server, initiator);
    if (initiator)
        (*env)->DeleteGlobalRef(env, initiator);
    s->index = p.sid;
    enqueue(env, s);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_notifyDLSessionProceed(JNIEnv *env,
        jobject self)
{
    struct session *d;

    pthread_mutex_lock(&mu);
    d = dl_waiting;
    dl_waiting = NULL;
    if (d)
        append(&queue, d);
    pthread_mutex_unlock(&mu);
    if (d)
        signal_thread(env);
    else
        vdm_throw(env, VDM_ERR_BAD_STATE);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_notifyUserPinSet(JNIEnv *env, jobject self,
        jstring pin, jboolean digest)
{
    pthread_mutex_lock(&mu);
    if (pin_waiting) {
        pin_set = 1;
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_pauseSession(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    paused = 1;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_resumeSession(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    paused = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_stop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&mu);
    stop_req = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    signal_thread(env);
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_VdmProxy_getCurrentAccount(JNIEnv *env,
        jobject self)
{
    jstring r;

    pthread_mutex_lock(&mu);
    r = cur_account ? (*env)->NewStringUTF(env, cur_account) : NULL;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_VdmProxy_removeAllTriggers(JNIEnv *env, jobject self)
{
    struct session *q;

    pthread_mutex_lock(&mu);
    q = queue;
    queue = NULL;
    pthread_mutex_unlock(&mu);
    list_free(env, q);
}

/* ---- MmiObserver: the dialogs' answers ---- */

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyInfoMsgClosed(JNIEnv *env, jobject self)
{
    answer(A_CLOSED, 0, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyConfirmationResult(JNIEnv *env,
        jobject self, jboolean yes)
{
    answer(A_CONFIRM, yes, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyInputResult(JNIEnv *env,
        jobject self, jstring data)
{
    char *d = vdm_strdup_j(env, data);

    answer(A_INPUT, 0, 0, d);
    free(d);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyChoicelistSeclectionResult(
        JNIEnv *env, jobject self, jint bits)
{
    answer(A_CHOICE, 0, bits, NULL);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyCancelEvent(JNIEnv *env, jobject self)
{
    answer(A_CANCEL, 0, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_MmiProxy_vdmNotifyTimeoutEvent(JNIEnv *env, jobject self)
{
    answer(A_TIMEOUT, 0, 0, NULL);
}

/* ---- hooks of engine.c ---- */

void vdm_session_on_destroy(void)
{
    JNIEnv *env = vdm_env();
    struct session *q, *d;

    pthread_mutex_lock(&mu);
    q = queue;
    d = dl_waiting;
    queue = dl_waiting = NULL;
    abort_current(VDM_ERR_CANCELLED);
    paused = stop_req = 0;
    free(cur_account);
    cur_account = NULL;
    pthread_mutex_unlock(&mu);
    list_free(env, q);
    list_free(env, d);
    pthread_mutex_lock(&nia_mu);
    inits_keep(env, 0);
    pthread_mutex_unlock(&nia_mu);
}

void vdm_session_on_notifier_terminate(void)
{
    pthread_mutex_lock(&mu);
    abort_current(VDM_ERR_CANCELLED);
    pthread_mutex_unlock(&mu);
}
