/*
 * Stand-in for the native vDM SCOMO plug-in (libvdmscomo); not the real engine. It keeps the
 * SCOMO subtree in libvdmengine's DM tree, deployment packages (DPs) under <root>/Download and
 * deployed components (DCs) under <root>/Inventory/Deployed, and runs their operations through
 * the Java handlers that VdmScomoProxy, VdmScomoDpProxy and VdmScomoDcProxy call back:
 *
 * - a server ADD of <root>/Download/<name> calls newDpAdded(name), after adding the package's
 *   child nodes when AutoAddDPChildNodes is on;
 * - a server EXEC of <root>/Download/<name>/Operations/<op> or of
 *   <root>/Inventory/Deployed/<name>/Operations/<op> records the request, which
 *   querySessionActions reports (bits 1, 2, 4 for dp_ops, 8, 16, 32 for dc_ops); the
 *   application then carries it out;
 * - DP download (resumeDLSession): confirmDownload, then vdm_download in a DL session;
 *   DP install (executeInstall): confirmInstall, then executeInstall(path, isActive);
 *   DC remove/activate/deactivate: onConfirm..., then onExecute...;
 *   a ScomoOperationResult with a code ends the operation by that code, one without leaves it
 *   STARTED until the DP's report (triggerReportSession) or the DC's setDeploymentResult; a code
 *   of 1200 installs the component, removes it, or sets its State (20 active, 10 inactive).
 * DP handles (long) and DC handles (int) are numbers from one counter, never reused.
 */
#include "vdm_stub.h"

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCOMO_SUCCESS 1200
#define DEFAULT_ALERT "org.openmobilealliance.softwarecomponent.OperationComplete"

/* operations; a DC's status is op * 3 + phase (VdmScomoDc.deployStatus), a DP's the phase alone
 * (VdmScomoDp.InstallStatus) */
enum { OP_REMOVE, OP_ACTIVATE, OP_DEACTIVATE, OP_INSTALL };
enum { PH_DONE, PH_POSTPONED, PH_STARTED };

/* the one SCOMO instance (VdmScomo is a singleton) */
static struct {
    char *root;             /* NULL while there is none */
    jobject proxy;          /* VdmScomoProxy */
    int auto_add;
    char *alert_type;
    int actions;            /* the operations the server executed since the last query */
} scomo;

/* a DP or DC handle */
struct obj {
    long handle;
    int is_dc;
    char *name;
    jobject proxy;          /* the VdmScomoDpProxy or VdmScomoDcProxy that made it */
    int op;
    int status;             /* -1 before the first operation */
    int result;             /* the DC's result to report, 0 while there is none */
    int active;             /* DP: the state its component gets; 0 after DownloadInstallInactive */
    char *path;             /* DP: the delivery package once downloaded */
    char *correlator;       /* of the server's last EXEC of its operations */
    struct obj *next;
};

static struct obj *objs;
static long last_handle;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID m_new_dp_added, m_confirm_download, m_confirm_install, m_execute_install;
static jmethodID m_dc_confirm[3], m_dc_execute[3];
static jfieldID f_result, f_sync;

static const char *const dp_leaves[] = { "PkgID", "Name", "PkgURL", "Description", "EnvType", "Type",
                                         "InstallParams" };
static const char *const dp_ops[] = { "Download", "DownloadInstall", "DownloadInstallInactive" };
static const char *const dc_leaves[] = { "ID", "Name", "PkgID", "Version", "Description", "EnvType" };
static const char *const dc_ops[] = { "Remove", "Activate", "Deactivate" };

/* ---- helpers ---- */

static char *join(const char *a, const char *b, const char *c)
{
    char *s = malloc(strlen(a) + strlen(b) + strlen(c) + 3);

    sprintf(s, "%s/%s%s%s", a, b, *c ? "/" : "", c);
    return s;
}

/* <root>/Download/<name>/<leaf> or <root>/Inventory/Deployed/<name>/<leaf> ("" for the node) */
static char *dp_uri(const char *name, const char *leaf)
{
    char *dl = join(scomo.root, "Download", ""), *s = join(dl, name, leaf);

    free(dl);
    return s;
}

static char *dc_uri(const char *name, const char *leaf)
{
    char *dep = join(scomo.root, "Inventory/Deployed", ""), *s = join(dep, name, leaf);

    free(dep);
    return s;
}

