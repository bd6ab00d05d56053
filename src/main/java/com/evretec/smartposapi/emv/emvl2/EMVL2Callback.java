package com.evretec.smartposapi.emv.emvl2;

import android.os.Bundle;

/**
 * What an EMV transaction reports to the app: a prompt to answer or the end of a step.
 */
public interface EMVL2Callback {

    /**
     * @param code   -1 error; 0 first result; 1 choose an application; 2 confirm the card number;
     *               3 enter the PIN; 4 check the cardholder's ID; 5 terminal risk management;
     *               6 card log; 7 use electronic cash; 8 confirm the transaction type
     * @param bundle the step's data under the EMVL2 KEY_* names (null for -1)
     */
    void callback(int code, Bundle bundle);
}
