/*
 * Holds fields read from a health insurance certificate as eight strings. Each string is set
 * through EngineUtil.getTrimString and returned unchanged by its getter.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

/**
 * DocScanResult adds no state, so this class carries only these fields.
 */
public class HealthInsuranceResult extends DocScanResult {
    /**
     * Fields start as null, so a getter called before its setter returns null.
     */
    String name;
    String issueNumber;
    String residentRegistrationNumber;
    /**
     * Dates are kept as text in whatever form they arrive; unlike
     * CommonIDScanResult.setIssuedDate, nothing here reformats them to "yyyy.MM.dd".
     */
    String dateOfIssue;
    String subscriberClassification;
    String businessEstablishmentName;
    String dateOfAcquisition;
    String dateOfDisqualification;

    /**
     * Code in this package may also write the fields directly, skipping the getTrimString step.
     */
    public void setName(String value) {
        name = EngineUtil.getTrimString(value);
    }

    public void setIssueNumber(String value) {
        issueNumber = EngineUtil.getTrimString(value);
    }

    public void setResidentRegistrationNumber(String value) {
        residentRegistrationNumber = EngineUtil.getTrimString(value);
    }

    public void setDateOfIssue(String value) {
        dateOfIssue = EngineUtil.getTrimString(value);
    }

    public void setSubscriberClassification(String value) {
        subscriberClassification = EngineUtil.getTrimString(value);
    }

    public void setBusinessEstablishmentName(String value) {
        businessEstablishmentName = EngineUtil.getTrimString(value);
    }

    public void setDateOfAcquisition(String value) {
        dateOfAcquisition = EngineUtil.getTrimString(value);
    }

    public void setDateOfDisqualification(String value) {
        dateOfDisqualification = EngineUtil.getTrimString(value);
    }

    public String getName() {
        return name;
    }

    public String getIssueNumber() {
        return issueNumber;
    }

    public String getResidentRegistrationNumber() {
        return residentRegistrationNumber;
    }

    public String getDateOfIssue() {
        return dateOfIssue;
    }

    public String getSubscriberClassification() {
        return subscriberClassification;
    }

    public String getBusinessEstablishmentName() {
        return businessEstablishmentName;
    }

    public String getDateOfAcquisition() {
        return dateOfAcquisition;
    }

    public String getDateOfDisqualification() {
        return dateOfDisqualification;
    }
}