static struct obj *obj_get(long handle, int is_dc)
{
    struct obj *o;

    pthread_mutex_lock(&lock);
    for (o = objs; o != NULL && (o->handle != handle || o->is_dc != is_dc); o = o->next)
        ;
    pthread_mutex_unlock(&lock);
    return o;
}

static struct obj *obj_named(const char *name, int is_dc)
{
    struct obj *o;

    pthread_mutex_lock(&lock);
    for (o = objs; o != NULL && (o->is_dc != is_dc || strcmp(o->name, name) != 0); o = o->next)
        ;
    pthread_mutex_unlock(&lock);
    return o;
}

/* the handle's object, or NULL with a VdmException thrown (unknown handle, or no SCOMO instance
 * whose tree it lives in) */
static struct obj *obj_arg(JNIEnv *env, long handle, int is_dc)
{
    struct obj *o = obj_get(handle, is_dc);

    if (o == NULL || scomo.root == NULL) {
        vdm_throw(env, o == NULL ? VDM_ERR_INVALID_INPUT_PARAM : VDM_ERR_BAD_STATE);
        return NULL;
    }
    return o;
}

static long obj_new(JNIEnv *env, jobject proxy, jstring name, int is_dc)
{
    struct obj *o;

    if (name == NULL)
        return 0;
    o = calloc(1, sizeof(*o));
    o->is_dc = is_dc;
    o->name = vdm_strdup_j(env, name);
    o->proxy = (*env)->NewGlobalRef(env, proxy);
    o->status = -1;
    o->active = 1;
    pthread_mutex_lock(&lock);
    o->handle = ++last_handle;
    o->next = objs;
    objs = o;
    pthread_mutex_unlock(&lock);
    vdm_log(VDM_C_SCOMO, VDM_L_DEBUG, "scomo: %s %s has handle %ld", is_dc ? "DC" : "DP", o->name, o->handle);
    return o->handle;
}

static void obj_free(JNIEnv *env, long handle, int is_dc)
{
    struct obj **p, *o;

    pthread_mutex_lock(&lock);
    for (p = &objs; *p != NULL && ((*p)->handle != handle || (*p)->is_dc != is_dc); p = &(*p)->next)
        ;
    o = *p;
    if (o != NULL)
        *p = o->next;
    pthread_mutex_unlock(&lock);
    if (o == NULL)
        return;
    (*env)->DeleteGlobalRef(env, o->proxy);
    free(o->name);
    free(o->path);
    free(o->correlator);
    free(o);
}

static int add_leaf(const char *parent, const char *name, const char *format, const char *value)
{
    char *uri = join(parent, name, "");
    int err = vdm_tree_add_leaf(uri, format, value ? value : "", value ? strlen(value) : 0);

    free(uri);
    return err;
}

/* adds the node and those of its leaves (empty) and Operations leaves that are not there yet */
static int add_missing(const char *uri, const char *const *leaves, int n, const char *const *ops)
{
    char *opsuri = join(uri, "Operations", "");
    int err = 0, i;

    if (vdm_tree_type(uri) == VDM_NODE_NONE)
        err = vdm_tree_add_interior(uri);
    if (!err && vdm_tree_type(opsuri) == VDM_NODE_NONE)
        err = vdm_tree_add_interior(opsuri);
    for (i = 0; !err && i < n + 3; i++) {
        char *leaf = i < n ? join(uri, leaves[i], "") : join(opsuri, ops[i - n], "");

        if (vdm_tree_type(leaf) == VDM_NODE_NONE)
            err = vdm_tree_add_leaf(leaf, "chr", "", 0);
        free(leaf);
    }
    free(opsuri);
    return err;
}

/* a leaf's value (malloc'd), NULL with *err set when it can't be read */
static char *get_leaf(const char *uri, int *err)
{
    char *value = NULL;
    int len;

    *err = vdm_tree_get(uri, &value, &len, NULL);
    return *err ? NULL : value;
}

static jstring dp_leaf_j(JNIEnv *env, jlong h, const char *leaf)
{
    struct obj *o = obj_arg(env, h, 0);
    char *uri, *value;
    jstring s;
    int err;

    if (o == NULL)
        return NULL;
    uri = dp_uri(o->name, leaf);
    value = get_leaf(uri, &err);
    free(uri);
    if (err) {
        vdm_throw(env, err);
        return NULL;
    }
    s = (*env)->NewStringUTF(env, value);
    free(value);
    return s;
}

