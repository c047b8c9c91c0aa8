/*
 * Stand-in for Google Play services sign-in: hands out access tokens for a device account. A token
 * is the account's name after "token-", so the Blogger and Picasa stand-ins read the account back
 * from "Bearer <token>".
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleAuthUtil {

	/** Action of the consent screen that a UserRecoverableAuthException carries. */
	public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

	/**
	 * Set by a test: the next getToken asks for the user's consent first (throws once with the
	 * consent screen's intent).
	 */
	public static boolean askConsent;

	public static String getToken(Context context, String account, String scope) throws IOException,
			UserRecoverableAuthException, GoogleAuthException {
		if (askConsent) {
			askConsent = false;
			throw new UserRecoverableAuthException("NeedPermission",
					new Intent(ACTION_CONSENT).putExtra("account", account).putExtra("scope", scope));
		}
		// Scope is ignored; the real call fetches a token online.
		return "token-" + account;
	}

	/** Tokens here never expire, so there is nothing to drop. */
	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
