/*
 * Exposes a device-management client's settings as typed getters and setters that forward to a
 * ConfigProxy owned by this instance. Enum settings cross that boundary as ordinals: setters send
 * ordinal(), and getters rebuild the constant by indexing values(), so the constant order of each
 * enum is part of the contract with the proxy. DM account settings travel as a mutable
 * DmAccConfiguration object. The certificate path goes to VdmComm's static method instead of the
 * proxy. Setters declare VdmException and getters declare none.
 */
package com.renbevex.vdm;

import com.renbevex.vdm.comm.VdmComm;

public class VdmConfig
{
    /**
     * Created per VdmConfig, so each instance forwards through its own proxy; nothing here
     * reassigns it.
     */
    private ConfigProxy _proxy = new ConfigProxy();

    /**
     * Sent to the proxy by ordinal, so DISABLED is 0, REVERIFY 1, RESET_NONCE 2 and STRICT 3;
     * inserting or reordering constants changes the numbers the proxy receives and reads back.
     */
    public static enum NotifVerificationMode
    {
        DISABLED,
        REVERIFY,
        RESET_NONCE,
        STRICT;

        /**
         * Maps an int back by array index, e.g. 2 gives RESET_NONCE; a value below 0 or above 3
         * throws ArrayIndexOutOfBoundsException rather than falling back to a default.
         */
        protected static NotifVerificationMode fromInt(int m)
        {
            return values()[m];
        }
    };

    /**
     * Also crosses the proxy as an ordinal: INVALID 0, DM_1_1_2 1, DM_1_2 2, so the constant order
     * must stay fixed.
     */
    public static enum DmVersion
    {
        INVALID,
        DM_1_1_2,    // DM Account of version 1.1.2 is used
        DM_1_2       // DM Account of version 1.2 is used
    }

    /**
     * Non-static inner class, so outside code needs an existing VdmConfig to create one, e.g.
     * config.new DmAccConfiguration(); each new instance starts with the defaults below.
     */
    public class DmAccConfiguration
    {
        public DmVersion activeAccountDMVersion = DmVersion.DM_1_2; // Version of the DM Account to be used in updates
        public String dm12root                  = "./DMAcc";        // Root of the DM 1.2 DM Account
        public boolean updateInactiveDMAccount  = false;            // Enables update of the non active DM Account
    }

    /**
     * Passed as an ordinal together with credentials to the authentication setters: NONE 0, BASIC
     * 1, MD5 2.
     */
    public static enum HttpAuthLevel
    {
        NONE,
        BASIC,
        MD5
    }

    public void setMaxMsgSize(int size) throws VdmException
    {
        _proxy.setMaxMsgSize(size);
    }

    public int getMaxMsgSize()
    {
        int msgSize = _proxy.getMaxMsgSize();

        return msgSize;
    }

    public void setMaxObjSize(int size) throws VdmException
    {
        _proxy.setMaxObjSize(size);
    }

    public int getMaxObjSize()
    {
        int objSize = _proxy.getMaxObjSize();

        return objSize;
    }

    public void setMaxNetRetries(int count) throws VdmException
    {
        _proxy.setMaxNetRetries(count);
    }

    public int getMaxNetRetries()
    {
        int retries = _proxy.getMaxNetRetries();

        return retries;
    }

    // DM Account
    public void setDMAccSingle(boolean isSingle) throws VdmException
    {
        _proxy.setDMAccSingle(isSingle);
    }

    public boolean getDMAccSingle()
    {
        boolean rc = _proxy.getDMAccSingle();

        return rc;
    }

    public void setAllowBootstrapOverwriteAccount(boolean inIsAllowed) throws VdmException
    {
        _proxy.setAllowBootstrapOverwriteAccount(inIsAllowed);
    }

    public boolean getAllowBootstrapOverwriteAccount()
    {
        boolean rc = _proxy.getAllowBootstrapOverwriteAccount();

        return rc;
    }

    public void setSwapCpPeers(boolean inSwapCpPeers) throws VdmException
    {
        _proxy.setSwapCpPeers(inSwapCpPeers);
    }

    public boolean getSwapCpPeers()
    {
        boolean rc = _proxy.getSwapCpPeers();

        return rc;
    }

    public void setInstallNotifySuccessOnly(boolean isSuccessOnly) throws VdmException
    {
        _proxy.setInstallNotifySuccessOnly(isSuccessOnly);
    }

    public boolean getInstallNotifySuccessOnly()
    {
        boolean rc = _proxy.getInstallNotifySuccessOnly();

        return rc;
    }

    /**
     * Takes no flag and has no matching getter, unlike the paired boolean settings around it.
     */
    public void setIgnoreMissingETag() throws VdmException
    {
        _proxy.setIgnoreMissingETag();
    }