/* adds the component's nodes: ID, Name, PkgID, Version, Description, EnvType (values in that
 * order), State, Operations */
static int component_add(const char *name, const char *const *values, int active)
{
    char *uri = dc_uri(name, "");
    int err = vdm_tree_add_interior(uri), i;

    for (i = 0; !err && i < 6; i++)
        err = add_leaf(uri, dc_leaves[i], "chr", values[i]);
    if (!err)
        err = add_leaf(uri, "State", "int", active ? "20" : "10");
    if (!err)
        err = add_missing(uri, NULL, 0, dc_ops);
    free(uri);
    return err;
}

/* an installed DP's component, named as the DP, from the DP's nodes that are there */
static int install_component(struct obj *o)
{
    static const char *const from[] = { "PkgID", "Name", "PkgID", NULL, "Description", "EnvType" };
    char *values[6] = { NULL }, *uri = dc_uri(o->name, "");
    int err = 0, i;

    for (i = 0; i < 6; i++) {
        if (from[i] != NULL) {
            char *leaf = dp_uri(o->name, from[i]);

            values[i] = get_leaf(leaf, &err);
            free(leaf);
        }
    }
    err = 0;
    if (vdm_tree_type(uri) != VDM_NODE_NONE)
        err = vdm_tree_delete(uri);
    if (!err)
        err = component_add(o->name, (const char *const *)values, o->active);
    for (i = 0; i < 6; i++)
        free(values[i]);
    free(uri);
    return err;
}

/* ---- operations ---- */

static void set_phase(struct obj *o, int phase)
{
    o->status = (o->is_dc ? o->op * 3 : 0) + phase;
}

/* ends the operation by its result; a success changes the tree */
static void op_end(struct obj *o, int result)
{
    char *uri = dc_uri(o->name, ""), *state;
    int err = 0;

    set_phase(o, PH_DONE);
    o->result = result;
    vdm_log(VDM_C_SCOMO, VDM_L_INFO, "scomo: %s %s: operation %d ended with %d", o->is_dc ? "DC" : "DP", o->name,
            o->op, result);
    if (result == SCOMO_SUCCESS) {
        switch (o->op) {
        case OP_INSTALL:
            err = install_component(o);
            break;
        case OP_REMOVE:
            err = vdm_tree_delete(uri);
            break;
        default:
            state = dc_uri(o->name, "State");
            err = vdm_tree_replace(state, o->op == OP_ACTIVATE ? "20" : "10", 2);
            free(state);
        }
    }
    if (err)
        vdm_log(VDM_C_SCOMO, VDM_L_ERROR, "scomo: %s can't be updated (%d)", uri, err);
    free(uri);
}

/* the handler's answer to confirm...: a refusal postpones the operation */
static int confirmed(JNIEnv *env, struct obj *o, jboolean yes)
{
    if ((*env)->ExceptionCheck(env))
        return 0;
    if (!yes)
        set_phase(o, PH_POSTPONED);
    return yes;
}

/* the handler's ScomoOperationResult: with a code it ends the operation, without it STARTED */
static void op_result(JNIEnv *env, struct obj *o, jobject res)
{
    if ((*env)->ExceptionCheck(env))
        return;
    if ((*env)->GetBooleanField(env, res, f_sync))
        op_end(o, (*env)->GetIntField(env, res, f_result));
    else
        set_phase(o, PH_STARTED);
    (*env)->DeleteLocalRef(env, res);
}

/* a report session: the result code of the node at source, with the alert type and the
 * correlator of the server's EXEC */
static int report(struct obj *o, const char *source, int code)
{
    char data[2048];

    snprintf(data, sizeof(data), "%d source=%s correlator=%s", code, source,
             o->correlator != NULL ? o->correlator : "");
    return vdm_session_client(NULL, scomo.alert_type, data);
}

/* ---- the server's ADD and EXEC ---- */

