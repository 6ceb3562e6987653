/*
 * Bridges VdmFumo and the native library in both directions. Outgoing calls go to native methods,
 * each taking the handle that createInstance returned. The private methods pass native callbacks
 * on to the FumoHandler, along with the owning VdmFumo. The static block loads the library and
 * runs initIDs before any proxy can be built.
 */
package com.renbevex.vdm.fumo;

import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

/**
 * VdmFumoProxy is a proxy class which transfers calls between upper-level (VdmFumo) and JNI.
 */
class VdmFumoProxy {
	/**
	 * The owning VdmFumo, passed to each handler callback so the handler works on the same
	 * instance.
	 */
	private VdmFumo _fumo;
	private FumoHandler handler;

	public VdmFumoProxy(VdmFumo fumo, FumoHandler handler) {
		this._fumo = fumo;
		this.handler = handler;
	}
	
	/**
	 * Returns the handle that every other instance method takes; VdmFumo skips destroyInstance
	 * when this is 0.
	 */
	public native long createInstance(String fumoRootURI);
	public native void destroyInstance(long instance);
	/**
	 * The length is passed separately; VdmFumo sends 0 when the message is null.
	 */
	public native void triggerSession(long instance, byte[] message, long length,
									int clientType) throws VdmException;
	public native void triggerSessionForAccount(long instance, byte[] message, long length,	int clientType, String account) throws VdmException;
	public native void resumeDLSession(long instance) throws VdmException;
	public native String getPkgName(long instance) throws VdmException;
	public native String getPkgVersion(long instance) throws VdmException;
	public native int getState(long instance) throws VdmException;
	public native String getUpdatePkgPath(long instance) throws VdmException;
	public native void executeFwUpdate(long instance) throws VdmException;
	public native void setUpdateResult(long instance, int resultCode) throws VdmException;
	public native void triggerReportSession(long instance, int resultCode) throws VdmException;
	public native int getUpdateStatus(long instance) throws VdmException;
	public native int querySessionActions(long instance);
	public native void setIsReportLocUriRoot(long instance, boolean isReportLocUriRoot) throws VdmException;
	public native boolean getIsReportLocUriRoot(long instance) throws VdmException;
	public native void setIsConfirmDownloadCalledInResume(long instance, boolean isConfirmDownloadCalledInResume) throws VdmException;
	public native boolean getIsConfirmDownloadCalledInResume(long instance) throws VdmException;


	/**
	 * Private and never called from this class, so it is reached only through native code;
	 * returning false refuses the download.
	 */
	private boolean confirmDownload(DownloadDescriptor dd) {
		VdmLog.i("vDM","confirmDownload");
		return handler.confirmDownload(dd, _fumo);
	}

	private boolean confirmUpdate() {
		VdmLog.i("vDM","confirmUpdate");
		return handler.confirmUpdate(_fumo);
	}

	private FumoOperationResult executeUpdate(String updatePkgPath) {
		return handler.executeUpdate(updatePkgPath, _fumo);
	}

	private boolean isAllowAction() {
		return handler.isAllowAction();
	}

	static {		
		// A load failure is logged and rethrown, so class initialization fails and no proxy is
		// ever built.
		try {
			VdmLog.i("JNI", "Trying to load libvdmfumo.so");
			System.loadLibrary("vdmfumo");
		} catch (UnsatisfiedLinkError e) {
			VdmLog.e("JNI", "ERROR: Could not load libvdmfumo.so");
			throw e;
		}
		// Runs only after loading, because initIDs is itself native and needs the library bound.
		initIDs();
	}
	
	// native initialization of the JNI library
	private static native void initIDs();

}