    public void setEncodeWBXMLMsg(boolean isWBXML) throws VdmException
    {
        _proxy.setEncodeWBXMLMsg(isWBXML);
    }

    public boolean getEncodeWBXMLMsg()
    {
        boolean rc = _proxy.getEncodeWBXMLMsg();

        return rc;
    }

    public void setIfRangeInsteadOfIfMatch(boolean useIfRange) throws VdmException
    {
        _proxy.setIfRangeInsteadOfIfMatch(useIfRange);
    }

    public boolean getIfRangeInsteadOfIfMatch()
    {
        boolean rc = _proxy.getIfRangeInsteadOfIfMatch();

        return rc;
    }

    /**
     * A null mode throws NullPointerException at ordinal() before the proxy is reached.
     */
    public void setNotificationVerificationMode(NotifVerificationMode mode) throws VdmException
    {
        _proxy.setNotificationVerificationMode(mode.ordinal());
    }

    /**
     * Whatever int the proxy holds goes through fromInt, so a stored value outside 0 to 3 surfaces
     * here as ArrayIndexOutOfBoundsException.
     */
    public NotifVerificationMode getNotificationVerificationMode()
    {
        return NotifVerificationMode.fromInt(_proxy.getNotificationVerificationMode());
    }

    /**
     * Unpacks the object into three arguments, with the version as its ordinal (DM_1_2 sends 2); a
     * null object or a null version throws NullPointerException before the proxy call.
     */
    public void setDmAccConfiguration(DmAccConfiguration dmConfiguration) throws VdmException
    {
        _proxy.setDmAccConfiguration(dmConfiguration.activeAccountDMVersion.ordinal(), dmConfiguration.dm12root,
                                     dmConfiguration.updateInactiveDMAccount);
    }

    public DmAccConfiguration getDmAccConfiguration()
    {

        // Starts from the defaults (DM_1_2, "./DMAcc", false); the proxy receives this object, so
        // only fields it writes differ from those defaults.
        DmAccConfiguration dmConfiguration = new DmAccConfiguration();

        int activeAccountDMVersion = _proxy.getDmAccConfiguration(dmConfiguration);
        // The proxy's return value replaces the default version by indexing values(): a returned 1
        // yields DM_1_1_2, while anything outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        dmConfiguration.activeAccountDMVersion = DmVersion.values()[activeAccountDMVersion];

        return dmConfiguration;
    }

    public void setDlUserAgentName(String agent) throws VdmException
    {
        _proxy.setDlUserAgentName(agent);
    }

    public String getDlUserAgentName()
    {
        String agent = _proxy.getDlUserAgentName();

        return agent;
    }

    /**
     * The level goes as its ordinal, e.g. BASIC as 1; a null level throws NullPointerException,
     * and no getter returns these credentials.
     */
    public void setDlHttpAuthentication(HttpAuthLevel aLevel, String userName, String password) throws VdmException
    {
        _proxy.setDlHttpAuthentication(aLevel.ordinal(), userName, password);
    }

    public void setDlProxy(String proxy) throws VdmException
    {
        _proxy.setDlProxy(proxy);
    }

    public String getDlProxy()
    {
        String proxyStr = _proxy.getDlProxy();

        return proxyStr;
    }

    /**
     * Same level encoding as the download HTTP authentication, applied to the download proxy
     * instead of the server.
     */
    public void setDlProxyAuthentication(HttpAuthLevel aLevel, String userName, String password) throws VdmException
    {
        _proxy.setDlProxyAuthentication(aLevel.ordinal(), userName, password);
    }

    public void setDmUserAgentName(String agent) throws VdmException
    {
        _proxy.setDmUserAgentName(agent);
    }

    public String getDmUserAgentName()
    {
        String agent = _proxy.getDmUserAgentName();

        return agent;
    }

    /**
     * Mirrors the download authentication setter for DM traffic; a null level fails at ordinal()
     * before the proxy call.
     */
    public void setDmHttpAuthentication(HttpAuthLevel aLevel, String userName, String password) throws VdmException
    {
        _proxy.setDmHttpAuthentication(aLevel.ordinal(), userName, password);
    }

    public void setDmProxy(String proxy) throws VdmException
    {
        _proxy.setDmProxy(proxy);
    }

    public String getDmProxy()
    {
        String proxyStr = _proxy.getDmProxy();

        return proxyStr;
    }

    /**
     * Proxy credentials for DM traffic, encoded like the other authentication setters; write-only
     * through this class.
     */
    public void setDmProxyAuthentication(HttpAuthLevel aLevel, String userName, String password) throws VdmException
    {
        _proxy.setDmProxyAuthentication(aLevel.ordinal(), userName, password);
    }

