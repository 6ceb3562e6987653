package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;

/**
 * Provides management operations for D<b>eployment Components (DCs)</b> using the Open-Mobile-Alliance (OMA)-
 * S<b>oftware Component Management Object (SCOMO)</b> standard protocol.<br>
 * </br> Each instance of this class manages a specific <b>DC</b>.<br>
 * <ul>
 * <b>Prerequisites:</b><br>
 * <li>
 * The PLInventory with already installed DCs must be set, through the constructor or
 * {@link #setPLInventory(PLInventory)} or {@link #setFactory(ScomoFactory)}.
 * <li>Set handler with {@link #setHandler(VdmScomoDcHandler)}.
 * </ul>
 * Operation results are sent to the server using {@link #setDeploymentResult(VdmScomoResult)} and
 * {@link #triggerReportSession()}.
 */

public class VdmScomoDc {

	/**
	 * Lists all possible Deployment Component states.
	 */
	public enum deployStatus {
		/** Remove finish successfully. */
		REMOVE_DONE,
		/** Remove start was postponed. */
		REMOVE_START_POSTPONED,
		/** Remove started. */
		REMOVE_STARTED,
		/** Activation finished successfully. */
		ACTIVATION_DONE,
		/** Activation start was postponed. */
		ACTIVATION_START_POSTPONED,
		/** Activation started. */
		ACTIVATION_STARTED,
		/** Deactivation finished successfully. */
		DEACTIVATION_DONE,
		/** Deactivation start was postponed. */
		DEACTIVATION_START_POSTPONED,
		/** Deactivation started. */
		DEACTIVATION_STARTED
	}

	/**
	 * Creates a DC with the default ScomoFactory.
	 * 
	 * @param dcName
	 *            the string DC name.
	 * @param h
	 *            the VdmScomoDcHandler.
	 * @param inventory
	 *            the PLInventory.
	 * @param scomo
	 *            the VdmScomo.
	 */
	protected VdmScomoDc(String dcName, VdmScomoDcHandler h, PLInventory inventory, VdmScomo scomo) {
		this(dcName, h, inventory, new ScomoFactory(), scomo);
	}

	/**
	 * Creates a DC and registers it with the native layer.
	 * 
	 * @param dcName
	 *            the string DC name.
	 * @param h
	 *            the VdmScomoDcHandler.
	 * @param inventory
	 *            the PLInventory.
	 * @param factory
	 *            the ScomoFactory.
	 * @param scomo
	 *            the VdmScomo.
	 */
	protected VdmScomoDc(String dcName, VdmScomoDcHandler h, PLInventory inventory, ScomoFactory factory,
			VdmScomo scomo) {
		// Registration gives back the native instance handle, which is the key later native
		// callbacks use to find this object.
		dcProxy = VdmScomoDcProxy.getInstance();
		this.instance = dcProxy.addDc(dcName, this);
		this.handler = h;
		// The inventory proxy comes from a shared getInstance, so the inventory and factory passed
		// here may affect every DC.
		this.inventoryProxy = PLInventoryProxy.getInstance(inventory, factory);
		_name = dcName;
		_scomo = scomo;
	}

	/**
	 * Returns the DC name.
	 * 
	 * @return string containing the name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets new DC handler.
	 * 
	 * @param h
	 *            the VdmScomoDcHandler.
	 */
	public void setHandler(VdmScomoDcHandler h) {
		this.handler = h;
	}

	/**
	 * Returns the instance of VdmScomoDcHandler.
	 * 
	 * @return DC handler
	 */
	public VdmScomoDcHandler getHandler() {
		return this.handler;
	}

	/**
	 * Sets the PlInventory with already installed DCs.
	 * 
	 * @param inventory
	 *            the PLInventory.
	 */
	public void setPLInventory(PLInventory inventory) {
		this.inventoryProxy.setInventory(inventory);
	}

	/**
	 * Sets the PlInventoryComponent factory.
	 * 
	 * @param factory
	 *            the PLInventoryComponent factory.
	 */
	public void setFactory(ScomoFactory factory) {
		this.inventoryProxy.setFactory(factory);
	}

	/**
	 * Destroys native objects.
	 */
	public void destroy() {

		// The proxy is set in the constructor, so this check always passes; resetting instance to
		// 0 makes a second destroy skip the native destroy, though the name removal still runs.
		if (this.dcProxy != null) {
			// Delete component from the native layer
			dcProxy.removeDc(this.instance);
			// Delete it from the SCOMO DC list
			_scomo.removeDc(this._name);
			this.instance = 0;
		}
	}

