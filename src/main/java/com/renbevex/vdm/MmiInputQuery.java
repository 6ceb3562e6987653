package com.renbevex.vdm;

/**
 * Input query dialog; its input and echo types arrive from native code as ordinals.
 */
public interface MmiInputQuery {
    /**
     * Valid values for InputType.
     *
     */
    public static enum InputType {
        /**
         * Ordinal order must match the native encoding, because MmiProxy indexes values().
         */
        UNDEFINED,
        ALPHANUMERIC,
        NUMERIC,
        DATE,
        TIME,
        PHONE,
        IP_ADDRESS
    }
    /**
     * Valid values for EchoType.
     *
     */
    public static enum EchoType {
        /**
         * Ordinal order must match the native encoding, because MmiProxy indexes values().
         */
        UNDEFINED,
        PLAIN,
        MASKED
    }
    /**
     * Puts up an input query. The timeout behavior differs from other functions.
     * It is described as follows (from the spec, methods NotifyCancelEvent(),
     * NotifyTimeoutEvent()):
     * If a timeout occurs, the dialog is closed by the MMI implementation,
     * and the Client API is notified of this event.
     * There is no "default data entered" in the dialog, however.
     *
     * The implementation of this function should keep the dialog opened
     * until the user either presses OK or a timeout expires.
     * The MMI implementation must notify the result of the display operation
     * using the appropriate MMIObserver function. The dialog input may be
     * empty, that is, the uuser may have cleared all text from the edit box.
     *
     * @param view The viewContext.
     * @param inputType The kind of alphanumeric data required.
     * @param echoType Set the text as numeric or alphanumeric.
     *                 On some MMI implementations there is a point in
     *                 keeping the EchoType parameter.
     * e.g. before entering a password, make the text of the asterisk symbols.
     * For all other cases, even in an implementation in which all input
     * is masked, entering text is recommended.
     * @param maxLen The maximum number of valid digits (for numeric).
     * @param defaultData A default data string used by the dialog,
     * to set the edit box content.
     * If displayText is not specified in the dialog box, then the
     * defaultData string set is used for the MMI implementation
     * (7.6.3 -> Default data entered)
     * @return The function returns after all user interactions associated
     *         with this dialog are completed,
     *         i.e. when this dialog either requires no special acknowledgment,
     *         or when the appropriate acknowledgment has been received.
     * (6.6.1 -> Return Values).
     */
    MmiResult display(final MmiViewContext view,
                      final InputType inputType,
                      final EchoType echoType,
                      int maxLen, String defaultData);
}
