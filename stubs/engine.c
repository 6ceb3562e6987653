/*
 * engine.c: a stand-in for the engine part of libvdmengine, not the real engine (a native OMA DM
 * client that can't be had here). It keeps the Java objects the engine calls back, the settings,
 * an in-memory DM tree with its handlers, the tree's persistence through PLStorage (and the
 * registered CryptHandler), logging through PLLogger, and the device description library's
 * registration. Sessions are session.c's.
 */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "vdm_stub.h"

/* ======================================= JNI helpers ======================================= */

static JavaVM *g_vm;
static pthread_key_t g_detach_key;
static jclass g_err_cls, g_exc_cls, g_overflow_cls;
static jmethodID g_err_from_int, g_exc_init, g_exc_get_error;
static jfieldID g_err_val;

static void detach_thread(void *env)
{
    (*g_vm)->DetachCurrentThread(g_vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;

    g_vm = vm;
    pthread_key_create(&g_detach_key, detach_thread);
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    /* Classes are found here, with the loader of the library's classes: threads that native code
     * attaches would only see the system loader. */
    g_err_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/renbevex/android/RbException$VdmError"));
    g_exc_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/renbevex/vdm/VdmException"));
    g_overflow_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/nio/BufferOverflowException"));
    g_err_from_int = (*env)->GetStaticMethodID(env, g_err_cls, "fromInt",
                                               "(I)Lcom/renbevex/android/RbException$VdmError;");
    g_err_val = (*env)->GetFieldID(env, g_err_cls, "val", "I");
    g_exc_init = (*env)->GetMethodID(env, g_exc_cls, "<init>", "(Lcom/renbevex/android/RbException$VdmError;)V");
    g_exc_get_error = (*env)->GetMethodID(env, g_exc_cls, "getError",
                                          "()Lcom/renbevex/android/RbException$VdmError;");
    return JNI_VERSION_1_6;
}

JNIEnv *vdm_env(void)
{
    JNIEnv *env = NULL;

    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
        pthread_setspecific(g_detach_key, env);   /* detached when the thread ends */
    }
    return env;
}

void vdm_throw(JNIEnv *env, int err)
{
    jobject error = (*env)->CallStaticObjectMethod(env, g_err_cls, g_err_from_int, err);
    jobject exc = (*env)->NewObject(env, g_exc_cls, g_exc_init, error);

    (*env)->Throw(env, exc);
    (*env)->DeleteLocalRef(env, exc);
    (*env)->DeleteLocalRef(env, error);
}

char *vdm_strdup_j(JNIEnv *env, jstring s)
{
    const char *utf;
    char *copy;

    if (s == NULL)
        return NULL;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

jmethodID vdm_method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);

    (*env)->DeleteLocalRef(env, cls);
    return id;
}

int vdm_callback_error(JNIEnv *env)
{
    jthrowable exc = (*env)->ExceptionOccurred(env);
    int err = VDM_ERR_UNSPECIFIC;

    if (exc == NULL)
        return 0;
    (*env)->ExceptionClear(env);
    if ((*env)->IsInstanceOf(env, exc, g_exc_cls)) {
        jobject error = (*env)->CallObjectMethod(env, exc, g_exc_get_error);
        err = (*env)->GetIntField(env, error, g_err_val);
        (*env)->DeleteLocalRef(env, error);
    } else {
        vdm_log(VDM_C_ENGINE, VDM_L_ERROR, "a Java callback threw");
    }
    (*env)->DeleteLocalRef(env, exc);
    return err;
}

static char *dup_or_null(const char *s)
{
    return s ? strdup(s) : NULL;
}

/* ======================================= Java objects ====================================== */

static jobject g_objs[VDM_OBJ_COUNT];
static pthread_mutex_t g_obj_lock = PTHREAD_MUTEX_INITIALIZER;

