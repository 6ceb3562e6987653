package com.renbevex.vdm.fumo;

import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.VdmLog;

/**
 * Java class implementing Firmware Update Module functionality.
 * Use the {@link FumoHandler} to receive actual handling. 
 */
public class VdmFumo {
	private VdmFumoProxy _proxy;
	private long _instance;

	/**
	 * The ordinal is what reaches native code (USER is 0, DEVICE is 1), so reordering these
	 * constants changes the session type the SDK receives.
	 */
	public enum ClientType {
		/** User initiated */
		USER,
		/** Device initiated */
		DEVICE
	}
	
	/**
	 * getUpdateStatus maps the native integer by ordinal, so this order (DONE 0, START_POSTPONED
	 * 1, STARTED 2) must match the native values.
	 */
	public enum FwUpdateStatus {
		/**
		 * Firmware update was finished - normally or with error.
		 */
		DONE,
		/**
		 * Firmware update was not started during previous session.
		 */
		START_POSTPONED,
		/**
		 * Firmware update was started.
		 */
		STARTED
	}
	
	/**
	 * Constructs an instance of VdmFumo from given FUMO root URI.
	 * 
	 * @param fumoRootURI
	 *            the URI of the FUMO object.
	 * @param handler
	 *            instance of {@link FumoHandler FumoHandler} which will
	 *            serve the fumo user-defined functions and event notification.
	 */
	public VdmFumo(String fumoRootURI, FumoHandler handler) {
		// The proxy is created first because it holds the handler and this object, which the
		// native callbacks are routed through once the instance exists.
		_proxy = new VdmFumoProxy(this, handler);
		// This is the native handle that every later call passes back. Zero is treated by destroy
		// as no instance to release.
		_instance = _proxy.createInstance(fumoRootURI);
	}

	/**
	 * Destroys the VDM FUMO instance, releasing all allocated memory resources,
	 * should be used when a reference to the VDM FUMO object is no longer in use.
	 */
	public void destroy() {
		VdmLog.v("vDM", "VdmFumo#destroy");
		// The native instance is released only when the proxy exists and the handle is non-zero.
		// The handle is not reset afterwards.
		if (_proxy != null && _instance != 0) {
			_proxy.destroyInstance(_instance);
		}
	}

	/**
	 * trigger new vDM SW session started by user or by device
	 * @param message			message for triggering the fumo session
	 * @param clientType		user or device initiated session
	 * @throws VdmException 
	 */
	public void triggerSession(byte[] message, ClientType clientType) throws VdmException {
		// A null message is passed with length 0. Otherwise the full array length is sent.
		_proxy.triggerSession(_instance, message, message == null ? 0 : message.length, clientType.ordinal());
	}
	
	/**
	 * trigger new vDM SW session started by user or by device for a specific image that matches the given account id
	 * @param message			message for triggering the fumo session
	 * @param clientType		user or device initiated session
	 * @param account			account id for image to be selected
	 * @throws VdmException 
	 */
	public void triggerSession(byte[] message, ClientType clientType, String account) throws VdmException {
		// Takes the same message and length handling as the two-argument form, plus the account
		// used to select the image.
		_proxy.triggerSessionForAccount(_instance, message, message == null ? 0 : message.length, clientType.ordinal(), account);
	}
	
	/**
	 * resumes the download session
	 * @throws VdmException 
	 */
	public void resumeDLSession() throws VdmException {
		_proxy.resumeDLSession(_instance);
	}
	
	/**
	 * retrieve package name
	 * @throws VdmException 
	 */
	public String getPkgName() throws VdmException {
		return _proxy.getPkgName(_instance);
	}
	
	/**
	 * retrieve package version
	 * @throws VdmException 
	 */
	public String getPkgVersion() throws VdmException {
		return _proxy.getPkgVersion(_instance);
	}
	
	/**
	 * retrieve Fumo state
	 * @throws VdmException 
	 */	
	public FumoState getState() throws VdmException {
		// The raw native state is converted through FumoState.fromInt. Out-of-range handling is
		// left to that method.
		return FumoState.fromInt(_proxy.getState(_instance));
	}
	
	/**
	 * retrieve the path of the downloaded firmware file
	 * @throws VdmException 
	 */
	public String getUpdatePkgPath() throws VdmException {
		return _proxy.getUpdatePkgPath(_instance);
	}
	
	/**
	 * executes the firmware update
	 * @throws VdmException 
	 */
	public void executeFwUpdate() throws VdmException {
		_proxy.executeFwUpdate(_instance);
	}
	
	/**
	 * sets the firmware update result code, informing the SDK about the update result
	 * @param resultCode		firmware operation result code {@code FumoResultCode}
	 * @throws VdmException 
	 */
	public void setUpdateResult(FumoResultCode resultCode) throws VdmException {
		_proxy.setUpdateResult(_instance, resultCode.val());
	}
	
	/**
	 * trigger new vDM SW session used to report session operation result code to DM server
	 * @param resultCode	session operation result code {@code FumoResultCode}
	 * @throws VdmException 
	 */
	public void triggerReportSession(FumoResultCode resultCode) throws VdmException {
		_proxy.triggerReportSession(_instance, resultCode.val());
	}
	
	/**
	 * retrieve the firmware update status
	 * @return	FwUpdateStatus
	 * @throws VdmException 
	 */
	public FwUpdateStatus getUpdateStatus() throws VdmException {
		int fwStatus = _proxy.getUpdateStatus(_instance);
		// Indexes the enum directly, so a native value outside 0..2 throws
		// ArrayIndexOutOfBoundsException rather than VdmException.
		return FwUpdateStatus.values()[fwStatus];
	}
	
	/**
	 * check which session actions need to be triggered
	 * @return the session actions
	 */
	public int querySessionActions() {
		// This is the only query here that declares no VdmException. The result is a raw int of
		// session action flags.
		return _proxy.querySessionActions(_instance);
	}
	
	/**
	 * sets the	reportLocURI	value to point to root or a specific <Result> node
	 * @param isReportLocUriRoot 
	 * @throws VdmException 
	 */
	public void setIsReportLocUriRoot(boolean isReportLocUriRoot) throws VdmException {
		_proxy.setIsReportLocUriRoot(_instance, isReportLocUriRoot);
	}
	
	/** Gets the	reportLocURI	value */
	public boolean getIsReportLocUriRoot() throws VdmException {
		return _proxy.getIsReportLocUriRoot(_instance);
	}

	/**
	 * sets the  is_confirm_download_called_in_resume   value
	 * @param isConfirmDownloadCalledInResume
	 * @throws VdmException
	 */
	public void setIsConfirmDownloadCalledInResume(boolean isConfirmDownloadCalledInResume) throws VdmException {
		_proxy.setIsConfirmDownloadCalledInResume(_instance, isConfirmDownloadCalledInResume);
	}

	/** Gets the  is_confirm_download_called_in_resume   value */
	public boolean getIsConfirmDownloadCalledInResume() throws VdmException {
		return _proxy.getIsConfirmDownloadCalledInResume(_instance);
	}

}
