package com.renbevex.vdm.comm;

import com.renbevex.android.RbException.VdmError;

/**
 * Thrown by the communication layer; vdmCommError carries the VdmError code.
 */
public class VdmCommException extends Exception {
    public final VdmError vdmCommError;

    public VdmCommException(VdmError error) {
        // The message is the constant's name. A null error throws NullPointerException here,
        // before the field is set.
        super(error.name());
        vdmCommError = error;
    }
}
