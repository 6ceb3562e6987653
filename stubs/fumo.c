/*
 * Stand-in for the native FUMO plug-in (libvdmfumo); not the real engine. It keeps the FUMO
 * subtree in libvdmengine's DM tree, owns the server's EXEC of Download, Update and
 * DownloadAndUpdate, downloads through vdm_download in a DL session, and reaches the
 * application's FumoHandler through VdmFumoProxy's callbacks.
 */
#include "vdm_stub.h"

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* FumoState values */
enum { ST_IDLE = 10, ST_DL_FAILED = 20, ST_DL_PROGRESSING = 30, ST_DL_COMPLETE = 40, ST_READY = 50,
       ST_UPD_PROGRESSING = 60, ST_UPD_FAILED_DATA = 70, ST_UPD_OK_DATA = 90 };
/* VdmFumo.FwUpdateStatus ordinals */
enum { US_DONE, US_POSTPONED, US_STARTED };
/* FumoAction bits */
enum { A_DOWNLOAD = 1, A_DL_AND_UPDATE = 2, A_UPDATE = 4, A_PKGDATA = 8 };
/* the executable nodes, in FumoAction order */
enum { OP_DOWNLOAD, OP_DL_AND_UPDATE, OP_UPDATE, OP_COUNT };
static const char *op_node[OP_COUNT] = { "Download", "DownloadAndUpdate", "Update" };
static const char *op_alert[OP_COUNT] = { "org.openmobilealliance.dm.firmwareupdate.download",
        "org.openmobilealliance.dm.firmwareupdate.downloadandupdate",
        "org.openmobilealliance.dm.firmwareupdate.update" };
#define FUMO_OK 200                                         /* FumoResultCode.SUCCESSFUL */

struct fumo {
    struct fumo *next;
    jobject proxy;            /* the VdmFumoProxy */
    char *root;
    char *pkg;                /* the package to update with */
    char *correlator;         /* of the server's last EXEC */
    int state, update_status, actions, op;
    int report_root, confirm_in_resume;
};

static struct fumo *instances;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID m_confirm_download, m_confirm_update, m_execute_update, m_is_allow_action;
static jfieldID f_result, f_sync;

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_initIDs(JNIEnv *env, jclass cls)
{
    jclass res = (*env)->FindClass(env, "com/renbevex/vdm/fumo/FumoOperationResult");

    m_confirm_download = (*env)->GetMethodID(env, cls, "confirmDownload", "(Lcom/renbevex/vdm/DownloadDescriptor;)Z");
    m_confirm_update = (*env)->GetMethodID(env, cls, "confirmUpdate", "()Z");
    m_execute_update = (*env)->GetMethodID(env, cls, "executeUpdate",
                                           "(Ljava/lang/String;)Lcom/renbevex/vdm/fumo/FumoOperationResult;");
    m_is_allow_action = (*env)->GetMethodID(env, cls, "isAllowAction", "()Z");
    f_result = (*env)->GetFieldID(env, res, "_fumoResult", "I");
    f_sync = (*env)->GetFieldID(env, res, "_isSyncOperation", "Z");
}

/* The live instance of a handle; throws VdmException(INVALID_INPUT_PARAM) when there is none. */
static struct fumo *fumo_get(JNIEnv *env, jlong handle)
{
    struct fumo *f;

    pthread_mutex_lock(&lock);
    for (f = instances; f != NULL && f != (struct fumo *)(intptr_t)handle; f = f->next)
        ;
    pthread_mutex_unlock(&lock);
    if (f == NULL && env != NULL)
        vdm_throw(env, VDM_ERR_INVALID_INPUT_PARAM);
    return f;
}

static char *node_uri(struct fumo *f, const char *sub)
{
    char *uri = malloc(strlen(f->root) + strlen(sub) + 2);

    sprintf(uri, "%s%s%s", f->root, *sub ? "/" : "", sub);
    return uri;
}

/* the value of a leaf under the root (malloc'd), NULL when it can't be read */
static char *node_get(struct fumo *f, const char *sub, int *len)
{
    char *uri = node_uri(f, sub), *value = NULL;
    int n = 0;

    if (vdm_tree_get(uri, &value, &n, NULL) != 0)
        value = NULL;
    free(uri);
    if (len != NULL)
        *len = n;
    return value;
}

static void set_state(struct fumo *f, int state)
{
    char *uri = node_uri(f, "State"), text[8];

    f->state = state;
    snprintf(text, sizeof(text), "%d", state);
    vdm_tree_replace(uri, text, strlen(text));
    free(uri);
    vdm_log(VDM_C_FUMO, VDM_L_INFO, "fumo %s: state %d", f->root, state);
}

static int update_end(struct fumo *f, int code)
{
    f->update_status = US_DONE;
    set_state(f, code == FUMO_OK ? ST_UPD_OK_DATA : ST_UPD_FAILED_DATA);
    return 0;
}

