package com.renbevex.vdm.comm;

/**
 * The engine's default communication factory.
 */
public class VdmCommFactory implements CommFactory {
}
