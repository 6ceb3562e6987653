package com.renbevex.vdm;

/**
 * WAP Bootstrap profile.
 * Describes the kind of authentication that shall be used
 * in the first DM session, initiated by the bootstrap.
 *
 */
public enum CpSecurity {
    /** MAC Authentication scheme where HMACT-SHA1-96 is using
      * the Network PIN as client side secret. **/
    NETWPIN,

    /** MAC Authentication scheme where HMACT-SHA1-96 is using
      * the account (user) PIN as client side secret. **/
    USERPIN,

    /** MAC Authentication using HMACT-SHA1-96 digest mechanism
     * is used and the MAC computation uses the Network PIN as client
     * side secret and the servers challenge received from the
     * bootstrap server as server side secret.
     */
    USERNETWPIN,

    /** MAC Authentication using HMACT-SHA1-96 digest mechanism is
     * used and the client side credentials in the client MAC
     * computation are the user PIN and an earlier stored MAC value,
     * which is called MAC-TOTAL.
     * In the first DM session initiated by the bootstrap, the user
     * MAC is used in the course of the client MAC computation on the
     * user PIN.
     * If no PIN is available in the INBAND message or OTA WAP Push
     * message then the only allowed value of Security Mechanism is
     * 'None'
     */
    USERPINMAC,

    /** Used for backward compatibility. **/
    NONE
}
