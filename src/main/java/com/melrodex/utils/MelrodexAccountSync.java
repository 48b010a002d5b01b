package com.melrodex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MelrodexAccountSync {
    /**
     * Copies the stored cid and token into the MELRODEX_AUTH_V2 account; any failure is silently
     * ignored.
     */
    public static void syncAccount(Context context) {
        try {
            SharedPreferences namedPrefs = PrefsUtils.getNamedPrefs(context, "melrodex_pref", Context.MODE_PRIVATE);
            String cid = namedPrefs.getString("melrodex-cid", "");
            String token = namedPrefs.getString("melrodex-token", "");
            AccountManager accountManager = AccountManager.get(context);
            Account account = new Account("MELRODEX", "MELRODEX_AUTH_V2");
            Bundle bundle = new Bundle();
            bundle.putString("cid", cid);
            bundle.putString("token", token);
            // cid also serves as the password. For an existing account this returns false and
            // leaves its user data as it was; setAuthToken still refreshes the token.
            accountManager.addAccountExplicitly(account, cid, bundle);
            accountManager.setAuthToken(account, "full_access", token);

            // Copy the credentials to an existing MELRODEX_AUTH account, if any
            Account[] accounts = accountManager.getAccountsByType("MELRODEX_AUTH");

            // Only the first MELRODEX_AUTH account is updated, and its "logout" flag is reset to
            // "false".
            if (accounts.length > 0) {
                accountManager.setUserData(accounts[0], "cid", cid);
                accountManager.setUserData(accounts[0], "token", token);
                accountManager.setUserData(accounts[0], "logout", "false");
            }
        } catch (Exception e) {
        }
    }

}
