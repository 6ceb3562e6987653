/*
 * Keeps one shared instance that passes log messages to a PLLogger that callers can replace.
 * Native setup runs in the static block and the constructor. initInstance(PLLogger) installs the
 * logger and clears VdmLog.isDefaultLogger, and destroy() runs native teardown and clears both
 * static fields.
 */
package com.renbevex.vdm.log;

public class PLLoggerProxy {
    private static PLLoggerProxy _instance = null;
    private static PLLogger _logger = null;

    static {
        initIDs();
    }

    private PLLoggerProxy() {
        initInstance();
    }

    public void finalize() throws Throwable {
        _instance = null;
        super.finalize();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public synchronized static PLLoggerProxy getInstance() {
        if (_instance == null) _instance = new PLLoggerProxy();
        return _instance;
    }

    public void initInstance(PLLogger logger) {
        _logger = logger;
        VdmLog.isDefaultLogger = false;
    }

    public synchronized void destroy() {
        terminate();
        _logger = null;
        _instance = null;
    }

    protected void logMsg(int level, String text) {
        // Levels are one-based, so level 1 picks the first VdmLogLevel constant and level 2 the
        // second.
        _logger.logMsg(VdmLogLevel.values()[level - 1], text);
    }

    protected static void logMsg(VdmLogLevel level, String text) {
        // Until a logger is installed, messages are dropped silently.
        if (_logger != null) {
            // This makes sure the native-initialised instance exists before logging.
            getInstance(); // initialize instance if needed
            _logger.logMsg(level, text);
        }
    }

    protected native void terminate();

    private native void initInstance();

    private static native void initIDs();
}
