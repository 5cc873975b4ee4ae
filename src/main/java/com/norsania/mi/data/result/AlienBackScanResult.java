/*
 * Holds the back-side fields of an ID card on top of everything CommonIDScanResult keeps. Values
 * are stored exactly as passed, with no getTrimString call.
 */
package com.norsania.mi.data.result;

public class AlienBackScanResult extends CommonIDScanResult {

    public String getSerial() {
        return serial;
    }

    public String[] getPermissionDate() {
        return permissionDate;
    }

    public String[] getExpiryDate() {
        return expiryDate;
    }

    public String[] getConfirmation() {
        return confirmation;
    }

    String serial;
    /**
     * The three arrays are independent, and nothing here keeps their lengths equal.
     */
    String[] permissionDate;
    String[] expiryDate;
    String[] confirmation;

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setPermissionDate(String[] permissionDate) {
        this.permissionDate = permissionDate;
    }

    public void setExpiryDate(String[] expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setConfirmation(String[] confirmation) {
        this.confirmation = confirmation;
    }
}
