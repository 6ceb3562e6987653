package com.renbevex.android;

/**
 * Base exception of the library; it carries a VdmError, the code shared with the native layer.
 */
public class RbException extends Exception {

    /**
     * Error codes as the native layer reports them. A code that matches no constant maps to
     * UNSPECIFIC.
     */
    public enum VdmError {
        UNSPECIFIC(0x0001),
        INVALID_INPUT_PARAM(0x0002),
        BUFFER_OVERFLOW(0x0003),
        NODE_MISSING(0x0010),
        NODE_ALREADY_EXISTS(0x0011),
        NODE_FORMAT(0x0012),
        STORAGE_READ(0x0020),
        STORAGE_WRITE(0x0021),
        ALERT_MISSING_DATA(0x0030),
        ALERT_TIMEOUT(0x0031),
        USER_CANCELLED(0x0032),
        BAD_STATE(0x0040),
        SESSION_DISABLED(0x0041),
        CANCELLED(0x0042),
        COMMS_FATAL(0x0050),
        SHUTTING_DOWN(0x0060);

        /**
         * This is the code exchanged with native code; the values are grouped in blocks of 0x10.
         */
        public final int val;

        VdmError(int val) {
            this.val = val;
        }

        /**
         * Scans every constant, so an unknown code, including 0 which no constant uses, gives
         * UNSPECIFIC rather than null or an exception.
         */
        public static VdmError fromInt(int val) {
            for (VdmError error : values()) {
                if (error.val == val) {
                    return error;
                }
            }
            return UNSPECIFIC;
        }
    }

    public final VdmError vdmError;

    public RbException(VdmError error) {
        super(error.name());
        vdmError = error;
    }

    public VdmError getError() {
        return vdmError;
    }
}
