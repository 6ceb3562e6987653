package com.renbevex.vdm;

/**
 * Native-facing wrapper that looks up the package store from the factory on every call.
 */
class PLDlpkgProxy {
    private PLFactory _factory;
    /**
     * Constructor.
     *
     */
    public PLDlpkgProxy(PLFactory factory) {
        // Native setup runs before the factory is stored.
        initInstance();
        _factory = factory;
    }

    /**
     * Creates download package file.
     *
     * @return pkgName a full path of created download package
     * @throws VdmException
     */
    public String create(String pkgToken) throws VdmException {
        // Fetched again on every call, so a factory may return a different store each time.
        PLDlPkg dlPkg = _factory.getDownloadPkg();
        // new String throws NullPointerException if getFilename returns null.
        return new String(dlPkg.getFilename(pkgToken));
    }

    /**
     * Returns download package size.
     *
     * @return pkgSize size of download package
     * @throws VdmException
     */
    public int getPkgSize(String pkgName) throws VdmException {
        PLDlPkg dlPkg = _factory.getDownloadPkg();

        return dlPkg.getPkgSize(pkgName);
    }

    /**
     * Appends data to a download package.
     *
     * @param pkgName Null-terminated full path of download package
     * @param srcOffset offset of 'src' buffer in download package data
     * @param src buffer containing data to append to download package
     *
     * @return count of bytes written
     * @throws VdmException
     */
    public int writeChunk(String pkgName, int srcOffset, byte[] src)
            throws VdmException {
        PLDlPkg dlPkg = _factory.getDownloadPkg();

        // The count is returned unchanged; a short write is left for native code to detect.
        return dlPkg.writeChunk(pkgName, srcOffset, src);
    }

    /**
     * Removes download package
     *
     * @param pkgName Null-terminated full path of download package
     */
    public void remove(String pkgName) {
        PLDlPkg dlPkg = _factory.getDownloadPkg();
        dlPkg.remove(pkgName);
    }

    /**
     * Returns maximum download package buffer size .
     *
     * @return maximum size
     */
    public int getMaxSize() {
        PLDlPkg dlPkg = _factory.getDownloadPkg();
        return dlPkg.getMaxSize();
    }

    /**
     * Releases the native instance; it is called from PLProxy.destroy.
     */
    protected native void terminate();

    private native void initInstance();

    private static native void initIDs();

    static {
        initIDs();
    }
}
