/*
 * Stand-in for Google Play services sign-in: Play services missing or out of date.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private static final long serialVersionUID = 1L;
	private final int status;

	public GooglePlayServicesAvailabilityException(int status, String message, Intent intent) {
		super(message, intent);
		this.status = status;
	}

	public int getConnectionStatusCode() {
		return status;
	}
}
