/*
 * Holds a card's number, holder name and expiry, each passed through EngineUtil.getTrimString on
 * the way in. The fields are null until set.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

public class CreditCardScanResult extends ScanResult {
    public void setCardnumber(String cardnumber) {
        this.cardnumber = EngineUtil.getTrimString(cardnumber);
    }

    public void setHoldername(String holdername) {
        this.holdername = EngineUtil.getTrimString(holdername);
    }

    public void setExpiry(String expiry) {
        this.expiry = EngineUtil.getTrimString(expiry);
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public String getHoldername() {

        return holdername;

    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * The fields are package-private, so code in the same package can bypass the getTrimString
     * call made in the setters.
     */
    String cardnumber;
    String holdername;
    String expiry;
}
