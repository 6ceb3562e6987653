package com.renbevex.vdm.fumo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

/**
 * VdmFumo is the main object that interacts with the device management module {@link #VdmFumo(String, FumoHandler)}.
 */
public class VdmFumo {

    /**
     * Type which called for session
     */
    public enum ClientType {

        /**
         * User
         */
        USER,

        /**
         * Device
         */
        DEVICE
    }

    /**
     * The status of the firmware update
     */
    public enum FwUpdateStatus {

        /**
         * The software has been updated
         */
        DONE,

        /**
         * The update has been postponed
         */
        START_POSTPONED,

        /**
         * The firmware update has just started
         */
        STARTED
    }

    /**
     * Native handle from createInstance; 0 is treated as "no instance" by destroy.
     */
    private int _instance;

    private VdmFumoProxy _proxy;

    /**
     * Creates the native FUMO instance. To trigger the VDM, call
     * {@link #triggerSession(byte[], ClientType)}.
     *
     * @param fumoRootURI
     * @param handler     - The handler receiving the FUMO callbacks
     */
    public VdmFumo(String fumoRootURI, FumoHandler handler) {
        // The proxy must exist before createInstance, and it keeps this object so native callbacks
        // can pass it to the handler.
        _proxy = new VdmFumoProxy(this, handler);
        _instance = _proxy.createInstance(fumoRootURI);
    }

    /**
     * Releases the native instance.
     */
    public void destroy() {
        VdmLog.v("vDM", "VdmFumo#destroy");
        // destroy does not reset _instance, so a second call passes the same handle to
        // destroyInstance again.
        if (_proxy != null && _instance != 0) {
            _proxy.destroyInstance(_instance);
        }
    }

    /**
     * Instructs the DM Module to take the device through a management session.
     *
     * @param device_info_tlv In TLV format
     * @param clientType      The type of calling code performing the update
     */
    public void triggerSession(byte[] device_info_tlv, ClientType clientType) throws VdmException {
        // A null TLV is passed on with length 0; the client type goes over as its ordinal, USER 0
        // and DEVICE 1, so reordering ClientType changes what native receives.
        _proxy.triggerSession(_instance, device_info_tlv, device_info_tlv == null ? 0 : device_info_tlv.length,
                clientType.ordinal());
    }

    /**
     * Same as the two-argument form, also passing an account id to the native session.
     */
    public void triggerSession(byte[] device_info_tlv, ClientType clientType, String appAccountRegoId)
            throws VdmException {
        // Null TLV again maps to length 0.
        _proxy.triggerSessionForAccount(_instance, device_info_tlv, device_info_tlv == null ? 0
                : device_info_tlv.length, clientType.ordinal(), appAccountRegoId);
    }

    /**
     * Resumes an interrupted download.
     *
     * @throws VdmException
     */
    public void resumeDLSession() throws VdmException {
        // Continues a download that the native side left unfinished.
        _proxy.resumeDLSession(_instance);
    }

    /**
     * Returns the name of the update package.
     *
     * @return The value of pkgName
     */
    public String getPkgName() throws VdmException {
        return _proxy.getPkgName(_instance);
    }

    /**
     * Returns the version of the update package.
     *
     * @return The value of pkgVersion
     */
    public String getPkgVersion() throws VdmException {
        return _proxy.getPkgVersion(_instance);
    }

    /**
     * @return Indicates the proprietary status of the Update.
     */
    public FumoState getState() throws VdmException {
        // the native code returns the numeric value of the state
        int state = _proxy.getState(_instance);
        // Unknown native values come back as IDLE, so IDLE does not prove the tree was reset.
        return FumoState.fromInt(state);
    }

    /**
     * Return the path of the update package.
     *
     * @return The path to the update package
     */
    public String getUpdatePkgPath() throws VdmException {
        return _proxy.getUpdatePkgPath(_instance);
    }

    /**
     * Executes the firmware update.
     *
     * @throws VdmException
     */
    public void executeFwUpdate() throws VdmException {
        _proxy.executeFwUpdate(_instance);
    }

    /**
     * Sets the FUMO result code to be reported to the server.
     *
     * @param fumoResultCode - the actual FUMO code.
     */
    public void setUpdateResult(FumoResultCode fumoResultCode) throws VdmException {
        // Only the wrapped int is sent; the value is not validated here.
        _proxy.setUpdateResult(_instance, fumoResultCode.val());
    }

    /**
     * Triggers a management session for the purpose of reporting a result
     * code to the server.
     *
     * @param fumoError For FUMO action execution
     */
    public void triggerReportSession(FumoResultCode fumoError) throws VdmException {
        // Starts a session whose purpose is to deliver this code to the server.
        _proxy.triggerReportSession(_instance, fumoError.val());
    }

    /**
     * @return The status of the firmware update.
     */
    public FwUpdateStatus getUpdateStatus() throws VdmException {
        int fwupdateStatus = _proxy.getUpdateStatus(_instance);
        // The native int is used as an ordinal: 0 DONE, 1 START_POSTPONED, 2 STARTED. Any other
        // value throws ArrayIndexOutOfBoundsException, and reordering the enum changes the
        // mapping.
        return FwUpdateStatus.values()[fwupdateStatus];
    }

    /**
     * Returns the actions requested by the FUMO session
     *
     * @return the FumoActions
     */
    public int querySessionActions() {
        // Returns a bitmask of FumoAction flags, e.g. 5 means DOWNLOAD_EXECUTED and
        // UPDATE_EXECUTED.
        return _proxy.querySessionActions(_instance);
    }

    /**
     * Sets the "reportLocUri root" flag.
     *
     * @param isReportLocUriRoot
     * @throws VdmException
     */
    public void setIsReportLocUriRoot(boolean isReportLocUriRoot) throws VdmException {
        _proxy.setIsReportLocUriRoot(_instance, isReportLocUriRoot);
    }

    /**
     * Gets the "reportLocUri root" flag.
     */
    public boolean getIsReportLocUriRoot() throws VdmException {
        return _proxy.getIsReportLocUriRoot(_instance);
    }

    /**
     * Sets whether confirmDownload was called in resume.
     *
     * @param isConfirmDownloadCalledInResume
     * @throws VdmException
     */
    public void setIsConfirmDownloadCalledInResume(boolean isConfirmDownloadCalledInResume) throws VdmException {
        _proxy.setIsConfirmDownloadCalledInResume(_instance, isConfirmDownloadCalledInResume);
    }

    /**
     * Gets whether confirmDownload was called in resume.
     */
    public boolean getIsConfirmDownloadCalledInResume() throws VdmException {
        return _proxy.getIsConfirmDownloadCalledInResume(_instance);
    }

}
