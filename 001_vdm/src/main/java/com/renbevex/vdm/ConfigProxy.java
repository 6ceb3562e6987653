package com.renbevex.vdm;

/**
 * Thin binding to the native configuration of the vDM: every getter and setter is a native method,
 * so all range checks and persistence happen in the native layer.
 */
class ConfigProxy {
    /**
     * Set the MAX_MSG_SIZE ie the max size of message that can be
     * received (server's and proxies').
     * Modifies the state of the #vdm and therefore should be thread safe.
     *
     */
    public native void setMaxMsgSize(int maxMsgSize) throws VdmException;
    /**
     * Returns the value last applied by setMaxMsgSize.
     */
    public native int getMaxMsgSize();

    /**
     * Set the MAX_OBJECT_SIZE ie the max size of object that can be
     * received (server's and proxies').
     * Modifies the state of the #vdm and therefore should be thread safe.
     *
     */
    public native void setMaxObjSize(int maxObjSize) throws VdmException;
    /**
     * Returns the value last applied by setMaxObjSize.
     */
    public native int getMaxObjSize();

    /**
     * Set the MAX_NET_RETRIES ie the max number of times
     * that the VDM will retry a network transfer.
     * Modifies the state of the #vdm and therefore should be thread safe.
     *
     */
    public native void setMaxNetRetries(int maxNetRetries) throws VdmException;
    /**
     * Returns the value last applied by setMaxNetRetries.
     */
    public native int getMaxNetRetries();

    /**
     * Set if the DM access is single or multi. If the
     * dmAccSingle value is True, then only one DM server can
     * manage a device at any given time ie when one DM Bootstrap occurs then
     * all previously known DM Accounts are deleted except for the one that is
     * being bootstrapped. Single/multi DM can have different
     * implications on the DM tree.
     * Modifies the state of the #vdm and therefore should be thread safe.
     *
     */
    public native void setDMAccSingle(boolean dmAccSingle) throws VdmException;
    /**
     * Returns true when only one DM server may manage the device at a time.
     */
    public native boolean getDMAccSingle();

    /**
     * Set if the bootstrap is allowed to overwrite the previous DMAcc node
     * corresponding to the received AccountId.
     * Modifies the state of the #vdm and therefore should be thread safe.
     *
     */
    public native void setAllowBootstrapOverwriteAccount(
                                    boolean overwriteAccount) throws VdmException;

    /**
     * Get if the bootstrap is allowed to overwrite the previous DMAcc node
     * corresponding to the received AccountId.
     *
     */
    public native boolean getAllowBootstrapOverwriteAccount();

    /**
     * Set if the CP nodes peers will be swaped or not in each
     * DMCAccount->ServerId from APN to UserPin.
     *
     */
    public native void setSwapCpPeers(boolean swapCPPeers) throws VdmException;
    /**
     * Returns whether CP node peers are swapped in each ServerId.
     */
    public native boolean getSwapCpPeers();

    /**
     * Set if the vdm sends a notification only in case of success
     * on Install, otherwise sends a notification in case of success/failure
     * when install completes .
     *
     */
    public native void setInstallNotifySuccessOnly(boolean
        installNotifySuccessOnly) throws VdmException;
    /**
     * Returns true when install notifications are sent only on success.
     */
    public native boolean getInstallNotifySuccessOnly();

    /**
     * Currently the #vdm is very strict when comparing the second element in
     * the correlator-contents tag against the second field in the ETag
     * header. In case that there is a missing second field in the ETag, no
     * comparison should be done, and it should be ignored.
     *
     */
    public native void setIgnoreMissingETag() throws VdmException;

    /**
     * Alternative tree structure.
     *
     */
    public native void setUseVzwTreeStructure();
    /**
     * Has no matching setter taking a value; the flag can only be switched on by
     * setUseVzwTreeStructure.
     */
    public native boolean getUseVzwTreeStructure();

    /**
     * Set if the server doesn't support HTTP Status Code 202, 206 in
     * responses.
     *
     */
    public native void set202statusCodeNotSupportedByServer(boolean notSupport);
    /**
     * Unlike most setters here, the matching setter declares no VdmException.
     */
    public native boolean get202statusCodeNotSupportedByServer();

    /**
     * WBXML encoding of messages.
     *
     */
    public native void setEncodeWBXMLMsg(boolean encodeWBXMLMsg) throws VdmException;
    /**
     * Returns whether messages are WBXML encoded.
     */
    public native boolean getEncodeWBXMLMsg();

    /**
     * Use the If-Range header instead of If-Match.
     *
     */
    public native void setIfRangeInsteadOfIfMatch(boolean ifRange)
                                                    throws VdmException;
    /**
     * Returns whether If-Range is sent in place of If-Match.
     */
    public native boolean getIfRangeInsteadOfIfMatch();

    /**
     * If set to true, #vdm will abort the session once command
     * Get/Add Node(s) fails.
     *
     */
    public native void setAbortIfClientCommandFailed(boolean abortIfFail)
                                                      throws VdmException;
    /**
     * Returns true when a failed client Get/Add aborts the session.
     */
    public native boolean getAbortIfClientCommandFailed();

