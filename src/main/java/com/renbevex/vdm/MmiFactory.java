package com.renbevex.vdm;

/**
 * Creates dialog objects. MmiProxy calls a create method for every display request, so
 * implementations may return new or reused objects.
 */
public interface MmiFactory {
    /**
     * Creates a new object for managing the display info message dialog.
     *
     * @param observer The MMI observer.
     * @return An object implementing the MMIInfoMsg interface.
     */
    MmiInfoMsg createInfoMsgDlg(MmiObserver observer);

    /**
     * Creates a new object for managing the display confirmation dialog.
     *
     * @param observer The MMI observer.
     * @return An object implementing the MMIConfirmation interface.
     */
    public MmiConfirmation createConfirmationDlg(MmiObserver observer);

    /**
     * Creates a new object for managing the display input query dialog.
     *
     * @param observer The MMI observer.
     * @return An object implementing the MMIInputQuery interface.
     */
    public MmiInputQuery createInputQueryDlg(MmiObserver observer);

    /**
     * Creates a new object for managing the display choice list dialog.
     *
     * @param observer The MMI observer.
     * @return An object implementing the MMIChoiceList interface.
     */
    public MmiChoiceList createChoiceListDlg(MmiObserver observer);

    /**
     * Creates a new object for managing the display progress bar dialog.
     * The total size is specified in the "dlGetTotalSize" parameter.
     *
     * @param dlGetTotalSize The total size to be downloaded.
     * @return An object implementing the MMIProgress interface.
     */
    public MmiProgress createProgress(int dlGetTotalSize);
}
