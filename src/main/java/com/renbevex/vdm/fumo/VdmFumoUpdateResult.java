/*
 * Records the outcome of an update as a plain integer code plus a flag for whether the update ran
 * synchronously. The nested enum pairs each named outcome with its number, and the constructor
 * keeps only that number.
 */
package com.renbevex.vdm.fumo;

public class VdmFumoUpdateResult
{

    /**
     * Only the enum's integer is kept, not the constant itself; a null result throws
     * NullPointerException at result.val().
     */
    public VdmFumoUpdateResult(ResultCode result, boolean isSyncUpdate)
    {
        this.fumoResult = result.val();
        this.isSynchronousUpdate = isSyncUpdate;
    }


    public enum ResultCode
    {
        SUCCESSFUL(200),
        CLIENT_ERROR(400),
        DOWNLOAD_CANCELED(401),
        /**
         * Shares 401 with DOWNLOAD_CANCELED, so once stored these two outcomes cannot be told
         * apart.
         */
        USER_CANCELED(401),
        FW_UP_CORRUPT(402),
        PACKAGE_MISMATCH(403),
        SIGNATURE_FAILED(404),
        NOT_ACCEPTABLE(405),
        AUTH_FAILED(406),
        REQUEST_TIMEOUT(407),
        NOT_IMPLEMENTED(408),
        UNDEFINED_ERROR(409),
        UPDATE_FAILED(410),
        BAD_URL(411),
        DL_SERVER_UNAVAILABLE(412),
        /**
         * The numbered codes run without gaps: UA_ERROR_n maps to 449 + n, so UA_ERROR_07 is 456
         * and UA_ERROR_40 ends at 489.
         */
        UA_ERROR_01(450),
        UA_ERROR_02(451),
        UA_ERROR_03(452),
        UA_ERROR_04(453),
        UA_ERROR_05(454),
        UA_ERROR_06(455),
        UA_ERROR_07(456),
        UA_ERROR_08(457),
        UA_ERROR_09(458),
        UA_ERROR_10(459),
        UA_ERROR_11(460),
        UA_ERROR_12(461),
        UA_ERROR_13(462),
        UA_ERROR_14(463),
        UA_ERROR_15(464),
        UA_ERROR_16(465),
        UA_ERROR_17(466),
        UA_ERROR_18(467),
        UA_ERROR_19(468),
        UA_ERROR_20(469),
        UA_ERROR_21(470),
        UA_ERROR_22(471),
        UA_ERROR_23(472),
        UA_ERROR_24(473),
        UA_ERROR_25(474),
        UA_ERROR_26(475),
        UA_ERROR_27(476),
        UA_ERROR_28(477),
        UA_ERROR_29(478),
        UA_ERROR_30(479),
        UA_ERROR_31(480),
        UA_ERROR_32(481),
        UA_ERROR_33(482),
        UA_ERROR_34(483),
        UA_ERROR_35(484),
        UA_ERROR_36(485),
        UA_ERROR_37(486),
        UA_ERROR_38(487),
        UA_ERROR_39(488),
        UA_ERROR_40(489),
        /**
         * DM_ERROR_n maps to 489 + n, filling 490 through 499 just below DL_SERVER_ERROR.
         */
        DM_ERROR_01(490),
        DM_ERROR_02(491),
        DM_ERROR_03(492),
        DM_ERROR_04(493),
        DM_ERROR_05(494),
        DM_ERROR_06(495),
        DM_ERROR_07(496),
        DM_ERROR_08(497),
        DM_ERROR_09(498),
        DM_ERROR_10(499),
        DL_SERVER_ERROR(500),
        OUT_OF_MEMORY_FOR_DOWNLOAD(501),
        OUT_OF_MEMORY_FOR_UPDATE(502),
        NETWORK(503),
        SPEC_ERROR_550(550);

        ResultCode(int val)
        {
            this.val = val;
        }

        /**
         * The constructor calls this package-private accessor to turn a constant into its stored
         * number.
         */
        int val() { return val; };


        private int val;
    }

    private int fumoResult; // ResultCode value
    private boolean isSynchronousUpdate;
};
