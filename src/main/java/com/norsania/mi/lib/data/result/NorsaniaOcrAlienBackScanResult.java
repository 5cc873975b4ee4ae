/*
 * Plain holder for one back-side scan: a serial string plus permission-date, expiry-date and
 * confirmation string arrays. Values are set through the constructor or the setters and read back
 * through the getters.
 */
package com.norsania.mi.lib.data.result;

public class NorsaniaOcrAlienBackScanResult {

	/**
	 * 결재날짜
	 */
	String permissionDate[];
	/**
	 * 만료날짜
	 */
	String expiryDate[];
	/**
	 * 번호
	 */
	String serial;
	/**
	 * 날인정보
	 */
	String confirmation[];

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

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * Arrays are kept by reference, so a caller's later edits to them show through the getters.
	 */
	public void setPermissionDate(String permissionDate[]) {
		this.permissionDate = permissionDate;
	}

	public void setExpiryDate(String expiryDate[]) {
		this.expiryDate = expiryDate;
	}

	public void setConfirmation(String confirmation[]) {
		this.confirmation = confirmation;
	}

	/**
	 * 기본생성자
	 */
	public NorsaniaOcrAlienBackScanResult(String serial, String permitDate[], String expiryDate[], String confirmation[]) {
		this.serial = serial;
		// The permitDate parameter fills the permissionDate field.
		this.permissionDate = permitDate;
		this.expiryDate = expiryDate;
		this.confirmation = confirmation;
	}
}
