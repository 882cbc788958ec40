// Stand-in for Google Play services' sign-in, which is not rebuilt here: the calls that
// GoogleAccountCredential makes. A token is made from the name of a Google account the device has.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The scope is ignored and no service is asked. The real getToken fetches an OAuth token
     * through Play services and can throw UserRecoverableAuthException when consent is needed.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "stand-in-token-" + accountName;
            }
        }
        throw new GoogleAuthException("No such account on the device: " + accountName);
    }

    /**
     * Does nothing. The real call removes the token from Play services' cache so that the next
     * getToken fetches a new one.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
