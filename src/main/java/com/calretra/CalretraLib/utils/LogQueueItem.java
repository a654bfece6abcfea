/*
 * One log line: its text, its INFO or ERROR kind, and the time it was created.
 */
package com.calretra.CalretraLib.utils;

import java.util.Date;

public class LogQueueItem {
    public enum LogQueueItemType { LOGQUEUE_INFO, LOGQUEUE_ERROR }

    public Date mDate;
    public String mText;
    public LogQueueItemType mType;

    public LogQueueItem(String text, LogQueueItemType type) {
        mDate = new Date();
        mText = text;
        mType = type;
    }
}
