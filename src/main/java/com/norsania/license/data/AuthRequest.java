/*
 * Holds the id, authentication key and MAC address that Jackson maps to the JSON keys id, auth-key
 * and mac-address.
 */
package com.norsania.license.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthRequest {

	@JsonProperty("id")
	String id;
	/**
	 * The hyphenated JSON names differ from the Java field names, so the annotations on the fields
	 * and setters must keep the same strings.
	 */
	@JsonProperty("auth-key")
	String authKey;
	@JsonProperty("mac-address")
	String macAddress;

	public String getId() { return id; }
	public String getAuthKey() { return authKey; }
	public String getMacAddress() { return macAddress; }

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("auth-key")
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	@JsonProperty("mac-address")
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

}
