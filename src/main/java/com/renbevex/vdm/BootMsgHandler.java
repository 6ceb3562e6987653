package com.renbevex.vdm;

/**
 * The BootMsgHandler interface defines callbacks which are used by the vDM
 * to process Bootstrap parameters.
 *
 */
public interface BootMsgHandler {
    /** Addressing scheme is HTTP **/
    int ADDR_TYPE_HTTP = 1;

    /** Addressing scheme is WSP **/
    int ADDR_TYPE_WSP = 2;

    /** Addressing scheme is Open OBEX **/
    int ADDR_TYPE_OBEX = 3;

    /**
     * Get the PIN.
     * The VDM calls this method to get the PIN code.
     * Any of the following formats can be used for the PIN value,
     * depending on the format of the user input:
     * - ASCII text,
     * - if the leading character is 0x25 ('%') then the remaining
     *   characters are to be treated as ASCII hexadecimal characters and
     *   converted to binary,
     * - if the leading character is 0xF7 then the remaining characters are
     *   to be treated as binary octets.
     * Regarding ASCII text, only US-ASCII printable character ranges
     * 0x30-0x39/0x41-0x5A/0x61-0x7A are accepted, other printable characters
     * are handled via the '%xx' type method.
     * Note that the PIN value may be empty.
     * If the PIN value contains one or more '\0' bytes, the PIN should be
     * truncated before the first '\0' byte.
     * @throws VdmException Thrown to abort the session with the error reason
     * included. This error implies that the client has canceled, timed out,
     * or otherwise failed to perform the user input.
     *
     */
    void getPin() throws VdmException;

    /**
     * Acquires Network Service Selector (NSS) from user.
     * The following formats are accepted:
     * "host:port", "host", ":port", "port:host", "port".
     * The value of "host" can be either a domain name or an IP address in
     *  dot-separated decimal notation (xxx.xxx.xxx.xxx).
     * The value of "port" is an unsigned decimal number which fits in 2 bytes.
     *
     * @param data array of unicode characters. The buffer is filled with the
     *             NSS.
     *
     * @return The size of string within the buffer. The size should be equal
     * to (the number of items filled in the 'data' buffer) * sizeof(wchar_t).
     *
     * @throws VdmException Thrown to abort the session with the error reason
     * included. This error implies that the client has canceled, timed out,
     * or otherwise failed to perform the user input.
     */
    int getNss(byte[] data) throws VdmException;

    /**
     * Return addressing scheme to use.
     *
     * @param  in The string passed in is the URI of the DM server or the
     * Hostname of the DM server, as stored in the DM Bootstrap nodes.
     * The implementation should look at the in string and determine the
     * addressing scheme to use.
     * For example: if the string is a URI which begins with "http://" then
     * HTTP should be returned.
     * If the string is an address which ends in ":/9200" then WSP should be
     * returned.
     *
     * @return component URL addressing type. Valid values are:
     *              ADDR_TYPE_HTTP
     *              ADDR_TYPE_WSP
     *
     * @throws VdmException Thrown to abort the session with the error reason
     *         included. This error implies that the client has canceled,
     *         timed out, or otherwise failed to perform the user input.
     *
     */
    int getAddrType(String in) throws VdmException;
}
