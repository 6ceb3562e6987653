package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;

/**
 * VdmScomoDp represents a SCOMO Delivery Package
 * it is associated with a VdmScomo object, and can handle
 * the different DP events. 
 *
 */
public class VdmScomoDp {

    /**
     * Native code reports the status as a position in this enum, so the order must stay as it is:
     * 0 is DONE, 1 is START_POSTPONED, 2 is STARTED.
     */
    public enum InstallStatus {
        DONE,
        START_POSTPONED,
        STARTED,
    };

    public String getName() {
        return _name;
    }

    /**
     * Set the handler for the Delivery Package events
     * @param h the DP Handler
     */
    public void setHandler(VdmScomoDpHandler h) {
    	handler = h;
    }

    /**
     * Retrieve the handler 
     * @return the DP Handler
     */
    public VdmScomoDpHandler getHandler() {
    	return handler;
    }

    /**
     * Destroy the DP instance
     */
    public void destroy() {
        // The handle is reset to 0 so that a repeated destroy makes removeDp skip the native
        // destroy.
        if (_proxy != null) {
            _proxy.removeDp(instance);
            _scomo.removeDp(_name);
            instance = 0;
        }
    }

    /**
     * Retrieve the Installtion status of the DP
     * @return the installation status
     * @throws VdmException
     */
    public InstallStatus getInstallStatus() throws VdmException {
        int status = _proxy.getInstallStatus(instance);
        // The native int is used as an ordinal. For example, 2 gives STARTED. A value outside 0 to
        // 2 throws ArrayIndexOutOfBoundsException.
        return InstallStatus.values()[status];
    }

    /**
     * Execute the installation process for the DP
     * @throws VdmException
     */
    public void executeInstall() throws VdmException {
        _proxy.executeInstall(instance);
    }

    ///////////////////////////////////////////////
    // methods for retrieving the DP attributes
    
    public String getId() throws VdmException {
        return _proxy.getId(instance);
    }

    public String getUrl() throws VdmException {
        return _proxy.getUrl(instance);
    }

    public String getPkgName() throws VdmException {
        return _proxy.getPkgName(instance);
    }

    public String getDescription() throws VdmException{
        return _proxy.getDescription(instance);
    }
    
    public String getEnvType() throws VdmException {
        return _proxy.getEnvType(instance);
    }

    public String getType() throws VdmException {
        return _proxy.getType(instance);
    }

    public String getInstallParams() throws VdmException {
        return _proxy.getInstallParams(instance);
    }

	public String getDeliveryPkgPath() throws VdmException {
		return _proxy.getDeliveryPkgPath(instance);
	}

	/**
	 * Trigger a report session for the DP
	 * @param resultCode the result to report
	 * @throws VdmException
	 */
    public void triggerReportSession(VdmScomoResult resultCode)
        throws VdmException {
        // Native code receives only the numeric code from val(), not the enum.
        _proxy.triggerReportSession(instance, resultCode.val());
    }

    /**
     * Resume download.
     * @throws VdmException
     */
    public void resumeDLSession() throws VdmException {
        _proxy.resumeDLSession(instance);
    }

    protected VdmScomoDp(String dpName, VdmScomoDpHandler h, VdmScomo scomo) {
        _proxy = VdmScomoDpProxy.getInstance();
        // This registers the DP in the proxy table under its native handle, so callbacks can reach
        // this object. The handler is assigned only after this call.
        instance = _proxy.addDp(dpName, this);
        handler = h;
        _name = dpName;
        _scomo = scomo;
    }

    private VdmScomoDpProxy _proxy;
    private long instance = 0;
    private String _name;
    private VdmScomoDpHandler handler;
    private VdmScomo _scomo;
}
