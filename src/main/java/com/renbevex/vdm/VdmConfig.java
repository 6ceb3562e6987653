package com.renbevex.vdm;

import com.renbevex.vdm.comm.VdmComm;

/**
 * Provides an interface for setting global preferences.
 */
public class VdmConfig {
    /**
     * Each VdmConfig holds its own ConfigProxy; all settings live on the native side.
     */
    private ConfigProxy _proxy = new ConfigProxy();

    /**
     * DM 1.2 request task verification mode:
     * DISABLED - Disable verification of notifications
     * REVERIFY - Enable re-verification if client nonce has not changed between
     * VerifyNotif and ChallengeNotif
     * RESET_NONCE - Re-Verify with nonce=0; in case of success- reset client
     * nonce
     * STRICT - Do not verify duplicate adverts within the same request
     **/
    public enum NotifVerificationMode {
        DISABLED,
        REVERIFY,
        RESET_NONCE,
        STRICT;

        /**
         * An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        protected static NotifVerificationMode fromInt(int i) {
            return values()[i];
        }
    }
    
    public enum DmVersion
    {
        INVALID,    // Invalid
        DM_1_1_2, // OMA-DM 1.1.2
        DM_1_2    // OMA-DM 1.2
    }
    
    /**
     * DM account configuration parameters.
     */
    public class DmAccConfiguration
    {
        public DmVersion activeAccountDMVersion = DmVersion.DM_1_2;            
        public String dm12root = "./DMAcc";
        public boolean updateInactiveDMAccount = false;
    };
    
    /**
     * HTTP authentication levels:
     * NONE - no authentication
     * BASIC - HTTP basic authentication
     * MD5 - HTTP MD5 authentication
     **/
    public enum HttpAuthLevel {
        NONE,
        BASIC,
        MD5
    }

    /** 
     * Sets the maximum message size a device sends to the DM server.
     * 
     * @par size - The maximum message size.
     */
    public void setMaxMsgSize(int size) throws VdmException {
        _proxy.setMaxMsgSize(size);
    }

    /** 
     * Queries the maximum message size the vDM sends to the DM server.
     *
     * @return An integer specifying the maximum message size.
     */
    public int getMaxMsgSize() {
        return _proxy.getMaxMsgSize();
    }

    /** 
     * Sets the maximum object size the vDM downloads from the DM server.
     * 
     * @par size - The maximum object size.
     */
    public void setMaxObjSize(int size) throws VdmException {
        _proxy.setMaxObjSize(size);
    }

    /** 
     * Queries the maximum object size the vDM downloads from the DM server.
     *
     * @return An integer specifying the maximum object size.
     */
    public int getMaxObjSize() {
      return _proxy.getMaxObjSize();
    }

    /**
     * Sets the maximum number of retries for sending vDM messages after network
     * failure,
     * before declaring a scheduled session as Failed. This parameter applies only to
     * scheduled sessions.
     * @param count - the max number of retries
     * @throws VdmException
     * @see #getMaxNetRetries
     */
    public void setMaxNetRetries(int count) throws VdmException {
        _proxy.setMaxNetRetries(count);
    }

    /**
     * Returns the maximum number of retries for sending vDM messages after
     * network failure,
     * before declaring a scheduled session as Failed.
     * @return the max number of retries
     * @see #setMaxNetRetries
     */
    public int getMaxNetRetries() {
      return _proxy.getMaxNetRetries();
    }

    /**
     * When set, an error is returned when trying to bootstrap more than one device
     * management account from the DM server.
     * @param isSingle - true- turn on functionality, false - turn off
     * functionality
     * @throws VdmException
     * @see #getDMAccSingle
     */
    public void setDMAccSingle(boolean isSingle) throws VdmException {
        _proxy.setDMAccSingle(isSingle);
    }

    /**
     * Indicates whether the setDMAccSingle feature is on.
     * @return is setDMAccSingle feature on
     * @see #setDMAccSingle
     */
    public boolean getDMAccSingle() {
        return _proxy.getDMAccSingle();
    }
    
        
    /**
     * Sets the new bootstrapped data to overwrite the existing account with the same AppId as
     * the bootstrapped account.
     * @param inIsAllowed - "true" allows overwriting the existing DM account with the new
     * bootstrapped data (remove the old DM account and provision with a new 
     * DM account instead).
     * @throws VdmException
     * @see #getAllowBootstrapOverwriteAccount
     */
    public void setAllowBootstrapOverwriteAccount(boolean inIsAllowed) throws VdmException {
        _proxy.setAllowBootstrapOverwriteAccount(inIsAllowed);
    }

