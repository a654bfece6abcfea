// Stand-in for the Dropbox Core (v1) SDK's DropboxException (the SDK is not served): any failed call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
