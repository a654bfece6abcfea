// Stand-in for the Live SDK's LiveOperationException (the SDK is not served): a failed OneDrive call.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }
}