static void set_obj(JNIEnv *env, int which, jobject obj)
{
    jobject ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL, old;

    pthread_mutex_lock(&g_obj_lock);
    old = g_objs[which];
    g_objs[which] = ref;
    pthread_mutex_unlock(&g_obj_lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

jobject vdm_obj(int which)
{
    jobject obj;

    pthread_mutex_lock(&g_obj_lock);
    obj = g_objs[which];
    pthread_mutex_unlock(&g_obj_lock);
    return obj;
}

static volatile int g_handlers[VDM_H_COUNT];

int vdm_handler_registered(int which)
{
    return g_handlers[which];
}

/* ========================================= Logging ========================================= */

static const char *const g_component_names[] = {
    "ENGINE", "TREE", "CONFIG", "SESSION", "MMI", "PL", "COMM", "FUMO", "SCOMO", "DDL"
};
static volatile int g_default_level = VDM_L_DEBUG;
static volatile int g_component_level[VDM_C_DDL + 1];   /* 0: the default level applies */
static jmethodID g_log_msg;

void vdm_log(int component, int level, const char *fmt, ...)
{
    int limit = g_component_level[component] ? g_component_level[component] : g_default_level;
    jobject logger = vdm_obj(VDM_OBJ_LOGGER);
    char text[1024];
    int n;
    va_list ap;
    JNIEnv *env;
    jstring s;

    if (level > limit || logger == NULL)
        return;
    n = snprintf(text, sizeof text, "%s: ", g_component_names[component]);
    va_start(ap, fmt);
    vsnprintf(text + n, sizeof text - n, fmt, ap);
    va_end(ap);
    env = vdm_env();
    s = (*env)->NewStringUTF(env, text);
    /* PLLoggerProxy.logMsg takes the level's position (1 for ERROR ... 5 for DEBUG), not its value */
    (*env)->CallVoidMethod(env, logger, g_log_msg, level == VDM_L_ERROR ? 1 : level - 1, s);
    (*env)->ExceptionClear(env);   /* a failing logger is not logged */
    (*env)->DeleteLocalRef(env, s);
}

/* ======================================== Settings ========================================= */

struct setting {
    char *name;
    char *value;
    struct setting *next;
};
static struct setting *g_settings;
static pthread_mutex_t g_cfg_lock = PTHREAD_MUTEX_INITIALIZER;

static struct setting *cfg_find(const char *name)
{
    struct setting *s;

    for (s = g_settings; s; s = s->next)
        if (strcmp(s->name, name) == 0)
            return s;
    return NULL;
}

static void cfg_set(const char *name, const char *value)
{
    struct setting *s;

    pthread_mutex_lock(&g_cfg_lock);
    s = cfg_find(name);
    if (s == NULL) {
        s = calloc(1, sizeof *s);
        s->name = strdup(name);
        s->next = g_settings;
        g_settings = s;
    }
    free(s->value);
    s->value = dup_or_null(value);
    pthread_mutex_unlock(&g_cfg_lock);
    vdm_log(VDM_C_CONFIG, VDM_L_DEBUG, "%s = %s", name, value ? value : "(null)");
}

static void cfg_set_int(const char *name, int value)
{
    char text[16];

    snprintf(text, sizeof text, "%d", value);
    cfg_set(name, text);
}

static void cfg_set_j(JNIEnv *env, const char *name, jstring value)
{
    char *v = vdm_strdup_j(env, value);

    cfg_set(name, v);
    free(v);
}

static void cfg_clear(void)
{
    pthread_mutex_lock(&g_cfg_lock);
    while (g_settings) {
        struct setting *s = g_settings;
        g_settings = s->next;
        free(s->name);
        free(s->value);
        free(s);
    }
    pthread_mutex_unlock(&g_cfg_lock);
}

const char *vdm_cfg_str(const char *name)
{
    struct setting *s;

    pthread_mutex_lock(&g_cfg_lock);
    s = cfg_find(name);
    pthread_mutex_unlock(&g_cfg_lock);
    return s ? s->value : NULL;
}

int vdm_cfg_int(const char *name, int dflt)
{
    const char *v = vdm_cfg_str(name);

    return v ? atoi(v) : dflt;
}

int vdm_cfg_bool(const char *name, int dflt)
{
    return vdm_cfg_int(name, dflt) != 0;
}

static jstring cfg_jstring(JNIEnv *env, const char *name)
{
    const char *v = vdm_cfg_str(name);

    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

#define CONFIG(name) Java_com_renbevex_vdm_ConfigProxy_##name

#define CFG_INT(Name, dflt) \
    JNIEXPORT void JNICALL CONFIG(set##Name)(JNIEnv *env, jobject thiz, jint v) { cfg_set_int(#Name, v); } \
    JNIEXPORT jint JNICALL CONFIG(get##Name)(JNIEnv *env, jobject thiz) { return vdm_cfg_int(#Name, dflt); }
#define CFG_BOOL(Name) \
    JNIEXPORT void JNICALL CONFIG(set##Name)(JNIEnv *env, jobject thiz, jboolean v) { cfg_set_int(#Name, v); } \
    JNIEXPORT jboolean JNICALL CONFIG(get##Name)(JNIEnv *env, jobject thiz) { return vdm_cfg_bool(#Name, 0); }
#define CFG_BOOL_SET(Name) \
    JNIEXPORT void JNICALL CONFIG(set##Name)(JNIEnv *env, jobject thiz, jboolean v) { cfg_set_int(#Name, v); }
#define CFG_STR(Name) \
    JNIEXPORT void JNICALL CONFIG(set##Name)(JNIEnv *env, jobject thiz, jstring v) { cfg_set_j(env, #Name, v); } \
    JNIEXPORT jstring JNICALL CONFIG(get##Name)(JNIEnv *env, jobject thiz) { return cfg_jstring(env, #Name); }
/* level (HttpAuthLevel ordinal) under Name, the credentials under Name.username, Name.password */
#define CFG_AUTH(Name) \
    JNIEXPORT void JNICALL CONFIG(set##Name)(JNIEnv *env, jobject thiz, jint level, jstring user, jstring pass) \
    { cfg_set_int(#Name, level); cfg_set_j(env, #Name ".username", user); cfg_set_j(env, #Name ".password", pass); }

CFG_INT(MaxMsgSize, 16384)
CFG_INT(MaxObjSize, 65536)
CFG_INT(MaxNetRetries, 3)
CFG_BOOL(DMAccSingle)
CFG_BOOL(AllowBootstrapOverwriteAccount)
CFG_BOOL(SwapCpPeers)
CFG_BOOL(InstallNotifySuccessOnly)
CFG_BOOL(202statusCodeNotSupportedByServer)
CFG_BOOL(EncodeWBXMLMsg)
CFG_BOOL(IfRangeInsteadOfIfMatch)
CFG_BOOL(AbortIfClientCommandFailed)
CFG_BOOL(IsClientNoncePerMessage)
CFG_BOOL(IsServerNoncePerMessage)
CFG_BOOL(B64EncodeBinDataOverWBXML)
CFG_BOOL(IsOMADLAbsoluteURL)
CFG_BOOL(AllowChallengeWithPkg1)
CFG_BOOL(SessionIDAsDec)
CFG_BOOL(DDVersionCheck)
CFG_BOOL(DDCaseSensitive)
CFG_BOOL(TndsEnabled)
CFG_BOOL_SET(IsDMAccNameOptional)
CFG_STR(DlUserAgentName)
CFG_STR(DmUserAgentName)
CFG_STR(DlProxy)
CFG_STR(DmProxy)
CFG_AUTH(DmHttpAuthentication)
CFG_AUTH(DlHttpAuthentication)
CFG_AUTH(DmProxyAuthentication)
CFG_AUTH(DlProxyAuthentication)

JNIEXPORT void JNICALL CONFIG(setIgnoreMissingETag)(JNIEnv *env, jobject thiz)
{
    cfg_set_int("IgnoreMissingETag", 1);
}

JNIEXPORT void JNICALL CONFIG(setUseVzwTreeStructure)(JNIEnv *env, jobject thiz)
{
    cfg_set_int("UseVzwTreeStructure", 1);
}

JNIEXPORT jboolean JNICALL CONFIG(getUseVzwTreeStructure)(JNIEnv *env, jobject thiz)
{
    return vdm_cfg_bool("UseVzwTreeStructure", 0);
}

JNIEXPORT jboolean JNICALL CONFIG(setNotificationVerificationMode)(JNIEnv *env, jobject thiz, jint mode)
{
    cfg_set_int("NotificationVerificationMode", mode);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL CONFIG(getNotificationVerificationMode)(JNIEnv *env, jobject thiz)
{
    return vdm_cfg_int("NotificationVerificationMode", 0);
}

/* the DmVersion ordinal under DmAccConfiguration (default DM_1_2), then dm12root and
 * UpdateInactiveDMAccount */
JNIEXPORT void JNICALL CONFIG(setDmAccConfiguration)(JNIEnv *env, jobject thiz, jint version,
                                                     jstring root, jboolean update)
{
    cfg_set_int("DmAccConfiguration", version);
    cfg_set_j(env, "dm12root", root);
    cfg_set_int("UpdateInactiveDMAccount", update);
}

JNIEXPORT jint JNICALL CONFIG(getDmAccConfiguration)(JNIEnv *env, jobject thiz, jobject config)
{
    jclass cls = (*env)->GetObjectClass(env, config);
    const char *root = vdm_cfg_str("dm12root");
    jstring s = (*env)->NewStringUTF(env, root ? root : "./DMAcc");

    (*env)->SetObjectField(env, config, (*env)->GetFieldID(env, cls, "dm12root", "Ljava/lang/String;"), s);
    (*env)->SetBooleanField(env, config, (*env)->GetFieldID(env, cls, "updateInactiveDMAccount", "Z"),
                            vdm_cfg_bool("UpdateInactiveDMAccount", 0));
    return vdm_cfg_int("DmAccConfiguration", 2);
}

JNIEXPORT void JNICALL CONFIG(setIsUsingWedmServer)(JNIEnv *env, jobject thiz, jboolean using,
                                                    jstring placeHolder)
{
    cfg_set_int("IsUsingWedmServer", using);
    cfg_set_j(env, "IsUsingWedmServer.placeHolder", placeHolder);
}

JNIEXPORT void JNICALL CONFIG(setIBool)(JNIEnv *env, jobject thiz, jstring key, jboolean value)
{
    char *k = vdm_strdup_j(env, key);

    if (k == NULL) {
        vdm_throw(env, VDM_ERR_INVALID_INPUT_PARAM);
        return;
    }
    cfg_set_int(k, value);
    free(k);
}

JNIEXPORT jboolean JNICALL CONFIG(setValue)(JNIEnv *env, jobject thiz, jstring path, jstring value)
{
    char *p = vdm_strdup_j(env, path);

    if (p == NULL) {
        vdm_throw(env, VDM_ERR_INVALID_INPUT_PARAM);
        return JNI_FALSE;
    }
    cfg_set_j(env, p, value);
    free(p);
    return JNI_TRUE;
}

/* ========================================= DM tree ========================================= */

typedef struct node {
    char *name;
    char *format;            /* "node" for an interior node; "chr", "int", "bool", "bin", ... */
    char *type;              /* MIME type, may be NULL */
    char *title;             /* may be NULL */
    char *acl;               /* may be NULL: the parent's applies */
    char *value;             /* NUL-terminated after len bytes */
    int len;
    struct node *parent, *child, *next;
} node_t;

/* Handlers by kind; exact ones serve their node, subtree ones the node and all below it. */
enum { H_IO, H_IO_SUB, H_EXEC, H_DEL, H_DEL_SUB, H_ADD, H_ADD_SUB };
typedef struct handler {
    char *uri;
    int kind;
    jlong id;
    struct handler *next;
} handler_t;

static pthread_mutex_t g_tree_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static node_t *g_root;
static handler_t *g_tree_handlers;
static volatile int g_notify[VDM_N_REPLACE + 1];
static __thread const char *t_external_uri;   /* the node a handler is serving on this thread */
static jmethodID g_on_read, g_on_write, g_on_exec, g_on_deleted, g_on_added;

#define LOCK() pthread_mutex_lock(&g_tree_lock)
#define UNLOCK() pthread_mutex_unlock(&g_tree_lock)

/* "./A/B", "A/B/" and "./A/B" all give "./A/B"; "." and "./" give "."; NULL for NULL */
static char *canon(const char *uri)
{
    size_t n;
    char *u;

    if (uri == NULL)
        return NULL;
    if (strcmp(uri, ".") == 0 || strcmp(uri, "./") == 0)
        return strdup(".");
    if (strncmp(uri, "./", 2) == 0)
        uri += 2;
    n = strlen(uri);
    while (n > 0 && uri[n - 1] == '/')
        n--;
    u = malloc(n + 3);
    memcpy(u, "./", 2);
    memcpy(u + 2, uri, n);
    u[n + 2] = 0;
    return u;
}

static node_t *node_new(node_t *parent, const char *name, const char *format)
{
    node_t *n = calloc(1, sizeof *n);

    n->name = strdup(name);
    n->format = strdup(format);
    n->value = strdup("");
    n->parent = parent;
    if (parent) {
        node_t **p = &parent->child;
        while (*p)
            p = &(*p)->next;
        *p = n;
    }
    return n;
}

static void node_free(node_t *n)
{
    while (n->child) {
        node_t *c = n->child;
        n->child = c->next;
        node_free(c);
    }
    free(n->name);
    free(n->format);
    free(n->type);
    free(n->title);
    free(n->acl);
    free(n->value);
    free(n);
}

static void node_unlink(node_t *n)
{
    node_t **p = &n->parent->child;

    while (*p != n)
        p = &(*p)->next;
    *p = n->next;
    n->next = NULL;
}

static int is_interior(const node_t *n)
{
    return strcmp(n->format, "node") == 0;
}

static node_t *root(void)
{
    if (g_root == NULL)
        g_root = node_new(NULL, ".", "node");
    return g_root;
}

/* the node at a canonical uri, NULL when missing */
static node_t *find(const char *u)
{
    node_t *n = root();
    const char *p = u + 1;

    while (n && *p == '/') {
        const char *seg = p + 1, *end = strchr(seg, '/');
        size_t len = end ? (size_t)(end - seg) : strlen(seg);
        node_t *c;

        for (c = n->child; c; c = c->next)
            if (strlen(c->name) == len && strncmp(c->name, seg, len) == 0)
                break;
        n = c;
        p = seg + len;
    }
    return n;
}

/* the parent node of a canonical uri (NULL when missing) and the last segment's name */
static node_t *find_parent(const char *u, const char **name)
{
    char *slash = strrchr(u, '/'), *pu;
    node_t *parent;

    *name = slash + 1;
    pu = strndup(u, slash - u);
    parent = find(pu);
    free(pu);
    return parent;
}

static void node_set_value(node_t *n, const char *format, const char *value, int len)
{
    free(n->value);
    n->value = malloc(len + 1);
    if (len)
        memcpy(n->value, value, len);
    n->value[len] = 0;
    n->len = len;
    if (format) {
        free(n->format);
        n->format = strdup(format);
    }
}

/* "./A/B" covers "./A/B" and "./A/B/..." ("." covers all) */
static int covers(const char *h, const char *u)
{
    size_t n = strlen(h);

    if (strcmp(h, ".") == 0)
        return 1;
    return strncmp(h, u, n) == 0 && (u[n] == 0 || u[n] == '/');
}

/* the id of the handler serving u: an exact one of kind exact, else the nearest subtree one of
 * kind sub (-1 for no subtree kind); 0 when none */
static jlong handler_for(const char *u, int exact, int sub)
{
    handler_t *h;
    jlong id = 0;
    size_t best = 0;

    for (h = g_tree_handlers; h; h = h->next) {
        if (h->kind == exact && strcmp(h->uri, u) == 0)
            return h->id;
        if (h->kind == sub && covers(h->uri, u) && strlen(h->uri) + 1 > best) {
            best = strlen(h->uri) + 1;
            id = h->id;
        }
    }
    return id;
}

static int handler_set(JNIEnv *env, int kind, jstring uri, jlong id)
{
    char *raw = vdm_strdup_j(env, uri), *u = canon(raw);
    handler_t **p, *h;

    free(raw);
    if (u == NULL)
        return VDM_ERR_INVALID_INPUT_PARAM;
    LOCK();
    for (p = &g_tree_handlers; *p; p = &(*p)->next)
        if ((*p)->kind == kind && strcmp((*p)->uri, u) == 0)
            break;
    if (*p && id == 0) {
        h = *p;
        *p = h->next;
        free(h->uri);
        free(h);
    } else if (*p) {
        (*p)->id = id;
    } else if (id != 0) {
        h = calloc(1, sizeof *h);
        h->uri = strdup(u);
        h->kind = kind;
        h->id = id;
        h->next = g_tree_handlers;
        g_tree_handlers = h;
    }
    UNLOCK();
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "handler %d on %s: id %lld", kind, u, (long long)id);
    free(u);
    return VDM_ERR_OK;
}

static jbyteArray new_bytes(JNIEnv *env, const char *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);

    if (len)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    return a;
}

/* ---- handler calls (the tree is not locked during them) ---- */

static int call_read(jlong id, const char *u, char **value, int *len)
{
    JNIEnv *env = vdm_env();
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    jbyteArray buf;
    jintArray count;
    const char *outer = t_external_uri;
    int err = 0, size = 0, n;
    char *out = malloc(1);

    if (tree == NULL) {
        free(out);
        return VDM_ERR_BAD_STATE;
    }
    buf = (*env)->NewByteArray(env, 1024);
    count = (*env)->NewIntArray(env, 1);
    t_external_uri = u;
    for (;;) {
        n = 0;
        (*env)->SetIntArrayRegion(env, count, 0, 1, &n);
        err = (*env)->CallIntMethod(env, tree, g_on_read, id, buf, size, count);
        err = vdm_callback_error(env) ? VDM_ERR_UNSPECIFIC : err;
        (*env)->GetIntArrayRegion(env, count, 0, 1, &n);
        if (err || n <= 0) {
            err = err ? err : n < 0 ? VDM_ERR_UNSPECIFIC : 0;
            break;
        }
        n = n > 1024 ? 1024 : n;
        out = realloc(out, size + n + 1);
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)out + size);
        size += n;
    }
    t_external_uri = outer;
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, count);
    out[size] = 0;
    if (err) {
        free(out);
        return err;
    }
    *value = out;
    *len = size;
    return 0;
}

static int call_write(jlong id, const char *u, const char *value, int len)
{
    JNIEnv *env = vdm_env();
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    const char *outer = t_external_uri;
    jbyteArray buf;
    int err;

    if (tree == NULL)
        return VDM_ERR_BAD_STATE;
    buf = new_bytes(env, value, len);
    t_external_uri = u;
    err = (*env)->CallIntMethod(env, tree, g_on_write, id, buf, 0, len);
    t_external_uri = outer;
    err = vdm_callback_error(env) ? VDM_ERR_UNSPECIFIC : err;
    (*env)->DeleteLocalRef(env, buf);
    return err;
}

/* NodeAddHandler.add(path bytes, path length, node type, format, node name, SINGLE_NODE): a
 * negative result is an error (its negation), as is a VdmException */
static int call_add(jlong id, const char *u, int kind, const char *format)
{
    JNIEnv *env = vdm_env();
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    const char *outer = t_external_uri;
    jbyteArray path;
    jstring fmt, name;
    int res, err;

    if (tree == NULL)
        return VDM_ERR_BAD_STATE;
    path = new_bytes(env, u, strlen(u));
    fmt = (*env)->NewStringUTF(env, format);
    name = (*env)->NewStringUTF(env, strrchr(u, '/') + 1);
    t_external_uri = u;
    res = (*env)->CallIntMethod(env, tree, g_on_added, id, path, (jint)strlen(u), kind, fmt, name, 0);
    t_external_uri = outer;
    err = vdm_callback_error(env);
    (*env)->DeleteLocalRef(env, path);
    (*env)->DeleteLocalRef(env, fmt);
    (*env)->DeleteLocalRef(env, name);
    return err ? err : res < 0 ? -res : 0;
}

static int call_deleted(jlong id, const char *u)
{
    JNIEnv *env = vdm_env();
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    const char *outer = t_external_uri;
    jstring path;
    int err;

    if (tree == NULL)
        return VDM_ERR_BAD_STATE;
    path = (*env)->NewStringUTF(env, u);
    t_external_uri = u;
    err = (*env)->CallIntMethod(env, tree, g_on_deleted, id, path);
    t_external_uri = outer;
    err = vdm_callback_error(env) ? VDM_ERR_UNSPECIFIC : err;
    (*env)->DeleteLocalRef(env, path);
    return err;
}

/* ---- tree operations on canonical uris ---- */

/* Adds a node whose parent exists; an add handler serving it is asked first. */
static int tree_add(const char *u, const char *format, const char *type, const char *title,
                    const char *value, int len)
{
    const char *name;
    node_t *parent, *n;
    jlong id;
    int err, interior = strcmp(format, "node") == 0;

    if (strcmp(u, ".") == 0)
        return VDM_ERR_NODE_ALREADY_EXISTS;
    LOCK();
    parent = find_parent(u, &name);
    err = find(u) ? VDM_ERR_NODE_ALREADY_EXISTS : parent == NULL ? VDM_ERR_NODE_MISSING
          : !is_interior(parent) ? VDM_ERR_NODE_FORMAT : 0;
    id = err ? 0 : handler_for(u, H_ADD, H_ADD_SUB);
    UNLOCK();
    if (err)
        return err;
    if (id && (err = call_add(id, u, interior ? VDM_NODE_INTERIOR : VDM_NODE_LEAF, format)) != 0)
        return err;
    LOCK();
    parent = find_parent(u, &name);
    if (find(u) == NULL && parent) {   /* the add handler may have added it already */
        n = node_new(parent, name, format);
        node_set_value(n, NULL, value, len);
        n->type = dup_or_null(type);
        n->title = dup_or_null(title);
    }
    UNLOCK();
    if (parent == NULL)
        return VDM_ERR_NODE_MISSING;
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "added %s (%s)", u, format);
    return 0;
}

/* Reads a leaf: through its I/O handler, else its value; a missing one an add handler serves is
 * added (empty) first. *format (may be NULL) gets the node's format, NULL when it isn't known. */
static int tree_read(const char *u, char **value, int *len, char **format)
{
    node_t *n;
    jlong id, add = 0;
    int err = 0;

    LOCK();
    n = find(u);
    id = handler_for(u, H_IO, H_IO_SUB);
    if (format)
        *format = n ? strdup(n->format) : NULL;
    if (n && is_interior(n))
        err = VDM_ERR_NODE_FORMAT;
    else if (id == 0 && n) {
        *value = malloc(n->len + 1);
        memcpy(*value, n->value, n->len + 1);
        *len = n->len;
    } else if (id == 0 && (add = handler_for(u, H_ADD, H_ADD_SUB)) == 0)
        err = VDM_ERR_NODE_MISSING;
    UNLOCK();
    if (err == 0 && id)
        err = call_read(id, u, value, len);
    else if (err == 0 && add && (err = tree_add(u, "chr", NULL, NULL, "", 0)) == 0) {
        *value = strdup("");
        *len = 0;
        if (format)
            *format = strdup("chr");
    }
    if (err && format) {
        free(*format);
        *format = NULL;
    }
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "get %s: %d", u, err);
    return err;
}

/* Writes a leaf (format NULL: keeps the node's): through its I/O handler, else into the tree; a
 * missing one an add handler serves is added. */
static int tree_write(const char *u, const char *format, const char *value, int len)
{
    node_t *n;
    jlong id;
    int err = 0, add = 0;

    LOCK();
    n = find(u);
    id = handler_for(u, H_IO, H_IO_SUB);
    if (n && is_interior(n))
        err = VDM_ERR_NODE_FORMAT;
    else if (n && id && format) {
        free(n->format);
        n->format = strdup(format);
    } else if (n && id == 0)
        node_set_value(n, format, value, len);
    else if (id == 0 && handler_for(u, H_ADD, H_ADD_SUB))
        add = 1;
    else if (id == 0)
        err = VDM_ERR_NODE_MISSING;
    UNLOCK();
    if (err == 0 && id)
        err = call_write(id, u, value, len);
    else if (add)
        err = tree_add(u, format ? format : "chr", NULL, NULL, value, len);
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "replace %s: %d", u, err);
    return err;
}

struct deletion {
    char *uri;
    jlong id;
};

/* the delete handlers serving n and the nodes below it, deepest first */
static void collect_deletions(node_t *n, const char *u, struct deletion **list, int *count)
{
    node_t *c;
    jlong id;

    for (c = n->child; c; c = c->next) {
        char *cu = malloc(strlen(u) + strlen(c->name) + 2);
        sprintf(cu, "%s/%s", u, c->name);
        collect_deletions(c, cu, list, count);
        free(cu);
    }
    if ((id = handler_for(u, H_DEL, H_DEL_SUB)) != 0) {
        *list = realloc(*list, (*count + 1) * sizeof **list);
        (*list)[*count].uri = strdup(u);
        (*list)[(*count)++].id = id;
    }
}

/* Deletes a node and all below it, after every delete handler serving them agreed. */
static int tree_delete(const char *u)
{
    struct deletion *list = NULL;
    int count = 0, err = 0, i;
    node_t *n;

    if (strcmp(u, ".") == 0)
        return VDM_ERR_INVALID_INPUT_PARAM;
    LOCK();
    n = find(u);
    if (n)
        collect_deletions(n, u, &list, &count);
    UNLOCK();
    if (n == NULL)
        return VDM_ERR_NODE_MISSING;
    for (i = 0; i < count; i++) {
        if (err == 0)
            err = call_deleted(list[i].id, list[i].uri);
        free(list[i].uri);
    }
    free(list);
    if (err)
        return err;
    LOCK();
    if ((n = find(u)) != NULL) {
        node_unlink(n);
        node_free(n);
    }
    UNLOCK();
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "deleted %s", u);
    return 0;
}

/* ---- the C interface (vdm_stub.h) ---- */

int vdm_tree_type(const char *uri)
{
    char *u = canon(uri);
    node_t *n;
    int type;

    if (u == NULL)
        return VDM_NODE_NONE;
    LOCK();
    n = find(u);
    type = n == NULL ? VDM_NODE_NONE : is_interior(n) ? VDM_NODE_INTERIOR : VDM_NODE_LEAF;
    UNLOCK();
    free(u);
    return type;
}

/* *format gets a malloc'd copy (NULL when not known) */
int vdm_tree_get(const char *uri, char **value, int *len, char **format)
{
    char *u = canon(uri);
    int err = u ? tree_read(u, value, len, format) : VDM_ERR_INVALID_INPUT_PARAM;

    free(u);
    return err;
}

int vdm_tree_replace(const char *uri, const char *value, int len)
{
    char *u = canon(uri);
    int err = u ? tree_write(u, NULL, value, len) : VDM_ERR_INVALID_INPUT_PARAM;

    free(u);
    return err;
}

int vdm_tree_add_leaf(const char *uri, const char *format, const char *value, int len)
{
    char *u = canon(uri);
    int err = u ? tree_add(u, format ? format : "chr", NULL, NULL, value, len) : VDM_ERR_INVALID_INPUT_PARAM;

    free(u);
    return err;
}

int vdm_tree_add_interior(const char *uri)
{
    char *u = canon(uri);
    int err = u ? tree_add(u, "node", NULL, NULL, "", 0) : VDM_ERR_INVALID_INPUT_PARAM;

    free(u);
    return err;
}

int vdm_tree_delete(const char *uri)
{
    char *u = canon(uri);
    int err = u ? tree_delete(u) : VDM_ERR_INVALID_INPUT_PARAM;

    free(u);
    return err;
}

int vdm_tree_children(const char *uri, char ***names, int *count)
{
    char *u = canon(uri);
    node_t *n, *c;
    int err = 0, i = 0;

    if (u == NULL)
        return VDM_ERR_INVALID_INPUT_PARAM;
    LOCK();
    n = find(u);
    if (n == NULL)
        err = VDM_ERR_NODE_MISSING;
    else if (!is_interior(n))
        err = VDM_ERR_NODE_FORMAT;
    else {
        for (c = n->child; c; c = c->next)
            i++;
        *names = malloc((i + 1) * sizeof **names);
        *count = i;
        for (i = 0, c = n->child; c; c = c->next)
            (*names)[i++] = strdup(c->name);
    }
    UNLOCK();
    free(u);
    return err;
}

int vdm_tree_exec_handler(const char *uri, const char *correlator, int len, const char *path)
{
    char *u = canon(uri);
    JNIEnv *env = vdm_env();
    jobject tree = vdm_obj(VDM_OBJ_TREE);
    const char *outer = t_external_uri;
    jbyteArray corr;
    jstring jpath;
    jlong id;
    int err;

    if (u == NULL)
        return VDM_ERR_INVALID_INPUT_PARAM;
    LOCK();
    id = handler_for(u, H_EXEC, -1);
    UNLOCK();
    if (id == 0 || tree == NULL) {
        free(u);
        return -1;
    }
    corr = new_bytes(env, correlator, len);
    jpath = path ? (*env)->NewStringUTF(env, path) : NULL;
    t_external_uri = u;
    err = (*env)->CallIntMethod(env, tree, g_on_exec, id, corr, jpath);
    t_external_uri = outer;
    err = vdm_callback_error(env) ? VDM_ERR_UNSPECIFIC : err;
    (*env)->DeleteLocalRef(env, corr);
    if (jpath)
        (*env)->DeleteLocalRef(env, jpath);
    vdm_log(VDM_C_TREE, VDM_L_DEBUG, "exec %s: %d", u, err);
    free(u);
    return err;
}

int vdm_tree_notify_registered(int which)
{
    return g_notify[which];
}

/* ======================================== Engine state ===================================== */

static volatile int g_started, g_session_mode, g_ddl;

int vdm_is_started(void)
{
    return g_started;
}

int vdm_session_enable_mode(void)
{
    return g_session_mode;
}

/* ======================================= Persistence ======================================= */

/* The tree as kept in PLStorage's DMTREE item: the line "VDMTREE 1", then every node (the root
 * first, parents before children) as a line of six lengths (-1 for an absent string) followed by
 * that many bytes of its uri, format, type, title, ACL and value. */
static const char g_magic[] = "VDMTREE 1\n";
static jmethodID g_st_open, g_st_read, g_st_write, g_st_close, g_encrypt, g_decrypt;

struct buf {
    char *data;
    int len;
};

static void buf_add(struct buf *b, const char *data, int len)
{
    b->data = realloc(b->data, b->len + len + 1);
    memcpy(b->data + b->len, data, len);
    b->len += len;
    b->data[b->len] = 0;
}

static int slen(const char *s)
{
    return s ? (int)strlen(s) : -1;
}

static void save_node(struct buf *b, node_t *n, const char *u)
{
    const char *f[5] = { u, n->format, n->type, n->title, n->acl };
    char line[96];
    node_t *c;
    int i;

    snprintf(line, sizeof line, "%d %d %d %d %d %d\n", slen(u), slen(n->format), slen(n->type),
             slen(n->title), slen(n->acl), n->len);
    buf_add(b, line, strlen(line));
    for (i = 0; i < 5; i++)
        if (f[i])
            buf_add(b, f[i], strlen(f[i]));
    buf_add(b, n->value, n->len);
    for (c = n->child; c; c = c->next) {
        char *cu = malloc(strlen(u) + strlen(c->name) + 2);
        sprintf(cu, "%s/%s", u, c->name);
        save_node(b, c, cu);
        free(cu);
    }
}

/* Puts the saved nodes into the tree (replacing the attributes of those already there). */
static int load_nodes(const char *p, const char *end)
{
    int err = 0, i;

    if (end - p < (int)sizeof g_magic - 1 || memcmp(p, g_magic, sizeof g_magic - 1) != 0)
        return VDM_ERR_STORAGE_READ;
    p += sizeof g_magic - 1;
    LOCK();
    while (p < end && err == 0) {
        const char *nl = memchr(p, '\n', end - p), *name;
        char *f[6] = { NULL };
        int l[6];
        node_t *n = NULL, *parent;

        if (nl == NULL || sscanf(p, "%d %d %d %d %d %d", &l[0], &l[1], &l[2], &l[3], &l[4], &l[5]) != 6) {
            err = VDM_ERR_STORAGE_READ;
            break;
        }
        p = nl + 1;
        for (i = 0; i < 6 && err == 0; i++) {
            if (l[i] > end - p)
                err = VDM_ERR_STORAGE_READ;
            else if (l[i] >= 0) {
                f[i] = malloc(l[i] + 1);
                memcpy(f[i], p, l[i]);
                f[i][l[i]] = 0;
                p += l[i];
            }
        }
        if (err == 0 && f[0] && f[1] && f[5] && (n = find(f[0])) == NULL) {
            parent = find_parent(f[0], &name);
            n = parent ? node_new(parent, name, f[1]) : NULL;
        }
        if (n == NULL) {
            err = VDM_ERR_STORAGE_READ;
            for (i = 0; i < 6; i++)
                free(f[i]);
            break;
        }
        free(n->format);
        free(n->type);
        free(n->title);
        free(n->acl);
        free(n->value);
        n->format = f[1];
        n->type = f[2];
        n->title = f[3];
        n->acl = f[4];
        n->value = f[5];
        n->len = l[5];
        free(f[0]);
    }
    UNLOCK();
    return err;
}

/* Passes data through VdmProxy.encrypt or decrypt (the registered CryptHandler) in place. */
static int crypt_data(int encrypt, struct buf *b)
{
    JNIEnv *env = vdm_env();
    jobject proxy = vdm_obj(VDM_OBJ_PROXY);
    jbyteArray src, dst;
    jintArray dst_len;
    jthrowable exc;
    int cap = b->len + 1024, err, n;

    if (proxy == NULL)
        return VDM_ERR_BAD_STATE;
    src = new_bytes(env, b->data, b->len);
    dst_len = (*env)->NewIntArray(env, 1);
    for (;;) {
        dst = (*env)->NewByteArray(env, cap);
        err = (*env)->CallIntMethod(env, proxy, encrypt ? g_encrypt : g_decrypt, src, dst, dst_len, JNI_TRUE);
        if ((exc = (*env)->ExceptionOccurred(env)) == NULL)
            break;
        (*env)->ExceptionClear(env);
        err = (*env)->IsInstanceOf(env, exc, g_overflow_cls) ? 0 : VDM_ERR_UNSPECIFIC;
        (*env)->DeleteLocalRef(env, exc);
        if (err)
            break;
        (*env)->DeleteLocalRef(env, dst);   /* the handler's output didn't fit: a larger one */
        cap *= 2;
    }
    if (err == 0) {
        (*env)->GetIntArrayRegion(env, dst_len, 0, 1, &n);
        b->data = realloc(b->data, n + 1);
        (*env)->GetByteArrayRegion(env, dst, 0, n, (jbyte *)b->data);
        b->data[n] = 0;
        b->len = n;
    }
    (*env)->DeleteLocalRef(env, src);
    (*env)->DeleteLocalRef(env, dst);
    (*env)->DeleteLocalRef(env, dst_len);
    return err;
}

/* writeToPersistentStorage: DMTREE opened for WRITE, written, closed */
static int tree_save(void)
{
    JNIEnv *env = vdm_env();
    jobject storage = vdm_obj(VDM_OBJ_STORAGE), fd;
    struct buf b = { NULL, 0 };
    jbyteArray data;
    int err = 0, cerr;

    if (storage == NULL)
        return VDM_ERR_BAD_STATE;
    buf_add(&b, g_magic, sizeof g_magic - 1);
    LOCK();
    save_node(&b, root(), ".");
    UNLOCK();
    if (vdm_handler_registered(VDM_H_CRYPT))
        err = crypt_data(1, &b);
    if (err == 0) {
        fd = (*env)->CallObjectMethod(env, storage, g_st_open, 0, 1);
        if (vdm_callback_error(env) || fd == NULL)
            err = VDM_ERR_STORAGE_WRITE;
        else {
            data = new_bytes(env, b.data, b.len);
            err = (*env)->CallIntMethod(env, storage, g_st_write, fd, data);
            cerr = (*env)->CallIntMethod(env, storage, g_st_close, fd, err == 0);
            err = vdm_callback_error(env) ? VDM_ERR_STORAGE_WRITE : err ? err : cerr;
            (*env)->DeleteLocalRef(env, data);
            (*env)->DeleteLocalRef(env, fd);
        }
    }
    vdm_log(VDM_C_TREE, VDM_L_INFO, "tree written (%d bytes): %d", b.len, err);
    free(b.data);
    return err;
}

/* start: DMTREE opened for READ, read, closed, decrypted and loaded; a missing item (open gives
 * null) loads nothing */
static int tree_load(void)
{
    JNIEnv *env = vdm_env();
    jobject storage = vdm_obj(VDM_OBJ_STORAGE), fd;
    struct buf b = { NULL, 0 };
    jbyteArray chunk;
    char part[4096];
    int err = 0, n;

    if (storage == NULL)
        return VDM_ERR_BAD_STATE;
    fd = (*env)->CallObjectMethod(env, storage, g_st_open, 0, 0);
    if (vdm_callback_error(env) || fd == NULL) {
        vdm_log(VDM_C_TREE, VDM_L_INFO, "no saved tree");
        return 0;
    }
    chunk = (*env)->NewByteArray(env, sizeof part);
    do {
        n = (*env)->CallIntMethod(env, storage, g_st_read, fd, chunk);
        if (vdm_callback_error(env) || n < 0)
            err = VDM_ERR_STORAGE_READ;
        else if (n > 0) {
            (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)part);
            buf_add(&b, part, n);
        }
    } while (err == 0 && n == (int)sizeof part);
    (*env)->CallIntMethod(env, storage, g_st_close, fd, JNI_FALSE);
    vdm_callback_error(env);
    (*env)->DeleteLocalRef(env, chunk);
    (*env)->DeleteLocalRef(env, fd);
    if (err == 0 && b.len && vdm_handler_registered(VDM_H_CRYPT))
        err = crypt_data(0, &b);
    if (err == 0 && b.len)
        err = load_nodes(b.data, b.data + b.len);
    vdm_log(VDM_C_TREE, VDM_L_INFO, "tree read (%d bytes): %d", b.len, err);
    free(b.data);
    return err;
}

/* ===================================== VdmTreeProxy ======================================== */

#define TREE(name) Java_com_renbevex_vdm_VdmTreeProxy_##name

JNIEXPORT void JNICALL TREE(initIDs)(JNIEnv *env, jclass cls)
{
    g_on_read = (*env)->GetMethodID(env, cls, "onReadNode", "(J[BI[I)I");
    g_on_write = (*env)->GetMethodID(env, cls, "onWriteNode", "(J[BII)I");
    g_on_exec = (*env)->GetMethodID(env, cls, "onExecuteNode", "(J[BLjava/lang/String;)I");
    g_on_deleted = (*env)->GetMethodID(env, cls, "onNodeDeleted", "(JLjava/lang/String;)I");
    g_on_added = (*env)->GetMethodID(env, cls, "onNodeAdded", "(J[BIILjava/lang/String;Ljava/lang/String;I)I");
}

JNIEXPORT void JNICALL TREE(initInstance)(JNIEnv *env, jobject thiz)
{
    set_obj(env, VDM_OBJ_TREE, thiz);
}

/* the handlers go with the Java object that registered them */
JNIEXPORT void JNICALL TREE(terminate)(JNIEnv *env, jobject thiz)
{
    LOCK();
    while (g_tree_handlers) {
        handler_t *h = g_tree_handlers;
        g_tree_handlers = h->next;
        free(h->uri);
        free(h);
    }
    g_notify[VDM_N_PRE_EXEC] = g_notify[VDM_N_REPLACE] = 0;
    UNLOCK();
    set_obj(env, VDM_OBJ_TREE, NULL);
}

/* Reads uri's value for a getter of format want (NULL: any leaf); throws on error. */
static int get_typed(JNIEnv *env, jstring uri, const char *want, char **value, int *len)
{
    char *raw = vdm_strdup_j(env, uri), *u = canon(raw), *format = NULL;
    int err = u ? tree_read(u, value, len, &format) : VDM_ERR_INVALID_INPUT_PARAM;

    if (err == 0 && want && format && strcmp(format, want) != 0) {
        err = VDM_ERR_NODE_FORMAT;
        free(*value);
    }
    free(raw);
    free(u);
    free(format);
    if (err)
        vdm_throw(env, err);
    return err;
}

/* Writes uri's value with its format; throws on error. */
static void put_typed(JNIEnv *env, jstring uri, const char *format, const char *value, int len)
{
    char *raw = vdm_strdup_j(env, uri), *u = canon(raw);
    int err = u ? tree_write(u, format, value, len) : VDM_ERR_INVALID_INPUT_PARAM;

    free(raw);
    free(u);
    if (err)
        vdm_throw(env, err);
}

JNIEXPORT jstring JNICALL TREE(getStringValue)(JNIEnv *env, jobject thiz, jstring uri)
{
    char *value;
    int len;
    jstring s;

    if (get_typed(env, uri, "chr", &value, &len))
        return NULL;
    s = (*env)->NewStringUTF(env, value);
    free(value);
    return s;
}

JNIEXPORT void JNICALL TREE(replaceStringValue)(JNIEnv *env, jobject thiz, jstring uri, jstring value)
{
    char *v = vdm_strdup_j(env, value);

    put_typed(env, uri, "chr", v ? v : "", v ? strlen(v) : 0);
    free(v);
}

JNIEXPORT jint JNICALL TREE(getIntValue)(JNIEnv *env, jobject thiz, jstring uri)
{
    char *value, *end;
    int len;
    long v;

    if (get_typed(env, uri, "int", &value, &len))
        return 0;
    v = strtol(value, &end, 10);
    if (len == 0 || *end)
        vdm_throw(env, VDM_ERR_NODE_FORMAT);
    free(value);
    return v;
}

JNIEXPORT void JNICALL TREE(replaceIntValue)(JNIEnv *env, jobject thiz, jstring uri, jint value)
{
    char text[16];

    snprintf(text, sizeof text, "%d", value);
    put_typed(env, uri, "int", text, strlen(text));
}

JNIEXPORT jboolean JNICALL TREE(getBoolValue)(JNIEnv *env, jobject thiz, jstring uri)
{
    char *value;
    int len, v;

    if (get_typed(env, uri, "bool", &value, &len))
        return JNI_FALSE;
    v = strcmp(value, "true") == 0;
    if (!v && strcmp(value, "false") != 0)
        vdm_throw(env, VDM_ERR_NODE_FORMAT);
    free(value);
    return v;
}

JNIEXPORT void JNICALL TREE(replaceBoolValue)(JNIEnv *env, jobject thiz, jstring uri, jboolean value)
{
    put_typed(env, uri, "bool", value ? "true" : "false", value ? 4 : 5);
}

/* the value's length; copied into buf when buf is given, BUFFER_OVERFLOW when it doesn't fit */
JNIEXPORT jint JNICALL TREE(getBinValue)(JNIEnv *env, jobject thiz, jstring uri, jbyteArray buf, jint size)
{
    char *value;
    int len;

    if (get_typed(env, uri, NULL, &value, &len))
        return 0;
    if (buf && len > size)
        vdm_throw(env, VDM_ERR_BUFFER_OVERFLOW);
    else if (buf && len)
        (*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *)value);
    free(value);
    return len;
}

JNIEXPORT void JNICALL TREE(replaceBinValue)(JNIEnv *env, jobject thiz, jstring uri, jbyteArray buf, jint size)
{
    char *value = malloc(size + 1);

    if (buf && size)
        (*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)value);
    put_typed(env, uri, "bin", value, buf ? size : 0);
    free(value);
}

/* Adds parent/name (name NULL: parent is the node). A leaf of a text/ MIME type (or none) is of
 * format chr, of any other bin. */
static int add_node(JNIEnv *env, jstring parent, jstring name, int interior, jstring mime,
                    jstring title, jbyteArray value, jint size)
{
    char *p = vdm_strdup_j(env, parent), *n = vdm_strdup_j(env, name), *raw = p, *u;
    char *m = vdm_strdup_j(env, mime), *t = vdm_strdup_j(env, title), *v = malloc(size + 1);
    const char *format = interior ? "node" : m == NULL || strncmp(m, "text/", 5) == 0 ? "chr" : "bin";
    int err;

    if (p && n) {
        raw = malloc(strlen(p) + strlen(n) + 2);
        sprintf(raw, "%s/%s", p, n);
    }
    u = canon(raw);
    if (value && size)
        (*env)->GetByteArrayRegion(env, value, 0, size, (jbyte *)v);
    err = u ? tree_add(u, format, m, t, v, value ? size : 0) : VDM_ERR_INVALID_INPUT_PARAM;
    if (raw != p)
        free(raw);
    free(p);
    free(n);
    free(m);
    free(t);
    free(v);
    free(u);
    return err;
}

JNIEXPORT jint JNICALL TREE(addLeafNode)(JNIEnv *env, jobject thiz, jstring uri, jstring mime,
                                        jstring title, jbyteArray value, jint size)
{
    return add_node(env, uri, NULL, 0, mime, title, value, size);
}

JNIEXPORT jint JNICALL TREE(addChildLeafNode)(JNIEnv *env, jobject thiz, jstring parent, jstring name,
                                             jstring mime, jstring title, jbyteArray value, jint size)
{
    return add_node(env, parent, name, 0, mime, title, value, size);
}

JNIEXPORT jint JNICALL TREE(addInteriorNode)(JNIEnv *env, jobject thiz, jstring uri, jstring title)
{
    return add_node(env, uri, NULL, 1, NULL, title, NULL, 0);
}

JNIEXPORT jint JNICALL TREE(addInteriorChildNode)(JNIEnv *env, jobject thiz, jstring parent,
                                                 jstring name, jstring title)
{
    return add_node(env, parent, name, 1, NULL, title, NULL, 0);
}

JNIEXPORT jint JNICALL TREE(deleteNode)(JNIEnv *env, jobject thiz, jstring uri)
{
    char *raw = vdm_strdup_j(env, uri);
    int err = vdm_tree_delete(raw);

    free(raw);
    return err;
}

/* the node that a handler called on this thread is serving; null outside a handler */
JNIEXPORT jstring JNICALL TREE(getExternalNodeUri)(JNIEnv *env, jobject thiz)
{
    return t_external_uri ? (*env)->NewStringUTF(env, t_external_uri) : NULL;
}

JNIEXPORT jint JNICALL TREE(_1registerNodeIoHandler)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_IO, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerSubTreeIoHandler)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_IO_SUB, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerExecute)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_EXEC, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerDelete)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_DEL, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerDeleteSubTree)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_DEL_SUB, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerAdd)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_ADD, uri, id);
}

