// Stand-in for Google Play services' com.google.android.gms.common.AccountPicker, called by
// google-api-client-android's GoogleAccountCredential.newChooseAccountIntent: the account picker
// intent, here the platform's own chooser with the same arguments (it returns
// AccountManager.KEY_ACCOUNT_NAME).
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {}

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType,
                addAccountRequiredFeatures, addAccountOptions);
    }
}
