package com.renbevex.vdm;

import android.content.Context;

import com.renbevex.vdm.comm.VdmCommFactory;
import com.renbevex.vdm.log.PLLogger;
import com.renbevex.vdm.log.VdmLogLevel;

/**
 * Encapsulates interfaces to a Protocol Library, a Plug-ins Container, the engine itself,
 * and provides the application with access to the engine interfaces.
 */
public class VdmEngine {
    /**
     * The engine thread is per instance while the proxy is static, so a second engine starts its
     * own thread but reuses the proxy bound to the first one's thread.
     */
    private volatile VdmThread _thread = null;
    private static VdmProxy _proxy = null;
    private static SessionStateNotifier _sscNotifier = null;
    private static HttpHeadersNotifier _httpHeadersNotifier = null;

    /**
     * Constructor.
     *
     * @param context Android's context.
     * @param mmiFactory MMI factory class to be registered with the engine.
     * @param plFactory PL factory class to be registered with the engine.
     */
    public VdmEngine(Context context, MmiFactory mmiFactory, PLFactory plFactory) throws VdmException {
        this(context, mmiFactory, plFactory, null);
    }

    /**
     * Constructor.
     *
     * @param context Android's context.
     * @param mmiFactory MMI factory class to be registered with the engine.
     * @param plFactory PL factory class to be registered with the engine.
     * @param logger User's logger, or null for default logger.
     */
    public VdmEngine(Context context, MmiFactory mmiFactory, PLFactory plFactory, PLLogger logger) throws VdmException {
        // Always true in a constructor, so every new engine starts a thread. The constructor
        // blocks until that thread's looper handler exists.
        if (null == _thread) {
            _thread = new VdmThread(this);
            _thread.start();
        }

        // Only the first engine creates the proxy; later engines keep it, and their context,
        // factories and logger are ignored until destroy() clears it.
        if (null == _proxy) {
            try {
                _proxy = new VdmProxy(context, mmiFactory, plFactory, logger, new VdmCommFactory(), _thread);
            } catch (VdmException e) {
                // No engine is returned to destroy, so the thread started above is stopped here.
                stopThread();
                throw e;
            }
        }
    }

    /**
     * Destroys all engine's internal components.
     */
    public void destroy() {
        // Order matters here. The native engine is torn down before the notifiers and the thread,
        // so no native callback reaches a terminated notifier or a dead looper.
        VdmLog.v("vDM", "VdmEngine#destroy");
        _proxy.destroy();

        // The notifiers exist only after a successful start(), so after a failed or missing start
        // they are still null.
        if (null != _sscNotifier) {
            _sscNotifier.terminate();
            _sscNotifier = null;
        }
        if (null != _httpHeadersNotifier) {
            _httpHeadersNotifier.terminate();
            _httpHeadersNotifier = null;
        }

        stopThread();

        // Cleared only once the thread has ended, so a run still in progress there finds the
        // proxy. Clearing the static lets the next constructed engine build a fresh proxy. Any
        // call on this engine after destroy() throws NullPointerException.
        _proxy = null;
    }

    /* Stops the thread in which the engine runs. */
    private synchronized void stopThread() {
        if (null != _thread) {
            Thread.State threadState = _thread.getState();
            // A thread that was never started has no handler to quit and cannot be joined
            // usefully, so it is left alone.
            if (threadState == Thread.State.NEW) {
                return;
            }

            // Posts STOP and drops pending VDM_RUN messages, so the looper exits after the message
            // it is handling now.
            _thread.quit();

            final Thread thread = _thread;
            // The field is cleared before joining so the shared reference no longer points at a
            // dying thread while we wait.
            _thread = null;

            // The interrupt wakes the thread if it is blocked outside the looper. The looper
            // itself ends through the STOP message.
            thread.interrupt();

            // Wait until the thread is dead
            try {
                // Join waits indefinitely. If engine.run() never returns on the engine thread,
                // destroy() blocks here.
                thread.join();
            } catch (InterruptedException e) {
                VdmLog.e("vDM", "vDM Thread - caught exception: " + e);
            }
            VdmLog.v("vDM", "vDM Thread exited");
        }
    }