JNIEXPORT jint JNICALL TREE(_1registerAddSubTree)(JNIEnv *env, jobject thiz, jstring uri, jlong id)
{
    return handler_set(env, H_ADD_SUB, uri, id);
}

JNIEXPORT void JNICALL TREE(_1registerPreExecNotify)(JNIEnv *env, jobject thiz)
{
    g_notify[VDM_N_PRE_EXEC] = 1;
}

JNIEXPORT void JNICALL TREE(_1registerReplaceNotify)(JNIEnv *env, jobject thiz)
{
    g_notify[VDM_N_REPLACE] = 1;
}

/* The node at uri, locked (unlocked and thrown NODE_MISSING when there is none). */
static node_t *lock_node(JNIEnv *env, jstring uri)
{
    char *raw = vdm_strdup_j(env, uri), *u = canon(raw);
    node_t *n = NULL;

    if (u) {
        LOCK();
        if ((n = find(u)) == NULL)
            UNLOCK();
    }
    if (n == NULL)
        vdm_throw(env, u ? VDM_ERR_NODE_MISSING : VDM_ERR_INVALID_INPUT_PARAM);
    free(raw);
    free(u);
    return n;
}

static jstring new_string(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* A node's ACL; a node without one has its parent's (the root's default is empty). */
static const char *acl_of(node_t *n)
{
    while (n->acl == NULL && n->parent)
        n = n->parent;
    return n->acl ? n->acl : "";
}

JNIEXPORT jstring JNICALL TREE(getACL)(JNIEnv *env, jobject thiz, jstring uri)
{
    node_t *n = lock_node(env, uri);
    jstring s;

    if (n == NULL)
        return NULL;
    s = (*env)->NewStringUTF(env, acl_of(n));
    UNLOCK();
    return s;
}

static void replace_str(char **field, JNIEnv *env, jstring value)
{
    free(*field);
    *field = vdm_strdup_j(env, value);
}

JNIEXPORT void JNICALL TREE(replaceACL)(JNIEnv *env, jobject thiz, jstring uri, jstring acl)
{
    node_t *n = lock_node(env, uri);

    if (n) {
        replace_str(&n->acl, env, acl);
        UNLOCK();
    }
}

/* ACL, Format, Name, Size (of a leaf), Title, Type */
JNIEXPORT jstring JNICALL TREE(getProperty)(JNIEnv *env, jobject thiz, jstring uri, jstring property)
{
    char *p = vdm_strdup_j(env, property), size[16];
    node_t *n = p ? lock_node(env, uri) : NULL;
    jstring s = NULL;
    int err = p ? 0 : VDM_ERR_INVALID_INPUT_PARAM;

    if (n) {
        snprintf(size, sizeof size, "%d", n->len);
        if (strcmp(p, "ACL") == 0)
            s = new_string(env, acl_of(n));
        else if (strcmp(p, "Format") == 0)
            s = new_string(env, n->format);
        else if (strcmp(p, "Name") == 0)
            s = new_string(env, n->name);
        else if (strcmp(p, "Size") == 0 && !is_interior(n))
            s = new_string(env, size);
        else if (strcmp(p, "Title") == 0)
            s = new_string(env, n->title);
        else if (strcmp(p, "Type") == 0)
            s = new_string(env, n->type);
        else
            err = strcmp(p, "Size") == 0 ? VDM_ERR_NODE_FORMAT : VDM_ERR_INVALID_INPUT_PARAM;
        UNLOCK();
    }
    if (err)
        vdm_throw(env, err);
    free(p);
    return s;
}

/* ACL, Title, Name (renames the node); the others can't be replaced */
JNIEXPORT void JNICALL TREE(replaceProperty)(JNIEnv *env, jobject thiz, jstring uri, jstring property,
                                            jstring value)
{
    char *p = vdm_strdup_j(env, property), *v = vdm_strdup_j(env, value);
    node_t *n = p ? lock_node(env, uri) : NULL, *c;
    int err = p ? 0 : VDM_ERR_INVALID_INPUT_PARAM;

    if (n) {
        if (strcmp(p, "ACL") == 0)
            replace_str(&n->acl, env, value);
        else if (strcmp(p, "Title") == 0)
            replace_str(&n->title, env, value);
        else if (strcmp(p, "Name") == 0 && n->parent && v && *v && strchr(v, '/') == NULL) {
            for (c = n->parent->child; c; c = c->next)
                if (strcmp(c->name, v) == 0)
                    err = VDM_ERR_NODE_ALREADY_EXISTS;
            if (err == 0)
                replace_str(&n->name, env, value);
        } else
            err = VDM_ERR_INVALID_INPUT_PARAM;
        UNLOCK();
    }
    if (err)
        vdm_throw(env, err);
    free(p);
    free(v);
}

JNIEXPORT jint JNICALL TREE(writeToPersistentStorage)(JNIEnv *env, jobject thiz)
{
    return tree_save();
}

/* ======================================== VdmProxy ========================================= */

#define PROXY(name) Java_com_renbevex_vdm_VdmProxy_##name

JNIEXPORT void JNICALL PROXY(initIDs)(JNIEnv *env, jclass cls)
{
    g_encrypt = (*env)->GetMethodID(env, cls, "encrypt", "([B[B[IZ)I");
    g_decrypt = (*env)->GetMethodID(env, cls, "decrypt", "([B[B[IZ)I");
}

JNIEXPORT jint JNICALL PROXY(_1create)(JNIEnv *env, jobject thiz, jobject thread)
{
    set_obj(env, VDM_OBJ_PROXY, thiz);
    set_obj(env, VDM_OBJ_THREAD, thread);
    vdm_log(VDM_C_ENGINE, VDM_L_NOTICE, "created");
    return 0;
}

/* Releases the engine: its sessions (session.c), tree, handlers, settings and log levels. */
JNIEXPORT void JNICALL PROXY(_1destroy)(JNIEnv *env, jobject thiz)
{
    int i;

    if (vdm_session_on_destroy)
        vdm_session_on_destroy();
    vdm_log(VDM_C_ENGINE, VDM_L_NOTICE, "destroyed");
    g_started = 0;
    LOCK();
    if (g_root)
        node_free(g_root);
    g_root = NULL;
    UNLOCK();
    for (i = 0; i < VDM_H_COUNT; i++)
        g_handlers[i] = 0;
    g_ddl = 0;
    g_session_mode = 0;
    cfg_clear();
    g_default_level = VDM_L_DEBUG;
    for (i = 0; i <= VDM_C_DDL; i++)
        g_component_level[i] = 0;
    set_obj(env, VDM_OBJ_PROXY, NULL);
    set_obj(env, VDM_OBJ_THREAD, NULL);
}

JNIEXPORT jstring JNICALL PROXY(getVersion)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "libvdmengine stand-in 1.0");
}

