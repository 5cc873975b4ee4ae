/*
 * Holds the key file's id, authentication key, license server address and issue date; it has no
 * setters, and LicenseManager parses the issue date with DATE_FORMAT to bound the temporary
 * license period.
 */
package com.norsania.license.data;

public class KeyFileInfo {

	String id;
	String authKey;
	String licenseServerAddress;
	String issueDate;

	public String getId() {
		return id;
	}

	public String getAuthKey() {
		return authKey;
	}

	public String getLicenseServerAddress() {
		return licenseServerAddress;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public KeyFileInfo(String id, String authKey, String licenseServerAddress, String issueDate) {
		this.id = id;
		this.authKey = authKey;
		this.licenseServerAddress = licenseServerAddress;
		this.issueDate = issueDate;
	}

}
