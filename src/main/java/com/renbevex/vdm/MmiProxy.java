package com.renbevex.vdm;

/**
 * Bridges native MMI requests to factory-made dialogs and passes user results back to native code.
 */
class MmiProxy implements MmiObserver {
    private MmiFactory factory;
    private MmiProgress mmiProgress;

    MmiProxy(MmiFactory mmiFactory) {
        factory = mmiFactory;
        // The factory is stored before native setup, so native callbacks made during init can
        // already create dialogs.
        initNative();
    }

   /**
    * This function must be called if the user closes the InfoMsg dialog.
    * (type = "exiting") or the dialog is closed automatically due
    * to a timeout.
    */
    public void notifyInfoMsgClosed() {
        vdmNotifyInfoMsgClosed();
    }

    /**
     * This function must be called if the user closes the Confirmation dialog
     * or the dialog is closed automatically due to a timeout.
     *
     * @param yes TRUE if "Yes" was selected by the user, FALSE if "No".
     */
    public void notifyConfirmationResult(boolean yes) {
        vdmNotifyConfirmationResult(yes);
    }

    /**
     * This function must be called if the user closes the InputQuery dialog.
     *
     * @param data String given by the user as the dialog's result.
     */
    public void notifyInputResult(String data) {
        vdmNotifyInputResult(data);
    }

    /**
     * This function must be called if the user closes the Choicelist dialog.
     *
     * @param bitFlag Bit-Flag - offset of the selected item.
     */
    public void notfiyChoicelistSelection(int bitFlag) {
        vdmNotifyChoicelistSeclectionResult(bitFlag);
    }

    /**
     * This function must be called if the user presses the Cancel button in
     * any of the dialogs (Confirmation, InputQuery, Choicelist).
     */
    public void notifyCancelEvent() {
        vdmNotifyCancelEvent();
    }

    /**
     * This function must be called if a timeout occurs in the InputQuery dialog,
     * the dialog is closed, and the Client API is notified of this event.
     */
    public void notifyTimeoutEvent() {
        vdmNotifyTimeoutEvent();
    }

    /* Called from native.
     */
    protected int displayInfoMsg(String displayText,
                                 int minDT,
                                 int maxDT,
                                 int infoMsgType) {
        // A fresh dialog is requested on each call, and this proxy is its observer.
        MmiInfoMsg infoMsg = factory.createInfoMsgDlg(this);
        MmiResult result = infoMsg.display(new MmiViewContext(
                                displayText,
                                minDT,
                                maxDT),
                                MmiInfoMsg.InfoType.values()[infoMsgType]);
        // The ordinal is returned to native code, so the MmiResult order is part of the native
        // contract.
        return result.ordinal();
    }

    /* Called from native.
     */
    protected int displayConfirmation(String displayText,
                                      int minDT,
                                      int maxDT,
                                      int defaultCon) {
        MmiConfirmation confirmation = factory.createConfirmationDlg(this);
        MmiResult result = confirmation.display(new MmiViewContext(
                                displayText,
                                minDT,
                                maxDT),
                                MmiConfirmation.ConfirmCommand.values()[
                                defaultCon]);
        return result.ordinal();
    }

    /* Called from native.
     */
    protected int displayInputQuery(String displayText,
                                    int minDT,
                                    int maxDT,
                                    int inputType,
                                    int echoType,
                                    int maxInputLen,
                                    String defaultInput) {
        MmiInputQuery inputQuery = factory.createInputQueryDlg(this);
        MmiResult result = inputQuery.display(new MmiViewContext(
                                displayText,
                                minDT,
                                maxDT),
                                MmiInputQuery.InputType.values()[inputType],
                                MmiInputQuery.EchoType.values()[echoType],
                                maxInputLen,
                                defaultInput);
        return result.ordinal();
    }

    /* Called from native.
     */
    protected int displayChoiceList(String displayText,
                                    int minDT,
                                    int maxDT,
                                    String[] items,
                                    int defaultCon,
                                    boolean multipleSelection) {
        MmiChoiceList choiceList = factory.createChoiceListDlg(this);
        MmiResult result = choiceList.display(new MmiViewContext(
                                displayText,
                                minDT,
                                maxDT),
                                items,
                                defaultCon,
                                multipleSelection);
        return result.ordinal();
    }

    /* Called from native.
     */
    protected void updateProgress(int done, int total) {
        // A new progress object is made on every update and kept only in the field; with done == 0
        // it is created but never updated.
        mmiProgress = factory.createProgress(total);
        if (done != 0)
            mmiProgress.update(done, total);
    }

    public native void destroy();
    protected native void vdmNotifyInfoMsgClosed();
    protected native void vdmNotifyConfirmationResult(boolean yes);
    protected native void vdmNotifyInputResult(String data);
    protected native void vdmNotifyChoicelistSeclectionResult(int bitFlag);
    protected native void vdmNotifyCancelEvent();
    protected native void vdmNotifyTimeoutEvent();

    private native void initNative();
    private static native void initIDs();

    static {
        // Native IDs are cached once, when the class loads.
        initIDs();
    }
}
