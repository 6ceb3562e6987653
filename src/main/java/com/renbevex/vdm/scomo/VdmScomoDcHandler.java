package com.renbevex.vdm.scomo;

/**
 * Handles the remove, activation and deactivation of a Deployment Component (DC).
 */
public interface VdmScomoDcHandler {

	/**
	 * Called by VdmScomoDcProxy from native code; the boolean goes back to native code unchanged.
	 */
	boolean confirmRemove(VdmScomoDc dc);

	ScomoOperationResult executeRemove(VdmScomoDc dc);

	boolean confirmActivate(VdmScomoDc dc);

	ScomoOperationResult executeActivate(VdmScomoDc dc);

	boolean confirmDeactivate(VdmScomoDc dc);

	ScomoOperationResult executeDeactivate(VdmScomoDc dc);

}
