// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException,
// which google-api-client-android's GoogleAccountCredential catches and wraps: Play services missing
// or unusable, with the ConnectionResult status code.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String msg, Intent intent) {
        super(msg, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
