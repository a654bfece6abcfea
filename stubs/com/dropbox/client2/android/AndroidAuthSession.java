// Stand-in for the Dropbox Core (v1) SDK's AndroidAuthSession: plain sign-in stand-in. Starting the
// authentication makes it succeed; no account, key or server is involved.
package com.dropbox.client2.android;

import android.content.Context;

public class AndroidAuthSession {
    private boolean mStarted, mLinked;

    public void startOAuth2Authentication(Context context) {
        mStarted = true;
    }

    public boolean authenticationSuccessful() {
        return mStarted && !mLinked;
    }

    public void finishAuthentication() {
        if (!mStarted) throw new IllegalStateException("authentication not started");
        mLinked = true;
    }
}
