package com.renbevex.vdm;

/**
 * Confirmation dialog; its default comes from native code as a ConfirmCommand ordinal.
 */
public interface MmiConfirmation {
    /**
     * Valid values of DefaultCon.
     *
     */
    public static enum ConfirmCommand {
        /**
         * Ordinal order must match the native encoding, because MmiProxy maps ints through
         * values().
         */
        UNDEFINED,
        NO,
        YES
        }
    /**
     * Displays a confirmation prompt: a message, and "yes" and "no"
     * soft command options. The MMI implementation must notify the
     * result of the display operation, using the appropriate MMIObserver
     * function. If a timeout occurs, the dialog is closed and the default
     * option is regarded as selected. However, if the user has made a
     * selection before the timeout occurs, it is ignored and the default
     * option selected.
     *
     * @param view The viewContext.
     * @param defaultCon The default option (6.6.3 -> Default Command).
     * @return The function returns after all user interactions associated
     *         with this dialog are completed,
     *         i.e. when this dialog either requires no special
     *         acknowledgment, or when the appropriate acknowledgment has
     *         been received.
     * (6.6.1 -> Return Values).
     */
    MmiResult display(final MmiViewContext view,
                      ConfirmCommand defaultCon);
}