static void on_add(void *ctx, const char *uri)
{
    JNIEnv *env = vdm_env();
    char *dl = join(scomo.root, "Download", "");
    const char *name = uri + strlen(dl) + 1;
    int child = uri[strlen(dl)] == '/';
    jstring jname;

    free(dl);
    if (!child || strchr(name, '/') != NULL || vdm_tree_type(uri) != VDM_NODE_INTERIOR)
        return;
    if (scomo.auto_add && add_missing(uri, dp_leaves, 7, dp_ops) != 0)
        vdm_log(VDM_C_SCOMO, VDM_L_ERROR, "scomo: the child nodes of %s can't be added", uri);
    vdm_log(VDM_C_SCOMO, VDM_L_INFO, "scomo: new DP %s", name);
    jname = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, scomo.proxy, m_new_dp_added, jname);
    (*env)->DeleteLocalRef(env, jname);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

static int on_exec(void *ctx, const char *uri, const char *correlator)
{
    const char *rel = uri + strlen(scomo.root);
    char name[256], op[64];
    struct obj *o;
    int i;

    if (sscanf(rel, "/Download/%255[^/]/Operations/%63s", name, op) == 2) {
        for (i = 0; i < 3 && strcmp(op, dp_ops[i]) != 0; i++)
            ;
        if (i == 3 || (o = obj_named(name, 0)) == NULL)
            return VDM_ERR_NODE_MISSING;
        o->active = i != 2;
    } else if (sscanf(rel, "/Inventory/Deployed/%255[^/]/Operations/%63s", name, op) == 2) {
        for (i = 0; i < 3 && strcmp(op, dc_ops[i]) != 0; i++)
            ;
        if (i == 3)
            return VDM_ERR_NODE_MISSING;
        o = obj_named(name, 1);
        i += 3;
    } else {
        return VDM_ERR_NODE_MISSING;
    }
    vdm_log(VDM_C_SCOMO, VDM_L_INFO, "scomo: the server executes %s", uri);
    if (o != NULL) {
        free(o->correlator);
        o->correlator = correlator != NULL ? strdup(correlator) : NULL;
    }
    scomo.actions |= 1 << i;
    return 0;
}

