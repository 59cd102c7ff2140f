// Stands in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth, sign-in): a token for the account.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }
}
