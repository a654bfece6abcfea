// Stand-in for the Live SDK's LiveAuthListener (the SDK is not served): told how a sign-in or sign-out ended.
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