    public void setAbortIfClientCommandFailed(boolean abort) throws VdmException
    {
        _proxy.setAbortIfClientCommandFailed(abort);
    }

    public boolean getAbortIfClientCommandFailed()
    {
        boolean abort = _proxy.getAbortIfClientCommandFailed();

        return abort;
    }

    public void setIsClientNoncePerMessage(boolean isPerMessage) throws VdmException
    {
        _proxy.setIsClientNoncePerMessage(isPerMessage);
    }

    public boolean getIsClientNoncePerMessage()
    {
        boolean isPerMessage = _proxy.getIsClientNoncePerMessage();

        return isPerMessage;
    }

    public void setIsServerNoncePerMessage(boolean isPerMessage) throws VdmException
    {
        _proxy.setIsServerNoncePerMessage(isPerMessage);
    }

    public boolean getIsServerNoncePerMessage()
    {
        boolean isPerMessage = _proxy.getIsServerNoncePerMessage();

        return isPerMessage;
    }

    public void setB64EncodeBinDataOverWBXML(boolean isB64) throws VdmException
    {
        _proxy.setB64EncodeBinDataOverWBXML(isB64);
    }

    public boolean getB64EncodeBinDataOverWBXML()
    {
        boolean isB64 = _proxy.getB64EncodeBinDataOverWBXML();

        return isB64;
    }

    public void setAllowChallengeWithPkg1(boolean isAllowed) throws VdmException
    {
        _proxy.setAllowChallengeWithPkg1(isAllowed);
    }

    public boolean getAllowChallengeWithPkg1()
    {
        boolean isAllowed = _proxy.getAllowChallengeWithPkg1();
        return isAllowed;
    }

    public void setSessionIDAsDec(boolean isDec) throws VdmException
    {
        _proxy.setSessionIDAsDec(isDec);
    }

    public boolean getSessionIDAsDec()
    {
        boolean isDec = _proxy.getSessionIDAsDec();

        return isDec;
    }

    public void setDDVersionCheck(boolean isCheck) throws VdmException
    {
        _proxy.setDDVersionCheck(isCheck);
    }

    public boolean getDDVersionCheck()
    {
        boolean isCheck = _proxy.getDDVersionCheck();

        return isCheck;
    }

    public void setDDCaseSensitive(boolean isSensitive) throws VdmException
    {
        _proxy.setDDCaseSensitive(isSensitive);
    }

    public boolean getDDCaseSensitive()
    {
        boolean isSensitive = _proxy.getDDCaseSensitive();

        return isSensitive;
    }

    public void setIsOMADLAbsoluteURL(boolean isIs) throws VdmException
    {
        _proxy.setIsOMADLAbsoluteURL(isIs);
    }

    public boolean getIsOMADLAbsoluteURL()
    {
        boolean isIs = _proxy.getIsOMADLAbsoluteURL();

        return isIs;
    }

    /**
     * Flag and client prefix reach the proxy in one call, and this class offers no getter for
     * either.
     */
    public void setIsUsingWedmServer(boolean isWedm, String strClientPrefix) throws VdmException
    {
        _proxy.setIsUsingWedmServer(isWedm, strClientPrefix);
    }

    /**
     * Write-only setting: no getter for it appears in this class.
     */
    public void setIsDMAccNameOptional(boolean isOptional) throws VdmException
    {
        _proxy.setIsDMAccNameOptional(isOptional);
    }

    /**
     * Paired with the getter below, which has no throws clause, unlike this setter.
     */
    public void set202statusCodeNotSupportedByServer(boolean isIt) throws VdmException
    {
        _proxy.set202statusCodeNotSupportedByServer(isIt);
    }

    public boolean get202statusCodeNotSupportedByServer()
    {
        return _proxy.get202statusCodeNotSupportedByServer();
    }

    public void setTndsEnabled(boolean isTndsEnabled) throws VdmException
    {
        _proxy.setTndsEnabled(isTndsEnabled);
    }

    public boolean getTndsEnabled()
    {
        return _proxy.getTndsEnabled();
    }
    /**
     * Calls VdmComm's static method rather than the proxy and passes no reference to this
     * instance, so which VdmConfig it is called on does not enter the call.
     */
    public void setCertificatePath(String path) throws VdmException
    {
        VdmComm.setCertificatePath(path);
    }

    /**
     * Sets a boolean addressed by a path string rather than a dedicated method, through the
     * proxy's setIBool; unlike setValue it reports nothing back.
     */
    public void setBoolean(String path, boolean isBool) throws VdmException
    {
        _proxy.setIBool(path, isBool);
    }

    /**
     * The path and value go to the proxy as strings, and its boolean result is returned as is.
     */
    public boolean setValue(String path, String value) throws VdmException
    {
        return _proxy.setValue(path, value);
    }
}
