/*
 * Mutable result holder for one frame. It holds status flags, an error code and specular and face
 * values, then one group of fields for each document kind: credit card, giro, ID card, passport,
 * health insurance, certificate of income and barcode. Field rectangles follow. Every field is
 * public and none is final, so any of them can be set from outside, and the four accessors at the
 * end only return fields. Fields that no scan writes keep their Java defaults: null, 0 or false.
 */
package com.norsania.mi.engine;

/**
 * What the native engine fills for one frame. OcrEngine hands a fresh instance to native code in
 * OcrConfig.dInfo before each scan and reads the fields back by name afterwards.
 */
public class DetectionInfo {

    /**
     * The declared order fixes each constant's ordinal, with NO_ERROR first. These constants carry
     * no numbers of their own, unlike ScannerWrapper.ScannerResultCode.
     */
    public enum ErrorCode {
        NO_ERROR,
        LICENSE_EXPIRED,
        LICENSE_INVALID_PACKAGE,
        FAILED_TO_LOAD_DATA,
        FAILED_TO_CREATE_SCANNER,
        ENGINE_OUT_OF_MEMORY
    }

    /**
     * An instance that nothing writes to reports no error rather than null.
     */
    public ErrorCode errorCode = ErrorCode.NO_ERROR;
    public int cardScannerType;
    public boolean complete;
    public boolean detected;
    public boolean predicted;
    public boolean isColor;
    public float specularRatio;

    // credit card
    public StringBuffer cardNumber;
    public String cardholderName;
    public String expiry_month;
    public String expiry_year;

    // giro
    public StringBuffer giro;
    public StringBuffer crn;
    public String amount;
    public String amountC;
    public String amount2C;
    public String code;

    // id card
    public int idType;
    public StringBuffer idNumber;
    public StringBuffer idName;
    public StringBuffer idIssueDate;
    public String idRegion;
    public String idValid;
    public String idTruth;
    public double fd_confidence;
    public String idOverSeasResident;
    public String idLicenseType;
    public StringBuffer idLicenseNumber;
    public StringBuffer idLicenseSerial;
    public StringBuffer idAlienSerial;
    public String[] idAlienPermissionDate;
    public String[] idAlienExpiryDate;
    public String[] idAlienConfirmation;
    public float faceScore;
    public float eyeScore;
    public long faceDetectTime;

    // passport
    public StringBuffer idNameKor;
    public StringBuffer idPassportNo;
    public String idExpiry;
    public String idSex;
    public String idPassportType;
    public StringBuffer idBirth;
    public StringBuffer idPersonalNo;
    public String idNation;
    public String idSurName;
    public String idGivenName;
    public StringBuffer idMRZ1;
    public StringBuffer idMRZ2;

    // health insurance
    public StringBuffer hiName;
    public StringBuffer hiIssueNo;
    public StringBuffer hiResRegNo;
    public String hiDateOfIssue;
    public String hiSubsClass;
    public String hiBizEstName;
    public String hiDateOfAcq;
    public String hiDateOfDsq;

    // certificate of income
    public StringBuffer coiName;
    public StringBuffer coiIssueNo;
    public String coiIssueType;
    public String coiAddress;
    public StringBuffer coiResRegNo;
    public String[] coiTypeOfIncome;
    public String[] coiTaxYear;
    public String[] coiNameOfCompany;
    public StringBuffer[] coiBizRegNo;
    public String[] coiAmountOfIncome;
    public String[] coiTotalIncomeTaxCalc;

    // barcode
    public byte[] barcode_str;
    public int barcode_type;

    // mask and field rectangles: x, y, w, h in frame coordinates
    public int[] mask_rect_id_number_array;
    public int[] mask_rect_license_number_array;
    public int[] rect_id_issue_date_array;
    public int[] rect_id_overseas_residents_array;
    public int[] mask_rect_kor_personal_num_array;
    public int[] mask_rect_passport_jumin_num_array;
    public int[] mask_rect_passport_num1_array;
    public int[] mask_rect_passport_num2_array;

    public boolean predicted() {
        return predicted;
    }

    public boolean detected() {
        return detected;
    }

    /**
     * Returns the live StringBuffer, not a copy, so a caller that edits it changes this instance
     * too; the same holds for getIDNumber.
     */
    public StringBuffer getCardNumber() {
        return cardNumber;
    }

    public StringBuffer getIDNumber() {
        return idNumber;
    }
}
