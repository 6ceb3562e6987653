package com.renbevex.vdm;

import com.renbevex.vdm.log.VdmLog;

import java.util.ArrayList;

/**
 * Forwards native session state changes to Java observers.
 */
class SessionStateNotifier {
    private ArrayList<SessionStateObserver> observers;

    /**
     * Constructor.
     *
     */
    public SessionStateNotifier() {
      // Native setup runs before the list exists, so a callback arriving during initInstance would
      // see a null list.
      initInstance();
      observers = new ArrayList<SessionStateObserver>();
    }


    /**
     * Register observer.
     *
     * @param observer Object which implements SessionStateObserver
     * @return true if observer was registered successfully
     */
    public boolean registerObserver(SessionStateObserver observer) {
        VdmLog.d(LOG_TAG,
                "SSC: registerObserver: " + observer);
        // Duplicates are allowed, and an observer added twice is notified twice.
        return observers.add(observer);
    }

    /**
     * Remove observer.
     *
     * @param observer Object which implements SessionStateObserver
     * @return true if observer identified and removed successfully
     */
    public boolean unregisterObserver(SessionStateObserver observer) {
        VdmLog.d(LOG_TAG,
                "SSC: unregisterObserver: " + observer);
        // Removes only one occurrence of a duplicated observer.
        return observers.remove(observer);
    }

    private static native void initIDs();

    private native void initInstance();

    /* terminate allows Java to notify native module about it's clean death.
                        * Native module will notify all listeners that their session
                        * aborted due to underlying module death
                        */
    public native void terminate();

    /* Notify is called from native.
                        * Callback to the registered listeners.
                        */
     protected void notify(int sessionType,
                           int sessionState,
                           int sessionErrorCode,
                           SessionInitiator initiator) {
         String s = new String("SSC: notify (initiator = ");
         // A null initiator is allowed and is logged as NULL.
         if (initiator == null) s += "NULL)";
         else  s += initiator.getId() + ")";
         VdmLog.d(LOG_TAG, s);
      // No synchronization, so a concurrent register/unregister may throw
      // ConcurrentModificationException.
      for (SessionStateObserver observer : observers) {
        // Ints out of range map to DM and COMPLETE, and do not throw.
        observer.notify(
            SessionStateObserver.SessionType.fromInt(sessionType),
            SessionStateObserver.SessionState.fromInt(sessionState),
            sessionErrorCode,
            initiator);
      }
    }


    /**
     * Variant for native-originated sessions; the identifier is wrapped with a "(native)" suffix,
     * so "abc" becomes "abc(native)".
     */
    protected void notify(int sessionType,
            int sessionState,
            int sessionErrorCode,
            String vdmIdentifier) {

    	notify(sessionType, sessionState, sessionErrorCode,
    		new NativeInitiator(new String(vdmIdentifier + "(native)")));
    }

    /**
     * Gives native callers a SessionInitiator built from a plain string.
     */
    private class NativeInitiator implements SessionInitiator {
    	public String getId() {return nativeInitiatorId;}
    	NativeInitiator(String id) {
    		nativeInitiatorId = id;
    	}
    	private String nativeInitiatorId;
    }

    static {
        initIDs();
    }
    static final private String LOG_TAG = "vDM";
}
