package com.renbevex.vdm.fumo;

/**
 * The step FUMO is currently handling of {@link #IDLE}, DOWNLOAD or UPDATE.
 * 
 */

public enum FumoState {

	/**
	 * The DM Tree is set for new FUMO transaction
	 */
	IDLE(10),

	/**
	 * The download failed
	 */
	DOWNLOAD_FAILED(20),

	/**
	 * Downloading is in progress
	 */
	DOWNLOAD_PROGRESSING(30),

	/**
	 * The package has been downloaded successfully
	 */
	DOWNLOAD_COMPLETE(40),

	/**
	 * the update is ready and initiating an update is pending
	 */
	UPDATE_READY_TO_UPDATE(50),

	/**
	 * updating is in progress
	 */
	UPDATE_PROGRESSING(60),

	/**
	 * The update process has been complete and failed. HaveData flag is 'true'
	 */
	UPDATE_FAILED_HAVE_DATA(70),

	/**
	 * The update process has been complete and failed. HaveData flag is 'false'
	 */
	UPDATE_FAILED_NO_DATA(80),

	/**
	 * The update process has been complete and succeeded. HaveData flag is
	 * 'true'
	 */
	UPDATE_SUCCESSFUL_HAVE_DATA(90),

	/**
	 * The update process has been complete and succeeded. HaveData flag is
	 * 'false'
	 */
	UPDATE_SUCCESSFUL_NO_DATA(100);

	/**
	 * Spaced by tens from 10 to 100; these numbers, not ordinals, are what the native layer
	 * exchanges.
	 */
	private int val;

	private FumoState(int val) {
		this.val = val;
	}

	public int val() {
		return val;
	}

	/**
	 * Maps a native numeric state back to the enum, e.g. 40 gives DOWNLOAD_COMPLETE.
	 */
	public static FumoState fromInt(int val) {
		for (FumoState fumoState : FumoState.values()) {
			if (fumoState.val == val) {
				return fumoState;
			}
		}
		// Any unknown value, such as 0 or 45, falls back to IDLE instead of throwing.
		return FumoState.IDLE;
	}

}
