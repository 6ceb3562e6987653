package com.renbevex.vdm;

/**
 * Choice list dialog created by MmiFactory and driven by MmiProxy.
 */
public interface MmiChoiceList {
    /**
     * Displays a choice list - a list of items, which can be selected.
     * The dialog may either be closed immediately after the
     * user has made the selection,
     * or it may display the selection and await some final acknowledgment.
     * If a timeout occurs, the dialog is closed and the default option is
     * regarded as selected. However, if the user has made a selection before
     * the timeout occurs, it is ignored and the default option selected.
     * The MMI implementation must notify the result of the display
     * operation, using the appropriate MMIObserver function.
     * In this context, the valid values of "offset" parameter in
     * MMIObserver::notfiyChoicelistSelection() are bit flags.
     *
     * @param view The viewContext.
     * @param items The list of items from which to choose.
     * @param defaultSelection The default option (by index)
     * (6.6.3 -> Default Command).
     * @param multipleSelection Set if the list is a multi-selection list
     * ( by default only single-selection lists are allowed).
     * @return The function returns after all user interactions
     * associated with this dialog are completed,
     * i.e. when this dialog either requires no special acknowledgment,
     * or when the appropriate acknowledgment has been received.
     * (6.6.1 -> Return Values).
     */
    MmiResult display(final MmiViewContext view,
                      final String[] items,
                      int defaultSelection,
                      boolean multipleSelection);
}
