package com.renbevex.vdm;

/**
 * Receives connection parameter change notifications from the native layer.
 */
public interface CpObserver {

    /**
     * Invoked when system parameters have been changed.
     */
     void notify(String cp, String vdmIdentifier, boolean isSocket) throws VdmException;

}
