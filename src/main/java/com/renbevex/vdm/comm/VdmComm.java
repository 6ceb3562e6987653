package com.renbevex.vdm.comm;

import com.renbevex.android.RbException.VdmError;

/**
 * The engine's transport: keeps its factory, its connection timeout and the certificate path.
 * Here its far end is the DM server stand-in (stubs/session.c), which reads the timeout and the
 * certificate path from this class through JNI.
 */
public class VdmComm {
    /**
     * Static, so one certificate path is shared by every VdmComm instance, and setCertificatePath
     * changes it for all of them.
     */
    private static String _certificatePath = null;

    private CommFactory _factory;
    /**
     * Stays 0 until setConnectionTimeout is called. The value is stored in seconds as given, with
     * no range check.
     */
    private int _connectionTimeout = 0;

    public VdmComm(CommFactory factory) throws VdmCommException {
        if (null == factory) {
            throw new VdmCommException(VdmError.INVALID_INPUT_PARAM);
        }
        _factory = factory;
    }

    public void setConnectionTimeout(int timeoutInSec) {
        _connectionTimeout = timeoutInSec;
    }

    public void destroy() {
        // Only the factory reference is dropped. The timeout and the shared certificate path keep
        // their values.
        _factory = null;
    }

    public static void setCertificatePath(String path) {
        _certificatePath = path;
    }
}
