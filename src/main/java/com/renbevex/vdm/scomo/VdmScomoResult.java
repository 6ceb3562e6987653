package com.renbevex.vdm.scomo;

/**
 * A SCOMO result code as it is reported to the server; 1200 is success.
 */
public class VdmScomoResult {

	public static final int SUCCESSFUL = 1200;

	private int _val;

	public VdmScomoResult(int val) {
		_val = val;
	}

	/**
	 * Package-private, so only code in this package reads the raw code.
	 */
	int val() {
		return _val;
	}

}