	/**
	 * Adds the DC to the inventory.
	 * 
	 * @param id
	 *            the string value of ../ID leaf.
	 * @param name
	 *            the string value of ../Name leaf.
	 * @param pkgId
	 *            the string value of ../DPID leaf.
	 * @param version
	 *            the string value of ../Version leaf.
	 * @param description
	 *            the string value of ../Description leaf.
	 * @param envType
	 *            the string value of ../EnvType leaf.
	 * @param isActive
	 *            the DC state.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void addToInventory(String id, String name, String pkgId, String version, String description, String envType,
			boolean isActive) throws VdmException {

		// The Java inventory is updated before the native call, so a VdmException from the native
		// side leaves the component in the Java inventory only.
		this.inventoryProxy.addComponent(id, name, version, description, envType, isActive);
		dcProxy.addToInventory(this.instance, id, name, pkgId, version, description, envType, isActive);
	}

	/**
	 * Triggers the sending of report-session to server with the DC results such as deployment state.
	 * 
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void triggerReportSession() throws VdmException {

		// The component is dropped from the inventory only when the last operation was a remove
		// and the last result was SUCCESSFUL; any other result leaves it in place.
		if ((lastExecutedOperation == REMOVE_EXECUTED) && (lastDeploymentResult == VdmScomoResult.SUCCESSFUL)) {
			// delete the dc from the plinventory if the result is OK
			inventoryProxy.deleteComponent(this._name);
		}
		this.dcProxy.triggerReportSession(this.instance);

		// Both values go back to their defaults after each report, so the next report deletes
		// nothing unless a new remove is executed first.
		lastExecutedOperation = NOTHING_EXECUTED;
		lastDeploymentResult = VdmScomoResult.SUCCESSFUL;
	}

	/**
	 * Sets of deployment state.
	 * 
	 * @param resultCode
	 *            the result of the deployment as a VdmScomoResult.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void setDeploymentResult(VdmScomoResult resultCode) throws VdmException {

		// The result is stored before the native call, so it is kept even if that call throws.
		this.lastDeploymentResult = resultCode.val();
		this.dcProxy.setDeploymentResult(this.instance, resultCode.val());
	}

	/**
	 * Gets deployment state.
	 * 
	 * @return the current deployment process step as a deployStatus enumerator.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public deployStatus getDeployStatus() throws VdmException {
		int status;

		status = this.dcProxy.getProcessStatus(this.instance);

		// The native status indexes the enum by position, so the order of deployStatus must match
		// the native values; an out-of-range status throws ArrayIndexOutOfBoundsException.
		return deployStatus.values()[status];
	}

	/**
	 * Executes remove.
	 * 
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void executeRemove() throws VdmException {
		// The operation is recorded before the native call, so it is recorded even if that call
		// throws.
		lastExecutedOperation = REMOVE_EXECUTED;
		this.dcProxy.executeRemove(this.instance);
	}

	/**
	 * Executes activate.
	 * 
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void executeActivate() throws VdmException {
		lastExecutedOperation = ACTIVATE_EXECUTED;
		this.dcProxy.executeActivate(this.instance);
	}

	/**
	 * Executes deactivate.
	 * 
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void executeDeactivate() throws VdmException {
		lastExecutedOperation = DEACTIVATE_EXECUTED;
		this.dcProxy.executeDeactivate(this.instance);
	}

	/**
	 * Deletes the component from the inventory.
	 * 
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public void deleteFromInventory() throws VdmException {

		inventoryProxy.deleteComponent(this._name);
		this.dcProxy.deleteFromInventory(this.instance);
	}

	private VdmScomoDcProxy dcProxy;
	private PLInventoryProxy inventoryProxy;
	private VdmScomoDcHandler handler;
	private int instance = 0;
	private String _name; // dc name

	private VdmScomo _scomo;

	private static final int NOTHING_EXECUTED = 0;
	private static final int REMOVE_EXECUTED = 1;
	private static final int ACTIVATE_EXECUTED = 2;
	private static final int DEACTIVATE_EXECUTED = 3;

	// last executed operation
	private int lastExecutedOperation = NOTHING_EXECUTED;

	// result of last operation sent until now
	private int lastDeploymentResult = VdmScomoResult.SUCCESSFUL;
}
