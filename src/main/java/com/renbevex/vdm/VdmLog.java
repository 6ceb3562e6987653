/*
 * Re-exports the logging API of com.renbevex.vdm.log.VdmLog in this package: each method forwards
 * its arguments unchanged to the method of the same name there and returns its result.
 */
package com.renbevex.vdm;

import com.renbevex.vdm.log.PLLogger;

public class VdmLog {

    static {
        // Load failures are swallowed so the class still initializes; the target class loads the
        // same library itself and keeps logging off when it cannot.
        try {
            System.loadLibrary("vdmengine");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            // ignored
        } catch (SecurityException e) {
            // ignored
        }
    }

    public static void v(String tag, String message) {
        com.renbevex.vdm.log.VdmLog.v(tag, message);
    }

    public static void v(String tag, String message, Throwable tr) {
        com.renbevex.vdm.log.VdmLog.v(tag, message, tr);
    }

    public static void d(String tag, String message) {
        com.renbevex.vdm.log.VdmLog.d(tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        com.renbevex.vdm.log.VdmLog.d(tag, message, tr);
    }

    public static void i(String tag, String message) {
        com.renbevex.vdm.log.VdmLog.i(tag, message);
    }

    public static void i(String tag, String message, Throwable tr) {
        com.renbevex.vdm.log.VdmLog.i(tag, message, tr);
    }

    public static void w(String tag, String message) {
        com.renbevex.vdm.log.VdmLog.w(tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        com.renbevex.vdm.log.VdmLog.w(tag, message, tr);
    }

    public static void e(String tag, String message) {
        com.renbevex.vdm.log.VdmLog.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        com.renbevex.vdm.log.VdmLog.e(tag, message, tr);
    }

    public static boolean getIsRls() {
        return com.renbevex.vdm.log.VdmLog.getIsRls();
    }

    /**
     * The lock is this facade's class object, so it orders only the setLogger and destroy calls
     * made through here, not calls made on the target class directly.
     */
    public static synchronized void setLogger(PLLogger l) {
        com.renbevex.vdm.log.VdmLog.setLogger(l);
    }

    public static synchronized void destroy() {
        com.renbevex.vdm.log.VdmLog.destroy();
    }
}
