/*
 * Result codes, each with an integer value.
 */
package com.norsania.license.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

public enum LicenseUsageRequestResult {

	SUCCESS(1), FAIL(0), EXPIRE(-1), EXCEED_MAX_USAGE(-2), ALREADY_IN_USE(-3), BAD_REQUEST(-4);

	int value;

	public int getValue() {
		return value;
	}

	LicenseUsageRequestResult(int value) {
		this.value = value;
	}

	@JsonIgnore
	public static LicenseUsageRequestResult valueOf(int value) {
		for (LicenseUsageRequestResult type : values()) {
			if (value == type.getValue())
				return type;
		}
		throw new IllegalArgumentException(String.format("%d is not supported type.", value));
	}

}
