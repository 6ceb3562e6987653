package com.renbevex.vdm;

import com.renbevex.android.RbException;

/**
 * The exception that the engine and its plug-ins throw; getError() tells the cause.
 */
public class VdmException extends RbException {

    /**
     * Keeps the given VdmError so callers can read the cause through getError().
     */
    public VdmException(VdmError error) {
        super(error);
    }
}