JNIEXPORT jint JNICALL PROXY(start)(JNIEnv *env, jobject thiz)
{
    int err = vdm_obj(VDM_OBJ_PROXY) && !g_started ? tree_load() : VDM_ERR_BAD_STATE;

    g_started = g_started || err == 0;
    vdm_log(VDM_C_ENGINE, err ? VDM_L_ERROR : VDM_L_NOTICE, "start: %d", err);
    return err;
}

JNIEXPORT void JNICALL PROXY(setDefaultLogLevel)(JNIEnv *env, jobject thiz, jint level)
{
    g_default_level = level;
}

JNIEXPORT void JNICALL PROXY(setComponentLogLevel)(JNIEnv *env, jobject thiz, jint component, jint level)
{
    if (component >= 0 && component <= VDM_C_DDL)
        g_component_level[component] = level;
}

JNIEXPORT jint JNICALL PROXY(getSessionEnableMode)(JNIEnv *env, jobject thiz)
{
    return g_session_mode;
}

JNIEXPORT jint JNICALL PROXY(_1setSessionEnableMode)(JNIEnv *env, jobject thiz, jint mode)
{
    if (mode < 0 || mode > 3)   /* VdmSessionEnableMode's ordinals */
        return VDM_ERR_INVALID_INPUT_PARAM;
    g_session_mode = mode;
    vdm_log(VDM_C_ENGINE, VDM_L_INFO, "session enable mode %d", mode);
    return 0;
}

