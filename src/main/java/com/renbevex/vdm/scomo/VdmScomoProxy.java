package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.log.VdmLog;

/**
 * Native bridge for the Open-Mobile-Alliance (OMA)- Software Component Management Object (SCOMO) client.
 */
@SuppressWarnings("nls")
class VdmScomoProxy {

	/** Loads the native libraries. */
	static {
		try {
			VdmLog.i("JNI", "Trying to load libvdmscinv.so");

			// vdmscinv is loaded before vdmscomo, and this order may matter if vdmscomo needs
			// symbols from it; a load failure is logged and rethrown, which fails class
			// initialization.
			System.loadLibrary("vdmscinv");
		} catch (java.lang.UnsatisfiedLinkError e) {
			VdmLog.e("JNI", "ERROR: Could not load libvdmscinv.so");
			throw e;
		}

		try {
			VdmLog.i("JNI", "Trying to load libvdmscomo.so");

			System.loadLibrary("vdmscomo");
		} catch (java.lang.UnsatisfiedLinkError e) {
			VdmLog.e("JNI", "ERROR: Could not load libvdmscomo.so");
			throw e;
		}

		// Runs once per class load, after both libraries are loaded, because the native method
		// needs them.
		initIDs();
	}

	/**
	 * @param s
	 *            the owning VdmScomo.
	 * @param h
	 *            the handler notified of new DPs.
	 */
	public VdmScomoProxy(VdmScomo s, VdmScomoHandler h) {
		_scomo = s;
		handler = h;
	}

	/**
	 * Initializes the IDs required by the native layer.
	 */
	private native static void initIDs();

	/**
	 * Allocates and saves the objects required by the native layer.
	 * 
	 * @param scomoRootURI
	 *            the string scomo root URI.
	 * @throws VdmException
	 *             Is thrown in case of a VdmException error.
	 */
	public native void createInstance(String scomoRootURI) throws VdmException;

	/**
	 * Destroys the native SCOMO instance.
	 */
	public native void destroyInstance();

	/**
	 * Starts a session for an account, passing session sender information to the server.
	 * 
	 * @param vsmlContent
	 *            the session sender information data.
	 * @param size
	 *            the size of the vsml content.
	 * @param userType
	 *            the user type - device or user.
	 * @param account
	 *            the name of the account to run the session as.
	 * @param dcRoot
	 *            the DC root.
	 * @throws VdmException
	 *             Is thrown in case of a VdmException error.
	 */
	public native void triggerSessionForAccount(byte[] vsmlContent, long size, int userType, String account,
			String dcRoot) throws VdmException;

	/**
	 * Sets whether the D<b>eployment Package (DP)</b> child nodes are added automatically.
	 * 
	 * @param addAuto
	 *            whether DP child nodes are added automatically.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void setAutoAddDPChildNodes(boolean addAuto) throws VdmException;

	/**
	 * Returns whether DP child nodes are added automatically.
	 * 
	 * @return true if DP child nodes are added automatically.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native boolean getAutoAddDPChildNodes() throws VdmException;

	public native void setAlertType(String alertType) throws VdmException;

	public native String getAlertType() throws VdmException;

	public native int querySessionActions();

	public native String[] getDcs() throws VdmException;

	public native String[] getDps() throws VdmException;

	/**
	 * Listener for new DP added. Notifies the handler of the new DP's name.
	 * 
	 * @param dpName
	 *            the new DP name.
	 */
	private void newDpAdded(String dpName) {
		VdmLog.v("vDM", "newDpAdded");
		// A native callback; a null handler passed to VdmScomo.getInstance throws
		// NullPointerException here.
		handler.newDpAdded(dpName);
	}

	private VdmScomo _scomo;
	private VdmScomoHandler handler;
}
