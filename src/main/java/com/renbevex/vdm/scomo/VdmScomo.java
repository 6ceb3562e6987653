package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.log.VdmLog;

import java.util.ArrayList;

/**
 * Provides the ability to perform software and firmware management over air to both <b>Deployment Packages (DP)</b> and
 * <b>Deployment Components (DC)</b> using the Open-Mobile-Alliance (OMA) - <b>Software Component Management Object
 * (SCOMO)</b> standard protocol.
 */
public class VdmScomo {

	/**
	 * Lists the possible client types that a session can be triggered for, while performing <b>SCOMO</b> operations.
	 */

	public enum ClientType {
		/**
		 * Triggers a session opened for the user.
		 */
		USER,
		/** Triggers a session on behalf of the device. */
		DEVICE
	}

	/**
	 * Gets the <b>VdmScomo</b> instance, creating it on first use.<br>
	 * </br> Initializing this instance requires passing the <b>Scomo Root URI</b> (i.e. "./SCOMO", "./Update") and
	 * <b>VdmScomoHandler</b> (treating the operation that will be triggered).
	 * 
	 * @param scomoRootURI
	 *            the string scomo root URI, i.e. "./Update"
	 * @param h
	 *            the VdmScomoHandler
	 * @return the VdmScomo
	 * @throws VdmException
	 *             Is thrown in case of a VdmException error.
	 */
	public static synchronized VdmScomo getInstance(String scomoRootURI, VdmScomoHandler h) throws VdmException {
		// Only the first call's root URI and handler take effect; later calls get the existing
		// instance and their arguments are ignored.
		if (_instance == null) {
			_instance = new VdmScomo(scomoRootURI, h);
		}
		return _instance;
	}

	/**
	 * Used to initialize the <b>SCOMO</b> client instance.
	 * 
	 * @param scomoRootURI
	 *            - the scomo root URI.
	 * @param h
	 *            - VdmScomoHandler to be notified of new DPs.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */

	private VdmScomo(String scomoRootURI, VdmScomoHandler h) throws VdmException {
		// The native instance must exist before getDps and getDcs are called, since those lists
		// come from it.
		_proxy = new VdmScomoProxy(this, h);
		_proxy.createInstance(scomoRootURI);

		// Initialize list of DPs
		dps = new ArrayList<VdmScomoDp>();

		// Create previous DPs
		String[] dpNames = _proxy.getDps();

		// DPs and DCs known to the native layer are wrapped with null handlers, so a handler must
		// be set on them before native callbacks reach them; until then a DP declines a download.
		for (int i = 0; i < dpNames.length; i++) {
			VdmScomoDp currentDp = new VdmScomoDp(dpNames[i], null, this);
			dps.add(currentDp);
		}

		dpNames = null;

		// Initialize list of DCs
		dcs = new ArrayList<VdmScomoDc>();

		// Create previous DCs
		String[] dcNames = _proxy.getDcs();

		for (int i = 0; i < dcNames.length; i++) {
			VdmScomoDc currentDc = new VdmScomoDc(dcNames[i], null, null, this);
			dcs.add(currentDc);
		}

		dcNames = null;
	}

	/**
	 * Destroys the <b>VdmScomo</b> instance together with its DPs and DCs.
	 */

	public void destroy() {
		VdmLog.v("vDM", "VdmScomo#destroy");
		VdmScomoDp dp;

		// destroying a DP removes it from dps, so iterate over a copy
		ArrayList<VdmScomoDp> dpsToDestroy = new ArrayList<VdmScomoDp>(dps);

		for (int i = 0; i < dpsToDestroy.size(); i++) {
			dp = dpsToDestroy.get(i);
			dp.destroy();
		}

		VdmScomoDc dc;
		// destroying a DC removes it from dcs, so iterate over a copy
		ArrayList<VdmScomoDc> dcsToDestroy = new ArrayList<VdmScomoDc>(dcs);

		for (int i = 0; i < dcsToDestroy.size(); i++) {
			dc = dcsToDestroy.get(i);
			dc.destroy();
		}

		// Clearing _instance lets the next getInstance build a fresh object with a new root URI
		// and handler.
		if (_proxy != null) {
			_proxy.destroyInstance();
		}

		_instance = null;
	}

	/**
	 * Starts a session for an account, passing session sender information to the server.
	 * 
	 * @param message
	 *            the session sender information data.
	 * @param clientType
	 *            Device or User.
	 * @param account
	 *            the name of the account to run the session as.
	 * @param dcRoot
	 *            the DC root.
	 * @throws VdmException
	 *             Is thrown in case of a VdmException error.
	 */
	public void triggerSession(byte[] message, ClientType clientType, String account, String dcRoot)
			throws VdmException {

		// A null message is passed with size 0; the client type is sent as its ordinal, so USER is
		// 0 and DEVICE is 1, and reordering the enum changes what is sent.
		this._proxy.triggerSessionForAccount(message, (message == null) ? 0 : message.length, clientType.ordinal(),
				account, dcRoot);
	}

	/**
	 * Method that provides the ability to create new DP.<br>
	 * </br> Returns the existing DP instance if one with this name is already known.<br>
	 * </br> Pass the <b>name</b> and <b>VdmScomoDpHandler</b>, to initialize the instance.
	 * 
	 * @param dpName
	 *            - the DP name.
	 * @param h
	 *            - the VdmScomoDpHandler to be used for handling DP notifications.
	 * @return the VdmScomoDp instance.
	 */
	public VdmScomoDp createDP(String dpName, VdmScomoDpHandler h) {
		// Verify DP does not already exist
		VdmScomoDp dp = searchDp(dpName);

		// Lookup is by exact name, so a second call with the same name keeps the first handler and
		// ignores h.
		if (dp == null) {
			dp = new VdmScomoDp(dpName, h, this);
			dps.add(dp);
		}

		return dp;
	}

