package com.renbevex.vdm;

/**
 * Notifies about management operation.
 * Will be called when some type of operation is requested from the VDM
 * and some interaction with the user \ client is needed.
 * Before the client will emit some kind of reaction like message PUSH for
 * example.
 *
 */
public interface NIAMsgHandler {
    /**
     * Notifies about VDM Notification or Alert activity.
     * @param  mode Mode in which the notification should be displayed.
     * (Only relevant for messages with corresponding "ui" mode attribute,
     * indicating that the message requires user interaction, e.g. DMALERT.)
     *              UIMode.UI        Is the default value.
     *              UIMode.BACKGROUND Indicates that the Notification
     *                                is to be shown on the background
     *              UIMode.INFORMATIVE Indicates that the Notification displays
     *                                as much information as possible on user
     *                                notifier, but does not require user
     *                                interaction (e.g. with the WBXML token
     *                                "UIMode = INFORMATIVE"/<UIMode>Informative</UIMode>)
     * @param code Notification code, see specification of -
     *             Dynamic Provisioning 2 proposal OMA-TS-DM_Protocol/V1_2-20031211-A.pdf
     * @param data Generated notification message
     */
    public void notify(UIMode mode,
                       short code,
                       byte[] data,
                       SessionInitiator initiator)
                       throws VdmException;

    /**
     * Value mode. */
    public static enum UIMode {
        /**
         * The numeric values are explicit codes and are independent of declaration order.
         */
        NOT_SPECIFIED(0), BACKGROUND(1), INFORMATIVE(2), UI(3);
        private int val;
        UIMode(int v) { val = v; };
        public int val() { return val; }
        /**
         * Maps a native code to a mode. Unknown codes become NOT_SPECIFIED, so nothing is thrown;
         * for example, 7 gives NOT_SPECIFIED.
         */
        public static UIMode fromInt(int m) {
            for (UIMode mode : UIMode.values()) {
                if (mode.val() == m) {
                    return mode;
                }
            }
            return NOT_SPECIFIED;
        }
    }
}