    /**
     * Returns whether an existing DM account with the same AppId as the 
     * bootstrapped DM account should be overwritten.
     *
     * @return true means the new bootstrapped data overwrites the existing DM account.
     * @see #setAllowBootstrapOverwriteAccount
     */
    public boolean getAllowBootstrapOverwriteAccount() {
        return _proxy.getAllowBootstrapOverwriteAccount();
    }
    
    /**
     * Sets whether call/SMS DM authentications are swapped.
     * @param inSwapCpPeers - false- turn off authentication swapping, true- 
     * turn on authentication swapping
     * @throws VdmException
     * @see #getSwapCpPeers
     */
    public void setSwapCpPeers(boolean inSwapCpPeers) throws VdmException {
        _proxy.setSwapCpPeers(inSwapCpPeers);
    }

    /**
     * Determines whether call/SMS DM authentications are swapped.
     * @return is authentication swapping on.
     * @see #setSwapCpPeers
     */
    public boolean getSwapCpPeers() {
        return _proxy.getSwapCpPeers();
    }
    
    /**
     * Indicates install success only
     * @throws VdmException
     * @see #getInstallNotifySuccessOnly
     */
    public void setInstallNotifySuccessOnly(boolean isSuccessOnly) throws VdmException {
        _proxy.setInstallNotifySuccessOnly(isSuccessOnly);
    }

    /**
     * Returns whether Install notification will be sent for 
     * success only.
     * @return installNotifySuccessOnly.
     * @see #setInstallNotifySuccessOnly
     */
    public boolean getInstallNotifySuccessOnly() {
        return _proxy.getInstallNotifySuccessOnly();
    }

    /**
     * Ignore missing ETag
     * @throws VdmException
     */
    public void setIgnoreMissingETag() throws VdmException {
        _proxy.setIgnoreMissingETag();
    }

    /**
     * Use the operator-specific DM Tree structure.
     * 
     * @throws VdmException
     * @see #getUseVzwTreeStructure
     */
    public void setUseVzwTreeStructure() throws VdmException {
      _proxy.setUseVzwTreeStructure();
    }

    /**
     * Returns whether the operator-specific DM Tree structure should be used.
     * @return is Setting UseVzwTreeStructure on.
     * @see #setUseVzwTreeStructure
     */
    public boolean getUseVzwTreeStructure() {
      return _proxy.getUseVzwTreeStructure();
    }

    /**
     * Set 202 status code not support by server.
     * 
     * @par notSupported - Indicates whether 202 status code should not be supported by
     *               server.
     * @throws VdmException
     * @see #get202statusCodeNotSupportedByServer
     */
    public void set202statusCodeNotSupportedByServer(boolean notSupported) throws VdmException {
        _proxy.set202statusCodeNotSupportedByServer(notSupported);
    }

    /**
     * Indicates whether 202 status code should not be supported by server.
     * 
     * @return is set202statusCodeNotSupportedByServer on.
     * @see #set202statusCodeNotSupportedByServer
     */
    public boolean get202statusCodeNotSupportedByServer() {
        return _proxy.get202statusCodeNotSupportedByServer();
    }


    /**
     * Indicates DM messages should be WBXML encodes
     * @throws VdmException
     * @see #getEncodeWBXMLMsg
     */
    public void setEncodeWBXMLMsg(boolean isWBXML) throws VdmException {
      _proxy.setEncodeWBXMLMsg(isWBXML);
    }

    /**
     * Indicates whether DM messages should be WBXML encoded
     *
     * @return whether DM messages should be WBXML-encoded
     * @see #setEncodeWBXMLMsg
     */
    public boolean getEncodeWBXMLMsg() {
        return _proxy.getEncodeWBXMLMsg();
    }

    
    /**
     * Indicates that the "If-Range" header should be used instead of
     * "If-Match" during download.
     * @throws VdmException
     * @see #getIfRangeInsteadOfIfMatch
     */
    public void setIfRangeInsteadOfIfMatch(boolean useIfRange) throws VdmException {
      _proxy.setIfRangeInsteadOfIfMatch(useIfRange);
    }

