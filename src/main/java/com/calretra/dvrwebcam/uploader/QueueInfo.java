/*
 * Holds one recording queued for upload: its creation time, local path, camera name, motion score,
 * retry count and an optional log queue. The two-argument constructor fills in the defaults.
 */
package com.calretra.dvrwebcam.uploader;

import com.calretra.CalretraLib.utils.LogQueue;

import java.util.Date;

public class QueueInfo {

    public Date mCreateDt;
    public String mFilePath;
    public int mRetryCount;
    public String mCameraName;
    public double mMotionScore;
    public LogQueue mLogQueue;

    public QueueInfo() {
    }

    public QueueInfo(Date dt, String filePath) {
        this.mCreateDt = dt;
        this.mFilePath = filePath;
        mRetryCount = 0;
        mCameraName = "";
        mMotionScore = 0;
        mLogQueue = null;
    }

}
