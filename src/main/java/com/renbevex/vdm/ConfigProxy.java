/*
 * Declares the JNI entry points for reading and writing the engine's settings; every method is
 * native, so each value is held on the native side and none in a Java field. Most settings come as
 * a setter and getter pair, while setIgnoreMissingETag, the four authentication setters,
 * setIsUsingWedmServer, setIsDMAccNameOptional, setIBool and setValue have no getter here. Nothing
 * in this class loads a library, so a call made before the library behind these methods is loaded
 * fails with UnsatisfiedLinkError.
 */
package com.renbevex.vdm;

/**
 * Package-private and without fields, so any instance reaches the same native methods and only
 * code in com.renbevex.vdm can call them.
 */
class ConfigProxy
{
    
    //////////////////////////////  Setup  ////////////////////////////////////

    public native void setMaxMsgSize(int size) throws VdmException;
    public native int getMaxMsgSize();

    public native void setMaxObjSize(int size) throws VdmException;
    public native int getMaxObjSize();

    public native void setMaxNetRetries(int count) throws VdmException;
    public native int getMaxNetRetries();

    public native void setDMAccSingle(boolean isSingle) throws VdmException;
    public native boolean getDMAccSingle();

    public native void setAllowBootstrapOverwriteAccount(
            boolean inIsAllowed) throws VdmException;

    public native boolean getAllowBootstrapOverwriteAccount();

    public native void setSwapCpPeers(
            boolean inSwapCpPeers) throws VdmException;

    public native boolean getSwapCpPeers();

    public native void setInstallNotifySuccessOnly(
            boolean isSuccessOnly) throws VdmException;
    
    public native boolean getInstallNotifySuccessOnly();

    /**
     * Takes no value and has no matching getter, so from Java it can be called but its effect
     * cannot be read back through this class.
     */
    public native void setIgnoreMissingETag() throws VdmException;

    /**
     * Like setIgnoreMissingETag it takes no value, but it does have a getter; unlike most setters
     * here it declares no VdmException.
     */
    public native void setUseVzwTreeStructure();
    public native boolean getUseVzwTreeStructure();

    /**
     * Neither method of this pair declares VdmException, so a caller gets no checked error from
     * them.
     */
    public native void set202statusCodeNotSupportedByServer(boolean notSupported);
    public native boolean get202statusCodeNotSupportedByServer();

    public native void setEncodeWBXMLMsg(boolean isWBXML) throws VdmException;
    public native boolean getEncodeWBXMLMsg();

    public native void setIfRangeInsteadOfIfMatch(
            boolean useIfRange) throws VdmException;

    public native boolean getIfRangeInsteadOfIfMatch();

    public native void setAbortIfClientCommandFailed(
            boolean abort) throws VdmException;

    public native boolean getAbortIfClientCommandFailed();

    public native void setIsClientNoncePerMessage(boolean isPerMessage) throws VdmException;
    public native boolean getIsClientNoncePerMessage();

    public native void setIsServerNoncePerMessage(
            boolean isPerMessage) throws VdmException;

    public native boolean getIsServerNoncePerMessage();

    public native void setB64EncodeBinDataOverWBXML(
            boolean isB64) throws VdmException;

    public native boolean getB64EncodeBinDataOverWBXML();

    public native void setIsOMADLAbsoluteURL(boolean absolute) throws VdmException;
    public native boolean getIsOMADLAbsoluteURL();

    /**
     * The mode crosses as a raw int, and this setter returns a boolean where most others return
     * void, so callers must check the result as well as catch VdmException.
     */
    public native boolean setNotificationVerificationMode(int mode) throws VdmException;
    public native int getNotificationVerificationMode();

    public native void setAllowChallengeWithPkg1(boolean isAllowed) throws VdmException;
    public native boolean getAllowChallengeWithPkg1();


    public native void setSessionIDAsDec(boolean decimal) throws VdmException;
    public native boolean getSessionIDAsDec();

    public native void setDDVersionCheck(boolean check) throws VdmException;
    public native boolean getDDVersionCheck();

    public native void setDDCaseSensitive(boolean cs) throws VdmException;
    public native boolean getDDCaseSensitive();

    /**
     * The account settings go in as three separate arguments, but they come back through
     * getDmAccConfiguration as one VdmConfig.DmAccConfiguration object.
     */
    public native void setDmAccConfiguration(int dmVersion, String dm12root,
            boolean updateInactiveDMAccount) throws VdmException;

    /**
     * The caller creates and passes the DmAccConfiguration; the returned int is a separate value
     * from that object.
     */
    public native int getDmAccConfiguration(
            VdmConfig.DmAccConfiguration config);

    public native void setDlUserAgentName(String userAgent)
            throws VdmException;

    public native String getDlUserAgentName();

    public native void setDmUserAgentName(String userAgent)
            throws VdmException;

    public native String getDmUserAgentName();

    public native void setDlProxy(String proxy) throws VdmException;
    public native String getDlProxy();
    public native void setDmProxy(String proxy) throws VdmException;
    public native String getDmProxy();

    /**
     * Each authentication setter takes a level as a raw int plus user name and password strings;
     * none has a getter, so credentials set here cannot be read back through this class.
     */
    public native void setDmHttpAuthentication(int level, String username, String password)
            throws VdmException;

    public native void setDlHttpAuthentication(int level, String username, String password)
            throws VdmException;

    public native void setDmProxyAuthentication(int level, String username, String password)
            throws VdmException;

    public native void setDlProxyAuthentication(int level, String username, String password)
            throws VdmException;

    public native void setIsUsingWedmServer(boolean usingWedmServer, String placeHolder) throws VdmException;

    public native void setIsDMAccNameOptional(
            boolean optional) throws VdmException;
    
    public native void setTndsEnabled(boolean isEnabled)
            throws VdmException;
    
    public native boolean getTndsEnabled();


    //////////////////////////////  Tuning  ///////////////////////////////////

    public native void setIBool(String key, boolean value)
            throws VdmException;

    /**
     * Tuning group: with setIBool it takes free-form string keys or paths instead of one method
     * per setting, and setValue returns a boolean outcome.
     */
    public native boolean setValue(String path, String value)
            throws VdmException;

}
