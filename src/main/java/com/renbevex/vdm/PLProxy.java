/*
 * Builds the storage, registry and download-package proxies from one factory and can install a
 * logger for VdmLog. destroy terminates all three proxies before tearing down VdmLog.
 */
package com.renbevex.vdm;

import android.content.Context;

import com.renbevex.vdm.log.PLLogger;

class PLProxy
{
    private PLStorageProxy _storageProxy;
    private PLRegistryProxy _regProxy;
    private PLDlpkgProxy _dlpkgProxy;

    public PLProxy(
        Context context, PLFactory factory, PLLogger logger)
    {
        _storageProxy = new PLStorageProxy(factory);
        _regProxy = new PLRegistryProxy(factory);
        _dlpkgProxy = new PLDlpkgProxy(factory);

        // When logger is null, setLogger is not called.
        if (logger != null)
        {
            VdmLog.setLogger(logger);
        }
    }

    public void destroy()
    {
        _storageProxy.terminate();
        _regProxy.terminate();
        _dlpkgProxy.terminate();

        VdmLog.destroy();
    }
}
