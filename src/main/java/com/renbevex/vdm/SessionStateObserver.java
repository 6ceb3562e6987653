package com.renbevex.vdm;

/**
 * The SessionStateObserver interface handles all session-related
 * state-changing events.
 *
 */
public interface SessionStateObserver {

    /** describes the type of a session. */
    public static enum SessionType {
        /** probe-procedure. **/
        BOOTSTRAP,

        /** DM session. **/
        DM,

        /** DL session. **/
        DL,

        /** Data sync session. **/
        DS;

        /**
         * Unknown values fall back to DM; for example, 9 gives DM.
         */
        protected static SessionType fromInt(int s) {
            for (SessionType sessionType : SessionType.values()) {
                if (sessionType.ordinal() == s) {
                    return sessionType;
                }
            }
            return DM;
        }
    };

    /** Describes the state of the session. **/
    public static enum SessionState {
        /** Session started successfully. **/
        STARTED,

        /** Session has completed. **/
        COMPLETE,

        /** Session has aborted. **/
        ABORTED;

        /**
         * Unknown values fall back to COMPLETE, so a bad code reads as a completed session.
         */
        protected static SessionState fromInt(int s) {
            for (SessionState sessionState : SessionState.values()) {
                if (sessionState.ordinal() == s) {
                    return sessionState;
                }
            }
            return COMPLETE;
        }
    };

    /**
     * This function is used as a callback from vDM. This function is
     * registered by a platform during client initialisation.
     *
     * @param sessionType The type of the session that changed
     *        its state.
     * @param sessionState The new state of the session occurred.
     * @param sessionErrorCode In case of an failure this param will
     *                hold an error code specific to the error,
     *                otherwise 0.
     */
    void notify(SessionType sessionType,
                SessionState sessionState,
                int sessionErrorCode,
                SessionInitiator initiator);


}
