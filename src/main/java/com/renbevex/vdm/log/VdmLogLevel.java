/*
 * Log severity levels, each carrying a fixed integer exposed by val().
 */
package com.renbevex.vdm.log;

public enum VdmLogLevel {

	ERROR(1),
	/**
	 * Values skip 2, so they are not ordinal positions.
	 */
	WARNING(3),
	NOTICE(4),
	INFO(5),
	DEBUG(6)
	;

	private int _val;
	public int val() { return _val; }
	VdmLogLevel(int val) {
		_val = val;
	}
}
