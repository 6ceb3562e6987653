/*
 * Stand-in for the native vDM engine's package download (part of libvdmengine), shared by the
 * FUMO and SCOMO stand-ins; not the real engine. The download server is stood in for by a local
 * file: the URL is a "file:" URL or a plain path, read one chunk at a time as ranged requests.
 * See vdm_download in vdm_stub.h.
 */
#include "vdm_stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { ITEM_DLRESUME = 2, MODE_READ = 0, MODE_WRITE = 1 };   /* PLStorage ordinals */

/* the local path of a download URL */
static const char *url_path(const char *url)
{
    if (strncmp(url, "file://", 7) == 0)
        return url + 7;
    if (strncmp(url, "file:", 5) == 0)
        return url + 5;
    return url;
}

long vdm_download_size(const char *url)
{
    struct stat st;

    if (url == NULL || stat(url_path(url), &st) != 0)
        return -1;
    return (long)st.st_size;
}

/* ---- the resume point: "url\npackage\n" in PLStorage's DLRESUME item ---- */

static int resume_read(JNIEnv *env, char **url, char **pkg)
{
    jobject st = vdm_obj(VDM_OBJ_STORAGE);
    jobject fd;
    jbyteArray buf;
    char text[4096], *nl;
    int n;

    fd = (*env)->CallObjectMethod(env, st, vdm_method(env, st, "open", "(II)Lcom/renbevex/vdm/PLFile;"),
                                  ITEM_DLRESUME, MODE_READ);
    if (fd == NULL)
        return 0;
    buf = (*env)->NewByteArray(env, sizeof(text) - 1);
    n = (*env)->CallIntMethod(env, st, vdm_method(env, st, "read", "(Lcom/renbevex/vdm/PLFile;[B)I"), fd, buf);
    (*env)->CallIntMethod(env, st, vdm_method(env, st, "close", "(Lcom/renbevex/vdm/PLFile;Z)I"), fd, JNI_FALSE);
    if (n < 0)
        n = 0;
    (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)text);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, fd);
    text[n] = 0;
    nl = strchr(text, '\n');
    if (nl == NULL || strchr(nl + 1, '\n') == NULL)
        return 0;
    *nl = 0;
    *strchr(nl + 1, '\n') = 0;
    *url = strdup(text);
    *pkg = strdup(nl + 1);
    return 1;
}

static int resume_write(JNIEnv *env, const char *url, const char *pkg)
{
    jobject st = vdm_obj(VDM_OBJ_STORAGE);
    jobject fd;
    jbyteArray buf;
    int len = strlen(url) + strlen(pkg) + 2, err;
    char *text = malloc(len + 1);

    fd = (*env)->CallObjectMethod(env, st, vdm_method(env, st, "open", "(II)Lcom/renbevex/vdm/PLFile;"),
                                  ITEM_DLRESUME, MODE_WRITE);
    if (fd == NULL) {
        free(text);
        return VDM_ERR_STORAGE_WRITE;
    }
    snprintf(text, len + 1, "%s\n%s\n", url, pkg);
    buf = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *)text);
    err = (*env)->CallIntMethod(env, st, vdm_method(env, st, "write", "(Lcom/renbevex/vdm/PLFile;[B)I"), fd, buf);
    if (err == 0)
        err = (*env)->CallIntMethod(env, st, vdm_method(env, st, "close", "(Lcom/renbevex/vdm/PLFile;Z)I"),
                                    fd, JNI_TRUE);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, fd);
    free(text);
    return err;
}

static void resume_delete(JNIEnv *env)
{
    jobject st = vdm_obj(VDM_OBJ_STORAGE);

    (*env)->CallVoidMethod(env, st, vdm_method(env, st, "delete", "(I)V"), ITEM_DLRESUME);
}

/* ---- the package (PLDlpkgProxy) ---- */

static void pkg_remove(JNIEnv *env, const char *pkg)
{
    jobject dl = vdm_obj(VDM_OBJ_DLPKG);
    jstring jpkg = (*env)->NewStringUTF(env, pkg);

    (*env)->CallVoidMethod(env, dl, vdm_method(env, dl, "remove", "(Ljava/lang/String;)V"), jpkg);
    (*env)->DeleteLocalRef(env, jpkg);
}

