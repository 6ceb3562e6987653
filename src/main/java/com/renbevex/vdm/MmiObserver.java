package com.renbevex.vdm;

/**
 * Result sink for dialogs; MmiProxy forwards each call to the native layer.
 */
public interface MmiObserver {
    /**
     * This function must be called if the user closes the InfoMsg dialog.
     * (type = "exiting") or the dialog is closed automatically due
     * to a timeout.
     */
    void notifyInfoMsgClosed();

    /**
     * This function must be called if the user closes the Confirmation dialog
     * or the dialog is closed automatically due to a timeout.
     *
     * @param yes TRUE if "Yes" was selected by the user, FALSE if "No".
     */
    void notifyConfirmationResult(boolean yes);

    /**
     * This function must be called if the user closes the InputQuery dialog.
     *
     * @param userData String given by the user as the dialog's result.
     */
    void notifyInputResult(String userData);

    /**
     * This function must be called if the user closes the Choicelist dialog.
     *
     * @param offset Bit-Flag - offset of the selected item.
     */
    void notfiyChoicelistSelection(int offset);

    /**
     * This function must be called if the user presses the Cancel button in
     * any of the dialogs (Confirmation, InputQuery, Choicelist).
     */
    void notifyCancelEvent();

    /**
     * This function must be called if a timeout occurs in the InputQuery dialog,
     * the dialog is closed, and the Client API is notified of this event.
     */
    void notifyTimeoutEvent();
}
