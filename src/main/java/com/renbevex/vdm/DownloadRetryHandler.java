package com.renbevex.vdm;

/**
 * Allow the file download to be re-executed when networking failure occures.
 * Client application may decide to re-execute the download or not.
 * Especially usefull in scenarios with temporary networking failures.
 *
 */
public interface DownloadRetryHandler {
    /**
     * Notifies the user about the networking failure and
     * provides control over the re-download scenario.
     *
     * @param serverUrl Server path
     * @param retry Number of previous retries
     * @param retryApi Retry API code as returned from platform layer.
     * @return How to proceed with the file download
     *         Return 0 if re-download attempt is uncertain.
     *         Return >=0 if re-download attempt is granted, with the value being
     *         the milliseconds delay to make before performing the actual attempt.
     *         Return <0 if re-download attempt is denied, with the value being
     *         that of a negated platform error.
     */
    int onDownloadRetry(String serverUrl, int retry, int retryApi);
}
