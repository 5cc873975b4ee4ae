/*
 * Carries a barcode as an int type code plus its text; both are stored unchanged and start as 0
 * and null.
 */
package com.norsania.mi.data.result;

public class BarcodeScanResult extends ScanResult {
    public int getBarcodeType() {
        return barcodeType;
    }

    public String getBarcodeString() {
        return barcodeString;
    }

    int barcodeType;

    public void setBarcodeType(int barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setBarcodeString(String barcodeString) {
        this.barcodeString = barcodeString;
    }

    String barcodeString;
}
