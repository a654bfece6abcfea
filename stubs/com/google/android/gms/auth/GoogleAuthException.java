// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (not rebuilt
// here): the base type of the sign-in errors that GoogleAuthUtil and google-api-client-android use.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String msg) {
        super(msg);
    }
}
