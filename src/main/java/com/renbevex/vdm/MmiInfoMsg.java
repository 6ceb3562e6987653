package com.renbevex.vdm;

/**
 * Information message dialog; its type arrives from native code as an ordinal.
 */
public interface MmiInfoMsg {
    /**
     * Values of InfoType.
     *
     */
    public static enum InfoType {
        /**
         * Ordinal order must match the native encoding, because MmiProxy indexes values().
         */
        STARTUP,
        GENERIC,
        EXITING
        }
    /**
     * Displays an information message.
     * If type is VDM_MMI_INFOTY_STARTUP or VDM_MMI_INFOTYQ_EXITING, the
     * information style should apply.
     * For the "exiting" message, the text should switch from an
     * information message style to an "exiting" message style,
     * such as in Figure 43.
     * Use the appropriate MMI observer function to notify the display
     * result to the vDM.
     * If a timeout occurs, the dialog is closed.
     *
     * @param view The viewContext.
     * @param type The type of message to display.
     * @return The function returns after all user interactions associated
     *          with this dialog are completed,
     *          i.e. when this dialog either requires no special
     *          acknowledgment, or when the appropriate acknowledgment
     *          has been received.
     * (6.6.1 -> Return Values).
     */
    MmiResult display(final MmiViewContext view,
                      final InfoType type);
}
