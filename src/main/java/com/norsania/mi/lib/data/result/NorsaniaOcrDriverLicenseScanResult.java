/*
 * Holds three strings from a driver's license scan: type, number and serial. The constructor sets
 * them in that parameter order and the setters can replace them. No value is checked or
 * normalized, so nulls pass through.
 */
package com.norsania.mi.lib.data.result;

/**
 * 운전면허 인식 결과 컨테이너.
 */
public class NorsaniaOcrDriverLicenseScanResult 
{
	/**
	 * 면허종류
	 */	
	String driverType;
	/**
	 * 면허번호
	 */
	String driverNumber;
	/**
	 * 일련번호
	 */
	String driverSerial;

	/**
	 * 면허종류
	 */
	public String getDriverType() {
		// Getters return the stored strings unchanged, null included.
		return this.driverType;
	}

	/**
	 * 면허번호
	 */
	public String getDriverNumber() {
		return this.driverNumber;
	}

	/**
	 * 일련번호
	 */
	public String getDriverSerial() {
		return this.driverSerial;
	}

	public void setDriverType(String driverType) {
		this.driverType = driverType;
	}

	public void setDriverNumber(String driverNumber) {
		this.driverNumber = driverNumber;
	}

	public void setDriverSerial(String driverSerial) {
		this.driverSerial = driverSerial;
	}

	/**
	 * 기본생성자
	 */
	public NorsaniaOcrDriverLicenseScanResult(String driverType,String driverNumber,String driverSerial) {
		// Arguments are assigned in declaration order: type, number, then serial.
		this.driverType = driverType;
		this.driverNumber = driverNumber;
		this.driverSerial = driverSerial;
	}
}
