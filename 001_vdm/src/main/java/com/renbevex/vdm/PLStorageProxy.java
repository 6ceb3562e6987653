package com.renbevex.vdm;

import com.renbevex.vdm.log.VdmLog;

import java.io.IOException;

/**
 * Native-facing storage wrapper that turns IOException into null or negative codes.
 */
class PLStorageProxy {
    private PLFactory _factory;
    /**
     * Constructor.
     *@param factory A callback object to the Android platform
     */
    PLStorageProxy(PLFactory factory) {
        initInstance();
        _factory = factory;
    }

    /**
     * Opens a source file in a specified mode.
     *
     * @param item Storage item index.
     * @param accessMode Read or write mode.
     * @return The opened file object or NULL in case of failure.
     */
    protected PLFile open(int item, int accessMode) {
        PLFile result = null;

        try {
          // An out-of-range item or mode throws ArrayIndexOutOfBoundsException, which this catch
          // does not handle.
          result = _factory.getStorage().open(
                        PLStorage.ItemType.values()[item],
                        PLStorage.AccessMode.values()[accessMode]);

        } catch (IOException e) {
            // A failed open is reported to native code only as null; the cause is lost.
            return null;
        }

        return result;
    }

    /**
     * Reads from file.
     *
     * @param f The file object.
     * @param out The output buffer.
     * @return A count of the bytes read or negative error code.
     */
    protected int read(PLFile f, byte[] out) {
        int result = 0;

        try {
           result = f.read(out);
        } catch (IOException e) {
            VdmLog.e(LOG_TAG, "PLStorageProxy.read exception" + e.getMessage());
            // read reports a plain -1, not a VdmError code, unlike write and close.
            result = -1;
        }

        return result;
    }

    /**
     * Writes to file.
     *
     * @param f The file object.
     * @param in The input buffer.
     * @return 0 on success, or negative erro code.
     */
    protected int write(PLFile f, byte[] in) {
        int result = 0;

        try {
           f.write(in);
        } catch (IOException e) {
            VdmLog.e(LOG_TAG, "PLStorageProxy.write exception" + e.getMessage());
            result = VdmException.VdmError.STORAGE_WRITE.val;
        }

        return result;
    }

    /**
     * Closes an open file.
     *
     * @param f The file object.
     * @param remove Passed on to PLFile.close().
     * @return 0 on success, or negative erro code.
     */
    protected int close(PLFile f, boolean remove) {
        int result = 0;

        try {
           // A null f would throw NullPointerException, which is not caught here.
           f.close(remove);
        } catch (IOException e) {
            VdmLog.e(LOG_TAG, "PLStorageProxy.close exception" + e.getMessage());
            // A failed close is reported as STORAGE_WRITE.
            result = VdmException.VdmError.STORAGE_WRITE.val;
        }

        return result;
    }

    /**
     * Deletes a storage item.
     *
     * @param item Storage item index.
     */
    protected void delete(int item) {
        // Throws on an out-of-range index, and gives no result back to native code.
        _factory.getStorage().delete(PLStorage.ItemType.values()[item]);
    }

    protected native void terminate();

    private native void initInstance();

    private static native void initIDs();

    static {
        initIDs();
    }
    static final private String LOG_TAG = "vDM";
}
