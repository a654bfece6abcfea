/*
 * Runs a background thread that deletes old .mp4 files from the app's album storage folder. The
 * constructor starts the thread, which cleans right away and then once every five minutes,
 * checking the time every 200 ms. It deletes .mp4 files last modified more than 30 minutes ago.
 * release clears the volatile mStarted flag and joins the thread, so it returns once the current
 * sleep or cleaning pass ends.
 */
package com.calretra.dvrwebcam.uploader;

import android.util.Log;

import com.calretra.dvrwebcam.util.Util;

import java.io.File;
import java.util.Date;

public class TmpFileCleaner {
    private long mCheckTsInSec = 300;    // 5 min
    private long mMaxRetainTsInSec = 1800;  // 30 min

    private Date mLastCheckDt = null;
    private volatile boolean mStarted = false;

    private CleanerThread mCleanerThread = null;

    private final String LOG_TAG = "TmpFileCleaner";

    public TmpFileCleaner() {
        mStarted = true;
        mCleanerThread = new CleanerThread();
        mCleanerThread.start();
    }

    public void release() {
        mStarted = false;

        try {
            mCleanerThread.join();
        }
        catch (Exception ex) {
        }
    }

    private class CleanerThread extends Thread {

        @Override
        public void run() {
            super.run();

            this.setName("CleanerThread");
            // Set at the start, so the second pass comes five minutes after the first one.
            mLastCheckDt = new Date();
            doFileCleaning();

            while (mStarted) {
                Date dt = new Date();

                // 300 s is compared as 300,000 ms.
                if (dt.getTime() - mLastCheckDt.getTime() > mCheckTsInSec * 1000) {
                    mLastCheckDt = dt;
                    doFileCleaning();
                }

                // sleep for a bit
                try {
                    Thread.sleep(200);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Lists the names in the folder and skips any whose last extension is not exactly ".mp4", so
     * "clip.MP4" and "clip.mp4.tmp" are both skipped. It deletes matching files older than
     * 1,800,000 ms. A null folder or listing does nothing, listing errors are logged, and failed
     * deletes are ignored.
     */
    private void doFileCleaning() {

        Log.d(LOG_TAG, "doFileCleaning() started");

        File f;
        File folder = Util.getAlbumStorageDir("DVR.Webcam");
        if (folder != null) {

            try {
                String[] filesInFolder = folder.list();
                if (filesInFolder != null) {

                    Date dt = new Date();

                    for (String fileName : filesInFolder) {

                        int i = fileName.lastIndexOf(".");
                        if (i < 0 || fileName.substring(i).compareTo(".mp4") != 0) {
                            continue;
                        }

                        f = new File(folder.getPath() + "/" + fileName);
                        if (dt.getTime() - f.lastModified() > mMaxRetainTsInSec * 1000) {

                            // delete
                            try {
                                f.delete();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.d(LOG_TAG, "doFileCleaning() ex: " + ex);
            }
        }
    }
}