    /**
     * Indicates whether DM "If-Range" header should be used instead of
     * "If-Match" during download.
     *
     * @return whether DM "If-Range" header should be used during download 
     * @see #setIfRangeInsteadOfIfMatch
     */
    public boolean getIfRangeInsteadOfIfMatch() {
        return _proxy.getIfRangeInsteadOfIfMatch();
    }

    /**
     * Set DM 1.2 request task verification mode:
     * DISABLED - Disable verification of notifications
     * REVERIFY - Enable re-verification if client nonce has not changed between
     * VerifyNotif and ChallengeNotif
     * RESET_NONCE - Re-Verify with nonce=0; in case of success- reset client
     * nonce
     * STRICT - Do not verify duplicate adverts within the same request
     * @param mode
     * @throws VdmException
     */
    public void setNotificationVerificationMode(
            NotifVerificationMode mode) throws VdmException {
        // A null mode throws NullPointerException before native code is reached.
        _proxy.setNotificationVerificationMode(mode.ordinal());
    }

    /**
     * Return DM 1.2 request task verification mode 
     * @see #setNotificationVerificationMode
     */
    public NotifVerificationMode getNotificationVerificationMode() {
        // A native value outside the enum range throws here.
        return NotifVerificationMode.fromInt(
            _proxy.getNotificationVerificationMode());
    }


    /**
     * Sets the DM account configuration parameters.
     */
    public void setDmAccConfiguration(DmAccConfiguration config) throws VdmException
    {
        // config and activeAccountDMVersion must be non-null; dm12root is passed as-is.
        _proxy.setDmAccConfiguration(config.activeAccountDMVersion.ordinal(),
            config.dm12root, config.updateInactiveDMAccount);
    }
    
    
    /**
     * Gets the DM account configuration parameters.
     */
    public DmAccConfiguration getDmAccConfiguration() {
        DmAccConfiguration config = new DmAccConfiguration();
        // Native code fills the String and boolean fields in config; only the version comes back
        // as the return value.
        int dmVersion = _proxy.getDmAccConfiguration(config);
        // A returned ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        config.activeAccountDMVersion = DmVersion.values()[dmVersion];
        return config;        
    }
    
    /**
     * Sets the user agent name string to present to the download server.
     *
     * @par userAgent - The user agent name.
     */
    public void setDlUserAgentName(String userAgent) throws VdmException {
        _proxy.setDlUserAgentName(userAgent);
    }

    /**
     * Queries the user agent name string to present to the download server.
     *
     * @return A String object specifying the user agent name.
     */
    public String getDlUserAgentName() {
      return _proxy.getDlUserAgentName();
    }

    /**
     * Sets the download http authentication level, username and
     * password accordingly.
     *
     * @par level - The authentication level;
     * @par username - User name;
     * @par password - Password.
     */
    public void setDlHttpAuthentication(HttpAuthLevel level,
            String username, String password) throws VdmException {
        // A null level throws NullPointerException; the same applies to the other authentication
        // setters.
        _proxy.setDlHttpAuthentication(level.ordinal(), username, password);
    }

    /**
     * Sets the download proxy address in the form hostname:port.
     * 
     * @par proxy - Null value means no proxy.
     */
    public void setDlProxy(String proxy) throws VdmException {
        _proxy.setDlProxy(proxy);
    }

    /**
     * Queries the download proxy address in the form hostname:port.
     * 
     * @return The proxy address.
     */
    public String getDlProxy() {
        return _proxy.getDlProxy();
    }
    
    /**
     * Sets the download proxy authentication level, username and password
     * accordingly.
     *
     * @par level - The authentication level;
     * @par username - User name;
     * @par password - Password.
     */
    public void setDlProxyAuthentication(HttpAuthLevel level,
            String username, String password) throws VdmException {
        _proxy.setDlProxyAuthentication(level.ordinal(), username, password);
    }
    
    /**
     * Sets the user agent name string to present to the DM server.
     * 
     * @par userAgent - The user agent name.
     */
    public void setDmUserAgentName(String userAgent) throws VdmException {
        _proxy.setDmUserAgentName(userAgent);
    }

    /**
     * Queries the user agent name string to present to the DM server.
     * 
     * @return String that specifies the user agent name used by device.
     */
    public String getDmUserAgentName() {
        return _proxy.getDmUserAgentName();
    }

    /**
     * Sets the DM http authentication level, username and
     * password accordingly.
     *
     * @par level - The authentication level;
     * @par username - User name;
     * @par password - Password.
     */
    public void setDmHttpAuthentication(HttpAuthLevel level,
            String username, String password) throws VdmException {
        _proxy.setDmHttpAuthentication(level.ordinal(), username, password);
    }


