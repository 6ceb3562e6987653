package com.renbevex.vdm;

/**
 * Progress display for a download.
 */
public interface MmiProgress {
    /**
     * This function is used to update the download progress in the MMI
     * (i.e., the download bar).
     *
     * @param done Downloaded amount so far.
     * @param total Total size to be downloaded.
     */
    void update(int done, int total);
}
