package com.renbevex.vdm.fumo;

import com.renbevex.vdm.DownloadDescriptor;

/**
 * Callbacks reached through VdmFumoProxy when the native module needs a decision or an update run.
 */
public interface FumoHandler {

	/**
	 * 
	 * @param descriptor
	 * @return true if allowed, false otherwise
	 */
	boolean confirmDownload(DownloadDescriptor descriptor, VdmFumo vdmFumo);

	boolean confirmUpdate(VdmFumo vdmFumo);

	/**
	 * Return the no-argument FumoOperationResult when the update will finish later.
	 */
	FumoOperationResult executeUpdate(String pkgPath, VdmFumo vdmFumo);
}
