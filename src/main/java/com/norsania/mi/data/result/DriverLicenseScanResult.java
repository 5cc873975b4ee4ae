/*
 * Adds license type, number and serial to CommonIDScanResult; each setter passes its value through
 * EngineUtil.getTrimString.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

public class DriverLicenseScanResult extends CommonIDScanResult {
    /**
     * Unlike the inherited strings, which start empty, these start as null until their setters
     * run.
     */
    String driverType;
    String driverNumber;
    String driverSerial;

    public void setDriverType(String value) {
        driverType = EngineUtil.getTrimString(value);
    }

    public void setDriverNumber(String value) {
        driverNumber = EngineUtil.getTrimString(value);
    }

    public void setDriverSerial(String value) {
        driverSerial = EngineUtil.getTrimString(value);
    }

    public String getDriverType() {
        return driverType;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public String getDriverSerial() {
        return driverSerial;
    }
}