    /**
     * Sets the DM proxy address in the form hostname:port.
     * 
     * @par proxy - Null value means no proxy.
     */
    public void setDmProxy(String proxy) throws VdmException {
        _proxy.setDmProxy(proxy);
    }
    
    
    /**
     * Queries the DM proxy address in the form hostname:port.
     * 
     * @return The proxy address.
     */
    public String getDmProxy() {
        return _proxy.getDmProxy();
    }

    
    /**
     * Sets the DM proxy authentication level, username and password
     * accordingly.
     *
     * @par level - authentication level;
     * @par username - User name;
     * @par password - Password.
     */
    public void setDmProxyAuthentication(HttpAuthLevel level,
            String username, String password) throws VdmException {
        _proxy.setDmProxyAuthentication(level.ordinal(), username, password);
    }    

    /**
     * Indicates whether to fail a scheduled data transaction when it receives
     * a Client initiated command (e.g. Client detected Replace fail) if the interim
     * status codes defined in the OMA DM standard are used.
     * @throws VdmException
     * @see #getAbortIfClientCommandFailed
     */
    public void setAbortIfClientCommandFailed(boolean abort) throws VdmException {
      _proxy.setAbortIfClientCommandFailed(abort);
    }

    /**
     * Indicates whether to fail a scheduled data transaction when it receives
     * a Client initiated command (e.g. Client detected Replace fail) if the interim
     * status codes defined in the OMA DM standard are used.
     * @return whether to fail a scheduled session when the server response contains a
     *          Client command failure status code.
     * @see #setAbortIfClientCommandFailed
     */
    public boolean getAbortIfClientCommandFailed() {
        return _proxy.getAbortIfClientCommandFailed();
    }

    /**
     * Sets the nonce policy for client challenge.
     * For OMA DM1.2 True = the nonce is per request
     * For OMA DM1.2 False = the nonce is per client sync
     * For OMA DM1.1.2 this configuration will be ignored
     * @par isPerMessage
     * @throws VdmException 
     * @see #getIsClientNoncePerMessage()
     */
    public void setIsClientNoncePerMessage(boolean isPerMessage) throws VdmException {
      _proxy.setIsClientNoncePerMessage(isPerMessage);
    }

    /**
     * Gets the nonce policy for client challenge.
     * For OMA DM1.2 True = the nonce is per request
     * For OMA DM1.2 False = the nonce is per client sync
     * For OMA DM1.1.2 this configuration will be ignored
     * @return TRUE if this is a client nonce per message.
     */
    public boolean getIsClientNoncePerMessage() {
        return _proxy.getIsClientNoncePerMessage();
    }

    /**
     * Sets the nonce policy for server challenge.
     * For OMA DM1.2 True = the nonce is per request
     * For OMA DM1.2 False = the nonce is per client sync
     * For OMA DM1.1.2 this configuration will be ignored
     * @par isPerMessage
     * @throws VdmException 
     */
    public void setIsServerNoncePerMessage(boolean isPerMessage) throws VdmException {
        _proxy.setIsServerNoncePerMessage(isPerMessage);
    }

    /**
     * Gets the nonce policy for server challenge.
     * For OMA DM1.2 True = the nonce is per request
     * For OMA DM1.2 False = the nonce is per client sync
     * For OMA DM1.1.2 this configuration will be ignored
     * @return TRUE if this is a server nonce per message.
     */
    public boolean getIsServerNoncePerMessage() {
        return _proxy.getIsServerNoncePerMessage();
    }

    /**
     * Indicates DM WSP messages should be Base64 encodes over WBXML
     * @throws VdmException
     * @see #getB64EncodeBinDataOverWBXML
     */
    public void setB64EncodeBinDataOverWBXML(boolean isB64) throws VdmException {
        _proxy.setB64EncodeBinDataOverWBXML(isB64);
    }

    /**
     * Indicates whether DM WSP messages should be Base64 encoded over WBXML 
     *
     * @return whether DM WSP messages should be Base64 encoded
     * @see #setB64EncodeBinDataOverWBXML
     */
    public boolean getB64EncodeBinDataOverWBXML() {
        return _proxy.getB64EncodeBinDataOverWBXML();
    }
    
