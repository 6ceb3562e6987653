/*
 * Links each Java deployment component to a native instance. addDc creates the instance and
 * records it in dcTable, and the public native methods act on a DC by that int handle. The private
 * on… callbacks map a handle back to its VdmScomoDc and delegate to whatever handler that DC holds
 * at the time. One shared proxy serves every DC.
 */
package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

import java.util.Hashtable;

/**
 * Jni proxy for VdmScomoDc Handler 
 */
class VdmScomoDcProxy {
	// Map of native instance:VdmScomoDc
	private Hashtable<Integer, VdmScomoDc> dcTable = new Hashtable<Integer, VdmScomoDc>();
	
	/**
	 * Built lazily by getInstance. After destroy clears it, the next getInstance builds a fresh
	 * proxy with an empty dcTable and runs initIDs again, while DCs created earlier keep their old
	 * proxy.
	 */
	private static VdmScomoDcProxy _instance = null;
	
	private VdmScomoDcProxy() {
		initIDs();
	}

	/**
	 * Synchronized so that concurrent first calls still create one proxy.
	 */
	public static synchronized VdmScomoDcProxy getInstance() {
		if (_instance == null)
			_instance = new VdmScomoDcProxy();
		return _instance;
	}

	public static synchronized void destroy() {
		_instance = null;
	}

	public int addDc(String dcName, VdmScomoDc dc) {
		// The native layer creates the instance, and the int it returns keys every later native
		// call and callback for this DC.
		int dcInstance = createInstance(dcName);
		// The table maps native instance to DC so that callbacks can find the Java object; removeDc
		// drops the entry.
		dcTable.put(dcInstance, dc);
		return dcInstance;
	}

	public void removeDc(int dcInstance) {
		// Zero means no native instance, since VdmScomoDc.destroy resets its field to 0 after
		// removal, so a repeated destroy skips both steps.
		if (dcInstance != 0) {
			destroyInstance(dcInstance);
			dcTable.remove(dcInstance);
		}
	}
	
	@Override
	protected void finalize() {
	}

	// C function interfaces
	private static native void initIDs();	                                                   
	public native int  createInstance(String dcName);
	public native void destroyInstance(int dcInstance);
	public native void addToInventory(int instance, String id, String name, String pkgId, String version,String description, String envType, boolean isActive ) throws VdmException;
	public native void deleteFromInventory(int instance) throws VdmException;
	public native void triggerReportSession(int instance) throws VdmException;
	public native void setDeploymentResult(int instance, int resultCode) throws VdmException;
	public native void executeRemove(int instance) throws VdmException;
	public native void executeActivate(int instance) throws VdmException;
	public native void executeDeactivate(int instance) throws VdmException;
	public native int  getProcessStatus(int instance) throws VdmException;
	
	// Handler callbacks
	private boolean onConfirmRemove(int instance){
		VdmLog.v("vDM", "onConfirmRemove");
		// The instance must still be in dcTable, because after removeDc get returns null and the
		// next line throws NullPointerException. The handler is read per call, so a setHandler on
		// the DC applies to the next callback.
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.confirmRemove(dc); 
	}
	
	private ScomoOperationResult onExecuteRemove(int instance){
		VdmLog.v("vDM", "onExecuteRemove");
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeRemove(dc); 
	}

	private boolean onConfirmActivate(int instance){
		VdmLog.v("vDM", "onConfirmActivate");
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.confirmActivate(dc); 
	}
	
	private ScomoOperationResult onExecuteActivate(int instance){
		VdmLog.v("vDM", "onExecuteActivate");
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeActivate(dc); 
	}
	
	private boolean onConfirmDeactivate(int instance){
		VdmLog.v("vDM", "onConfirmDeactivate");
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.confirmDeactivate(dc); 
	}
	
	private ScomoOperationResult onExecuteDeactivate(int instance){
		VdmLog.v("vDM", "onExecuteDeactivate");
		VdmScomoDc dc = dcTable.get(instance);
		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeDeactivate(dc); 
	}
}
