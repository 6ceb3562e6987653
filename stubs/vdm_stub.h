/*
 * Stand-in for the native vDM engine libraries (libvdmengine, libvdmfumo, libvdmscomo,
 * libvdmscinv): this header is the internal interface that their C files share. It is not the
 * real engine; the real one is a native OMA DM client that can't be had here.
 *
 * libvdmengine: engine.c (lifecycle, settings, DM tree, handlers, platform layer, logging, DDL),
 *               session.c (sessions, the DM server stand-in, dialogs, NIA, bootstrap, retries),
 *               download.c (package downloads shared by FUMO and SCOMO).
 * libvdmfumo:   fumo.c.   libvdmscomo: scomo.c.   libvdmscinv: scinv.c.
 * The plug-in libraries link against libvdmengine and use the functions below.
 */
#ifndef VDM_STUB_H
#define VDM_STUB_H

#include <jni.h>

/* Error codes: the values of com.renbevex.android.RbException.VdmError. */
enum {
    VDM_ERR_OK = 0,
    VDM_ERR_UNSPECIFIC = 0x0001,
    VDM_ERR_INVALID_INPUT_PARAM = 0x0002,
    VDM_ERR_BUFFER_OVERFLOW = 0x0003,
    VDM_ERR_NODE_MISSING = 0x0010,
    VDM_ERR_NODE_ALREADY_EXISTS = 0x0011,
    VDM_ERR_NODE_FORMAT = 0x0012,
    VDM_ERR_STORAGE_READ = 0x0020,
    VDM_ERR_STORAGE_WRITE = 0x0021,
    VDM_ERR_ALERT_MISSING_DATA = 0x0030,
    VDM_ERR_ALERT_TIMEOUT = 0x0031,
    VDM_ERR_USER_CANCELLED = 0x0032,
    VDM_ERR_BAD_STATE = 0x0040,
    VDM_ERR_SESSION_DISABLED = 0x0041,
    VDM_ERR_CANCELLED = 0x0042,
    VDM_ERR_COMMS_FATAL = 0x0050,
    VDM_ERR_SHUTTING_DOWN = 0x0060
};

/* Engine parts (com.renbevex.vdm.VdmComponent ordinals), for vdm_log. */
enum { VDM_C_ENGINE, VDM_C_TREE, VDM_C_CONFIG, VDM_C_SESSION, VDM_C_MMI, VDM_C_PL, VDM_C_COMM,
       VDM_C_FUMO, VDM_C_SCOMO, VDM_C_DDL };

/* Log levels (com.renbevex.vdm.log.VdmLogLevel values). */
enum { VDM_L_ERROR = 1, VDM_L_WARNING = 3, VDM_L_NOTICE = 4, VDM_L_INFO = 5, VDM_L_DEBUG = 6 };

/* Session types and states (SessionStateObserver.SessionType / SessionState ordinals). */
enum { VDM_ST_BOOTSTRAP, VDM_ST_DM, VDM_ST_DL, VDM_ST_DS };
enum { VDM_SS_STARTED, VDM_SS_COMPLETE, VDM_SS_ABORTED };

/* ---- JNI helpers (engine.c) ---- */
JNIEnv *vdm_env(void);                       /* the calling thread's env, attaching it if needed */
void vdm_throw(JNIEnv *env, int err);        /* throws VdmException(VdmError.fromInt(err)) */
char *vdm_strdup_j(JNIEnv *env, jstring s);  /* malloc'd UTF-8 copy, NULL for null */
/* the method of obj's class */
jmethodID vdm_method(JNIEnv *env, jobject obj, const char *name, const char *sig);
/* Clears a Java exception thrown by a callback and gives its error code: a VdmException's own,
 * UNSPECIFIC for any other (logged); 0 when none was thrown. */
int vdm_callback_error(JNIEnv *env);

/* Java objects that the engine keeps a global reference to (set by _create/initInstance/initNative,
 * cleared by _destroy/terminate/destroy); NULL while there is none. */
enum { VDM_OBJ_PROXY, VDM_OBJ_THREAD, VDM_OBJ_MMI, VDM_OBJ_STORAGE, VDM_OBJ_REGISTRY, VDM_OBJ_DLPKG,
       VDM_OBJ_SSN, VDM_OBJ_HEADERS, VDM_OBJ_TREE, VDM_OBJ_LOGGER, VDM_OBJ_COUNT };
jobject vdm_obj(int which);

/* Handlers registered through VdmProxy.register...(): 1 when one is registered. */
enum { VDM_H_CP, VDM_H_DL_RETRY, VDM_H_CONN_RETRY, VDM_H_CRYPT, VDM_H_DL_RESUME_CMP_URL, VDM_H_COUNT };
int vdm_handler_registered(int which);

/* ---- Logging (engine.c): through PLLoggerProxy.logMsg when a logger is installed, filtered by
 * the default and per-component levels. ---- */
void vdm_log(int component, int level, const char *fmt, ...);

/* ---- Settings (engine.c): every ConfigProxy value by the name of its setter without "set"
 * ("MaxNetRetries", "DMAccSingle", "AllowBootstrapOverwriteAccount", "DmUserAgentName",
 * "dm12root", ...), and setIBool/setValue keys under their own key. ---- */
int vdm_cfg_int(const char *name, int dflt);
int vdm_cfg_bool(const char *name, int dflt);
const char *vdm_cfg_str(const char *name);   /* NULL when unset; owned by the engine */

