package com.renbevex.vdm;

/**
 * Bootstrap profile.
 * Describes which type of security information is contained
 * in the bootstrap message or WAP Push message.
 *
 */
public enum BootProfile {
    /** No security information. **/
    PLAIN,

    /** Security information as defined in WAP
      * standard specifications. **/
    WAP
}
