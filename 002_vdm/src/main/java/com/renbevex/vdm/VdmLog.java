package com.renbevex.vdm;

import com.renbevex.vdm.log.PLLogger;
import com.renbevex.vdm.log.VdmAgnosticLog;

public class VdmLog {

    static {
        try {
            System.loadLibrary("vdmengine");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            // ignored
        } catch (SecurityException e) {
            // ignored
        }
    }

    public static void v(String tag, String message) {
        VdmAgnosticLog.v(tag, message);
    }

    public static void v(String tag, String message, Throwable tr) {
        VdmAgnosticLog.v(tag, message, tr);
    }

    public static void d(String tag, String message) {
        VdmAgnosticLog.d(tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        VdmAgnosticLog.d(tag, message, tr);
    }

    public static void i(String tag, String message) {
        VdmAgnosticLog.i(tag, message);
    }

    public static void i(String tag, String message, Throwable tr) {
        VdmAgnosticLog.i(tag, message, tr);
    }

    public static void w(String tag, String message) {
        VdmAgnosticLog.w(tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        VdmAgnosticLog.w(tag, message, tr);
    }

    public static void e(String tag, String message) {
        VdmAgnosticLog.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        VdmAgnosticLog.e(tag, message, tr);
    }

    public static boolean getIsRls() {
        return VdmAgnosticLog.getIsRls();
    }

    /**
     * Synchronized so a logger swap cannot interleave with destroy().
     */
    public static synchronized void setLogger(PLLogger l) {
        VdmAgnosticLog.setLogger(l);
    }

    public static synchronized void destroy() {
        VdmAgnosticLog.destroy();
    }
}
