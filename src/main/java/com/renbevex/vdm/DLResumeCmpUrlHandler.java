package com.renbevex.vdm;

/**
 * Certain scenarios require that the data channel will be restored,
 * and the client can take advantage of this option in order to make sure that
 * the new url, obtained from the current context, suites the older one.
 *
 */
public interface DLResumeCmpUrlHandler {
    /**
     * @param  oldUrl The download url which is stored in the DL resume file.
     * @param  newUrl The download url acquired from the current context.
     * @return Client's decision. TRUE if both urls are accounted for the
     * same object and their DL resume info is valid. FALSE otherwise.
     */
    boolean isSameUrl(String oldUrl, String newUrl);
}
