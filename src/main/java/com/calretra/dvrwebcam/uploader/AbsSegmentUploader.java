/*
 * Records a camera's stream in fixed-length segments and passes each finished segment to doUpload,
 * which subclasses override. startUploader starts the first recording through the camera's
 * provider and schedules a one-shot timer task. Each tick stops the recording, checks the file,
 * uploads or deletes it, then starts and schedules the next segment. stopUploader clears mStarted
 * and cancels the timer before stopping, so a later tick returns at once. startUploader,
 * stopUploader and the tick are all synchronized on this object, so a tick and a stop never
 * interleave.
 */
package com.calretra.dvrwebcam.uploader;

import android.util.Log;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.ipcam.AbsProvider;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AbsSegmentUploader {
    protected static String TAG = "AbsSegmentUploader";

    public interface Callback {
    }

    protected final int mMaxRetryCount = 3;
    /**
     * True from a successful startUploader until stopUploader, or until a tick fails to start the
     * next segment.
     */
    protected boolean mStarted = false;
    protected MainActivity mMainActivity; // so we know mIpCamBinder to call
    protected IpCam mIpCam;
    /**
     * Fetched from the activity's binder on the first start and reused for every later segment.
     */
    protected AbsProvider mProvider = null;
    protected Timer mRecordingTimer = null; // for recording timer
    /**
     * Path of the segment being written; it is set before recording is tried and cleared by a
     * normal stopSegmentRecording.
     */
    protected String mCurrentRecordingFile = null;

    public AbsSegmentUploader(IpCam ipCam, MainActivity mainActivity) {
        mIpCam = ipCam;
        mMainActivity = mainActivity;
    }


    /**
     * Returns true only when this call began recording. A call while already started logs an error
     * and returns false, leaving the running segment alone.
     */
    public synchronized boolean startUploader() {
        boolean ret = false;
        if (this.mStarted) {
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartUploader() already started ... ", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
            }
        } else {
            ret = startSegmentRecording();
            if (!ret) {
                if (mIpCam != null) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartSegmentRecording() failed", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
            } else {
                // The timer is scheduled only after recording has actually started.
                scheduleNextSegment();
                if (mIpCam != null) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartUploader() timer started... ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
                this.mStarted = true;
            }
        }
        return ret;
    }

    /**
     * Returns true when the uploader was never started. A segment tick in progress finishes first.
     */
    public synchronized boolean stopUploader() {
        boolean ret = true;
        if (this.mStarted) {
            // do the cleanup here
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StopUploader() ... ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            // The flag is cleared and the timer dropped before recording stops.
            this.mStarted = false;
            finishCurrentSegment(); // cancel timer before stopping recording
            ret = stopSegmentRecording();
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StopUploader(): StopSegmentRecording ret = " + ret, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
        }
        return ret;
    }

    /**
     * Needs both this uploader started and the provider recording; it is false before the provider
     * is first fetched.
     */
    public boolean isRecording() {
        return mStarted && mProvider != null && mProvider.isRecording();
    }

    //----sub-segment processing ---
    protected boolean startSegmentRecording() {
        boolean ret = false;
        if (mIpCam != null) {
            if (mIpCam.mLogQueue != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartSegmentRecording",
                        LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            if (this.mProvider == null) {
                this.mProvider = mMainActivity.mIpCamBinder.getProviderForIpCam(mIpCam);
            }
            if (this.mProvider.isRecording()) {
                if (mIpCam.mLogQueue != null) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartSegmentRecording: recording already started...",
                            LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
            } else {
                File folder = Util.getAlbumStorageDir("DVR.Webcam");
                // The file becomes "<album dir>/<save name>_<14-digit timestamp>.mp4". The
                // per-second stamp keeps consecutive segments distinct as long as they start in
                // different seconds.
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                String fileName = mIpCam.getPathSaveName();
                String outPath = folder.getPath() + "/" + fileName + "_" + timeStamp + ".mp4";
                if (mIpCam.mLogQueue != null) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartRecording mCurrentRecordingFile = " + outPath,
                            LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
                // The path is stored before the hours check, so even a refused start leaves
                // mCurrentRecordingFile set.
                mCurrentRecordingFile = outPath;

                if (mMainActivity.isUnlimitedOrInTrialHours()) {
                    ret = mProvider.startRecording(outPath);
                    if (mIpCam.mLogQueue != null) {
                        mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartRecording ret = " + ret,
                                LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                } else {
                    ret = false;
                    if (mIpCam.mLogQueue != null) {
                        mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartRecording trial hour expired. ",
                                LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                    // no more trial hour left, show dialog for in-app purchase on UI thread
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMainActivity.showInAppPurchaseDialog();
                        }
                    });
                }
            }
        }
        return ret;
    }

    /**
     * Any exception from the provider is logged and makes the result false; mCurrentRecordingFile
     * is cleared only when stopRecording returns normally.
     */
    private boolean stopSegmentRecording() {
        boolean ret = true;
        try {
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StopSegmentRecording",
                        LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            mProvider.stopRecording();
            mCurrentRecordingFile = null;
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StopSegmentRecording() ret = " + ret,
                        LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
        } catch (Exception ex) {
            if (mIpCam != null) {
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader StopSegmentRecording ex: " + ex.getMessage() + "\n\n" + ex.getStackTrace(),
                        LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Schedules a single tick, not a repeating one, Constants.mSegmentDurationInSeconds from now;
     * for example, 600 seconds gives a 600000 ms delay. The Timer is rebuilt on demand, because
     * finishCurrentSegment cancels and nulls it, and a cancelled Timer accepts no new tasks.
     */
    protected void scheduleNextSegment() {
        synchronized (this) {
            if (mRecordingTimer == null) {
                // The timer thread is named after the camera.
                mRecordingTimer = new Timer("Timer" + mIpCam.mName);
            }
            mRecordingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mRecordingTimer_Tick();
                }
            }, Constants.mSegmentDurationInSeconds * 1000);
        }
    }

    /**
     * Cancelling drops any pending tick, and nulling the field makes the next scheduleNextSegment
     * build a fresh Timer. Cancelling from inside the timer's own task lets that task finish.
     */
    protected void finishCurrentSegment() {
        synchronized (this) {
            if (mRecordingTimer != null) {
                mRecordingTimer.cancel();
                mRecordingTimer = null;
            }
        }
    }

    /**
     * Runs on the Timer thread. It stops the current segment, uploads or discards it, then starts
     * the next one. A tick that finds the uploader stopped does nothing.
     */
    protected synchronized void mRecordingTimer_Tick() {
        if (!mStarted) return;
        // The timer that fired is dropped first; scheduleNextSegment makes a new one.
        finishCurrentSegment();
        if (mIpCam != null) {
            mIpCam.mLogQueue.enqueue("AbsSegmentUploader RecordingTimer fired",
                    LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

            // save previous file name for uploading after previous stops successfully
            String outFilePath = this.mCurrentRecordingFile;

            // If stopping fails, the file is neither uploaded nor deleted, but the next segment is
            // still attempted below.
            if (stopSegmentRecording()) {
                long fileLength = 0;
                try {
                    File f = new File(outFilePath);
                    // File.length returns 0 for a missing file, so a missing output and an empty
                    // one are handled alike below.
                    fileLength = f.length();
                } catch (Exception e) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader RecordingTimer unable to get out file length.",
                            LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
                mIpCam.mLogQueue.enqueue("AbsSegmentUploader RecordingTimer out file length = " + fileLength + ". File = " + outFilePath,
                        LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                if (fileLength == 0) {
                    // we have video file problem, show message to user and do not upload the file
                    mProvider.showUserMessage("Recording failed for this camera.");
                    try {
                        // remove the empty file
                        File f = new File(outFilePath);
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    // The motion score is read from the provider after the segment has stopped and
                    // is passed to doUpload along with the path.
                    double motionScore = this.mProvider.getMotionScore();

                    doUpload(motionScore, outFilePath);
                }
            }

            // start next segment
            if (false == startSegmentRecording()) {
                // Stopped, as after a failed start, so Start Recording can start it again.
                this.mStarted = false;
                if (mIpCam != null) {
                    mIpCam.mLogQueue.enqueue("AbsSegmentUploader StartSegmentRecording() failed",
                            LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    mProvider.showUserMessage("Unable to start recording.");
                }
            } else {
                // The next tick is scheduled only after a successful start, so a failed start ends
                // the cycle until startUploader is called again.
                scheduleNextSegment();
            }
        }
    }


    //----sub-segment processing for uploader

    protected void doUpload(final double motionScore, final String outFilePath) {
        Log.d(TAG, "Not implemented");
    }
}