static void set_handler(int which, jobject handler)
{
    g_handlers[which] = handler != NULL;
    vdm_log(VDM_C_ENGINE, VDM_L_DEBUG, "handler %d %s", which, handler ? "registered" : "removed");
}

JNIEXPORT void JNICALL PROXY(registerCP)(JNIEnv *env, jobject thiz)
{
    set_handler(VDM_H_CP, thiz);
}

JNIEXPORT void JNICALL PROXY(registerDownloadRetry)(JNIEnv *env, jobject thiz, jobject handler)
{
    set_handler(VDM_H_DL_RETRY, handler);
}

JNIEXPORT void JNICALL PROXY(registerConnectionRetryNotify)(JNIEnv *env, jobject thiz, jobject handler)
{
    set_handler(VDM_H_CONN_RETRY, handler);
}

JNIEXPORT void JNICALL PROXY(registerCrypt)(JNIEnv *env, jobject thiz, jobject handler)
{
    set_handler(VDM_H_CRYPT, handler);
}

JNIEXPORT void JNICALL PROXY(registerDLResumeCmpUrl)(JNIEnv *env, jobject thiz, jobject handler)
{
    set_handler(VDM_H_DL_RESUME_CMP_URL, handler);
}

/* ================================ The other proxies' objects =============================== */

