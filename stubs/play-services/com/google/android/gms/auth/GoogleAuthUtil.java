// Stand-in for Google Play services sign-in (not served by any registry): issues an OAuth token of its
// own for a Google account that AccountManager holds, and refuses any other name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "ya29." + UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes("UTF-8"));
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
