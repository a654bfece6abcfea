// Stand-in for the Live SDK's LiveAuthException (the SDK is not served): a failed sign-in or sign-out.
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
}
