package com.renbevex.vdm;

/**
 * SessionInitiator interface.
 * Used in SessionStateNotifier.
 *
 */
public interface SessionInitiator {
    /**
     * Identifier used in session notifications and logs.
     */
    public String getId();
}