/* ---- Engine state (engine.c) ---- */
int vdm_is_started(void);                    /* start() succeeded and _destroy not yet called */
int vdm_session_enable_mode(void);           /* VdmSessionEnableMode ordinal */

/* ---- DM tree (engine.c). URIs as in VdmTree ("./DMAcc/x/Name"). Reads and writes go through
 * the I/O handlers, adds and deletes through the add/delete handlers, as for the Java side. ---- */
enum { VDM_NODE_NONE = 0, VDM_NODE_LEAF = 1, VDM_NODE_INTERIOR = 2 };
int vdm_tree_type(const char *uri);
/* value: malloc'd, NUL-terminated after len bytes; format may be NULL */
int vdm_tree_get(const char *uri, char **value, int *len, char **format);
int vdm_tree_replace(const char *uri, const char *value, int len);
int vdm_tree_add_leaf(const char *uri, const char *format, const char *value, int len);
int vdm_tree_add_interior(const char *uri);  /* parents must exist */
int vdm_tree_delete(const char *uri);        /* a subtree too */
/* names of the children of an interior node: malloc'd array of malloc'd strings */
int vdm_tree_children(const char *uri, char ***names, int *count);
/* calls NodeExecuteHandler through VdmTreeProxy.onExecuteNode when one is registered on uri;
 * returns -1 when none is */
int vdm_tree_exec_handler(const char *uri, const char *correlator, int len, const char *path);

/* 1 when VdmTreeProxy._registerPreExecNotify / _registerReplaceNotify was called, so that the
 * server's EXEC and REPLACE call onPreExecNode / onReplaceNode */
enum { VDM_N_PRE_EXEC, VDM_N_REPLACE };
int vdm_tree_notify_registered(int which);

/* ---- Hooks that engine.c calls in session.c (weak: absent until session.c is built) ---- */
void vdm_session_on_destroy(void) __attribute__((weak));            /* VdmProxy._destroy */
void vdm_session_on_notifier_terminate(void) __attribute__((weak)); /* SessionStateNotifier.terminate */

/* ---- Plug-ins (session.c): a plug-in owns the EXEC of the nodes under a prefix, and may watch
 * the server's ADDs under a prefix. ---- */
typedef int (*vdm_exec_fn)(void *ctx, const char *uri, const char *correlator);
typedef void (*vdm_add_fn)(void *ctx, const char *uri);
void vdm_plugin_exec_owner(const char *prefix, vdm_exec_fn fn, void *ctx);
void vdm_plugin_add_watch(const char *prefix, vdm_add_fn fn, void *ctx);
void vdm_plugin_remove(void *ctx);           /* drops everything registered with ctx */

/* ---- Sessions (session.c). Queued sessions run on the engine thread in VdmProxy.run(). ---- */
/* A client-initiated DM session for account (NULL: the first account under dm12root) that sends
 * alert with the text data (logged as sent). */
int vdm_session_client(const char *account, const char *alert_type, const char *data);
/* A download session (type DL) that runs body(ctx) on the engine thread once the application
 * calls VdmEngine.notifyDLSessionProceed (or at once when proceed is 1); body returns 0 or an
 * error, which ends the session COMPLETE or ABORTED. */
typedef int (*vdm_session_fn)(void *ctx);
int vdm_session_dl(vdm_session_fn body, void *ctx, int proceed);
/* Sends a message to the DM server stand-in in the current session (logs it). */
void vdm_session_send(const char *fmt, ...);

/* ---- Downloads (download.c): reads url (a file: URL or a local path) in chunks of
 * PLDlPkg.getMaxSize into a package made by PLDlpkgProxy.create(token); updates MmiProxy's
 * progress, keeps the resume point in PLStorage's DLRESUME item and asks the
 * DownloadRetryHandler on a failed read (up to MaxNetRetries times). *pkg_name gets the package
 * name (malloc'd). A failed read (VDM_ERR_COMMS_FATAL) leaves the package and its resume point for
 * a later call; a failed write removes the package. ---- */
int vdm_download(const char *url, const char *token, char **pkg_name);
/* The size of the package at url (what the download server would announce), -1 when there is
 * none. */
long vdm_download_size(const char *url);
/* DownloadDescriptor.Field ordinals */
enum { VDM_DD_SIZE = 0, VDM_DD_OBJECT_URI = 1, VDM_DD_TYPE = 2, VDM_DD_NAME = 3, VDM_DD_VERSION = 4,
       VDM_DD_DESCRIPTION = 6, VDM_DD_INSTALL_PARAM = 11 };
/* A DownloadDescriptor of the package at url: its size, SIZE and OBJECT_URI; on the engine thread. */
jobject vdm_dd_new(JNIEnv *env, const char *url);
void vdm_dd_set(JNIEnv *env, jobject dd, int field, const char *value);   /* value may be NULL */
/* The package of token that PLDlpkgProxy.create(token) names: its name (malloc'd), NULL when none
 * is made. */
char *vdm_pkg_create(JNIEnv *env, const char *token);
/* Writes data into a new package made by PLDlpkgProxy.create(token), in chunks of
 * PLDlPkg.getMaxSize; *pkg_name gets its name (malloc'd). Returns 0 or VDM_ERR_STORAGE_WRITE. */
int vdm_pkg_write(const char *token, const char *data, int len, char **pkg_name);

#endif
