package com.renbevex.vdm.fumo;

import com.renbevex.vdm.DownloadDescriptor;

/**
 * Interface of the Firmware Update Module handler implementor.
 */
public interface FumoHandler {
	
	/**
	 * Callback for confirming data download before it starts.
	 * <p>
	 * When a DL session is ongoing, the SDK will call this callback to
	 * confirm the actual download of the data
	 * 
	 * @param dd
	 *            The download descriptor object.
	 * @param fu
	 *            The fumo module instance.
	 * @return true to allow the download, false otherwise.
	 */
	boolean confirmDownload(DownloadDescriptor dd, VdmFumo fu);

	/**
	 * Callback for confirming firmware activation.
	 * <p>
	 * The SDK will call this callback to confirm the actual performing
	 * of the firmware activation.
	 * @param fu
	 *            The fumo module instance.
	 * @return true to allow the activation, false otherwise.
	 */
	boolean confirmUpdate(VdmFumo fu);

	/**
	 * Callback for executing firmware activation.
	 * <p>
	 * In this callback, the application should perform any necessary operation
	 * regarding the Firmware Update, i.e start the update (or schedule).
	 * @param updatePkgPath
	 *            The package file path.
	 * @param fu
	 *            The fumo module instance.
	 * @return instance of <tt>FumoOperationResult</tt> with operation result
	 * 		   and failure reason
	 */
	FumoOperationResult executeUpdate(String updatePkgPath, VdmFumo fu);

	/**
	 * @return true if the action is allowed, false otherwise.
	 */
	boolean isAllowAction();
}