/* ---- VdmScomoProxy ---- */

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_initIDs(JNIEnv *env, jclass cls)
{
    m_new_dp_added = (*env)->GetMethodID(env, cls, "newDpAdded", "(Ljava/lang/String;)V");
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_destroyInstance(JNIEnv *env, jobject self)
{
    if (scomo.root == NULL)
        return;
    vdm_plugin_remove(&scomo);
    (*env)->DeleteGlobalRef(env, scomo.proxy);
    free(scomo.root);
    free(scomo.alert_type);
    memset(&scomo, 0, sizeof(scomo));
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_createInstance(JNIEnv *env, jobject self,
                                                                                jstring jroot)
{
    static const char *const nodes[] = { "", "Download", "Inventory", "Inventory/Deployed" };
    char *root = vdm_strdup_j(env, jroot), *dl;
    int err = root == NULL ? VDM_ERR_INVALID_INPUT_PARAM : 0, i;

    for (i = 0; !err && i < 4; i++) {
        char *uri = *nodes[i] ? join(root, nodes[i], "") : strdup(root);

        if (vdm_tree_type(uri) == VDM_NODE_NONE)
            err = vdm_tree_add_interior(uri);
        free(uri);
    }
    if (err) {
        free(root);
        vdm_throw(env, err);
        return;
    }
    Java_com_renbevex_vdm_scomo_VdmScomoProxy_destroyInstance(env, self);
    scomo.root = root;
    scomo.proxy = (*env)->NewGlobalRef(env, self);
    scomo.alert_type = strdup(DEFAULT_ALERT);
    dl = join(root, "Download", "");
    vdm_plugin_add_watch(dl, on_add, &scomo);
    vdm_plugin_exec_owner(root, on_exec, &scomo);
    free(dl);
    vdm_log(VDM_C_SCOMO, VDM_L_INFO, "scomo: instance at %s", root);
}

/* a client-initiated session that sends the message as the data of a user or device request, with
 * the DC root (or the SCOMO root) as its source */
JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_triggerSessionForAccount(JNIEnv *env,
        jobject self, jbyteArray message, jlong size, jint userType, jstring jaccount, jstring jdcRoot)
{
    char *account = vdm_strdup_j(env, jaccount), *dcroot = vdm_strdup_j(env, jdcRoot);
    const char *source = dcroot != NULL ? dcroot : scomo.root;
    char *data = calloc(1, size + strlen(source) + 16);
    int err;

    if (size > 0)
        (*env)->GetByteArrayRegion(env, message, 0, size, (jbyte *)data);
    sprintf(data + size, " source=%s", source);
    err = vdm_session_client(account, userType == 0 ? "org.openmobilealliance.softwarecomponent.userrequest"
                             : "org.openmobilealliance.softwarecomponent.devicerequest", data);
    free(account);
    free(dcroot);
    free(data);
    if (err)
        vdm_throw(env, err);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_setAutoAddDPChildNodes(JNIEnv *env,
        jobject self, jboolean addAuto)
{
    scomo.auto_add = addAuto;
}

JNIEXPORT jboolean JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_getAutoAddDPChildNodes(JNIEnv *env,
        jobject self)
{
    return scomo.auto_add;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_setAlertType(JNIEnv *env, jobject self,
                                                                              jstring type)
{
    if (type == NULL) {
        vdm_throw(env, VDM_ERR_INVALID_INPUT_PARAM);
        return;
    }
    free(scomo.alert_type);
    scomo.alert_type = vdm_strdup_j(env, type);
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_getAlertType(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, scomo.alert_type);
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_querySessionActions(JNIEnv *env, jobject self)
{
    int actions = scomo.actions;

    scomo.actions = 0;
    return actions;
}

/* the names of the children of <root>/<sub> */
static jobjectArray children(JNIEnv *env, const char *sub)
{
    char *uri = join(scomo.root, sub, ""), **names = NULL;
    jobjectArray arr = NULL;
    int count = 0, err = vdm_tree_children(uri, &names, &count), i;

    free(uri);
    if (err) {
        vdm_throw(env, err);
        return NULL;
    }
    arr = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, names[i]);

        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(names[i]);
    }
    free(names);
    return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_getDps(JNIEnv *env, jobject self)
{
    return children(env, "Download");
}

JNIEXPORT jobjectArray JNICALL Java_com_renbevex_vdm_scomo_VdmScomoProxy_getDcs(JNIEnv *env, jobject self)
{
    return children(env, "Inventory/Deployed");
}

/* ---- VdmScomoDpProxy ---- */

/* ScomoOperationResult's fields, which op_result reads for packages and components alike: looked
 * up by the initIDs of both proxies, so that either class may be the first to load */
static void result_ids(JNIEnv *env)
{
    jclass res = (*env)->FindClass(env, "com/renbevex/vdm/scomo/ScomoOperationResult");

    f_result = (*env)->GetFieldID(env, res, "_scomoResult", "I");
    f_sync = (*env)->GetFieldID(env, res, "_isSyncOperation", "Z");
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_initIDs(JNIEnv *env, jclass cls)
{
    result_ids(env);
    m_confirm_download = (*env)->GetMethodID(env, cls, "confirmDownload",
                                             "(Lcom/renbevex/vdm/DownloadDescriptor;J)Z");
    m_confirm_install = (*env)->GetMethodID(env, cls, "confirmInstall", "(J)Z");
    m_execute_install = (*env)->GetMethodID(env, cls, "executeInstall",
                                            "(Ljava/lang/String;ZJ)Lcom/renbevex/vdm/scomo/ScomoOperationResult;");
}

JNIEXPORT jlong JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_createInstance(JNIEnv *env, jobject self,
                                                                                  jstring name)
{
    return obj_new(env, self, name, 0);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_destroyInstance(JNIEnv *env, jobject self,
                                                                                  jlong h)
{
    obj_free(env, h, 0);
}

/* the download session's body, on the engine thread: confirmDownload with the package's
 * descriptor (its nodes that are there; PkgURL must be), then the download into PLDlPkg */
static int download(void *ctx)
{
    static const struct { int field; const char *leaf; } dd_leaves[] = {
        { VDM_DD_TYPE, "Type" }, { VDM_DD_NAME, "Name" }, { VDM_DD_DESCRIPTION, "Description" },
        { VDM_DD_INSTALL_PARAM, "InstallParams" } };
    JNIEnv *env = vdm_env();
    struct obj *o = obj_get((intptr_t)ctx, 0);
    jobject dd;
    char *uri, *url, *pkg = NULL;
    int err = 0, i;
    jboolean yes;

    if (o == NULL || scomo.root == NULL)
        return VDM_ERR_BAD_STATE;
    uri = dp_uri(o->name, "PkgURL");
    url = get_leaf(uri, &err);
    free(uri);
    if (url == NULL)
        return VDM_ERR_NODE_MISSING;
    dd = vdm_dd_new(env, url);
    for (i = 0; i < 4; i++) {
        char *value;

        uri = dp_uri(o->name, dd_leaves[i].leaf);
        value = get_leaf(uri, &err);
        vdm_dd_set(env, dd, dd_leaves[i].field, value);
        free(value);
        free(uri);
    }
    yes = (*env)->CallBooleanMethod(env, o->proxy, m_confirm_download, dd, (jlong)o->handle);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        err = VDM_ERR_UNSPECIFIC;
    } else if (!yes) {
        vdm_log(VDM_C_SCOMO, VDM_L_INFO, "scomo: the download of DP %s is refused", o->name);
        err = VDM_ERR_USER_CANCELLED;
    } else if ((err = vdm_download(url, o->name, &pkg)) == 0) {
        free(o->path);
        o->path = pkg;
    }
    free(url);
    return err;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_resumeDLSession(JNIEnv *env, jobject self,
                                                                                  jlong h)
{
    int err;

    if (obj_arg(env, h, 0) == NULL)
        return;
    err = vdm_session_dl(download, (void *)(intptr_t)h, 1);
    if (err)
        vdm_throw(env, err);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_executeInstall(JNIEnv *env, jobject self,
                                                                                 jlong h)
{
    struct obj *o = obj_arg(env, h, 0);
    jstring path;

    if (o == NULL)
        return;
    if (o->path == NULL) {
        vdm_throw(env, VDM_ERR_BAD_STATE);
        return;
    }
    o->op = OP_INSTALL;
    if (!confirmed(env, o, (*env)->CallBooleanMethod(env, o->proxy, m_confirm_install, h)))
        return;
    path = (*env)->NewStringUTF(env, o->path);
    op_result(env, o, (*env)->CallObjectMethod(env, o->proxy, m_execute_install, path, (jboolean)o->active, h));
    (*env)->DeleteLocalRef(env, path);
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getInstallStatus(JNIEnv *env, jobject self,
                                                                                   jlong h)
{
    struct obj *o = obj_arg(env, h, 0);

    if (o != NULL && o->status < 0)
        vdm_throw(env, VDM_ERR_BAD_STATE);
    return o == NULL ? 0 : o->status;
}

/* a report of the code; it ends an install that was STARTED */
JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_triggerReportSession(JNIEnv *env,
        jobject self, jlong h, jint code)
{
    struct obj *o = obj_arg(env, h, 0);
    char *uri;
    int err;

    if (o == NULL)
        return;
    if (o->status == PH_STARTED)
        op_end(o, code);
    uri = dp_uri(o->name, "");
    err = report(o, uri, code);
    free(uri);
    if (err)
        vdm_throw(env, err);
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getId(JNIEnv *env, jobject self, jlong h)
{
    return dp_leaf_j(env, h, "PkgID");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getUrl(JNIEnv *env, jobject self, jlong h)
{
    return dp_leaf_j(env, h, "PkgURL");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getPkgName(JNIEnv *env, jobject self,
                                                                                jlong h)
{
    return dp_leaf_j(env, h, "Name");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getDescription(JNIEnv *env, jobject self,
                                                                                    jlong h)
{
    return dp_leaf_j(env, h, "Description");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getEnvType(JNIEnv *env, jobject self,
                                                                                jlong h)
{
    return dp_leaf_j(env, h, "EnvType");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getType(JNIEnv *env, jobject self, jlong h)
{
    return dp_leaf_j(env, h, "Type");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getInstallParams(JNIEnv *env,
        jobject self, jlong h)
{
    return dp_leaf_j(env, h, "InstallParams");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDpProxy_getDeliveryPkgPath(JNIEnv *env,
        jobject self, jlong h)
{
    struct obj *o = obj_arg(env, h, 0);

    return o == NULL || o->path == NULL ? NULL : (*env)->NewStringUTF(env, o->path);
}

/* ---- VdmScomoDcProxy ---- */

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_initIDs(JNIEnv *env, jclass cls)
{
    static const char *const confirm[] = { "onConfirmRemove", "onConfirmActivate", "onConfirmDeactivate" };
    static const char *const execute[] = { "onExecuteRemove", "onExecuteActivate", "onExecuteDeactivate" };
    int i;

    result_ids(env);
    for (i = 0; i < 3; i++) {
        m_dc_confirm[i] = (*env)->GetMethodID(env, cls, confirm[i], "(I)Z");
        m_dc_execute[i] = (*env)->GetMethodID(env, cls, execute[i],
                                              "(I)Lcom/renbevex/vdm/scomo/ScomoOperationResult;");
    }
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_createInstance(JNIEnv *env, jobject self,
                                                                                 jstring name)
{
    return (jint)obj_new(env, self, name, 1);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_destroyInstance(JNIEnv *env, jobject self,
                                                                                  jint h)
{
    obj_free(env, h, 1);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_addToInventory(JNIEnv *env, jobject self,
        jint h, jstring id, jstring name, jstring pkgId, jstring version, jstring description, jstring envType,
        jboolean isActive)
{
    struct obj *o = obj_arg(env, h, 1);
    jstring args[6] = { id, name, pkgId, version, description, envType };
    char *values[6];
    int err, i;

    if (o == NULL)
        return;
    for (i = 0; i < 6; i++)
        values[i] = vdm_strdup_j(env, args[i]);
    err = component_add(o->name, (const char *const *)values, isActive);
    for (i = 0; i < 6; i++)
        free(values[i]);
    if (err)
        vdm_throw(env, err);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_deleteFromInventory(JNIEnv *env,
        jobject self, jint h)
{
    struct obj *o = obj_arg(env, h, 1);
    char *uri;
    int err;

    if (o == NULL)
        return;
    uri = dc_uri(o->name, "");
    err = vdm_tree_type(uri) == VDM_NODE_NONE ? VDM_ERR_NODE_MISSING : vdm_tree_delete(uri);
    free(uri);
    if (err)
        vdm_throw(env, err);
}

/* the component's operation: onConfirm..., then onExecute... */
static void dc_execute(JNIEnv *env, jint h, int op)
{
    struct obj *o = obj_arg(env, h, 1);
    char *uri;
    int type;

    if (o == NULL)
        return;
    uri = dc_uri(o->name, "");
    type = vdm_tree_type(uri);
    free(uri);
    if (type == VDM_NODE_NONE) {
        vdm_throw(env, VDM_ERR_NODE_MISSING);
        return;
    }
    o->op = op;
    o->result = 0;
    if (confirmed(env, o, (*env)->CallBooleanMethod(env, o->proxy, m_dc_confirm[op], h)))
        op_result(env, o, (*env)->CallObjectMethod(env, o->proxy, m_dc_execute[op], h));
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_executeRemove(JNIEnv *env, jobject self, jint h)
{
    dc_execute(env, h, OP_REMOVE);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_executeActivate(JNIEnv *env, jobject self,
                                                                                  jint h)
{
    dc_execute(env, h, OP_ACTIVATE);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_executeDeactivate(JNIEnv *env, jobject self,
                                                                                    jint h)
{
    dc_execute(env, h, OP_DEACTIVATE);
}

/* the result of the operation that ends later (or a new result to report) */
JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_setDeploymentResult(JNIEnv *env,
        jobject self, jint h, jint code)
{
    struct obj *o = obj_arg(env, h, 1);

    if (o == NULL)
        return;
    if (o->status == o->op * 3 + PH_STARTED)
        op_end(o, code);
    else
        o->result = code;
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_getProcessStatus(JNIEnv *env, jobject self,
                                                                                   jint h)
{
    struct obj *o = obj_arg(env, h, 1);

    if (o != NULL && o->status < 0)
        vdm_throw(env, VDM_ERR_BAD_STATE);
    return o == NULL ? 0 : o->status;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_scomo_VdmScomoDcProxy_triggerReportSession(JNIEnv *env,
        jobject self, jint h)
{
    struct obj *o = obj_arg(env, h, 1);
    char *uri;
    int err;

    if (o == NULL)
        return;
    if (o->result == 0) {
        vdm_throw(env, VDM_ERR_BAD_STATE);
        return;
    }
    uri = dc_uri(o->name, "");
    err = report(o, uri, o->result);
    free(uri);
    if (err)
        vdm_throw(env, err);
}
