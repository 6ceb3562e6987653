package com.renbevex.vdm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fans out HTTP header maps pushed by the native layer to every registered observer.
 */
class HttpHeadersNotifier {
    private ArrayList<HttpHeadersObserver> observers;

    /**
     * Constructor.
     *
     */
    public HttpHeadersNotifier() {
      // Native instance setup runs before the list exists, so a callback arriving during
      // initInstance would see a null list.
      initInstance();
      observers = new ArrayList<HttpHeadersObserver>();
    }


    /**
     * Register observer.
     *
     * @param observer Object which implements HttpHeadersObserver
     * @return true if observer was registered successfully
     */
    public boolean registerObserver(HttpHeadersObserver observer) {
      // Duplicates are allowed, and an observer added twice is notified twice.
      return observers.add(observer);
    }

    /**
     * Remove observer.
     *
     * @return true if observer existed, and was successfully removed.
     */
    public boolean unregisterObserver(HttpHeadersObserver observer) {
      // Removes only one occurrence of a duplicated observer.
      return observers.remove(observer);
    }

    private static native void initIDs();

    private native void initInstance();

    public native void terminate();

    /* Notify is called from native.
     * Callback to the registered listeners.
     */
    protected void notify(HashMap<String, String> httpHeaders) {
      // Observers run in registration order on the native caller's thread; there is no
      // synchronization, so concurrent register/unregister may throw
      // ConcurrentModificationException.
      for (HttpHeadersObserver observer : observers) {
        observer.notify(httpHeaders);
      }
    }

    static {
        // Native field and method IDs are cached once, when the class loads.
        initIDs();
    }
}
