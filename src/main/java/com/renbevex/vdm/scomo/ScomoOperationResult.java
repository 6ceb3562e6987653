package com.renbevex.vdm.scomo;

/**
 * What a handler returns for an operation: a result code when the operation has finished, no
 * code when it finishes later.
 */
public class ScomoOperationResult {

	private int _scomoResult;
	private boolean _isSyncOperation;

	public ScomoOperationResult(VdmScomoResult scomoResult) {
		_scomoResult = scomoResult.val();
		_isSyncOperation = true;
	}

	public ScomoOperationResult() {
		// _scomoResult stays 0 here. Only _isSyncOperation marks that no code was given.
		_isSyncOperation = false;
	}

}
