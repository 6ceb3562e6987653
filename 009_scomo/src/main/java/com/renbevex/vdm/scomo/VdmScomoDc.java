package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;

/**
 * SCOMO deployment component, backed by a native DC instance and associated
 * with a VdmScomo object.
 */
public class VdmScomoDc {

	protected VdmScomoDc(String dcId, VdmScomoDcHandler dcHandler,
			PLInventory inventory, VdmScomo scomo) {
		this(dcId, dcHandler, inventory, new ScomoFactory(), scomo);
	}

	protected VdmScomoDc(String dcId, VdmScomoDcHandler dcHandler,
			PLInventory inventory, ScomoFactory factory, VdmScomo scomo) {
		dcProxy = VdmScomoDcProxy.getInstance();
		// Registering with the shared proxy creates the native instance and maps it to this
		// object, so native callbacks can reach it before the rest of the constructor has run.
		instance = dcProxy.addDc(dcId, this);
		handler = dcHandler;
		// The inventory proxy is obtained through a shared getInstance call, so the inventory and
		// factory given here may affect other DC objects as well.
		inventoryProxy = PLInventoryProxy.getInstance(inventory, factory);
		_id = dcId;
		_scomo = scomo;
	}

	/**
	 * Returns the identifier of the DC object.
	 * 
	 * @return The identifier of the DC object.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Sets VdmScomoDcHandler object.
	 * 
	 * @param h
	 *            VdmScomoDcHandler object.
	 */
	public void setHandler(VdmScomoDcHandler h) {
		handler = h;
	}

	/**
	 * Returns the handler object of the DC object.
	 * 
	 * @return VdmScomoDcHandler object as registered in the
	 *         constructor/setHandler method.
	 */
	public VdmScomoDcHandler getHandler() {
		return handler;
	}

	/**
	 * Sets PlInventory object.
	 * 
	 * @param inventory
	 *            PLInventory object.
	 */
	public void setPLInventory(PLInventory inventory) {
		inventoryProxy.setInventory(inventory);
	}

	/**
	 * Sets ScomoFactory object.
	 * 
	 * @param factory
	 *            ScomoFactory object.
	 */
	public void setFactory(ScomoFactory factory) {
		inventoryProxy.setFactory(factory);
	}

	/**
	 * Destroys the SCOMO DC object. You must call this method to ensure correct
	 * destruction of the native resources of this object.
	 */
	public void destroy() {
		// The native instance is cleared only inside this check, and removeDc ignores instance 0,
		// so a second destroy call does not free the native instance again.
		if (dcProxy != null) {
			dcProxy.removeDc(instance);
			// The identifier is removed from the owning SCOMO object as well, so this DC is no
			// longer tracked after destroy.
			_scomo.removeDc(_id);
			instance = 0;
		}
	}

