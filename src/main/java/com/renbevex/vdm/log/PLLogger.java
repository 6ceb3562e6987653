package com.renbevex.vdm.log;

/**
 * <code>PLLogger</code> is an interface that must be implemented. It is used to log to a given end point.
 */
public interface PLLogger {
	
	/**
	 * Write a string to end point according to a specified configuration such as:
	 * specific stream, logger level, etc.
	 * @param level. the level of the logged message
	 * @param msg. the message
	 */
	public abstract void logMsg(VdmLogLevel level, String msg);
}
