/*
 * Stand-in for Google Play services' account chooser: the intent that starts it. The chooser's
 * answer (an intent with AccountManager.KEY_ACCOUNT_NAME) is the host's part of a run.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {

	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		// Other arguments are ignored; Play services' intent carries them.
		Intent i = new Intent(ACTION_CHOOSE_ACCOUNT);
		i.putExtra("allowableAccountTypes", allowableAccountTypes);
		if (selectedAccount != null)
			i.putExtra("selectedAccount", selectedAccount);
		return i;
	}
}
