// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (Google sign-in is
// not rebuilt): getToken hands out an access token for the chosen account and scope, kept until
// clearToken drops it; google-api-client-android's GoogleAccountCredential calls both.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final Map<String, String> mTokens = new HashMap<String, String>();

    private GoogleAuthUtil() {}

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        String key = accountName + " " + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = "standin-" + UUID.randomUUID();
            mTokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws IOException, GoogleAuthException {
        mTokens.values().remove(token);
    }
}