/* Asks isAllowAction and confirmUpdate, then executeUpdate, whose FumoOperationResult ends the
 * update by its code or leaves it progressing until setUpdateResult. */
static int update(JNIEnv *env, struct fumo *f)
{
    jstring jpath;
    jobject res;

    if (f->pkg == NULL || (f->state != ST_DL_COMPLETE && f->state != ST_READY))
        return VDM_ERR_BAD_STATE;
    if (!(*env)->CallBooleanMethod(env, f->proxy, m_is_allow_action)
            || !(*env)->CallBooleanMethod(env, f->proxy, m_confirm_update)) {
        f->update_status = US_POSTPONED;
        set_state(f, ST_READY);
        return 0;
    }
    f->update_status = US_STARTED;
    set_state(f, ST_UPD_PROGRESSING);
    jpath = (*env)->NewStringUTF(env, f->pkg);
    res = (*env)->CallObjectMethod(env, f->proxy, m_execute_update, jpath);
    (*env)->DeleteLocalRef(env, jpath);
    if (res != NULL && (*env)->GetBooleanField(env, res, f_sync))
        update_end(f, (*env)->GetIntField(env, res, f_result));
    return 0;
}

static jstring jstr(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static jobject make_dd(JNIEnv *env, struct fumo *f, const char *url)
{
    jobject dd = vdm_dd_new(env, url);
    char *name = node_get(f, "PkgName", NULL), *version = node_get(f, "PkgVersion", NULL);

    vdm_dd_set(env, dd, VDM_DD_NAME, name);
    vdm_dd_set(env, dd, VDM_DD_VERSION, version);
    free(name);
    free(version);
    return dd;
}

/* The package token: the root's last segment. */
static const char *pkg_token(const struct fumo *f)
{
    const char *slash = strrchr(f->root, '/');

    return slash != NULL ? slash + 1 : f->root;
}

/* The download of the last Download or DownloadAndUpdate: confirmDownload (unless resuming
 * without it), the package through vdm_download, then the update of DownloadAndUpdate. */
static int download(struct fumo *f, int resume)
{
    JNIEnv *env = vdm_env();
    char sub[40], *url, *pkg = NULL;
    int err;

    snprintf(sub, sizeof(sub), "%s/PkgURL", op_node[f->op == OP_DL_AND_UPDATE ? OP_DL_AND_UPDATE : OP_DOWNLOAD]);
    url = node_get(f, sub, NULL);
    if (url == NULL)
        return VDM_ERR_NODE_MISSING;
    if (!resume || f->confirm_in_resume) {
        jobject dd = make_dd(env, f, url);
        jboolean yes = (*env)->CallBooleanMethod(env, f->proxy, m_confirm_download, dd);

        (*env)->DeleteLocalRef(env, dd);
        if (!yes) {
            vdm_log(VDM_C_FUMO, VDM_L_INFO, "fumo %s: download refused", f->root);
            free(url);
            return VDM_ERR_USER_CANCELLED;
        }
    }
    set_state(f, ST_DL_PROGRESSING);
    err = vdm_download(url, pkg_token(f), &pkg);
    free(url);
    if (err != 0) {
        set_state(f, ST_DL_FAILED);
        return err;
    }
    free(f->pkg);
    f->pkg = pkg;
    set_state(f, ST_DL_COMPLETE);
    return f->op == OP_DL_AND_UPDATE ? update(env, f) : 0;
}

static int download_body(void *ctx)
{
    return download(ctx, 0);
}

static int resume_body(void *ctx)
{
    return download(ctx, 1);
}

/* The package that the server put in Update/PkgData, written to a new package (PLDlpkgProxy);
 * PkgData is emptied. Returns 0 when there is none. */
static int pkgdata_take(struct fumo *f)
{
    char *data, *uri, *pkg;
    int len, err;

    data = node_get(f, "Update/PkgData", &len);
    if (data == NULL || len == 0 || vdm_obj(VDM_OBJ_DLPKG) == NULL) {
        free(data);
        return 0;
    }
    err = vdm_pkg_write(pkg_token(f), data, len, &pkg);
    free(data);
    if (err)
        return err;
    free(f->pkg);
    f->pkg = pkg;
    uri = node_uri(f, "Update/PkgData");
    vdm_tree_replace(uri, "", 0);
    free(uri);
    f->actions |= A_PKGDATA;
    set_state(f, ST_DL_COMPLETE);
    return 0;
}

/* The server's EXEC of a node under the root. */
static int fumo_exec(void *ctx, const char *uri, const char *correlator)
{
    struct fumo *f = ctx;
    const char *name = uri + strlen(f->root) + 1;
    int op, err;

    for (op = 0; op < OP_COUNT && strcmp(name, op_node[op]) != 0; op++)
        ;
    if (op == OP_COUNT)
        return VDM_ERR_INVALID_INPUT_PARAM;
    vdm_log(VDM_C_FUMO, VDM_L_INFO, "fumo %s: exec %s", f->root, name);
    f->op = op;
    f->actions |= 1 << op;
    free(f->correlator);
    f->correlator = correlator != NULL ? strdup(correlator) : NULL;
    if (op != OP_UPDATE)
        return vdm_session_dl(download_body, f, 0);
    err = pkgdata_take(f);
    return err != 0 ? err : update(vdm_env(), f);
}

static const struct { const char *sub, *format, *value; } nodes[] = {
    { "", NULL, NULL }, { "PkgName", "chr", "" }, { "PkgVersion", "chr", "" },
    { "Download", NULL, NULL }, { "Download/PkgURL", "chr", "" },
    { "Update", NULL, NULL }, { "Update/PkgData", "bin", "" },
    { "DownloadAndUpdate", NULL, NULL }, { "DownloadAndUpdate/PkgURL", "chr", "" },
    { "State", "int", "10" } };

/* The package of a root whose State says there is one (after a restart that restored the tree, or
 * an earlier VdmFumo on the root): the one a download makes, PLDlpkgProxy.create(<token>), which
 * is PLDlPkg.getFilename(<token>). */
static void pkg_restore(JNIEnv *env, struct fumo *f)
{
    if (vdm_obj(VDM_OBJ_DLPKG) != NULL && (f->state == ST_DL_COMPLETE || f->state == ST_READY))
        f->pkg = vdm_pkg_create(env, pkg_token(f));
}

JNIEXPORT jlong JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_createInstance(JNIEnv *env, jobject self,
                                                                               jstring jroot)
{
    struct fumo *f = calloc(1, sizeof(*f));
    char *state, *prefix;
    unsigned i;
    int err = 0;

    f->root = vdm_strdup_j(env, jroot);
    for (i = 0; i < sizeof(nodes) / sizeof(nodes[0]) && err == 0; i++) {
        char *uri = node_uri(f, nodes[i].sub);

        if (vdm_tree_type(uri) == VDM_NODE_NONE)
            err = nodes[i].format == NULL ? vdm_tree_add_interior(uri)
                  : vdm_tree_add_leaf(uri, nodes[i].format, nodes[i].value, strlen(nodes[i].value));
        free(uri);
    }
    if (err != 0) {
        vdm_log(VDM_C_FUMO, VDM_L_ERROR, "fumo %s: the subtree can't be added (%d)", f->root, err);
        free(f->root);
        free(f);
        return 0;
    }
    state = node_get(f, "State", NULL);
    f->state = state != NULL && atoi(state) != 0 ? atoi(state) : ST_IDLE;
    free(state);
    pkg_restore(env, f);
    f->proxy = (*env)->NewGlobalRef(env, self);
    prefix = node_uri(f, "");
    prefix = realloc(prefix, strlen(prefix) + 2);
    strcat(prefix, "/");
    vdm_plugin_exec_owner(prefix, fumo_exec, f);
    free(prefix);
    pthread_mutex_lock(&lock);
    f->next = instances;
    instances = f;
    pthread_mutex_unlock(&lock);
    vdm_log(VDM_C_FUMO, VDM_L_INFO, "fumo %s: created", f->root);
    return (jlong)(intptr_t)f;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_destroyInstance(JNIEnv *env, jobject self,
                                                                               jlong handle)
{
    struct fumo *f = fumo_get(NULL, handle), **p;

    if (f == NULL)
        return;
    vdm_plugin_remove(f);
    pthread_mutex_lock(&lock);
    for (p = &instances; *p != f; p = &(*p)->next)
        ;
    *p = f->next;
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, f->proxy);
    free(f->root);
    free(f->pkg);
    free(f->correlator);
    free(f);
}

/* a client-initiated session that sends the message as the data of a user or device request */
static void trigger(JNIEnv *env, jlong handle, jbyteArray message, jlong length, jint client_type,
                    jstring jaccount)
{
    struct fumo *f = fumo_get(env, handle);
    char *data, *account;
    int err;

    if (f == NULL)
        return;
    data = calloc(1, length + 1);
    if (length > 0)
        (*env)->GetByteArrayRegion(env, message, 0, length, (jbyte *)data);
    account = vdm_strdup_j(env, jaccount);
    err = vdm_session_client(account, client_type == 0 ? "org.openmobilealliance.dm.firmwareupdate.userrequest"
                             : "org.openmobilealliance.dm.firmwareupdate.devicerequest", data);
    free(account);
    free(data);
    if (err != 0)
        vdm_throw(env, err);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_triggerSession(JNIEnv *env, jobject self,
        jlong handle, jbyteArray message, jlong length, jint client_type)
{
    trigger(env, handle, message, length, client_type, NULL);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_triggerSessionForAccount(JNIEnv *env,
        jobject self, jlong handle, jbyteArray message, jlong length, jint client_type, jstring account)
{
    trigger(env, handle, message, length, client_type, account);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_resumeDLSession(JNIEnv *env, jobject self,
                                                                               jlong handle)
{
    struct fumo *f = fumo_get(env, handle);
    int err;

    if (f != NULL && (err = vdm_session_dl(resume_body, f, 1)) != 0)
        vdm_throw(env, err);
}

static jstring leaf(JNIEnv *env, jlong handle, const char *sub)
{
    struct fumo *f = fumo_get(env, handle);
    char *value;
    jstring s;

    if (f == NULL)
        return NULL;
    value = node_get(f, sub, NULL);
    if (value == NULL) {
        vdm_throw(env, VDM_ERR_NODE_MISSING);
        return NULL;
    }
    s = (*env)->NewStringUTF(env, value);
    free(value);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getPkgName(JNIEnv *env, jobject self,
                                                                             jlong handle)
{
    return leaf(env, handle, "PkgName");
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getPkgVersion(JNIEnv *env, jobject self,
                                                                                jlong handle)
{
    return leaf(env, handle, "PkgVersion");
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getState(JNIEnv *env, jobject self, jlong handle)
{
    struct fumo *f = fumo_get(env, handle);

    return f != NULL ? f->state : 0;
}

JNIEXPORT jstring JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getUpdatePkgPath(JNIEnv *env, jobject self,
                                                                                   jlong handle)
{
    struct fumo *f = fumo_get(env, handle);

    return f != NULL ? jstr(env, f->pkg) : NULL;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_executeFwUpdate(JNIEnv *env, jobject self,
                                                                               jlong handle)
{
    struct fumo *f = fumo_get(env, handle);
    int err;

    if (f != NULL && (err = update(env, f)) != 0)
        vdm_throw(env, err);
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_setUpdateResult(JNIEnv *env, jobject self,
                                                                               jlong handle, jint code)
{
    struct fumo *f = fumo_get(env, handle);

    if (f == NULL)
        return;
    if (f->state != ST_UPD_PROGRESSING)
        vdm_throw(env, VDM_ERR_BAD_STATE);
    else
        update_end(f, code);
}

/* A client-initiated session that reports the result code of the last operation, from its node
 * (or the root when isReportLocUriRoot is set), with the server's correlator. */
JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_triggerReportSession(JNIEnv *env, jobject self,
                                                                                    jlong handle, jint code)
{
    struct fumo *f = fumo_get(env, handle);
    char *source, data[512];
    int err;

    if (f == NULL)
        return;
    source = node_uri(f, f->report_root ? "" : op_node[f->op]);
    snprintf(data, sizeof(data), "%d source=%s correlator=%s", code, source,
             f->correlator != NULL ? f->correlator : "");
    free(source);
    err = vdm_session_client(NULL, op_alert[f->op], data);
    if (err != 0)
        vdm_throw(env, err);
}

JNIEXPORT jint JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getUpdateStatus(JNIEnv *env, jobject self,
                                                                               jlong handle)
{
    struct fumo *f = fumo_get(env, handle);

    return f != NULL ? f->update_status : 0;
}

/* the FumoAction bits of the server's EXECs since the last query (what the last session did) */
JNIEXPORT jint JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_querySessionActions(JNIEnv *env, jobject self,
                                                                                   jlong handle)
{
    struct fumo *f = fumo_get(NULL, handle);
    int actions = 0;

    if (f != NULL) {
        actions = f->actions;
        f->actions = 0;
    }
    return actions;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_setIsReportLocUriRoot(JNIEnv *env, jobject self,
                                                                                     jlong handle, jboolean value)
{
    struct fumo *f = fumo_get(env, handle);

    if (f != NULL)
        f->report_root = value;
}

JNIEXPORT jboolean JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getIsReportLocUriRoot(JNIEnv *env, jobject self,
                                                                                         jlong handle)
{
    struct fumo *f = fumo_get(env, handle);

    return f != NULL && f->report_root;
}

JNIEXPORT void JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_setIsConfirmDownloadCalledInResume(JNIEnv *env,
        jobject self, jlong handle, jboolean value)
{
    struct fumo *f = fumo_get(env, handle);

    if (f != NULL)
        f->confirm_in_resume = value;
}

JNIEXPORT jboolean JNICALL Java_com_renbevex_vdm_fumo_VdmFumoProxy_getIsConfirmDownloadCalledInResume(JNIEnv *env,
        jobject self, jlong handle)
{
    struct fumo *f = fumo_get(env, handle);

    return f != NULL && f->confirm_in_resume;
}