    /**
     * Set DM flag: whether a challenge is allowed with package 1
     * @par isAllowed
     * @throws VdmException 
     * @see #getAllowChallengeWithPkg1() 
     */
    public void setAllowChallengeWithPkg1(boolean isAllowed) throws VdmException {
        _proxy.setAllowChallengeWithPkg1(isAllowed);
    }
    
    /**
     * Return DM flag: whether a challenge is allowed with package 1
     * @see #setAllowChallengeWithPkg1(boolean isAllowed) 
     */
    public boolean getAllowChallengeWithPkg1() {
        return _proxy.getAllowChallengeWithPkg1();
    }
    
    /**
     * report sync session status as a numeric or alphanumeric value
     * for DM1.1.2, the session is a numeric value
     * FOR DM1.2 the session is an alphanumeric value
     * @par decimal
     * @throws VdmException 
     * @see #getSessionIDAsDec()
     */
    public void setSessionIDAsDec(boolean decimal) throws VdmException {
        _proxy.setSessionIDAsDec(decimal);
    }
    
    /**
     * Return DM flag: is sync session status as a numeric 
     * FOR DM1.2 the session is an alphanumeric value
     * @see #setSessionIDAsDec(boolean decimal) 
     */
    public boolean getSessionIDAsDec() {
        return _proxy.getSessionIDAsDec();
    }

    /**
     * DM flag: whether to use DD version to check if get DD update
     * @par check is False means the DD update is always forced.
     * @throws VdmException 
     * @see #getDDVersionCheck()
     */
    public void setDDVersionCheck(boolean check) throws VdmException {
        _proxy.setDDVersionCheck(check);
    }
    
    /**
     * DM flag: whether to use DD version to check if get DD update.
     * @see #setDDVersionCheck(boolean value) 
     */
    public boolean getDDVersionCheck() {
        return _proxy.getDDVersionCheck();
    }

    /**
     * DM flag: whether DD node is case sensitive
     * @par cs
     * @throws VdmException 
     * @see #getDDCaseSensitive()
     */
    public void setDDCaseSensitive(boolean cs) throws VdmException {
        _proxy.setDDCaseSensitive(cs);
    }
    
    /**
     * DM flag: is DD node case sensitive?
     * @see #setDDCaseSensitive(boolean cs) 
     */
    public boolean getDDCaseSensitive() {
        return _proxy.getDDCaseSensitive();
    }

    /**
     * Set to check if the URL is absolute or relative URL.
     * @par absolute
     * @throws VdmException 
     * @see #getIsOMADLAbsoluteURL
     */
    public void setIsOMADLAbsoluteURL(boolean absolute) throws VdmException {
        _proxy.setIsOMADLAbsoluteURL(absolute);
    }

    /**
     * Get the flag of OMA URL is absolute or not.
     * */
    public boolean getIsOMADLAbsoluteURL() {
        return _proxy.getIsOMADLAbsoluteURL();
    }

    /**
     * Set whether a WEDM server is used
     * @par usingWedmServer
     * @par placeHolder
     * @throws VdmException 
     */
    public void setIsUsingWedmServer(boolean usingWedmServer, String placeHolder) throws VdmException {
        _proxy.setIsUsingWedmServer(usingWedmServer, placeHolder);
    }

    /**
     * Set account name as optional in update management object adhere to DM 1.1.2
     * @par optional
     * @throws VdmException 
     */
    public void setIsDMAccNameOptional(boolean optional) throws VdmException {
      _proxy.setIsDMAccNameOptional(optional);
    }
    
    /**
     * Set to use a TNDS server
     * @par isEnabled
     * @throws VdmException 
     * @see #getTndsEnabled()
     */
    public void setTndsEnabled(boolean isEnabled) throws VdmException {
        _proxy.setTndsEnabled(isEnabled);
    }
      
    /**
     * Get whether to use a TNDS server
     * @return true if a TNDS server is enabled, false otherwise
     */
    public boolean getTndsEnabled() {
        return _proxy.getTndsEnabled();
    }
    
    /**
     * This setting goes to VdmComm rather than the native config proxy.
     */
    public void setCertificatePath(String path) throws VdmException {
        VdmComm.setCertificatePath(path);
    }

    //////////////////////////////  Tuning  ///////////////////////////////////

    public void setBoolean(String key, boolean value) throws VdmException {
      _proxy.setIBool(key, value);
    }

    /**
     * Returns the native result directly, and failures may also throw VdmException.
     */
    public boolean setValue(String path, String value) throws VdmException {
      return _proxy.setValue(path, value);
    }

}
