// Stand-in for the Live SDK's LiveAuthClient (the SDK is not served): plain sign-in stand-in. Login
// succeeds at once with a new session; logout ends it. No account, key or server is involved.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

public class LiveAuthClient {
    public LiveAuthClient(Context context) {
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
    }

    public void logout(LiveAuthListener listener) {
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }
}
