/*
 * Holds fields read from a giro slip. Most text setters pass their value through
 * EngineUtil.getTrimString before storing it.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

public class GiroScanResult extends ScanResult {
    /**
     * The string fields start as null.
     */
    String giroNum;
    String customerRegNum;
    /**
     * amount is an int while amount2 is text, so an amount that was never set reads as 0, not
     * null.
     */
    int amount;
    /**
     * Like amount, amountC is set without a getTrimString call, so whatever text is passed is kept
     * exactly as given.
     */
    String amountC;
    String amount2;
    String amount2C;
    String giroCode;
    String dueDate;
    String upperCode;
    String lowerCode;

    public void setGiroNum(String value) {
        giroNum = EngineUtil.getTrimString(value);
    }

    public void setCustomerRegNum(String value) {
        customerRegNum = EngineUtil.getTrimString(value);
    }

    public void setGiroCode(String value) {
        giroCode = EngineUtil.getTrimString(value);
    }

    public void setDueDate(String value) {
        dueDate = EngineUtil.getTrimString(value);
    }

    public void setAmount2(String value) {
        amount2 = EngineUtil.getTrimString(value);
    }

    public void setAmount2C(String value) {
        amount2C = EngineUtil.getTrimString(value);
    }

    public void setUpperCode(String value) {
        upperCode = EngineUtil.getTrimString(value);
    }

    public void setLowerCode(String value) {
        lowerCode = EngineUtil.getTrimString(value);
    }

    public String getGiroNum() {
        return giroNum;
    }

    public String getCustomerRegNum() {
        return customerRegNum;
    }

    public int getAmount() {
        return amount;
    }

    public String getAmountC() {
        return amountC;
    }

    public String getAmount2() {
        return amount2;
    }

    public String getAmount2C() {
        return amount2C;
    }

    public String getGiroCode() {
        return giroCode;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getUpperCode() {
        return upperCode;
    }

    public String getLowerCode() {
        return lowerCode;
    }

    /**
     * Stores the int as given; no parsing or range check happens here.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }



    /**
     * Stores the text unchanged, unlike the other string setters in this class.
     */
    public void setAmountC(String amountC) {
        this.amountC = amountC;
    }
}
