/*
 * Queues finished files for upload and processes them on background worker threads, leaving the
 * per-file work to processingSingleFile in subclasses. addUpload checks that the file exists,
 * skips the file currently being processed, and appends to a bounded queue that drops its oldest
 * entries when full. It starts a worker if fewer than mThreadCount are running. Each worker drains
 * the queue in doProcessingEngine and then exits, so a later addUpload starts a new one.
 */
package com.calretra.dvrwebcam.uploader;

import android.os.Process;
import android.util.Log;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class AbsUploader {
    protected static String TAG = "AbsUploader";

    /**
     * Carries the outcome for one queued item as a result flag and a timestamp value.
     */
    public interface Callback {
        void processDoneNotificationDelegate(QueueInfo info, boolean result, double uploadTs);
    }

    protected LinkedList<QueueInfo> mUploadQueue = null;
    protected boolean mStarted =false;
    protected HashMap<QueueInfo, Callback> mDelDictionary = null;
    /**
     * The item a worker is processing now, or null between items; with several workers it holds
     * whichever one was set last.
     */
    protected QueueInfo mCurProcessingFileInfo = null;
    /**
     * Count of live workers; it changes only inside blocks synchronized on this instance.
     */
    protected int mCurrentThreadCount = 0;
    protected long mOperationTimeOut = 15;
    protected long mUploadTimeOut = 5 * 60;

    public int mThreadCount = 1;
    /**
     * Caps the waiting items, not counting the one in progress; with 3 waiting, adding a fourth
     * first removes the oldest.
     */
    public int mMaxQueueSize = 3;

    public AbsUploader()  {
        mUploadQueue = new LinkedList<QueueInfo>();
        mDelDictionary = new HashMap<QueueInfo, Callback>();
    }

    public void addUpload(final QueueInfo info, Callback del) {
        LogQueue logQueue = info.mLogQueue;
        try {
            File file = new File(info.mFilePath);
            // Missing files are dropped before the queue or the callbacks are touched.
            if( file.exists() == false ) {
                if( logQueue != null) {
                    logQueue.enqueue("AbsUploader AddUpdload file does not exist " + info.mFilePath, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
                return;
            }
            if( logQueue != null) {
                logQueue.enqueue("AbsUploader AddUpdload for file ...." + info.mFilePath, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            // A file matching the in-progress path is skipped and keeps its existing callback.
            if( mCurProcessingFileInfo != null
                    && info.mFilePath.compareTo(mCurProcessingFileInfo.mFilePath) == 0) {
                if (logQueue != null) {
                    logQueue.enqueue(" ... file in queue, skipping.", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
                return;
            }
            // Waiting duplicates are found through QueueInfo equality, so an equal item is not
            // queued twice, though its callback is still replaced below.
            if (!mUploadQueue.contains(info)) {
                synchronized(this) {
                    // remove takes from the head, which holds the oldest item because add appends
                    // at the tail.
                    while( mUploadQueue.size() >= mMaxQueueSize ) {
                        mUploadQueue.remove();  // remove the oldest
                    }
                    mUploadQueue.add(info);
                }
                // A worker starts only while fewer than mThreadCount are running; the default of 1
                // gives a single serial worker.
                if (mCurrentThreadCount < mThreadCount) {
                    // not enough threads participating in the processing, start more threads
                    if (logQueue != null) {
                        logQueue.enqueue(" ... start processing task, items in queue = " + mUploadQueue.size(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                    synchronized (this) {
                        mCurrentThreadCount++;
                    }
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            if( logQueue != null) {
                                logQueue.enqueue( "AbsUploader ProcessingEngine started ....", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            }
                            doProcessingEngine();
                            if( logQueue != null) {
                                logQueue.enqueue( "AbsUploader ProcessingEngine stopped ....", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            }
                            // Locks the outer instance, the same lock used for the increment.
                            synchronized (AbsUploader.this) {
                                mCurrentThreadCount--;
                            }
                        }
                    });
                    thread.start();
                } else {
                    if (logQueue != null) {
                        logQueue.enqueue(" ... processing task already started; items in queue = " + mUploadQueue.size(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }
            }
            // Any earlier callback for an equal QueueInfo is replaced by del.
            if (mDelDictionary.containsKey(info)) {
                mDelDictionary.remove(info);
            }
            mDelDictionary.put(info, del);
        } catch (Exception ex ) {
            if (logQueue != null) {
                logQueue.enqueue("AbsUploader AddUpdload ex ...." + ex.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
            }
        }
    }

    public int getCurrentQueueSize() {
        return mUploadQueue.size();
    }


    // helper functions
    protected void doProcessingEngine() {
        // The loop exits once the queue is empty. If another worker took the last item first,
        // remove throws on the empty list and the catch ends the loop.
        while( mUploadQueue.size() > 0 ) {

            QueueInfo info = null;
            try {
                synchronized(this) {
                    info = mUploadQueue.remove();
                }
            } catch (Exception e) {
                break;
            }
            // Kept set while processing so that addUpload skips a re-add of the same path.
            mCurProcessingFileInfo = info;
                LogQueue logQueue = info.mLogQueue;
                processingSingleFile(info);
                if (logQueue != null) {
                    logQueue.enqueue("AbsUploader doProcessingEngine files in the queue = " + mUploadQueue.size(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            mCurProcessingFileInfo = null;
            }
    }


    /**
     * Subclasses do the actual upload of one item here; this base version only logs.
     */
    protected void processingSingleFile(QueueInfo info) {
        // sub-class to implement
        Log.d(TAG, "No implemented.");
    }


    /**
     * Produces an 8-digit date, an underscore and a 6-digit time.
     */
    protected String getDateTimeString(Date dt) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(dt);
    }

    /**
     * Returns the text from the last dot on, dot included; for example, "clip.mp4" gives ".mp4". A
     * path with no dot makes lastIndexOf return -1, and substring then throws.
     */
    protected String getFileExtension(String path) {
        return path.substring(path.lastIndexOf("."));
    }


}
