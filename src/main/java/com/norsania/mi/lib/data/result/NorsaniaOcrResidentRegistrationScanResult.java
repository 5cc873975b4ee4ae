/*
 * Wraps one string, expatriate, set through the constructor or setter and returned unchanged; null
 * is stored as given.
 */
package com.norsania.mi.lib.data.result;

public class NorsaniaOcrResidentRegistrationScanResult {

	String expatriate;

	public String getExpatriate() {
		return expatriate;
	}
	
	public void setExpatriate(String expatriate) {
		this.expatriate = expatriate;
	}
	
	public NorsaniaOcrResidentRegistrationScanResult(String expatriate) {
		this.expatriate = expatriate;
	}
}
