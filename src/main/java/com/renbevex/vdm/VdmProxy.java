/*
 * Bridges the Java engine API to the native engine library, which the static initializer loads
 * once per class load. Construction builds the MMI and PL proxies, takes the shared tree proxy,
 * creates the communication layer and finally the native engine bound to the engine thread; when a
 * step fails, the parts already built are released before the exception is thrown. Application
 * handlers are kept in fields and also handed to native registration methods, and the native side
 * calls back into methods of this class that forward to those stored handlers. Multi-generic-alert
 * requests are kept in a vector, and the native side gets only an index, which it later uses to
 * read the alerts back.
 */
package com.renbevex.vdm;

import android.content.Context;

import com.renbevex.vdm.comm.CommFactory;
import com.renbevex.vdm.comm.VdmComm;
import com.renbevex.vdm.comm.VdmCommException;
import com.renbevex.vdm.log.PLLogger;

import java.nio.ByteBuffer;
import java.util.Vector;

class VdmProxy {
    static {
        // A failed load is logged and the error rethrown, so initializing VdmProxy fails and no
        // instance can be created.
        try {
            VdmLog.i("JNI", "Trying to load libvdmengine.so");
            System.loadLibrary("vdmengine");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            VdmLog.e("JNI", "ERROR: Could not load libvdmengine.so");
            // The engine cannot work without the native library
            throw unsatisfiedLinkError;
        }

        // Runs only after the library has loaded, because initIDs is itself a native method.
        initIDs();
    }

    private MmiProxy  _mmiProxy = null;
    private PLProxy   _plProxy = null;
    private VdmTreeProxy _treeProxy = null;
    private VdmComm   _comm = null;

    /**
     * Each field is set by its register method below and read by the matching native callback, so
     * a callback can work only after that register call.
     */
    private CpObserver _cpObserver = null;
    private DownloadRetryHandler _dlRetryHandler = null;
    private ConnectionRetryHandler _connRetryHandler = null;
    private CryptHandler _cryptHandler = null;
    private DLResumeCmpUrlHandler _dlResumeCmpUrlHandler = null;

    VdmProxy(Context context,
            MmiFactory mmiFactory,
            PLFactory plFactory,
            PLLogger logger,
            CommFactory commFactory,
            VdmThread vdmThread)
            throws VdmException {
        _mmiProxy = new MmiProxy(mmiFactory);
        _plProxy = new PLProxy(context, plFactory, logger);
        // The tree proxy comes from a shared instance rather than being constructed, and destroy()
        // releases it along with everything else.
        _treeProxy = VdmTreeProxy.getInstance();
        try {
            // Built after the PL and MMI proxies, so its failure path can release both of them
            // before throwing.
            _comm = new VdmComm(commFactory);
        } catch (VdmCommException ex) {
            // The communication error code is carried over into a VdmError through its integer
            // value. The caller gets no proxy to destroy, so the PL and MMI proxies go here.
            _plProxy.destroy();
            _mmiProxy.destroy();
            throw new VdmException(VdmException.VdmError.fromInt(ex.vdmCommError.val));
        }

        // The native engine is created last and bound to the given thread. A nonzero result is a
        // native error code, converted through VdmError.fromInt after the Java-side parts are
        // released.
        final int result = _create(vdmThread);

        if (0 != result) {
            _plProxy.destroy();
            _mmiProxy.destroy();
            _comm.destroy();
            throw new VdmException(VdmException.VdmError.fromInt(result));
        }
    }

    /*
     * Releases the tree proxy, the native engine objects, the PL and MMI proxies
     * and the communication layer.
     */
    protected void destroy() {
        // Tears down in this order: the tree proxy, then the native engine, then the PL and MMI
        // proxies, and the communication layer last.
        _treeProxy.destroy();
        _destroy();
        _plProxy.destroy();
        _mmiProxy.destroy();
        if (null != _comm) {
            _comm.destroy();
        }
    }

    /**
     * Writes two log lines: the given text, then either the initiator's id or NULL.
     */
    private void logInitiator(String text, SessionInitiator initiator) {
        VdmLog.i("vDM", text + " - initiator is: ");
        if (null == initiator) {
            VdmLog.i("vDM", "NULL");
        } else {
            VdmLog.i("vDM", initiator.getId());
        }
    }

    public void setConnectionTimeout(int timeoutInSec) {
        _comm.setConnectionTimeout(timeoutInSec);
    }

