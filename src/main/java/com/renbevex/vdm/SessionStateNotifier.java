/*
 * Fans session state changes out to registered observers. Each notify converts the int type and
 * state to SessionType and SessionState, then calls every observer in registration order. The
 * String-id overload first wraps the id, with "(native)" appended, in a NativeInitiator.
 */
package com.renbevex.vdm;

import java.util.ArrayList;

class SessionStateNotifier {

    static { initIDs(); }
    private static native void initIDs();

    private ArrayList<SessionStateObserver> observers;

    public SessionStateNotifier() {
        initInstance();
        observers = new ArrayList<SessionStateObserver>();
    }

    public boolean registerObserver(SessionStateObserver observer) {
        VdmLog.d("vDM", "SSC: registerObserver: " + observer);
        // ArrayList allows duplicates, so an observer added twice is notified twice, and each
        // unregister call removes one occurrence.
        return observers.add(observer);
    }

    public boolean unregisterObserver(SessionStateObserver observer) {
        VdmLog.d("vDM", "SSC: unregisterObserver: " + observer);
        return observers.remove(observer);
    }

    public native void terminate();

    private native void initInstance();

    protected void notify(int type, int state, int lastError,
            SessionInitiator initiator) {
        String s = new String("SSC: notify (initiator = ");
        // A null initiator is logged as NULL and still passed on to observers as null.
        if (initiator == null) {
            s += "NULL)";
        } else {
            s += initiator.getId() + ")";
        }
        VdmLog.d("vDM", s);
        for (SessionStateObserver obs : observers) {
            obs.notify(
                SessionStateObserver.SessionType.fromInt(type),
                SessionStateObserver.SessionState.fromInt(state),
                lastError, initiator);
        }
    }

    protected void notify(int type, int state, int lastError, String id) {
        notify(type, state, lastError,
            new NativeInitiator(new String(id+"(native)")));
    }

    /**
     * Gives a plain id string the SessionInitiator form, so natively reported changes reach
     * observers through the same path.
     */
    private class NativeInitiator implements SessionInitiator {
        private String nativeInitiatorId;

        NativeInitiator(String id) {
            nativeInitiatorId = id;
        }

        public String getId() {
            return nativeInitiatorId;
        }
    }
}
