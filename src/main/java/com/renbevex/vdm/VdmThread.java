/*
 * Runs an Android Looper on a daemon thread and drives the engine from it. signal() posts a
 * VDM_RUN message, and handling that message calls engine.run() for as long as new signals keep
 * arriving. start() blocks until the handler exists, so signal() can be called as soon as start
 * returns. quit() sets a stop flag, drops pending VDM_RUN messages and posts STOP, which ends the
 * loop and lets run() return.
 */
package com.renbevex.vdm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class VdmThread extends Thread implements Handler.Callback {
    public static final int VDM_RUN = 1000;
    public static final int STOP = 1001;

    public VdmThread(VdmEngine engine) {
        _engine = engine;

        setName("vdm");
        // A daemon thread does not keep the process's JVM alive on its own.
        setDaemon(true);
    }

    public void run() {
        Looper.prepare();

        // The handler is created after Looper.prepare, so its messages are handled on this thread.
        // The thread waiting in start() is then woken.
        _handler = new Handler(this);

        _notifyAll();

        Looper.loop();
    }

    private synchronized void _notifyAll() {
        notifyAll();
    }

    /**
     * Waits on this object's monitor until run() has created the handler. An interrupt is only
     * printed, and the wait goes on.
     */
    public synchronized void start() {
        super.start();

        while (null == _handler) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled;

        switch (msg.what) {
            case VDM_RUN:
                onVdmRun();
                handled = true;
                break;
            case STOP: {
                // Quitting this thread's looper makes Looper.loop return and run() end, which is
                // what VdmEngine's join waits for.
                Looper.myLooper().quit();

                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled;
    }

    protected void onVdmRun() {
        if (_isShuttingDown) {
            return;
        }

        // The flag is cleared before each run, so a signal that arrives during a run sets it again
        // and causes one more pass. Once SHUTTING_DOWN is caught, every later VDM_RUN is ignored.
        // Other errors are only logged, and the next signal starts again.
        try {
            while (_isSignaled) {
                _isSignaled = false;
                _engine.run();
            }
        } catch (VdmException vdmException) {
            Log.e("vDM", "Caught VdmException at VdmThread#onVdmRun: " +
                  vdmException.getError().name());
            if (vdmException.getError().val ==
                        VdmException.VdmError.SHUTTING_DOWN.val) {
                Log.e("vDM",  "Shutting Down");
                _isShuttingDown = true;
            }
        }
    }

    private void debugLog(String msg) {
        if (_isDebugMode) {
            Log.i("vDM_dbg", msg);
        }
    }

    public synchronized boolean signal() {
        debugLog("VdmThread#signal begins");

        // When a signal is already pending, the queued message or the running loop will see it, so
        // no extra message is posted. The method always returns true.
        if (_isSignaled) {
            debugLog("VdmThread#signal: already signaled - return");
            return true;
        }

        _isSignaled = true;

        // After a stop request the flag is still set, but no message is posted.
        if (!_stopRequested) {
            debugLog("VdmThread#signal: send message");
            _handler.sendEmptyMessage(VDM_RUN);
        }
        debugLog("VdmThread#signal returns");
        return true;
    }

    void quit() {
        if (_handler != null) {
            die();
            _handler.sendEmptyMessage(STOP);
        }
    }

    /**
     * The flag is set before removing the queued VDM_RUN messages, so a later signal() posts no
     * new one.
     */
    void die() {
        _stopRequested = true;

        _handler.removeMessages(VDM_RUN);
    }

    private boolean    _isDebugMode = false;
    protected Handler  _handler = null;
    protected VdmEngine  _engine = null;
    /**
     * These flags are volatile because callers of signal() and quit() on other threads and the
     * looper thread both read and write them.
     */
    private volatile boolean   _stopRequested = false;
    private volatile boolean   _isSignaled    = false;
    private volatile boolean _isShuttingDown = false;
}
