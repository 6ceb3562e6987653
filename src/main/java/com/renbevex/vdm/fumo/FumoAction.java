package com.renbevex.vdm.fumo;

/**
 * Actions that can be performed during a FUMO session.
 */
public class FumoAction {

	/**
	 * Nothing special
	 */
	public static final int NONE = 0;
	/**
	 * The download has been executed.
	 */
	public static final int DOWNLOAD_EXECUTED = 1;
	/**
	 * The download and the update have been executed.
	 */
	public static final int DOWNLOAD_AND_UPDATE_EXECUTED = 2;
	/**
	 * The update has been executed.
	 */
	public static final int UPDATE_EXECUTED = 4;

	/**
	 * Values are distinct powers of two, so querySessionActions can return several of them
	 * combined; test with a bitwise AND.
	 */
	public static final int PKGDATA_REPLACED = 8;

}