    /***************************************************************************************************
     * Callbacks invoked from native code
     ***************************************************************************************************/
    protected void notifyNIAMsgHandler(NIAMsgHandler msgHandler,
            int uiMode,
            short dmVersionSupported,
            byte[] vendorSpecificData,
            SessionInitiator initiator) throws VdmException {
        // The native UI mode arrives as an int and reaches the handler as a UIMode value.
        logInitiator("NIA Msg: notify", initiator);
        msgHandler.notify(NIAMsgHandler.UIMode.fromInt(uiMode),
                          dmVersionSupported,
                          vendorSpecificData,
                          initiator);
    }

    /**
     * The callback object is the one the application passed to triggerBootstrapSession, and its
     * result goes back to native code unchanged.
     */
    protected int getAddrType(BootMsgHandler nonceCb, String addrName)
        throws VdmException {
        return nonceCb.getAddrType(addrName);
    }

    protected int getNss(BootMsgHandler nonceCb, byte[] buf) throws VdmException {
        return nonceCb.getNss(buf);
    }

    protected void getPin(BootMsgHandler pinCb) throws VdmException {
        pinCb.getPin();
    }

    /**
     * Uses the observer stored by registerCPObserver.
     */
    protected void cpNotify(String cp, String vdmIdentifier, boolean isSocket) throws VdmException {
        _cpObserver.notify(cp, vdmIdentifier, isSocket);
    }

    /**
     * The handler's int result is returned to native code as is.
     */
    protected int dlRetryNotify(String serverUrl, int retry, int retryApi) {
        return _dlRetryHandler.onDownloadRetry(serverUrl, retry, retryApi);
    }

    /**
     * The native session type int is mapped to a SessionType before the handler sees it.
     */
    protected boolean connectionRetryNotify(int sessionType, int retry, int sessionError) {
        return _connRetryHandler.onConnectionRetry(SessionStateObserver.SessionType.fromInt(sessionType), retry,
                sessionError);
    }

    /**
     * Shared by encrypt and decrypt. dstLen is a one-element out parameter that is reset to 0
     * first, so a failure always reports zero length. It returns 0 on success, or
     * ALERT_MISSING_DATA's value when the handler returns null. For example, if the handler
     * returns 16 bytes, dstLen[0] becomes 16 and those bytes fill dst[0..15]. dst must hold at
     * least as many bytes as the handler returns for the put to succeed.
     */
    private int crypt(boolean encrypt, byte[] src, byte[] dst, int[] dstLen, boolean endOfStorage) {
        int err = 0;

        dstLen[0] = 0;
        final byte[] tmpDst;
        if (encrypt) {
            tmpDst = _cryptHandler.encrypt(src, endOfStorage);
        } else {
            tmpDst = _cryptHandler.decrypt(src, endOfStorage);
        }

        // The result is copied into the buffer supplied by the native side
        if (null != tmpDst) {
            dstLen[0] = tmpDst.length;

            // The wrapping buffer shares dst's array, so put writes straight into the native
            // caller's array, starting at position 0.
            ByteBuffer buffer = ByteBuffer.wrap(dst);
            buffer.put(tmpDst);
        } else {
            // An error has occurred
            err = VdmException.VdmError.ALERT_MISSING_DATA.val;
        }

        return err;
    }

    protected int encrypt(byte[] src, byte[] dst, int[] dstLen, boolean endOfStorage) {
        return crypt(true, src, dst, dstLen, endOfStorage);
    }

    protected int decrypt(byte[] src, byte[] dst, int[] dstLen, boolean endOfStorage) {
        return crypt(false, src, dst, dstLen, endOfStorage);
    }

    /**
     * index[0] picks the entry stored by triggerMultiGenericAlertSession. The correlator string is
     * encoded in the platform default charset and written to the start of the correlator buffer.
     * No length or terminator is written, and the alerts array is returned as is.
     */
    protected MultiGenericAlerts.GenericAlert[][] getMultiGenericAlerts(int[] index,
            byte[] correlator) {
        final String c = multiGenericAlertVector.get(index[0]).correlator;

        ByteBuffer buffer = ByteBuffer.wrap(correlator);
        buffer.put(c.getBytes());

        return multiGenericAlertVector.get(index[0]).genericAlerts;
    }

    /***************************************************************************************************
     * Native engine methods
     ***************************************************************************************************/
    protected native int _create(Thread thread);

    protected native void _destroy();

    protected native String getVersion();

    protected native int start();

    protected native int run();

    protected native int cancelSession();

    protected native boolean isIdle();

    protected native void triggerDMSession(String account,
            String genericAlertType,
            byte[] message,
            int messageLength,
            SessionInitiator initiator) throws VdmException;

    protected native void triggerBootstrapSession(String account,
            int profile,
            int security,
            String mac,
            byte[] message,
            int messageLength,
            BootMsgHandler nonceCallback,
            SessionInitiator initiator) throws VdmException;

