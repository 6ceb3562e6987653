package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

import java.util.Hashtable;

/**
 *  Proxy for VdmScomoDc
 *
 */
class VdmScomoDcProxy {

    /**
     * Native field and method IDs are set up once per proxy object; getInstance keeps that to one
     * proxy until destroy is called.
     */
    private VdmScomoDcProxy() {
        initIDs();
    }

    /**
     * Synchronized so that threads calling at the same time all get the same proxy, and initIDs
     * runs only once.
     */
    public synchronized static VdmScomoDcProxy getInstance() {
        if (_instance == null) {
            _instance = new VdmScomoDcProxy();
        }
        return _instance;
    }

    /**
     * This only drops the reference. The next getInstance builds a new proxy with an empty DC
     * table and calls initIDs again.
     */
    public synchronized static void destroy() {
        _instance = null;
    }

    /**
     * add a new VdmScomoDc to the device
     * @param dcName the name of the DC
     * @param dc the Dc object to be added to the device
     * @return the native instance for the added DC
     */
    public int addDc(String dcName, VdmScomoDc dc) {
        // The native handle becomes the table key. The on* callbacks below find the DC by this
        // handle, so a DC is reachable from native code only after this put.
        int dcInstance = createInstance(dcName);
        dcTable.put(dcInstance, dc);
        return dcInstance;
    }

    public void removeDc(int dcInstance) {
        // A handle of 0 means no native instance, so nothing is destroyed. Otherwise the table
        // entry goes with the native instance.
        if (dcInstance != 0) {
            destroyInstance(dcInstance);
            dcTable.remove(dcInstance);
        }
    }

    protected void finalize() {
    }

    // initialize IDs for proxy
    private static native void initIDs();

    // creates a new DC instance
    public native int createInstance(String dcName);

    // destroys a dc
    public native void destroyInstance(long dcInstance);

    // add the DC to the inventory with the given data
    public native void addToInventory(long dcInstance, String pkgId, String dcName, String version,
            String desc, String vendor, String envType, boolean isActive) throws VdmException;

    // delete DC from inventory
    public native void deleteFromInventory(long dcInstance) throws VdmException;

    // trigger a SCOMO report session for the DC
    public native void triggerReportSession(long dcInstance) throws VdmException;

    // set the deployment result in the DC
    public native void setDeploymentResult(long dcInstance, int resultCode) throws VdmException;

    // Get the pkgId of the DC
    public native String getPkgId(long dcInstance) throws VdmException;

    // Get the name of the DC
    public native String getName(long dcInstance) throws VdmException;

    // Get the process state of the dc
    public native int getProcessStatus(long dcInstance) throws VdmException;

    // Execute remove for the DC
    public native void executeRemove(long dcInstance) throws VdmException;
    
    // Execute activate for a DC
    public native void executeActivate(long dcInstance) throws VdmException;
    
    // Execute deactivate for a DC
    public native void executeDeactivate(long dcInstance) throws VdmException;

    /**
     * called to confirm the removal of the DC
     * @param instance the DC to be confirmed for removal
     * @return boolean accept/reject
     */
    private boolean onConfirmRemove(long instance) {
        VdmLog.v("vDM", "onConfirmRemove");
        // Native code passes the handle as a long, but the table keys are ints, so it is narrowed
        // here. If the handle is unknown, dc is null and the next line throws
        // NullPointerException.
        VdmScomoDc dc = dcTable.get((int) instance);
        VdmScomoDcHandler handler = dc.getHandler();
        return handler.confirmRemove(dc);
    }

    /**
     * called on to remove the DC from the device
     * @param instance the DC to be removed from the device
     * @return ScomoOperationResult
     */
	private ScomoOperationResult onExecuteRemove(long instance) {
		VdmLog.v("vDM", "onExecuteRemove");
        VdmScomoDc dc = dcTable.get((int) instance);
    	VdmScomoDcHandler handler = dc.getHandler();
    	return handler.executeRemove(dc);
	}

    /**
     * called to confirm the activation of the DC
     * @param instance the DC to be confirmed for activation
     * @return boolean accept/reject
     */    
    private boolean onConfirmActivate(long instance) {
    	VdmLog.v("vDM", "onConfirmActivate");
    	VdmScomoDc dc = dcTable.get((int) instance);
    	VdmScomoDcHandler handler = dc.getHandler();
		return handler.confirmActivate(dc);
    }

    /**
     * called on to Activate the DC on a device
     * @param instance the DC to be activated
     * @return ScomoOperationResult
     */
    private ScomoOperationResult onExecuteActivate(long instance) {
        VdmLog.v("vDM", "onExecuteActivate");
        VdmScomoDc dc = dcTable.get((int) instance);
        VdmScomoDcHandler handler = dc.getHandler();
        return handler.executeActivate(dc);
    }

    /**
     * called to confirm the de-activation of the DC
     * @param instance the DC to be confirmed for de-activation
     * @return boolean accept/reject
     */    
    private boolean onConfirmDeactivate(long instance) {
    	VdmLog.v("vDM", "onConfirmDeactivate");
    	VdmScomoDc dc = dcTable.get((int) instance);
    	VdmScomoDcHandler handler = dc.getHandler();
		return handler.confirmDeactivate(dc);
    }
    
    /**
     * called on to Deactivate the DC on a device
     * @param instance the DC to be deactivated
     * @return ScomoOperationResult
     */
    private ScomoOperationResult onExecuteDeactivate(long instance) {
        VdmLog.v("vDM", "onExecuteDeactivate");
        VdmScomoDc dc = dcTable.get((int) instance);
        VdmScomoDcHandler handler = dc.getHandler();
        return handler.executeDeactivate(dc);
    }

    /**
     * Keys are the handles returned by createInstance. Each value is the Java DC that the native
     * callbacks for that handle are sent to.
     */
    private Hashtable<Integer, VdmScomoDc> dcTable = new Hashtable<Integer, VdmScomoDc>();

    private static VdmScomoDcProxy _instance = null;
}
