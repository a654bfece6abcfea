// Stand-in for the Dropbox Core (v1) SDK's ProgressListener: told the bytes written so far by putFile.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
