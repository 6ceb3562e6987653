/*
 * Wraps the native SCOMO layer: loading this class loads both native libraries and registers IDs.
 * The native methods then act on a SCOMO instance created by createInstance and released by
 * destroyInstance, and newDpAdded hands each new DP string to the handler.
 */
package com.renbevex.vdm.scomo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

/**
 * Wrapper class for C SCOMO layer
 */
class VdmScomoProxy {

	static {
		// vdmscinv is loaded before vdmscomo, and if either load fails the error is logged and
		// rethrown, so class initialization fails.
		final String VDM_PLATFORMSERVICES_LIB = "vdmscinv";
		final String VDM_SCOMO_LIB = "vdmscomo";
		try {
			VdmLog
					.i("JNI", new StringBuilder().append("Trying to load lib")
							.append(VDM_PLATFORMSERVICES_LIB).append(".so")
							.toString());
			System.loadLibrary(VDM_PLATFORMSERVICES_LIB);

		} catch (UnsatisfiedLinkError ex) {
			VdmLog
					.e("JNI", new StringBuilder().append(
							"ERROR: Could not load lib").append(
							VDM_PLATFORMSERVICES_LIB).append(".so").toString());
			throw ex;
		}
		try {
			VdmLog.i("JNI", new StringBuilder().append("Trying to load lib")
					.append(VDM_SCOMO_LIB).append(".so").toString());
			System.loadLibrary(VDM_SCOMO_LIB);

		} catch (UnsatisfiedLinkError ex) {
			VdmLog.e("JNI", new StringBuilder().append(
					"ERROR: Could not load lib").append(VDM_SCOMO_LIB).append(
					".so").toString());
			throw ex;
		}
		// initIDs runs only after both libraries have loaded successfully.
		initIDs();
	}

	/**
	 * Only stores references, so no native instance exists until createInstance is called.
	 */
	public VdmScomoProxy(VdmScomo scomo, VdmScomoHandler handler) {
		_scomo = scomo;
		this.handler = handler;
	}

	// C function interfaces
	private static native void initIDs();

	public native void createInstance(String scomoName) throws VdmException;
	
	public native void destroyInstance();
	
	public native void triggerSessionForAccount(byte[] account,
			long initiator, int sessionType, String dpName) throws VdmException;

	public native void setAutoAddDPChildNodes(boolean autoadd) throws VdmException;
	
	public native boolean getAutoAddDPChildNodes() throws VdmException;
	
	public native void setAlertType(String alertType) throws VdmException;
	
	public native String getAlertType() throws VdmException;

	public native int querySessionActions();

	public native String[] getDcs() throws VdmException;

	public native String[] getDps() throws VdmException;
	
	// Handler callbacks

	private void newDpAdded(String inDpStr) {
		VdmLog.v("vDM", "newDpAdded");
		handler.newDpAdded(inDpStr);
	}

	private VdmScomo _scomo;
	private VdmScomoHandler handler;
}
