/*
 * Dialog outcome; MmiProxy returns its ordinal to native code, so order matters.
 */
package com.renbevex.vdm;

public enum MmiResult {
    OK,
    TEXT_TOO_LONG,
    TOO_MANY_OPTIONS,
    ERROR
    }
