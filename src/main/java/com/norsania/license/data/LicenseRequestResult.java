/*
 * Outcome of a license request as seen by LicenseManager: the connection state plus the server's
 * result code.
 */
package com.norsania.license.data;

import com.norsania.license.ConnectionManager;

public class LicenseRequestResult {
	/**
	 * Defaults to DISCONNECTED/FAIL, so a result that is never updated reads as an unreachable,
	 * failed request.
	 */
	ConnectionManager.AuthState authState = ConnectionManager.AuthState.DISCONNECTED;
	LicenseUsageRequestResult result = LicenseUsageRequestResult.FAIL;

	public ConnectionManager.AuthState getAuthState() {
		return authState;
	}

	public LicenseUsageRequestResult getResult() {
		return result;
	}

	public void setAuthState(ConnectionManager.AuthState authState) {
		this.authState = authState;
	}

	public void setResult(LicenseUsageRequestResult result) {
		this.result = result;
	}

}
