/*
 * Two-valued enum of active session kinds: DL and ALL.
 */
package com.renbevex.vdm;

public enum ActiveSessType {
    DL,
    ALL
};