static int pkg_size(JNIEnv *env, const char *pkg)
{
    jobject dl = vdm_obj(VDM_OBJ_DLPKG);
    jstring jpkg = (*env)->NewStringUTF(env, pkg);
    int size = (*env)->CallIntMethod(env, dl, vdm_method(env, dl, "getPkgSize", "(Ljava/lang/String;)I"), jpkg);

    (*env)->DeleteLocalRef(env, jpkg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return size;
}

char *vdm_pkg_create(JNIEnv *env, const char *token)
{
    jobject dl = vdm_obj(VDM_OBJ_DLPKG);
    jstring jtoken = (*env)->NewStringUTF(env, token), jpkg;
    const char *name;
    char *pkg;

    jpkg = (*env)->CallObjectMethod(env, dl, vdm_method(env, dl, "create", "(Ljava/lang/String;)Ljava/lang/String;"),
                                    jtoken);
    (*env)->DeleteLocalRef(env, jtoken);
    if ((*env)->ExceptionCheck(env) || jpkg == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    name = (*env)->GetStringUTFChars(env, jpkg, NULL);
    pkg = strdup(name);
    (*env)->ReleaseStringUTFChars(env, jpkg, name);
    (*env)->DeleteLocalRef(env, jpkg);
    return pkg;
}

/* PLDlpkgProxy.writeChunk of n bytes at offset: 0, or VDM_ERR_STORAGE_WRITE when it fails or
 * writes less. */
static int chunk_write(JNIEnv *env, jmethodID write_chunk, jstring jpkg, int offset, const char *buf, int n)
{
    jbyteArray chunk = (*env)->NewByteArray(env, n);
    int written;

    (*env)->SetByteArrayRegion(env, chunk, 0, n, (const jbyte *)buf);
    written = (*env)->CallIntMethod(env, vdm_obj(VDM_OBJ_DLPKG), write_chunk, jpkg, offset, chunk);
    (*env)->DeleteLocalRef(env, chunk);
    if ((*env)->ExceptionCheck(env) || written != n) {
        (*env)->ExceptionClear(env);
        return VDM_ERR_STORAGE_WRITE;
    }
    return 0;
}

int vdm_pkg_write(const char *token, const char *data, int len, char **pkg_name)
{
    JNIEnv *env = vdm_env();
    jobject dl = vdm_obj(VDM_OBJ_DLPKG);
    jmethodID write_chunk = vdm_method(env, dl, "writeChunk", "(Ljava/lang/String;I[B)I");
    int max = (*env)->CallIntMethod(env, dl, vdm_method(env, dl, "getMaxSize", "()I"));
    char *pkg = vdm_pkg_create(env, token);
    jstring jpkg;
    int off, err = 0;

    if (pkg == NULL)
        return VDM_ERR_STORAGE_WRITE;
    jpkg = (*env)->NewStringUTF(env, pkg);
    for (off = 0; off < len && !err; off += max)
        err = chunk_write(env, write_chunk, jpkg, off, data + off, len - off < max ? len - off : max);
    (*env)->DeleteLocalRef(env, jpkg);
    if (err) {
        free(pkg);
        return err;
    }
    *pkg_name = pkg;
    return 0;
}

jobject vdm_dd_new(JNIEnv *env, const char *url)
{
    jclass cls = (*env)->FindClass(env, "com/renbevex/vdm/DownloadDescriptor");
    jobject dd = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    long size = vdm_download_size(url);
    char text[24];

    (*env)->SetLongField(env, dd, (*env)->GetFieldID(env, cls, "size", "J"), size);
    (*env)->DeleteLocalRef(env, cls);
    snprintf(text, sizeof(text), "%ld", size);
    vdm_dd_set(env, dd, VDM_DD_SIZE, text);
    vdm_dd_set(env, dd, VDM_DD_OBJECT_URI, url);
    return dd;
}

void vdm_dd_set(JNIEnv *env, jobject dd, int field, const char *value)
{
    jclass cls = (*env)->GetObjectClass(env, dd);
    jobjectArray fields = (*env)->GetObjectField(env, dd,
            (*env)->GetFieldID(env, cls, "field", "[Ljava/lang/String;"));
    jstring s = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;

    (*env)->SetObjectArrayElement(env, fields, field, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, fields);
    (*env)->DeleteLocalRef(env, cls);
}

static void progress(JNIEnv *env, int done, int total)
{
    jobject mmi = vdm_obj(VDM_OBJ_MMI);

    if (mmi != NULL)
        (*env)->CallVoidMethod(env, mmi, vdm_method(env, mmi, "updateProgress", "(II)V"), done, total);
}

/* The package to write: the one of the resume point when it is for url (or the application's
 * DLResumeCmpUrlHandler says its URL is the same), else a new one (a stale one is removed). */
static char *pkg_open(JNIEnv *env, const char *url, const char *token)
{
    char *old_url = NULL, *pkg = NULL;

    if (resume_read(env, &old_url, &pkg)) {
        int same = strcmp(old_url, url) == 0;

        if (!same && vdm_handler_registered(VDM_H_DL_RESUME_CMP_URL)) {
            jobject proxy = vdm_obj(VDM_OBJ_PROXY);
            jstring jold = (*env)->NewStringUTF(env, old_url), jnew = (*env)->NewStringUTF(env, url);

            same = (*env)->CallBooleanMethod(env, proxy,
                    vdm_method(env, proxy, "cmpDLResumeUrl", "(Ljava/lang/String;Ljava/lang/String;)Z"), jold, jnew);
            (*env)->DeleteLocalRef(env, jold);
            (*env)->DeleteLocalRef(env, jnew);
        }
        free(old_url);
        if (same) {
            vdm_log(VDM_C_COMM, VDM_L_INFO, "download: resuming %s into %s", url, pkg);
            return pkg;
        }
        vdm_log(VDM_C_COMM, VDM_L_INFO, "download: dropping the resume point of %s", pkg);
        pkg_remove(env, pkg);
        resume_delete(env);
        free(pkg);
    }

    pkg = vdm_pkg_create(env, token);
    if (pkg == NULL)
        return NULL;
    if (resume_write(env, url, pkg) != 0) {
        pkg_remove(env, pkg);
        free(pkg);
        return NULL;
    }
    return pkg;
}

/* One try: reads what the package lacks, a chunk per request. Returns 0, VDM_ERR_COMMS_FATAL when
 * the server's file can't be read, or a storage error. */
static int attempt(JNIEnv *env, const char *url, const char *pkg)
{
    jobject dl = vdm_obj(VDM_OBJ_DLPKG);
    jmethodID write_chunk = vdm_method(env, dl, "writeChunk", "(Ljava/lang/String;I[B)I");
    jstring jpkg;
    long total = vdm_download_size(url);
    int offset = pkg_size(env, pkg), max, err = 0;
    char *buf;

    if (total < 0)
        return VDM_ERR_COMMS_FATAL;
    if (offset < 0)
        return VDM_ERR_STORAGE_READ;
    max = (*env)->CallIntMethod(env, dl, vdm_method(env, dl, "getMaxSize", "()I"));
    buf = malloc(max > 0 ? max : 1);
    jpkg = (*env)->NewStringUTF(env, pkg);
    progress(env, offset, total);
    while (offset < total) {
        FILE *f = fopen(url_path(url), "rb");
        size_t n = 0;

        if (f != NULL) {
            if (fseek(f, offset, SEEK_SET) == 0)
                n = fread(buf, 1, total - offset < max ? total - offset : max, f);
            fclose(f);
        }
        if (n == 0) {
            vdm_log(VDM_C_COMM, VDM_L_WARNING, "download: %s can't be read at %d", url, offset);
            err = VDM_ERR_COMMS_FATAL;
            break;
        }
        err = chunk_write(env, write_chunk, jpkg, offset, buf, n);
        if (err)
            break;
        offset += n;
        progress(env, offset, total);
    }
    (*env)->DeleteLocalRef(env, jpkg);
    free(buf);
    return err;
}

int vdm_download(const char *url, const char *token, char **pkg_name)
{
    JNIEnv *env = vdm_env();
    int max_retries = vdm_cfg_int("MaxNetRetries", 3);
    int retries, err;
    char *pkg;

    if (vdm_obj(VDM_OBJ_DLPKG) == NULL || vdm_obj(VDM_OBJ_STORAGE) == NULL)
        return VDM_ERR_BAD_STATE;
    pkg = pkg_open(env, url, token);
    if (pkg == NULL)
        return VDM_ERR_STORAGE_WRITE;
    vdm_log(VDM_C_COMM, VDM_L_INFO, "download: %s into %s", url, pkg);
    for (retries = 0; ; retries++) {
        jobject proxy = vdm_obj(VDM_OBJ_PROXY);
        jstring jurl;
        int delay;

        err = attempt(env, url, pkg);
        if (err != VDM_ERR_COMMS_FATAL || retries >= max_retries || !vdm_handler_registered(VDM_H_DL_RETRY))
            break;
        jurl = (*env)->NewStringUTF(env, url);
        delay = (*env)->CallIntMethod(env, proxy, vdm_method(env, proxy, "dlRetryNotify", "(Ljava/lang/String;II)I"),
                                      jurl, retries, err);
        (*env)->DeleteLocalRef(env, jurl);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (delay < 0)
            break;
        vdm_log(VDM_C_COMM, VDM_L_INFO, "download: retry %d of %s in %d ms", retries + 1, url, delay);
        usleep(delay * 1000);
    }
    if (err == VDM_ERR_COMMS_FATAL) {
        /* the package and its resume point stay for a later resume */
        vdm_log(VDM_C_COMM, VDM_L_ERROR, "download: %s failed", url);
        free(pkg);
        return err;
    }
    resume_delete(env);
    if (err != 0) {
        pkg_remove(env, pkg);
        free(pkg);
        return err;
    }
    vdm_log(VDM_C_COMM, VDM_L_INFO, "download: %s complete", url);
    *pkg_name = pkg;
    return 0;
}
