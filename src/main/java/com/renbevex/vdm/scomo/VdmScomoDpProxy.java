package com.renbevex.vdm.scomo;

import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

import java.util.Hashtable;

/**
 * Proxy to VdmScomoDp
 */
class VdmScomoDpProxy {
    /**
     * Native IDs are initialised once per proxy object; the singleton in getInstance keeps that to
     * one.
     */
    private VdmScomoDpProxy() {
        initIDs();
    }

    /**
     * Synchronized so that concurrent first calls create only one proxy.
     */
    public synchronized static VdmScomoDpProxy getInstance() {
        if (_instance == null) {
            _instance = new VdmScomoDpProxy();
        }
        return _instance;
    }

    /**
     * add a new DP to the device and proxy
     * @param dpName the name of the DP
     * @param dp     the DP instance
     * @return the native handle of the added DP
     */
    public long addDp(String dpName, VdmScomoDp dp) {
        // The handle is stored under a Long key, so callbacks can look it up with the long they
        // receive, without narrowing.
        long dpInstance = createInstance(dpName);
        dpTable.put(dpInstance, dp);
        return dpInstance;
    }

    public void removeDp(long dpInstance) {
        // 0 marks a DP that was never created or is already destroyed; no native call is made. The
        // table entry goes with the native instance.
        if (dpInstance != 0) {
            destroyInstance(dpInstance);
            dpTable.remove(dpInstance);
        }
    }

    protected void finalize() {
    }

    // initialize IDs for proxy
    private static native void initIDs();

    // creates a new DP instance
    public native long createInstance(String dpName);

    // destroys a DP
    public native void destroyInstance(long dpInstance);

    // trigger a report session for this DP
    public native void triggerReportSession(long dpInstance, int resultCode)
        throws VdmException;

    // resume the DL session
    public native void resumeDLSession(long dpInstance) throws VdmException;

    /**
     * execute the DP install process
     * @param dpInstance the dp
     * @throws VdmException
     */
    public native void executeInstall(long dpInstance) throws VdmException;

    // get the installation status of the DP
    public native int getInstallStatus(long dpInstance) throws VdmException;

    // get the id of the DP
    public native String getId(long dpInstance) throws VdmException;

    // get the URL of the DP
    public native String getUrl(long dpInstance) throws VdmException;

	// get the PkgName of the DP
    public native String getPkgName(long dpInstance) throws VdmException;

    // get the Description of the DP
    public native String getDescription(long dpInstance) throws VdmException;

    // get the EnvType of the DP
    public native String getEnvType(long dpInstance) throws VdmException;

    // get the Type of the DP
    public native String getType(long dpInstance) throws VdmException;

    // get the InstallParams of the DP
    public native String getInstallParams(long dpInstance) throws VdmException;

    // get the path to the Delivery Package on the device
    public native String getDeliveryPkgPath(long dpInstance) throws VdmException;
    
    // ask from the application to confirm the download
    private boolean confirmDownload(DownloadDescriptor dd, long instance) {
        VdmLog.v("vDM", "confirmDownload");
        // If the handle is unknown, dp is null and dp.getHandler throws NullPointerException. The
        // same applies in the callbacks below. A DP whose handler was never set, such as one
        // created at startup, declines the download.
        VdmScomoDp dp = dpTable.get(instance);
        VdmScomoDpHandler handler = dp.getHandler();
        return handler != null && handler.confirmDownload(dp, dd);
    }

    /**
     * ask from the application to confirm the installation
     * @param instance the DP to be confirmed for installation
     * @return boolean accept/reject
     */
    private boolean confirmInstall(long instance) {
        VdmLog.v("vDM", "confirmInstall");
        VdmScomoDp dp = dpTable.get(instance);
        VdmScomoDpHandler handler = dp.getHandler();
        return handler.confirmInstall(dp);
    }

    /**
     * called on to install the DP on a device
     * @param deliveryPkgPath the path to the Delivery Package
     * @param isActive whether the installed component is active
     * @param instance the DP to be installed
     * @return ScomoOperationResult
     */
    private ScomoOperationResult executeInstall(String deliveryPkgPath,
        boolean isActive, long instance) {
        VdmLog.v("vDM", "executeInstall");
        // The Delivery Package path and the active flag come from native code and are passed on to
        // the handler unchanged.
        VdmScomoDp dp = dpTable.get(instance);
        VdmScomoDpHandler handler = dp.getHandler();
        return handler.executeInstall(dp, deliveryPkgPath, isActive);
    }

    /**
     * Maps each native DP handle to its Java DP, so native callbacks such as confirmDownload and
     * executeInstall reach the right handler.
     */
    private Hashtable<Long, VdmScomoDp> dpTable = new Hashtable<Long, VdmScomoDp>();

    private static VdmScomoDpProxy _instance = null;
}
