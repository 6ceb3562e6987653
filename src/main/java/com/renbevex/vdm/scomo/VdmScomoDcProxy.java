package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.log.VdmLog;

import java.util.Hashtable;

/**
 * Used to manage DCs, according to their instance pointers.
 */
@SuppressWarnings("nls")
class VdmScomoDcProxy {

	/**
	 * Initializes the IDs required by the native layer.
	 */

	private VdmScomoDcProxy() {
		// The native IDs are set up once, when the single proxy is first made.
		initIDs();
	}

	/**
	 * Gets VdmScomoDCProxy instance.
	 * 
	 * @return the VdmScomoDCProxy instance.
	 */
	public static synchronized VdmScomoDcProxy getInstance() {
		if (_instance == null) {
			_instance = new VdmScomoDcProxy();
		}
		return _instance;
	}

	/**
	 * Only the Java reference is cleared; native DC instances and dcTable entries that still exist
	 * are not released here.
	 */
	public static synchronized void destroy() {
		_instance = null;
	}

	/**
	 * Adding DC object to hash table using the instance as a key.
	 * 
	 * @param dcName
	 *            the string DC name.
	 * @param dc
	 *            the VdmScomoDc to be added.
	 * @return int dc instance.
	 */
	public int addDc(String dcName, VdmScomoDc dc) {

		int dcInstance = createInstance(dcName);

		// Each native handle maps to its Java DC; a reused handle overwrites the earlier entry.
		dcTable.put(dcInstance, dc);

		return dcInstance;
	}

	/**
	 * Destroys the native DC instance, if it is set.
	 * 
	 * @param dcInstance
	 *            the DC instance to be removed.
	 */
	public void removeDc(int dcInstance) {

		// 0 means there is no native instance, and such a handle is never passed to the native
		// destroy.
		if (dcInstance != 0) {
			// The dcTable entry goes with the native instance.
			destroyInstance(dcInstance);
			dcTable.remove(dcInstance);
		}
	}

	@Override
	protected void finalize() {
	}

	/**
	 * Initializes the IDs.
	 */
	private native static void initIDs();

	/**
	 * Allocates and saves the objects required by the native layer.
	 * 
	 * @param dcName
	 *            the string DC name.
	 * @return int native allocated id.
	 */
	public native int createInstance(String dcName);

	/**
	 * Dealloctes objects allocated during creation of instance.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc to be destroyed.
	 */
	public native void destroyInstance(int dcInstance);

	/**
	 * Adds DC to the inventory.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @param id
	 *            string containing VdmScomoDc ID.
	 * @param name
	 *            string containing VdmscomoDc name.
	 * @param pkgId
	 *            string containing DP ID
	 * @param version
	 *            string containing DC version.
	 * @param description
	 *            string containing DC description.
	 * @param envType
	 *            string containing DC environment type.
	 * @param isActive
	 *            boolean based on DC's state.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void addToInventory(int dcInstance, String id, String name, String pkgId, String version,
			String description, String envType, boolean isActive)throws VdmException;

	/**
	 * Deleting component from the inventory.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void deleteFromInventory(int dcInstance) throws VdmException;

	/**
	 * Triggers a report session for the DC.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void triggerReportSession(int dcInstance) throws VdmException;

	/**
	 * Setting the result of the deployment.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @param resultCode
	 *            the resulting integer according to outcome of update.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void setDeploymentResult(int dcInstance, int resultCode) throws VdmException;

	/**
	 * Executes remove DC request.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void executeRemove(int dcInstance) throws VdmException;

	/**
	 * Executes activation of DC.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void executeActivate(int dcInstance) throws VdmException;

	/**
	 * Executes deactivation of DC.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void executeDeactivate(int dcInstance) throws VdmException;

	/**
	 * Returns the DC deployment status.
	 * 
	 * @param dcInstance
	 *            the VdmScomoDc.
	 * @return the value of the deployment status.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native int getProcessStatus(int dcInstance) throws VdmException;

	/**
	 * Retrieves the VdmScomoDC object from the Hashtable by the passed instance and asks its handler to confirm the
	 * removal, by invoking the method <b>confirmRemove</b>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * @return boolean value returned by user's implementation according to its confirmation or rejection.
	 */
	private boolean onConfirmRemove(int instance) {
		VdmLog.v("vDM", "onConfirmRemove");

		// This native callback assumes the handle is in dcTable and the DC has a handler;
		// otherwise it throws NullPointerException, which also applies to DCs created with a null
		// handler.
		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();

		return handler.confirmRemove(dc);
	}

	/**
	 * Retrieves the VdmScomoDC object from the Hashtable by the passed instance and executes the removal, by invoking
	 * the method <b>VdmScomoDCHandler.executeRemove</b>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * @return a value of the {@link ScomoOperationResult ScomoOperationResult}.
	 */
	private ScomoOperationResult onExecuteRemove(int instance) {
		VdmLog.v("vDM", "onExecuteRemove");
		// An unknown handle or a null handler throws NullPointerException here.
		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeRemove(dc);
	}

	/**
	 * Retrieves the VdmScomoDC object from the Hashtable by the passed instance and asks its handler to confirm the
	 * activation, by invoking the method <b>confirmActivate</b>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * @return boolean value returned by user's implementation according to its confirmation or rejection.
	 */
	private boolean onConfirmActivate(int instance) {
		VdmLog.v("vDM", "onConfirmActivate");

		// This callback has the same rule: the handle must be registered and the DC must have a
		// handler set.
		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();

		return handler.confirmActivate(dc);
	}

	/**
	 * Retrieves the VdmScomoDC object from the Hashtable by the passed instance and executes the activation, by
	 * invoking the method <b>VdmScomoDcHandler.executeActivate</b>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * 
	 * @return a value of the {@link ScomoOperationResult ScomoOperationResult}.
	 */
	private ScomoOperationResult onExecuteActivate(int instance) {
		VdmLog.v("vDM", "onExecuteActivate");
		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeActivate(dc);
	}

	/**
	 * Retrieves a <code>VdmScomoDC</code> object from the Hashtable by the passed instance and asks its handler to
	 * confirm the deactivation. It invokes the method <code>confirmDeactivate</code>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * @return boolean value returned by user's implementation according to its confirmation or rejection.
	 */
	private boolean onConfirmDeactivate(int instance) {
		VdmLog.v("vDM", "onConfirmDeactivate");

		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();

		return handler.confirmDeactivate(dc);
	}

	/**
	 * Retrieves a <code>VdmScomoDC</code> object from the Hashtable by the passed instance and executes the
	 * deactivation, by invoking the method <code>VdmScomoDcHandler.executeDeactivate</code>.
	 * 
	 * @param instance
	 *            the native DC instance.
	 * @return a value of the {@link ScomoOperationResult ScomoOperationResult}.
	 */
	private ScomoOperationResult onExecuteDeactivate(int instance) {
		VdmLog.v("vDM", "onExecuteDeactivate");

		VdmScomoDc dc = dcTable.get(instance);

		VdmScomoDcHandler handler = dc.getHandler();
		return handler.executeDeactivate(dc);
	}
	/**
	 * 
	 * HashTable that holds multiple <code>VdmScomoDC</code> objects. The key corresponds to the instance which is
	 * allocated by the native code.
	 */
	private Hashtable<Integer, VdmScomoDc> dcTable = new Hashtable<Integer, VdmScomoDc>();
	private static VdmScomoDcProxy _instance = null;
}
