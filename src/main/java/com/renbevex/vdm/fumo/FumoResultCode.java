package com.renbevex.vdm.fumo;

public class FumoResultCode {

	// --- Status results - 200 ---

	/**
	 * The session succeeded
	 */
	public static final int SUCCESSFUL = 200;

	// --- Client errors 400 - 499---

	public static final int CLIENT_ERROR = 400;

	/**
	 * The user is not interested in updating
	 */
	public static final int DOWNLOAD_CANCELED = 401;

	/**
	 * USER_CANCELED is synonymous to DOWNLOAD_CANCELED
	 */
	public static final int USER_CANCELED = DOWNLOAD_CANCELED;

	/**
	 * One or more incorrect package files were included in the software package
	 */
	public static final int FW_UP_CORRUPT = 402;

	/**
	 * The software package does not match the device type, model, or version to
	 * be updated
	 */
	public static final int PACKAGE_MISMATCH = 403;

	/**
	 * The signature check failed
	 */
	public static final int SIGNATURE_FAILED = 404;

	/**
	 * The software package is not acceptable
	 */
	public static final int NOT_ACCEPTABLE = 405;

	/**
	 * Authentication failed
	 */
	public static final int AUTH_FAILED = 406;

	/**
	 * A timeout occured
	 */
	public static final int REQUEST_TIMEOUT = 407;

	/**
	 * The operation is not implemented
	 */
	public static final int NOT_IMPLEMENTED = 408;

	/**
	 * The undefined error
	 */
	public static final int UNDEFINED_ERROR = 409;

	/**
	 * The update failed
	 */
	public static final int UPDATE_FAILED = 410;

	/**
	 * The invalid Download URL
	 */
	public static final int BAD_URL = 411;
	
	/**
	 * The download server does not response
	 */
	public static final int DL_SERVER_UNAVAILABLE = 412;

	// --- Server errors 500 - 599---

	/**
	 * The download server reported an error
	 */
	public static final int DL_SERVER_ERROR = 500;

	/**
	 * DM cannot perform a download due to insufficient memory
	 */
	public static final int OUT_OF_MEMORY_FOR_DOWNLOAD = 501;

	/**
	 * DM cannot perform an update due to insufficient memory
	 */
	public static final int OUT_OF_MEMORY_FOR_UPDATE = 502;

	/**
	 * No network connection
	 */
	public static final int NETWORK = 503;

	/**
	 * Unknown error. Something wrong but don't know what
	 */
	public static final int SPEC_ERROR_550 = 550;

	/**
	 * Set from the constructor; the int constants above are not FumoResultCode instances, so wrap
	 * one, e.g. new FumoResultCode(FumoResultCode.UPDATE_FAILED), before passing it on.
	 */
	private int _val;

	/**
	 * Any int is accepted; no check against the listed constants is made.
	 */
	public FumoResultCode(int val) {
		_val = val;
	}

	/**
	 * Package-private so only this package can unwrap the code, e.g. when handing it to native
	 * calls.
	 */
	int val() {
		return _val;
	}

}
