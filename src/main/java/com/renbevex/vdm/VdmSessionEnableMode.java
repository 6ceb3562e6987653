package com.renbevex.vdm;

/**
 * Which sessions the engine may run. The ordinal is what reaches the native layer.
 */
public enum VdmSessionEnableMode {
    /**
     * Reordering these constants changes the values that native code receives.
     */
    ALL_ENABLED,
    CLIENT_INITIATED_ONLY,
    SERVER_INITIATED_ONLY,
    ALL_DISABLED
}
