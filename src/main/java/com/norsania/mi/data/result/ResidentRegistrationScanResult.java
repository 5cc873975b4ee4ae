/*
 * Adds one expatriate string to CommonIDScanResult; it is set through EngineUtil.getTrimString and
 * is null until set.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

public class ResidentRegistrationScanResult extends CommonIDScanResult {
    String expatriate;

    public void setExpatriate(String value) {
        expatriate = EngineUtil.getTrimString(value);
    }

    public String getExpatriate() {
        return expatriate;
    }

}
