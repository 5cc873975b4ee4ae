/*
 * Holds fields read from an income certificate: five single strings and six string arrays. All are
 * stored as passed, without the getTrimString call the health insurance result applies. The fields
 * are package-private, so code in this package can also write them directly.
 */
package com.norsania.mi.data.result;

public class CertificateOfIncomeResult extends DocScanResult {

    public String getName() {
        return name;
    }

    public String getIssuingNumber() {
        return issuingNumber;
    }

    public String getIssuingType() {
        return issuingType;
    }

    public String getAddress() {
        return address;
    }

    public String getResidentRegistrationNumber() {
        return residentRegistrationNumber;
    }

    /**
     * The array getters return the stored array itself, not a copy, so edits made by the caller
     * change this result.
     */
    public String[] getTypeOfIncome() {
        return typeOfIncome;
    }

    public String[] getTaxYear() {
        return taxYear;
    }

    public String[] getNameOfCompany() {
        return nameOfCompany;
    }

    public String[] getBusinessRegistrationNumber() {
        return businessRegistrationNumber;
    }

    public String[] getAmountOfIncome() {
        return amountOfIncome;
    }

    public String[] getTotalIncomeTaxCalculation() {
        return totalIncomeTaxCalculation;
    }

    /**
     * Every field starts as null and stays null until its setter runs.
     */
    String name;
    String issuingNumber;
    String issuingType;
    String address;
    String residentRegistrationNumber;
    /**
     * Nothing here keeps the six array lengths equal, so code reading them side by side must check
     * each length before indexing.
     */
    String[] typeOfIncome;
    String[] taxYear;
    String[] nameOfCompany;
    String[] businessRegistrationNumber;
    String[] amountOfIncome;
    String[] totalIncomeTaxCalculation;

    public void setName(String name) {
        this.name = name;
    }

    public void setIssuingNumber(String issuingNumber) {
        this.issuingNumber = issuingNumber;
    }

    public void setIssuingType(String issuingType) {
        this.issuingType = issuingType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setResidentRegistrationNumber(String residentRegistrationNumber) {
        this.residentRegistrationNumber = residentRegistrationNumber;
    }

    /**
     * Stores the reference it is given; null is accepted and later returned as is.
     */
    public void setTypeOfIncome(String[] typeOfIncome) {
        this.typeOfIncome = typeOfIncome;
    }

    public void setTaxYear(String[] taxYear) {
        this.taxYear = taxYear;
    }

    public void setNameOfCompany(String[] nameOfCompany) {
        this.nameOfCompany = nameOfCompany;
    }

    public void setBusinessRegistrationNumber(String[] businessRegistrationNumber) {
        this.businessRegistrationNumber = businessRegistrationNumber;
    }

    public void setAmountOfIncome(String[] amountOfIncome) {
        this.amountOfIncome = amountOfIncome;
    }

    public void setTotalIncomeTaxCalculation(String[] totalIncomeTaxCalculation) {
        this.totalIncomeTaxCalculation = totalIncomeTaxCalculation;
    }
}
