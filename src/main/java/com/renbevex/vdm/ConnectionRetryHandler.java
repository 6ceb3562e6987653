package com.renbevex.vdm;

/**
 * Provides an interface for handling retries triggered by connection failures.
 *
 */
public interface ConnectionRetryHandler {
    /**
     * The callback function thats is called when the VDM is preparing
     * to retry a transport connection.
     * It is up to the implementation to perform a backoff.
     * Return TRUE to allow the VDM to proceed with the retry.
     * Return FALSE to abort the session.
     */
    boolean onConnectionRetry(SessionStateObserver.SessionType sessionType,
                              int retry, int sessionError);
}