	/**
	 * Method that provides the ability to create new DC and keep it in the DC list.<br>
	 * </br> Returns the existing DC instance if one with this name is already known.<br>
	 * </br> Pass the <b>name</b> and <b>VdmScomoDcHandler</b>, to initialize the instance.<br>
	 * </br> Pass an instance of inventory which should list all of the DCs installed on the device and which DCs are
	 * active.
	 * 
	 * @param dcName
	 *            - the DC name.
	 * @param h
	 *            - the VdmScomoDcHandler to be used for handling DC notifications.
	 * @param inventory
	 *            the PLInventory.
	 * @param factory
	 *            the ScomoFactory.
	 * @return the VdmScomoDc instance.
	 */
	public VdmScomoDc createDC(String dcName, VdmScomoDcHandler h, PLInventory inventory, ScomoFactory factory) {

		// Verify DC does not already exist
		VdmScomoDc dc = searchDc(dcName);

		if (dc == null) {
			// Constructing the DC already registers it with the native layer; adding it to dcs
			// makes it findable by searchDc and destroyed by destroy.
			dc = new VdmScomoDc(dcName, h, inventory, factory, this);
			dcs.add(dc);
		}

		return dc;
	}

	/**
	 * Method that provides the ability to create new DC with the default factory, without adding it to the DC
	 * list.<br>
	 * </br> Returns the existing DC instance if one with this name is already known.<br>
	 * </br> Pass the <b>name</b> and <b>VdmScomoDcHandler</b>, to initialize the instance.
	 * <br>
	 * </br> Pass an instance of inventory which should list all of the DCs installed on the device and which DCs are
	 * active.
	 * 
	 * @param dcName
	 *            - the DC name
	 * @param h
	 *            - the VdmScomoDcHandler to be used for handling DC notifications
	 * @param inventory
	 *            the PLInventory.
	 * @return - the VdmScomoDc instance.
	 */
	public VdmScomoDc createDC(String dcName, VdmScomoDcHandler h, PLInventory inventory) {

		// verify DC does not already exist
		VdmScomoDc dc = searchDc(dcName);

		if (dc == null) {
			// A DC made here is not added to dcs, so later searches by this name will not find it
			// and VdmScomo.destroy will not destroy it.
			dc = new VdmScomoDc(dcName, h, inventory, this);
		}

		return dc;
	}
	
	protected VdmScomoDc searchDc(String dcName) {

		VdmScomoDc dc;

		for (int i = 0; i < dcs.size(); i++) {
			dc = dcs.get(i);

			// Throws NullPointerException if any listed DC has a null name; a null dcName simply
			// matches nothing.
			if (dc.getName().equals(dcName)) {
				return dc;
			}
		}

		return null;
	}

	protected VdmScomoDp searchDp(String dpName) {

		VdmScomoDp dp;

		for (int i = 0; i < dps.size(); i++) {
			dp = dps.get(i);

			if (dp.getName().equals(dpName)) {
				return dp;
			}
		}

		return null;
	}

	protected void removeDp(String dpName) {

		VdmScomoDp dp;

		for (int i = 0; i < dps.size(); i++) {
			dp = dps.get(i);

			if (dp.getName().equals(dpName)) {
				// Removes only the first DP with this name; the break stops the loop right after
				// the index shift caused by remove.
				dps.remove(i);

				break;
			}
		}
	}

	protected void removeDc(String dcName) {

		VdmScomoDc dc;

		for (int i = 0; i < dcs.size(); i++) {
			dc = dcs.get(i);

			if (dc.getName().equals(dcName)) {
				// Removes only the first DC with this name, which is what lets destroy iterate
				// over a copy of dcs.
				dcs.remove(i);

				break;
			}
		}
	}

	/**
	 * Sets whether the D<b>eployment Package (DP)</b> child nodes are added automatically.
	 * 
	 * @param autoAdd
	 *            whether DP child nodes are added automatically.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */

	public void setAutoAddDPChildNodes(boolean autoAdd) throws VdmException {
		this._proxy.setAutoAddDPChildNodes(autoAdd);
	}

	/**
	 * Returns whether DP child nodes are added automatically.
	 * 
	 * @return true if DP child nodes are added automatically.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */

	public boolean getAutoAddDPChildNodes() throws VdmException {
		return this._proxy.getAutoAddDPChildNodes();
	}

	/**
	 * Sets the alert type sent to the server.
	 * 
	 * @param type
	 *            type of the ALERT to be sent to server.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */

	public void setAlertType(String type) throws VdmException {
		this._proxy.setAlertType(type);
	}

	/**
	 * Gets the alert type sent to the server.
	 * 
	 * @return string type of the ALERT to be sent to server.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */

	public String getAlertType() throws VdmException {
		return this._proxy.getAlertType();
	}

	/**
	 * Returns list of the D<b>eployment Packages(DPs)</b>.
	 * 
	 * @return list of all the VdmScomoDp.
	 */

	public ArrayList<VdmScomoDp> getDps() {
		return dps;
	}

	/**
	 * Returns list of D<b>eployment Components(DCs)</b>.
	 * 
	 * @return list of all the VdmScomoDc.
	 */

	public ArrayList<VdmScomoDc> getDcs() {
		return dcs;
	}

	/**
	 * Queries which session actions should be taken.
	 * 
	 * @return status integer describing the actions to be taken.
	 */

	public int querySessionActions() {
		return this._proxy.querySessionActions();
	}

	private VdmScomoProxy _proxy;
	private static VdmScomo _instance = null;
	private ArrayList<VdmScomoDp> dps;
	private ArrayList<VdmScomoDc> dcs;
}
