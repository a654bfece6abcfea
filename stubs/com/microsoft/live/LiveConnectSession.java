// Stand-in for the Live SDK's LiveConnectSession (the SDK is not served): the signed-in session that
// LiveAuthClient hands to the app for building a LiveConnectClient.
package com.microsoft.live;

public class LiveConnectSession {
}
