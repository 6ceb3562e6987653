/*
 * Bridges one VdmFumo to the native library: Java calls go down through native methods that each
 * take the int handle returned by createInstance, and native code calls back up through the
 * private confirm and execute methods, which forward to the FumoHandler with the owning VdmFumo.
 * The library is loaded and initIDs runs once, during class initialization, before any proxy
 * exists.
 */
package com.renbevex.vdm.fumo;

import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

class VdmFumoProxy {

    /** a reference to the encapsulating VdmFumo object */
    private VdmFumo _fumo;

    private FumoHandler handler;

    static {
        // On load failure the error is logged and rethrown, so class initialization fails and no
        // proxy can be constructed.
        try {
            VdmLog.i("JNI", "Trying to load libvdmfumo.so");
            System.loadLibrary("vdmfumo");
        } catch (UnsatisfiedLinkError ule) {
            VdmLog.e("JNI", "ERROR: Could not load libvdmfumo.so");
            throw ule;
        }
        // initIDs is itself native, so it must run only after loadLibrary has succeeded.
        initIDs();
    }

    private static native void initIDs();

    public VdmFumoProxy(VdmFumo fumo, FumoHandler handler) {
        this._fumo = fumo;
        this.handler = handler;
    }

    /**
     * The returned handle is passed to every later native call; VdmFumo skips destroyInstance when
     * it is 0.
     */
    public native int createInstance(String fumoRootURI);
    
    public native void destroyInstance(int instance);

    /**
     * VdmFumo passes the array length as messageLength, or 0 when the array is null, and the
     * ClientType ordinal as clientType.
     */
    public native void triggerSession(int instance, byte[] device_info_tlv, long messageLength, int clientType) throws VdmException;

    public native void triggerSessionForAccount(int instance, byte[] device_info_tlv, long messageLength,
                                                int clientType, String appAccountRegoId) throws VdmException;

    public native void resumeDLSession(int instance) throws VdmException;

    public native String getPkgName(int instance) throws VdmException;

    public native String getPkgVersion(int instance) throws VdmException;

    public native int getState(int instance) throws VdmException;

    public native String getUpdatePkgPath(int instance) throws VdmException;

    public native void executeFwUpdate(int instance) throws VdmException;

    public native void setUpdateResult(int instance, int fumoResult) throws VdmException;

    public native void triggerReportSession(int instance, int fumoError) throws VdmException;

    public native int getUpdateStatus(int instance) throws VdmException;

    public native int querySessionActions(int instance);

    /**
     * Sets the "reportLocUri root" flag.
     * @param isReportLocUriRoot 
     */
    public native void setIsReportLocUriRoot(int instance, boolean isReportLocUriRoot) throws VdmException;

    /**
     * @return the "reportLocUri root" flag.
     */
    public native boolean getIsReportLocUriRoot(int instance) throws VdmException;

    public native void setIsConfirmDownloadCalledInResume(int instance, boolean isConfirmDownloadCalledInResume) throws VdmException;

    public native boolean getIsConfirmDownloadCalledInResume(int instance) throws VdmException;

    // called from native code
    private boolean confirmDownload(DownloadDescriptor downloadDescriptor) {
        VdmLog.i("vDM", "confirmDownload");
        // The handler's boolean is returned unchanged to native code: true allows the download.
        return handler.confirmDownload(downloadDescriptor, _fumo);
    }

    // called from native code
    private boolean confirmUpdate() {
        VdmLog.i("vDM", "confirmUpdate");
        return handler.confirmUpdate(_fumo);
    }
    

    // called from native code
    private FumoOperationResult executeUpdate(String pkgPath) {
		// A result built with the no-argument constructor marks the update as asynchronous, to be
		// completed later.
		return handler.executeUpdate(pkgPath, _fumo);
    }

}
