/*
 * Keeps one camera's recent log lines in memory, appending at the tail and trimming the head so at
 * most mMaxSize items remain. getMessageAsText renders the queue under the camera name as
 * timestamped ERROR or INFO lines. Every method is synchronized on the queue object, so threads
 * that write and threads that read see a consistent list.
 */
package com.calretra.CalretraLib.utils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Bounded, thread-safe log of one camera: the oldest items drop out past mMaxSize.
 */
public class LogQueue {
    private static final int mMaxSize = 500;
    private final LinkedList<LogQueueItem> mQueue = new LinkedList<LogQueueItem>();
    private String mName;

    public LogQueue(String name) {
        mName = name;
    }

    public synchronized void enqueue(String text, LogQueueItem.LogQueueItemType type) {
        mQueue.add(new LogQueueItem(text, type));
        // After the 501st add, this loop drops the oldest item and 500 remain.
        while (mQueue.size() > mMaxSize) {
            mQueue.removeFirst();
        }
    }

    public synchronized String getMessageAsText() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append("Camera: ").append(mName).append("\n");
        for (LogQueueItem item : mQueue) {
            sb.append(format.format(item.mDate))
                    .append(item.mType == LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR ? " ERROR " : " INFO ")
                    .append(item.mText).append("\n");
        }
        return sb.toString();
    }

    public synchronized void clearQueue() {
        mQueue.clear();
    }
}
