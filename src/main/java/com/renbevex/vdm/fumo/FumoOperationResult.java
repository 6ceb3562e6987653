package com.renbevex.vdm.fumo;

public class FumoOperationResult {

	/**
	 * Stays 0 for the asynchronous form, since only the other constructor sets it.
	 */
	private int _fumoResult;
	private boolean _isSyncOperation;

	/**
	 * Use this method to indicate a synchronous operation (completed
	 * function call).
	 * 
	 * @param fumoResult
	 */
	public FumoOperationResult(FumoResultCode fumoResult) {
		_fumoResult = fumoResult.val();
		// Marks that _fumoResult holds a final code.
		_isSyncOperation = true;
	}

	/**
	 * Use this method to indicate an asynchronous operation (function call
	 * which is not completed, but will be completed some time later).
	 */
	public FumoOperationResult() {
		// No result code is stored here; _fumoResult keeps its default of 0.
		_isSyncOperation = false;
	}

}
