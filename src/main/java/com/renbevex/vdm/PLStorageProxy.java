/*
 * Adapts the factory's PLStorage to int-coded calls: ints from callers pick ItemType and
 * AccessMode by ordinal, and IOExceptions turn into return codes rather than propagating. open
 * yields the PLFile that read, write and close take. Native setup runs once per class (initIDs)
 * and once per instance (initInstance).
 */
package com.renbevex.vdm;

import java.io.IOException;

class PLStorageProxy
{
    static { initIDs(); }
    private static native void initIDs();

    PLStorageProxy(PLFactory factory)
    {
        initInstance();
        _factory = factory;
    }

    protected native void terminate();

    protected PLFile open(int type, int mode)
    {
        PLFile fd = null;
        try
        {
            // type and mode are enum ordinals, so a value outside either enum's range throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            fd = _factory.getStorage().
                open(PLStorage.ItemType.values()[type],
                     PLStorage.AccessMode.values()[mode]);
        }
        catch(IOException e) { }
        // Null when the storage open threw IOException.
        return fd;
    }

    protected int read(PLFile fd, byte[] buf)
    {
        int retval = 0;
        try
        {
            // Passes through PLFile.read's result; only an IOException yields -1.
            retval = fd.read(buf);
        }
        catch (IOException e)
        {
            VdmLog.e("vDM", "PLStorageProxy.read exception" + e.getMessage());
            retval = -1;
        }
        return retval;
    }

    protected int write(PLFile fd, byte[] buf)
    {
        try
        {
            fd.write(buf);
            // 0 means success; a failure returns STORAGE_WRITE's code.
            return 0;
        }
        catch (IOException e)
        {
            VdmLog.e("vDM", "PLStorageProxy.write exception" + e.getMessage());
            return VdmException.VdmError.STORAGE_WRITE.val;
        }
    }

    /**
     * commit is passed through to PLFile.close. A failed close reports STORAGE_WRITE's code.
     */
    protected int close(PLFile fd, boolean commit)
    {
        try { fd.close(commit); return 0; }
        catch (IOException e)
        {
            VdmLog.e("vDM", "PLStorageProxy.close exception" + e.getMessage());
            return VdmException.VdmError.STORAGE_WRITE.val;
        }
    }

    protected void delete(int type)
    {
        _factory.getStorage().delete(PLStorage.ItemType.values()[type]);
    }
    
    private native void initInstance();

    private PLFactory _factory;
}
