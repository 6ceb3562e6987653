package com.renbevex.vdm.scomo;

/**
 * Sets the {@link #newDpAdded(String)} method to be a callback method that notifies of new deployment packages.
 */
public interface VdmScomoHandler {

	/**
	 * Callback method that is called by the <b>SCOMO</b> client when a new <b>Deployment Package (DP)</b> is added.
	 * 
	 * @param name
	 *            string value of a new <b>DPs</b> name.
	 */

	void newDpAdded(String name);

}
