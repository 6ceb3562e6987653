/*
 * Routes the engine's log calls. When release mode is on, every message is dropped; otherwise each
 * message goes to android.util.Log under a tag carrying the thread name, or, when isDefaultLogger
 * is false, to PLLoggerProxy at a mapped level. Release mode is read once, from native code, when
 * the class loads.
 */
package com.renbevex.vdm.log;

import android.util.Log;

public class VdmLog {
    /**
     * Starts true so that logging stays off unless the native library loads and reports otherwise.
     */
    private static boolean isRls = true;
    /**
     * Public and writable from anywhere; every log call reads it to choose between
     * android.util.Log and PLLoggerProxy.
     */
    public static boolean isDefaultLogger = true;

    static {
        try {
            System.loadLibrary("vdmengine");
            // Reached only after a successful load; if loadLibrary throws, isRls keeps its true
            // default and every log method returns at once.
            isRls = VdmLog.isRls();
        } catch (UnsatisfiedLinkError e) {
            // native library unavailable: logging stays disabled
        }
    }

    public static void v(String tag, String msg) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.v(vdmTag(tag), msg);
        } else {
            // The proxy path passes only the level and the message and drops the tag; v maps to
            // DEBUG, d to INFO, i to NOTICE, w to WARNING and e to ERROR.
            PLLoggerProxy.logMsg(VdmLogLevel.DEBUG, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.v(vdmTag(tag), msg, tr);
        } else {
            // The Throwable reaches android.util.Log only; on the proxy path it is dropped.
            PLLoggerProxy.logMsg(VdmLogLevel.DEBUG, msg);
        }
    }


    public static void d(String tag, String msg) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.d(vdmTag(tag), msg);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.INFO, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.d(vdmTag(tag), msg, tr);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.INFO, msg);
        }
    }


    public static void i(String tag, String msg) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.i(vdmTag(tag), msg);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.NOTICE, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.i(vdmTag(tag), msg, tr);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.NOTICE, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.w(vdmTag(tag), msg);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.WARNING, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.w(vdmTag(tag), msg, tr);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.WARNING, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.e(vdmTag(tag), msg);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.ERROR, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isRls) return;

        if (isDefaultLogger) {
            Log.e(vdmTag(tag), msg, tr);
        } else {
            PLLoggerProxy.logMsg(VdmLogLevel.ERROR, msg);
        }
    }

    private static String vdmTag(String tag) {
        // For tag TREE on thread main this gives "TREE (main) ", with a trailing space.
        return new String(tag + " (" + Thread.currentThread().getName() + ") ");
    }

    public static boolean getIsRls() {
        return isRls;
    }

    /**
     * Installs the application's logger: from then on messages go to it.
     */
    public static void setLogger(PLLogger logger) {
        PLLoggerProxy.getInstance().initInstance(logger);
    }

    /**
     * Drops the installed logger.
     */
    public static void destroy() {
        PLLoggerProxy.getInstance().destroy();
    }

    /**
     * Called only from the static initializer, after loadLibrary has returned.
     */
    private static native boolean isRls();
}
