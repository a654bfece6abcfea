/*
 * Tracks uploader statistics from a start time and formats uptime and transferred bytes for
 * display. reset restarts the clock and zeroes the counters.
 */
package com.calretra.dvrwebcam.uploader;

public class StatsKeeper {

    public int mCameraCount;
    public long mStartedDt;
    public double mBytesTransferred;
    public StatsKeeper() {
        reset();
    }

    public void reset() {
        this.mCameraCount = 0;
        this.mStartedDt = System.currentTimeMillis();
        this.mBytesTransferred = 0;
    }

    public double getUpTimeInSeconds() {
        // whole seconds only
        return (System.currentTimeMillis() - mStartedDt) / 1000;
    }

    public String getUpTimeString() {
        int seconds = (int) getUpTimeInSeconds();
        // For example, 3725 s gives hh 1, mm (3725 − 3600) / 60 = 2 and ss 5, so "01:02:05". Hours
        // are not capped at 24.
        int hh = seconds / 3600;
        int mm = (seconds - hh*3600) /60;
        int ss = seconds % 60;

        return String.format("%02d:%02d:%02d", hh, mm, ss);
    }

    public String getBytesString() {
        // The thresholds are in bytes. For example, 1,572,864 bytes is over 1,048,576 but under
        // the GB limit, so it shows "1.50 MB".
        if (mBytesTransferred > 1024 * 1024 * 1024) {
            return String.format("%.02f GB", mBytesTransferred / 1024 / 1024 / 1024);
        }
        if (mBytesTransferred > 1024 * 1024) {
            return String.format("%.02f MB", mBytesTransferred / 1024 / 1024);
        }
        return String.format("%.02f KB", mBytesTransferred / 1024 );
    }


}
