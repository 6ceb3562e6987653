package com.renbevex.vdm;

/**
 * Platform storage for downloaded packages, reached through PLDlpkgProxy.
 */
public interface PLDlPkg {

    /**
     * The function returns maximum download package buffer size.
     *
     * @return maximum size
     */
    int getMaxSize();

    /**
     * The function creates download package file and returns its
     * full file path.
     *
     * @param pkgToken  download pkg parameter
     *
     * @return pkgName null-terminated full path of created download package
     */
    String getFilename(String pkgToken);

    /**
     * The function returns download package size.
     *
     * @param pkgName null-terminated full path of download package
     *
     * @return pkgSize size of download package
     *
     * @throws VdmException
     */
    int getPkgSize(String pkgName) throws VdmException;

    /**
     * The function appends data to a download package.
     *
     * @param pkgName Null-terminated full path of download package
     * @param srcOffset offset of 'src' buffer in download package data
     * @param src buffer containing data to append to download package
     *
     * @return count of bytes written
     *
     * @throws VdmException
     */
    int writeChunk(String pkgName, int srcOffset, byte[] src)
            throws VdmException;

    /**
     * The function removes download package.
     *
     * @param pkgName Null-terminated full path of download package
     *
     */
    void remove(String pkgName);
}