/* initIDs with nothing to keep: session.c and download.c look their callbacks up */
#define NO_IDS(cls) \
    JNIEXPORT void JNICALL Java_com_renbevex_vdm_##cls##_initIDs(JNIEnv *env, jclass c) {}
#define KEEP(cls, init, term, which) \
    JNIEXPORT void JNICALL Java_com_renbevex_vdm_##cls##_##init(JNIEnv *env, jobject thiz) { set_obj(env, which, thiz); } \
    JNIEXPORT void JNICALL Java_com_renbevex_vdm_##cls##_##term(JNIEnv *env, jobject thiz) { set_obj(env, which, NULL); }

NO_IDS(MmiProxy)
KEEP(MmiProxy, initNative, destroy, VDM_OBJ_MMI)
KEEP(PLStorageProxy, initInstance, terminate, VDM_OBJ_STORAGE)
NO_IDS(PLRegistryProxy)
KEEP(PLRegistryProxy, initInstance, terminate, VDM_OBJ_REGISTRY)
NO_IDS(PLDlpkgProxy)
KEEP(PLDlpkgProxy, initInstance, terminate, VDM_OBJ_DLPKG)
NO_IDS(HttpHeadersNotifier)
KEEP(HttpHeadersNotifier, initInstance, terminate, VDM_OBJ_HEADERS)
NO_IDS(SessionStateNotifier)
KEEP(log_PLLoggerProxy, initInstance, terminate, VDM_OBJ_LOGGER)

