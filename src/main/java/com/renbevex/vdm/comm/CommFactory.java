package com.renbevex.vdm.comm;

/**
 * Makes the transport parts that the engine's communication layer uses.
 */
public interface CommFactory {
}
