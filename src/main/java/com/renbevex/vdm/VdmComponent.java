package com.renbevex.vdm;

/**
 * Parts of the engine whose log level can be set on their own. The ordinal is what reaches the
 * native layer, so the order must not change.
 */
public enum VdmComponent {
    /**
     * ENGINE is ordinal 0. Add new components only at the end.
     */
    ENGINE,
    TREE,
    CONFIG,
    SESSION,
    MMI,
    PL,
    COMM,
    FUMO,
    SCOMO,
    DDL
}
