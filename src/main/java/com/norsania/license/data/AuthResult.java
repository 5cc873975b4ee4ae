/*
 * Result code and message that Jackson maps from the JSON keys result and message; LicenseManager
 * passes the message to updateTimestamp only when the result is SUCCESS.
 */
package com.norsania.license.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthResult {

    @JsonProperty("result")
    LicenseUsageRequestResult result;

    @JsonProperty("message")
    String message;

    public LicenseUsageRequestResult getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @JsonProperty("result")
    public void setResult(LicenseUsageRequestResult result) {
        this.result = result;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    public AuthResult(LicenseUsageRequestResult result, String message) {
        this.result = result;
        this.message = message;
    }

    /**
     * Empty constructor so Jackson can create the object before calling the setters.
     */
    public AuthResult() {

    }
}