    /**
     * If set to true, #vdm will use a new nonce per tx direction.
     *
     */
    public native void setIsClientNoncePerMessage(boolean clntNoncePerMsg)
                                                    throws VdmException;
    /**
     * Returns the client-side nonce-per-message flag.
     */
    public native boolean getIsClientNoncePerMessage();

    /**
     * If set to true, #vdm will use a new nonce per tx direction.
     *
     */
    public native void setIsServerNoncePerMessage(boolean svrNoncePerMsg)
                                                    throws VdmException;
    /**
     * Returns the server-side nonce-per-message flag.
     */
    public native boolean getIsServerNoncePerMessage();

    /**
     * Base64-encode binary data sent over WBXML.
     *
     */
    public native void setB64EncodeBinDataOverWBXML(boolean encode)
                                                    throws VdmException;
    /**
     * Returns whether binary data is Base64 encoded over WBXML.
     */
    public native boolean getB64EncodeBinDataOverWBXML();

    /**
     * Set if OMA DL URLs are absolute.
     *
     */
    public native void setIsOMADLAbsoluteURL(boolean isAbsoluteURL)
                                              throws VdmException;

    /**
     * Returns whether OMA DL URLs are treated as absolute.
     */
    public native boolean getIsOMADLAbsoluteURL();

    /**
     * Notification verification mode.
     *
     */
    public native boolean setNotificationVerificationMode(int mode) throws VdmException;
    /**
     * The setter for this mode returns a boolean as well as possibly throwing, so callers must
     * check both.
     */
    public native int getNotificationVerificationMode();

    /**
     * Allow a challenge with package 1.
     *
     */
    public native void setAllowChallengeWithPkg1(boolean allowChallengeWithPkg1)
                                                  throws VdmException;
    /**
     * Returns whether a challenge is allowed in package 1.
     */
    public native boolean getAllowChallengeWithPkg1();

    /**
     * Session ID as decimal.
     *
     */
    public native void setSessionIDAsDec(boolean isSessionIDAsDec)
                                           throws VdmException;
    /**
     * Returns whether the session ID is formatted as decimal.
     */
    public native boolean getSessionIDAsDec();

    /**
     * True - Only a DM server that matches the DDVersion in the DD file, will
     * be accepted.
     * False - We will accept DM servers whose version equals or is more recent
     * than the DD file's DDVersion.
     *
     */
    public native void setDDVersionCheck(boolean isDDversionCheck)
                                          throws VdmException;
    /**
     * Returns true when only an exact DDVersion match is accepted.
     */
    public native boolean getDDVersionCheck();

    /**
     * Configure whether a DMAcc leaf (e.g. AppAddr) is a required field.
     *
     */
    public native void setDmAccConfiguration(int nodeId, String dmAccLeaf,
            boolean isRequired) throws VdmException;

    /**
     * Takes the enum, while the setter takes a raw int node id; the two must agree on the
     * numbering.
     */
    public native int getDmAccConfiguration(VdmConfig.DmAccConfiguration ndeId);

    /**
     * Set User Agent for Download Agent.
     *
     */
    public native void setDlUserAgentName(String dlUserAgentName)
                                           throws VdmException;

    /**
     * Returns the Download Agent user agent string.
     */
    public native String getDlUserAgentName();

    /**
     * Set User Agent for DM Agent.
     *
     */
    public native void setDmUserAgentName(String dmUserAgentName)
                                           throws VdmException;

    /**
     * Returns the DM Agent user agent string.
     */
    public native String getDmUserAgentName();

    /**
     * Set the DL Proxy address (ex: "203.0.113.10:8084").
     *
     */
    public native void setDlProxy(String dlProxyAddr) throws VdmException;

    /**
     * Returns the DL proxy in the same "host:port" form as it was set.
     */
    public native String getDlProxy();

    /**
     * Set the DM Proxy address (ex: "203.0.113.11:8085").
     *
     */
    public native void setDmProxy(String dmProxyAddr) throws VdmException;

    /**
     * Returns the DM proxy in the same "host:port" form as it was set.
     */
    public native String getDmProxy();

    /**
     * Set authentication details for DM access.
     *
     */
    public native void setDmHttpAuthentication(int authType, String user,
            String password) throws VdmException;

    /**
     * Set authentication details for DL access.
     *
     */
    public native void setDlHttpAuthentication(int authType, String user,
            String password) throws VdmException;

    /**
     * Set authentication details for DM & DL proxy access.
     *
     */
    public native void setDmProxyAuthentication(int authType, String user,
            String password) throws VdmException;

    /**
     * Sets authentication details for DL proxy access.
     */
    public native void setDlProxyAuthentication(int authType, String user,
            String password) throws VdmException;

    /**
     * Used by the WEDM feature.
     *
     */
    public native void setIsUsingWedmServer(boolean isUsingWedmServer,
            String wedmServer) throws VdmException;

    /**
     * Set if the DMAcc name is optional.
     *
     */
    public native void setIsDMAccNameOptional(boolean isRequired)
                                               throws VdmException;

    /**
     * Enables or disables TNDS handling in the native layer.
     */
    public native void setTndsEnabled(boolean tndsEnabled) throws VdmException;
    /**
     * Returns whether TNDS handling is enabled.
     */
    public native boolean getTndsEnabled();
}
