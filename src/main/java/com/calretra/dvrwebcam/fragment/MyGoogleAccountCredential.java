package com.calretra.dvrwebcam.fragment;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.Joiner;

import java.util.Collection;

/**
 * The Drive credential of LoginFragment_GoogleDrive: a GoogleAccountCredential for OAuth 2.0
 * scopes, whose usingOAuth2 returns this type.
 */
public class MyGoogleAccountCredential extends GoogleAccountCredential {

    public MyGoogleAccountCredential(Context context, String scope) {
        super(context, scope);
    }

    public static MyGoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new MyGoogleAccountCredential(context, "oauth2:" + Joiner.on(' ').join(scopes));
    }
}