JNIEXPORT void JNICALL Java_com_renbevex_vdm_PLStorageProxy_initIDs(JNIEnv *env, jclass cls)
{
    g_st_open = (*env)->GetMethodID(env, cls, "open", "(II)Lcom/renbevex/vdm/PLFile;");
    g_st_read = (*env)->GetMethodID(env, cls, "read", "(Lcom/renbevex/vdm/PLFile;[B)I");
    g_st_write = (*env)->GetMethodID(env, cls, "write", "(Lcom/renbevex/vdm/PLFile;[B)I");
    g_st_close = (*env)->GetMethodID(env, cls, "close", "(Lcom/renbevex/vdm/PLFile;Z)I");
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_log_PLLoggerProxy_initIDs(JNIEnv *env, jclass cls)
{
    g_log_msg = (*env)->GetMethodID(env, cls, "logMsg", "(ILjava/lang/String;)V");
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_SessionStateNotifier_initInstance(JNIEnv *env, jobject thiz)
{
    set_obj(env, VDM_OBJ_SSN, thiz);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_SessionStateNotifier_terminate(JNIEnv *env, jobject thiz)
{
    if (vdm_session_on_notifier_terminate)
        vdm_session_on_notifier_terminate();
    set_obj(env, VDM_OBJ_SSN, NULL);
}

/* logging runs (this is no release build) */
JNIEXPORT jboolean JNICALL Java_com_renbevex_vdm_log_VdmLog_isRls(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* ============================== Device description library ================================ */

/* registers the library with the engine: one at a time, and only while an engine exists */
JNIEXPORT jint JNICALL Java_com_renbevex_vdm_ddl_VdmDdlProxy_create(JNIEnv *env, jobject thiz)
{
    int err = vdm_obj(VDM_OBJ_PROXY) == NULL || g_ddl ? VDM_ERR_BAD_STATE : 0;

    g_ddl = g_ddl || err == 0;
    vdm_log(VDM_C_DDL, err ? VDM_L_ERROR : VDM_L_INFO, "create: %d", err);
    return err;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_ddl_VdmDdlProxy_destroy(JNIEnv *env, jobject thiz)
{
    g_ddl = 0;
    vdm_log(VDM_C_DDL, VDM_L_INFO, "destroyed");
}
