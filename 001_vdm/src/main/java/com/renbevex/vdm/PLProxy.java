package com.renbevex.vdm;

import android.content.Context;

import com.renbevex.vdm.log.PLLogger;
import com.renbevex.vdm.log.PLLoggerProxy;

/**
 * Owns the native-facing storage, registry and download package proxies, and releases them
 * together.
 */
class PLProxy{
    private PLStorageProxy _storageProxy;
    private PLRegistryProxy _regProxy;
    private PLDlpkgProxy _dlpkgProxy;

    /**
     * Constructor.
     *@param platform A callback object to the Android platform
     */
    public PLProxy(Context ctx,PLFactory platform, PLLogger vdmLogger) {
        // Each proxy runs its own native initInstance as it is constructed.
        _storageProxy = new PLStorageProxy(platform);
        _regProxy = new PLRegistryProxy(platform);
        _dlpkgProxy = new PLDlpkgProxy(platform);
        // Logging is optional, so _logProxy stays null when no logger is given.
        if (null != vdmLogger) {
            _logProxy = PLLoggerProxy.getInstance();
            _logProxy.initInstance(vdmLogger);
        }
    }

    /**
     * Invokes all of the components destructors and clears the content.
     */
    public void destroy() {
        _storageProxy.terminate();
        _regProxy.terminate();
        _dlpkgProxy.terminate();
        // Null check needed because the logger proxy is created only when a logger was given.
        if (null != _logProxy) {
            _logProxy.destroy();
        }
    }
	private PLLoggerProxy _logProxy;
}
