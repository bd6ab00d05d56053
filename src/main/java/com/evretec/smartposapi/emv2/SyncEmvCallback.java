package com.evretec.smartposapi.emv2;

import evretec.middleware.emvl2lib.EmvAidCandidate;
import evretec.middleware.emvl2lib.EmvCallbackGetPinResult;
import evretec.middleware.emvl2lib.EmvRiskManageResult;

/**
 * The kernel's questions answered at once, on the kernel's thread (EmvL2's synchronous flows).
 */
public interface SyncEmvCallback {

    /**
     * @param pan      the card number (5A)
     * @return 0 to go on, a negative value to cancel
     */
    int panCofirm(byte[] pan);

    /**
     * @param type      1 offline PIN, 2 last offline try, 3 online PIN, 4 electronic cash online
     * @param restCount the PIN tries left
     * @return the status (0 entered, -2 bypassed, -7 cancelled) and the PIN
     */
    EmvCallbackGetPinResult getPin(int type, int restCount);

    /**
     * @param emvAidCandidates the card's applications that the terminal supports
     * @param flag             0 on the first selection, 1 when a selected application failed
     * @return the index chosen, or a negative value to cancel
     */
    int aidSelect(EmvAidCandidate[] emvAidCandidates, int flag);

    /**
     * @param pan      the card number (5A)
     * @param panSeqNo the card sequence number (5F34), -1 when the card has none
     * @return earlier amounts of this card and whether it is on the exception file (1)
     */
    EmvRiskManageResult termRiskManager(byte[] pan, int panSeqNo);

    /**
     * @param bRefTxEntryPoint the issuer's referral data
     * @return 0 approved by referral, any other declined
     */
    int issuerReference(byte[] bRefTxEntryPoint);

    /**
     * @return the account type chosen
     */
    int accountTypeSelect();

    /**
     * @param IdType   the cardholder's ID type (9F62)
     * @param IdNumber the cardholder's ID number (9F61)
     * @return 1 when the ID was checked
     */
    int certConfirm(int IdType, byte[] IdNumber);

    /**
     * @return the button pressed
     */
    int lcdMsg(byte[] LcdMsg, byte[] button, boolean isWaitBtn, int flag);

    /**
     * @return 0 to use electronic cash, 1 not to
     */
    int confirmEC();

    /**
     * @return the online authorisation's result and the issuer's data (field 55)
     */
    EmvOnlineResult onOnlineProc();

    /**
     * @param result the kernel's final result
     */
    void processResult(int result);
}