    /**
     * Starts running the engine.
     */
    public void start() throws VdmException {
        // Native status 0 means success. Any other value maps to a VdmError and aborts start
        // before the notifiers are created.
        final int ret = _proxy.start();
        if (0 != ret) {
            throw new VdmException(VdmException.VdmError.fromInt(ret));
        }

        // Notifiers are created here; observers register with them afterwards
        _sscNotifier = new SessionStateNotifier();

        _httpHeadersNotifier = new HttpHeadersNotifier();
    }

    /**
     * Pokes the engine in order to run protocol()
     */
    protected void run() throws VdmException {
        // Called on the engine thread from VdmThread.onVdmRun. A SHUTTING_DOWN error thrown here
        // makes that thread ignore all further runs.
        final int ret = _proxy.run();
        if (0 != ret) {
            throw new VdmException(VdmException.VdmError.fromInt(ret));
        }
    }

    /**
     * Gets engine's version.
     */
    public String getVersion() {
        final String version = _proxy.getVersion();
        // Returns a distinct String object, so callers never share the instance handed back by
        // native code.
        return new String(version);
    }

    /**
     * Initiates cancellation of the current active session.
     * Cancellation is done internally and may pend it's final result.
     */
    public void cancelSession() throws VdmException {
        final int ret = _proxy.cancelSession();
        if (0 != ret) {
            throw new VdmException(VdmException.VdmError.fromInt(ret));
        }
    }

    /**
     * Checks whether engine is idle.
     */
    public boolean isIdle() {
        return _proxy.isIdle();
    }

