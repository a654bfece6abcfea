// Stand-in for the Live SDK's LiveStatus (the SDK is not served): the state a sign-in or sign-out ends in.
package com.microsoft.live;

public enum LiveStatus { CONNECTED, UNKNOWN }