	/**
	 * Adds an existing Software component to the SCOMO in-memory inventory.
	 * 
	 * @param id
	 *            Unique component id.
	 * @param name
	 *            Name of Component.
	 * @param pkgId
	 *            Unique package id.
	 * @param version
	 *            Version identifier of the Component.
	 * @param description
	 *            Description of the Component.
	 * @param envType
	 *            Environment type of the Component.
	 * @param isActive
	 *            A Boolean value, set to 'true' for adding an active Component,
	 *            'false' for a non-active one.
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void addToInventory(String id, String name, String pkgId,
			String version, String description, String envType,
			boolean isActive) throws VdmException {

		// The component is added to the Java inventory first; if the native call then throws, the
		// Java inventory still holds the entry. pkgId is passed only to the native layer.
		inventoryProxy.addComponent(id, name, version, description, envType,
				isActive);
		dcProxy.addToInventory(instance, id, name, pkgId, version, description,
				envType, isActive);

	}

	/**
	 * Indicates the end of operation on Component, causes a report session to
	 * be executed.
	 * 
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void triggerReportSession() throws VdmException {
		// Special case - removing only from vdm db
		if ((lastExecutedOperation == REMOVE_EXECUTED)
				&& (lastDeploymentResult == 1200)) {
			// After a remove that ended with result 1200, the component is also dropped from the
			// in-memory inventory before the report session runs.
			inventoryProxy.deleteComponent(_id);
		}
		// The native report session runs before the fields are reset, so if it throws, the last
		// operation and result are kept.
		dcProxy.triggerReportSession(instance);
		// Resetting to the defaults keeps the special-case delete above from firing again on a
		// later report that follows no remove.
		lastExecutedOperation = NOTHING_EXECUTED;
		lastDeploymentResult = 1200;
	}

	/**
	 * Sets the deployment result.
	 * 
	 * @param resultCode The result of the operation as return from the handler's
	 *            executeXXX functions.
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void setDeploymentResult(VdmScomoResult resultCode)
			throws VdmException {
		// The result code is stored before the native call so that triggerReportSession can see it
		// even if the native call throws.
		lastDeploymentResult = resultCode.val();
		dcProxy.setDeploymentResult(instance, resultCode.val());
	}

	/**
	 * Possible Deployment Process Statuses.
	 */
	public enum deployStatus {
		/**
		 * Do not reorder or insert constants: getDeployStatus maps native integers to these by
		 * position.
		 */
		REMOVE_DONE, REMOVE_START_POSTPONED, REMOVE_STARTED, ACTIVATION_DONE, ACTIVATION_START_POSTPONED, ACTIVATION_STARTED, DEACTIVATION_DONE, DEACTIVATION_START_POSTPONED, DEACTIVATION_STARTED
	};

	/**
	 * Returns current operation state.
	 * 
	 * @return current operation state as an deployStatus enum value.
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public deployStatus getDeployStatus() throws VdmException {
		int status = dcProxy.getProcessStatus(instance);
		// The native status is used directly as an ordinal, so the order of the deployStatus
		// constants must match the native numbering; a value out of range throws
		// ArrayIndexOutOfBoundsException.
		return deployStatus.values()[status];
	}

	/**
	 * Activates the VdmScomoDcHandler's executeRemove function.  
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void executeRemove() throws VdmException {
		// The operation is recorded before the native call, so it is remembered even if the native
		// call throws.
		lastExecutedOperation = REMOVE_EXECUTED;
		dcProxy.executeRemove(instance);
	}

	/**
	 * Activates the VdmScomoDcHandler's executeActivate function.  
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void executeActivate() throws VdmException {
		lastExecutedOperation = ACTIVATE_EXECUTED;
		dcProxy.executeActivate(instance);
	}

	/**
	 * Activates the VdmScomoDcHandler's executeDeactivate function.  
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void executeDeactivate() throws VdmException {
		lastExecutedOperation = DEACTIVATE_EXECUTED;
		dcProxy.executeDeactivate(instance);
	}

	/**
	 * Deletes a software component from the SCOMO in memory inventory.
	 * @throws {@link VdmException} In case of any error occured.
	 */
	public void deleteFromInventory() throws VdmException {
		// The component is deleted from the Java inventory before the native call, so a native
		// failure leaves the two inventories out of step.
		inventoryProxy.deleteComponent(_id);
		dcProxy.deleteFromInventory(instance);
	}

	/**
	 * The native instance.
	 */
	private int instance = 0;
	
	/**
	 * An identifier of the DC object.
	 */
	private String _id;
	
	/**
	 * The SCOMO object that is associated with this DC.
	 */
	private VdmScomo _scomo;
	
	// Special operation categories.

	private static final int NOTHING_EXECUTED = 0;

	private static final int REMOVE_EXECUTED = 1;

	private static final int ACTIVATE_EXECUTED = 2;

	private static final int DEACTIVATE_EXECUTED = 3;

	private int lastExecutedOperation = NOTHING_EXECUTED;

	/**
	 * 1200 is the default result; triggerReportSession compares against it and resets to it.
	 */
	private int lastDeploymentResult = 1200;

	private VdmScomoDcProxy dcProxy;

	private VdmScomoDcHandler handler;

	private PLInventoryProxy inventoryProxy;
}
