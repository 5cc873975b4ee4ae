/*
 * Locally stored license timestamp: LicenseManager compares its MAC address with this client's and
 * parses its issue and expiry strings with DATE_FORMAT to check the valid window.
 */
package com.norsania.license.data;

public class Timestamp {

	String macAddress;
	String issueDate;
	String expiry;

	public String getMacAddress() {
		return macAddress;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getExpiry() {
		return expiry;
	}

	public Timestamp(String macAddress, String issueDate, String expiry) {
		this.macAddress = macAddress;
		this.issueDate = issueDate;
		this.expiry = expiry;
	}

}