    protected native void triggerNIADmSession(byte[] nia,
            int niaLength,
            SessionInitiator initiator,
            NIAMsgHandler msgHandler)
            throws VdmException;

    protected native void triggerPsNIADmSession(SessionInitiator initiator,
            NIAMsgHandler msgHandler)
            throws VdmException;

    public native void removeAllNIAsFromPs() throws VdmException;

    /**
     * Positions in this vector are the indexes that the native side receives.
     */
    private Vector<MultiGenericAlerts> multiGenericAlertVector = new Vector<MultiGenericAlerts>();

    public void triggerMultiGenericAlertSession(String account,
            SessionInitiator initiator,
            MultiGenericAlerts multiGenericAlerts) throws VdmException {
        // The index is passed in a one-element int array. For example, the first call sees an
        // empty vector and gets index 0, and the next call gets index 1.
        int index[] = new int[1];
        index[0] = multiGenericAlertVector.size();

        // Inserting at the current size appends, so each entry keeps the index just computed.
        multiGenericAlertVector.add(index[0], multiGenericAlerts);

        __triggerMultiGenericAlertSession(account, initiator, index);
    }

    protected native void __triggerMultiGenericAlertSession(String account,
            SessionInitiator initiator,
            int[] index) throws VdmException;

    protected native void triggerReportSession(String fetchPath,
            int numOfRecords,
            String account,
            String genericAlertType,
            String correlator,
            SessionInitiator initiator) throws VdmException;

    protected native void triggerAbortReportSession(String account,
            String abortSessionAlertType,
            SessionInitiator initiator) throws VdmException;

    public native void notifyNIASessionProceed() throws VdmException;

    public native void notifyDLSessionProceed() throws VdmException;

    public native void setDefaultLogLevel(int newLogLevel);

    public native void setComponentLogLevel(int component, int newLogLevel);

    public native int getSessionEnableMode();

    /**
     * Turns the native int status into an exception: 0 means success, and any other value is
     * converted through VdmError.fromInt.
     */
    public void setSessionEnableMode(int newEnableSessionMode) throws VdmException {
        int result = _setSessionEnableMode(newEnableSessionMode);

        if (0 != result)
            throw new VdmException(VdmException.VdmError.fromInt(result));
    }

    protected native int _setSessionEnableMode(int newEnableSessionMode);

    public native void notifyUserPinSet(String userPin, boolean isSecDigest);

    /**
     * Unlike the other register methods, the observer is only stored here, and the native
     * registerCP call takes no argument.
     */
    public void registerCPObserver(CpObserver cpObserver) {
        _cpObserver = cpObserver;

        registerCP();
    }

    public void registerDownloadRetryHandler(DownloadRetryHandler dlRetryHandler) {
        _dlRetryHandler = dlRetryHandler;

        registerDownloadRetry(dlRetryHandler);
    }

    public void registerConnectionRetryHandler(ConnectionRetryHandler connRetryHandler) {
        _connRetryHandler = connRetryHandler;

        registerConnectionRetryNotify(connRetryHandler);
    }

    public void registerCryptHandler(CryptHandler cryptHandler) {
        _cryptHandler = cryptHandler;

        registerCrypt(cryptHandler);
    }

    public void registerDLResumeCmpUrlHandler(DLResumeCmpUrlHandler dlResumeCmpUrlHandler) {
        _dlResumeCmpUrlHandler = dlResumeCmpUrlHandler;

        registerDLResumeCmpUrl(dlResumeCmpUrlHandler);
    }
    
    /**
     * Called with the two URLs and forwards them to the handler stored by
     * registerDLResumeCmpUrlHandler.
     */
    public boolean cmpDLResumeUrl(String oldUrl, String newUrl) {
        return _dlResumeCmpUrlHandler.isSameUrl(oldUrl, newUrl);
    }

    public native void registerCP();

    public native void pauseSession();

    public native void resumeSession();

    public native void stop();

    private static native void initIDs();

    protected native String getCurrentAccount();

    private native void registerDownloadRetry(DownloadRetryHandler dlRetryHandler);

    private native void registerConnectionRetryNotify(ConnectionRetryHandler connRetryHandler);

    private native void registerCrypt(CryptHandler cryptHandler);
    
    private native void registerDLResumeCmpUrl(DLResumeCmpUrlHandler dlResumeCmpUrlHandler);

    public native void removeAllTriggers();

    /**
     * Returns the instance fetched in the constructor.
     */
    protected VdmTreeProxy getTreeProxy() {
        return _treeProxy;
    }
}
