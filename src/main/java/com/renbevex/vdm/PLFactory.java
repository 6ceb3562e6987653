/*
 * Supplies registry, storage and download-package objects; the proxies fetch them on each call.
 */
package com.renbevex.vdm;

public interface PLFactory {
    PLRegistry getRegistry();
    PLStorage getStorage();
    PLDlPkg getDownloadPkg();
}
