package com.renbevex.vdm.scomo;

import com.renbevex.vdm.DownloadDescriptor;

/**
 * Handles the download and install of a Deployment Package (DP).
 */
public interface VdmScomoDpHandler {

	boolean confirmDownload(VdmScomoDp dp, DownloadDescriptor dd);

	/**
	 * Unlike confirmDownload, the DP proxy calls this with no null-handler check.
	 */
	boolean confirmInstall(VdmScomoDp dp);

	ScomoOperationResult executeInstall(VdmScomoDp dp, String deliveryPkgPath, boolean isActive);

}
