/*
 * Holds thirteen string fields from a passport scan, from the Korean-script name to the two MRZ
 * lines. A thirteen-argument constructor fills them, and matching getters and setters expose them.
 * Nothing is validated or derived here: each value is stored and returned exactly as supplied,
 * null included.
 */
package com.norsania.mi.lib.data.result;

/**
 * Every field is package-private and nullable; only the constructor and setters in this class
 * write them.
 */
public class NorsaniaOcrPassportScanResult {

	/**
	 * 한글이름
	 */
	String nameKor;
	/**
	 * 여권번호
	 */
	String passportNumber;
	/**
	 * 만료날짜
	 */
	String expiryDate;
	/**
	 * 성별구분
	 */
	String sex;
	/**
	 * 여권종류
	 */
	String passportType;
	/**
	 * 생년월일
	 */
	String birthday;
	/**
	 * 개인부호
	 */
	String personalNumber;
	/**
	 * 발행국가
	 */
	String issuingCountry;
	/**
	 * 국적
	 */
	String nationality;
	/**
	 * 성
	 */
	String surName;
	/**
	 * 이름
	 */
	String givenName;
	/**
	 * MRZ 1번 라인
	 */
	String mrz1;
	/**
	 * MRZ 2번 라인
	 */
	String mrz2;

	/**
	 * 한글이름
	 */
	public String getNameKor() {
		// Returned exactly as stored, possibly null; no trimming or formatting happens on read.
		return this.nameKor;
	}

	/**
	 * 여권번호
	 */
	public String getPassportNumber() {
		return this.passportNumber;
	}

	/**
	 * 만료날짜
	 */
	public String getExpiryDate() {
		// Dates are plain strings, so their format is whatever the caller passed in.
		return this.expiryDate;
	}

	/**
	 * 성별구분
	 */
	public String getSex() {
		// Stored as a free string, with no fixed set of values enforced.
		return this.sex;
	}

	/**
	 * 여권종류
	 */
	public String getPassportType() {
		return this.passportType;
	}

	/**
	 * 생년월일
	 */
	public String getBirthday() {
		return this.birthday;
	}

	/**
	 * 개인부호
	 */
	public String getPersonalNumber() {
		return this.personalNumber;
	}

	/**
	 * 발행국가
	 */
	public String getIssuingCountry() {
		return this.issuingCountry;
	}

	/**
	 * 국적
	 */
	public String getNationality() {
		return this.nationality;
	}

	/**
	 * 성
	 */
	public String getSurName() {
		// Surname and given name are kept apart from nameKor; nothing here joins or compares them.
		return this.surName;
	}

	/**
	 * 이름
	 */
	public String getGivenName() {
		return this.givenName;
	}

	/**
	 * MRZ 1번 라인
	 */
	public String getMrz1() {
		// MRZ lines are held as given, with no length or check-digit validation here.
		return this.mrz1;
	}

	/**
	 * MRZ 2번 라인
	 */
	public String getMrz2() {
		return this.mrz2;
	}

	/**
	 * Setters replace the field directly and accept null.
	 */
	public void setNameKor(String nameKor) {
		this.nameKor = nameKor;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setPassportType(String passportType) {
		this.passportType = passportType;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}

	public void setIssuingCountry(String issuingCountry) {
		this.issuingCountry = issuingCountry;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public void setMrz1(String mrz1) {
		this.mrz1 = mrz1;
	}

	public void setMrz2(String mrz2) {
		this.mrz2 = mrz2;
	}

	/**
	 * 기본 생성자
	 */
	public NorsaniaOcrPassportScanResult(String nameKor, String passportNumber, String expiryDate, String sex,
			String passportType, String birthday, String personalNumber, String issuingCountry, String nationality,
			String surName, String givenName, String mrz1, String mrz2) {
		// All thirteen parameters are Strings in field declaration order, so swapped arguments
		// such as issuingCountry and nationality still compile and land in the wrong fields.
		this.nameKor = nameKor;
		this.passportNumber = passportNumber;
		this.expiryDate = expiryDate;
		this.sex = sex;
		this.passportType = passportType;
		this.birthday = birthday;
		this.personalNumber = personalNumber;
		this.issuingCountry = issuingCountry;
		this.nationality = nationality;
		this.surName = surName;
		this.givenName = givenName;
		this.mrz1 = mrz1;
		this.mrz2 = mrz2;
	}
}