    /**
     * Triggers a DM session.
     *
     * @param account The account ID requested to trigger.
     * @param genericAlertType The type of alert being sent with the session.
     * @param message The message to be attached to the session.
     * @param initiator The session's initiator (could be MMI driven).
     */
    public void triggerDMSession(String account, String genericAlertType,
            byte[] message, SessionInitiator initiator) throws VdmException {
        String logStr = new String("VdmEngine.triggerDMSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        // A null message is passed with length 0, so the native side gets an explicit empty length
        // instead of reading a null array.
        _proxy.triggerDMSession(account, genericAlertType, message,
                (null == message) ? 0 : message.length, initiator);
    }

    /**
     * Triggers a bootstrap session.
     *
     * @param account The account ID requested to trigger.
     * @param profile The bootstrap profile being used for this session (WAP or OMA)
     * @param security The MAC scheme to be used (Basic/Digest, or None)
     * @param mac The MAC attached to the session (refer to security argument)
     * @param message The message to be attached to the session.
     * @param nonceCallback The callback to get a server's nonce (Basic) or the Pin (Digest)
     * @param initiator The session's initiator (could be MMI driven).
     */
    public void triggerBootstrapSession(String account,
            BootProfile profile,
            CpSecurity security,
            String mac,
            byte[] message,
            BootMsgHandler nonceCallback,
            SessionInitiator initiator) throws VdmException {
        String logStr =
                new String("VdmEngine.triggerBootstrapSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        // No security is passed to the native side as -1
        final int secTranslated = (security == CpSecurity.NONE) ?
                -1 :
                security.ordinal();

        _proxy.triggerBootstrapSession(account,
                profile.ordinal(),
                secTranslated,
                mac,
                message,
                (null == message) ? 0 : message.length,
                nonceCallback,
                initiator);
    }

    /**
     * Triggers a NIA session.
     *
     * @param nia The NIA data.
     * @param initiator The session's initiator (could be MMI driven).
     * @param msgHandler A handler for user interface messages.
     */
    public void triggerNIADmSession(byte[] nia, SessionInitiator initiator, NIAMsgHandler msgHandler) throws VdmException {
        String logStr = new String("VdmEngine.triggerNIADmSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        // A null NIA buffer is passed with length 0.
        _proxy.triggerNIADmSession(nia,
                (null == nia) ? 0 : nia.length,
                initiator,
                msgHandler);
    }

    /**
     * Triggers accepted NIA messages, which are already saved in Plug-ins Container.
     *
     * @param initiator The session's initiator (could be MMI driven).
     * @param msgHandler A handler for user interface messages.
     */
    public void triggerPsNIADmSession(SessionInitiator initiator, NIAMsgHandler msgHandler) throws VdmException {
        String logStr = new String("VdmEngine.triggerPsNIADmSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        _proxy.triggerPsNIADmSession(initiator,
                msgHandler);
    }

    /**
     * Removes all NIAs from Plug-ins Container.
     */
    public void removeAllNIAsFromPs() throws VdmException {
        _proxy.removeAllNIAsFromPs();
    }

    /**
     * Triggers a DM session with multiple generic alerts.
     */
    public void triggerMultiGenericAlertSession(String account,
            SessionInitiator initiator,
            MultiGenericAlerts multiGenericAlerts) throws VdmException {
        String logStr = new String("VdmEngine.triggerMultiGenericAlertSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        // The proxy keeps the alerts in a list indexed by call order, so native code can later
        // fetch them through getMultiGenericAlerts.
        _proxy.triggerMultiGenericAlertSession(account,
                initiator, multiGenericAlerts);
    }

    /**
     * Triggers a report session.
     *
     * @param fetchPath The URI path.
     * @param numOfRecords The reason code.
     * @param account The account's Id
     * @param genericAlertType The type of alert being sent with the session
     * @param correlator The session's correlator id.
     * @param initiator The session's initiator (could be MMI driven).
     */
    public void triggerReportSession(String fetchPath,
            int numOfRecords,
            String account,
            String genericAlertType,
            String correlator,
            SessionInitiator initiator) throws VdmException {
        String logStr =
                new String("VdmEngine.triggerReportSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        _proxy.triggerReportSession(fetchPath,
                                    numOfRecords,
                                    account,
                                    genericAlertType,
                                    correlator,
                                    initiator);
    }

    /**
     * Triggers a session reporting an aborted session to the server.
     */
    public void triggerAbortReportSession(String account,
            String abortSessionAlertType,
            SessionInitiator initiator) throws VdmException {
        String logStr = new String(
                "VdmEngine.triggerAbortReportSession (initiator = ");
        if (null == initiator) {
            logStr = logStr + "NULL)";
        } else {
            logStr = logStr + initiator.getId() + ")";
        }
        VdmLog.d("vDM", logStr);

        _proxy.triggerAbortReportSession(account,
                               abortSessionAlertType,
                               initiator);
    }

    /**
     * Allows the engine to proceed with a NIA session.
     */
    public void notifyNIASessionProceed() throws VdmException {
        _proxy.notifyNIASessionProceed();
    }

    /**
     * Allows the engine to start a download session.
     */
    public void notifyDLSessionProceed() throws VdmException {
        _proxy.notifyDLSessionProceed();
    }

    /**
     * Sets a session state observer.
     *
     * @param ssObserver An object that implements the session state observer interface.
     * @return true if observer was successfully accepted; false otherwise.
     */
    public boolean registerSessionStateObserver(SessionStateObserver ssObserver) {
        return _sscNotifier.registerObserver(ssObserver);
    }

    /**
     * Removes a session state observer.
     *
     * @param ssObserver An object that implements the session state observer interface.
     * @return true if observer was successfully removed; false otherwise.
     */
    public boolean unregisterSessionStateObserver(SessionStateObserver ssObserver) {
        return _sscNotifier.unregisterObserver(ssObserver);
    }

    /**
     * Sets an HTTP headers observer.
     *
     * @param httpHeadersObserver An object that implements the HTTP headers observer interface.
     * @return true if observer was successfully accepted; false otherwise.
     */
    public boolean registerHttpHeadersObserver(HttpHeadersObserver httpHeadersObserver) {
        return _httpHeadersNotifier.registerObserver(httpHeadersObserver);
    }

    /**
     * Removes an HTTP headers observer.
     *
     * @param httpHeadersObserver An object that implements the HTTP headers observer interface.
     * @return true if observer was successfully removed; false otherwise.
     */
    public boolean unregisterHttpHeadersObserver(HttpHeadersObserver httpHeadersObserver) {
        return _httpHeadersNotifier.unregisterObserver(httpHeadersObserver);
    }

    /**
     * Sets a user pin.
     *
     * @param userPin The pin.
     * @param isSecDigest Flag passed to the engine along with the pin.
     */
    public void notifyUserPinSet(String userPin, boolean isSecDigest) throws VdmException {
        _proxy.notifyUserPinSet(userPin, isSecDigest);
    }

    /**
     * Sets Cp observer.
     *
     * @param cpObserver The observer that will be notified of any CP.
     */
    public void registerCpObserver(CpObserver cpObserver) {
        _proxy.registerCPObserver(cpObserver);
    }

    /**
     * Sets download retry handler.
     *
     * @param dlRetryHandler The handler that will be notified upon download retries.
     */
    public void registerDownloadRetryHandler(DownloadRetryHandler dlRetryHandler) {
        _proxy.registerDownloadRetryHandler(dlRetryHandler);
    }

    /**
     * Sets connection retry handler.
     *
     * @param connectionRetryHandler The handler that will be notified upon connection retries.
     */
    public void registerConnectionRetryHandler(ConnectionRetryHandler connectionRetryHandler) {
        _proxy.registerConnectionRetryHandler(connectionRetryHandler);
    }

    /**
     * Sets vDM logging level (applies to all components).
     */
    public void setDefaultLogLevel(VdmLogLevel newLogLevel) {
        _proxy.setDefaultLogLevel(newLogLevel.val());
    }

    /**
     * Sets specific Engine component logging level.
     */
    public void setComponentLogLevel(VdmComponent component,
            VdmLogLevel newLogLevel) {
        // The component ordinal is the native identifier, so the declaration order of VdmComponent
        // is part of the native interface.
        _proxy.setComponentLogLevel(component.ordinal(),
                                    newLogLevel.val());
    }

    /**
     * Queries the current server account ID.
     */
    public String getCurrentAccount() {
        return _proxy.getCurrentAccount();
    }

    /**
     * Sets the session enable mode.
     */
    public void setSessionEnableMode(VdmSessionEnableMode newEnableSessionMode) throws VdmException {
        // The ordinal is sent to native code. A non-zero native result becomes a VdmException in
        // the proxy.
        _proxy.setSessionEnableMode(newEnableSessionMode.ordinal());
    }

    /**
     * Queries the session enable mode.
     */
    public VdmSessionEnableMode getSessionEnableMode() {
        final int sessionMode = _proxy.getSessionEnableMode();

        // The native value is used directly as an index. A value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        return VdmSessionEnableMode.values()[sessionMode];
    }

    /**
     * Sets the connection timeout.
     *
     * @param timeout The connection timeout in seconds.
     */
    public void setConnectionTimeout(int timeout) {
        _proxy.setConnectionTimeout(timeout);
    }

    /**
     * Stops the engine running.
     */
    public void stop() {
        _proxy.stop();
    }

    /**
     * Pauses an in-progress session.
     */
    public void pauseSession() {
        _proxy.pauseSession();
    }

    /**
     * Resumes a paused session.
     */
    public void resumeSession() {
        _proxy.resumeSession();
    }

    /**
     * Registers a storage crypto handler.
     *
     * @param cryptHandler The callback that encrypts/decrypts the storage.
     */
    public void registerCryptHandler(CryptHandler cryptHandler) throws VdmException {
        _proxy.registerCryptHandler(cryptHandler);
    }
    
    /**
     * Registers a DL Resume Url compare handler.
     *
     * @param dlResumeCmpUrlHandler The callback that compare 2 URLs for DL resume.
     */
    public void registerDlResumeCmpUrlHandler(DLResumeCmpUrlHandler dlResumeCmpUrlHandler) throws VdmException {
        _proxy.registerDLResumeCmpUrlHandler(dlResumeCmpUrlHandler);
    }

    /**
     * Removes all triggers from trigger store.
     */
    public void removeAllTriggers() throws VdmException {
        _proxy.removeAllTriggers();
    }

    /**
     * Gets the engine's proxy.
     *
     * @return The proxy to the native engine
     */
    protected static VdmProxy getProxy() {
        // Static, so it returns whichever proxy the first live engine created, or null after
        // destroy().
        return _proxy;
    }
}
