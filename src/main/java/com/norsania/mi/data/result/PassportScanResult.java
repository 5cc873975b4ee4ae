/*
 * Extends the common ID result with passport fields, including mrz1, mrz2, nameKor and separate
 * surname and given name strings. Each setter passes its argument through EngineUtil.getTrimString
 * and stores the result as is.
 */
package com.norsania.mi.data.result;

import com.norsania.mi.engine.util.EngineUtil;

public class PassportScanResult extends CommonIDScanResult {
    /**
     * These fields start as null, unlike the inherited strings, which start empty.
     */
    String nameKor;
    String passportNumber;
    /**
     * expiryDate and birthday are stored as text with no normalization, unlike the inherited
     * issuedDate, which setIssuedDate reformats to "yyyy.MM.dd".
     */
    String expiryDate;
    /**
     * sex is free text; no set of allowed values is enforced.
     */
    String sex;
    String passportType;
    String birthday;
    String personalNumber;
    String issuingCountry;
    String nationality;
    /**
     * surName and givenName are separate from the inherited name field, so setting them does not
     * change name and setName does not change them.
     */
    String surName;
    String givenName;
    /**
     * mrz1 and mrz2 are not parsed or compared with passportNumber, birthday or expiryDate; each
     * is stored on its own.
     */
    String mrz1;
    String mrz2;

    public void setNameKor(String value) {
        nameKor = EngineUtil.getTrimString(value);
    }

    public void setPassportNumber(String value) {
        passportNumber = EngineUtil.getTrimString(value);
    }

    public void setExpiryDate(String value) {
        expiryDate = EngineUtil.getTrimString(value);
    }

    public void setSex(String value) {
        sex = EngineUtil.getTrimString(value);
    }

    public void setPassportType(String value) {
        passportType = EngineUtil.getTrimString(value);
    }

    public void setBirthday(String value) {
        birthday = EngineUtil.getTrimString(value);
    }

    public void setPersonalNumber(String value) {
        personalNumber = EngineUtil.getTrimString(value);
    }

    public void setIssuingCountry(String value) {
        issuingCountry = EngineUtil.getTrimString(value);
    }

    public void setNationality(String value) {
        nationality = EngineUtil.getTrimString(value);
    }

    public void setSurName(String surName) {
        this.surName = EngineUtil.getTrimString(surName);
    }

    public void setGivenName(String givenName) {
        this.givenName = EngineUtil.getTrimString(givenName);
    }

    public void setMrz1(String value) {
        mrz1 = EngineUtil.getTrimString(value);
    }

    public void setMrz2(String value) {
        mrz2 = EngineUtil.getTrimString(value);
    }

    public String getNameKor() {
        return nameKor;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getSex() {
        return sex;
    }

    public String getPassportType() {
        return passportType;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getIssuingCountry() {
        return issuingCountry;
    }

    public String getNationality() {
        return nationality;
    }

    public String getSurName() {
        return surName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getMrz1() {
        return mrz1;
    }

    public String getMrz2() {
        return mrz2;
    }
}
