/*
 * Deletes dated subfolders of a camera folder on OneDrive once they pass the retention period, and
 * runs a pass at most once per clean period. cleanSubfolders uses the inherited mLastCleanDt and
 * mCleanPeriodInSeconds as a throttle. It lists the folder's children through OneDriveUtil and
 * turns each name into a date with the base class's getDateTimeFromFolderName. It deletes the
 * entries past the cutoff and logs each one as deleted or skipped. Any exception ends the pass and
 * is logged as an error.
 */
package com.calretra.dvrwebcam.uploader;

import com.calretra.CalretraLib.network.OneDriveUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveCleaner extends AbsCleaner {

    public OneDriveCleaner() {
        super();
    }


    public void cleanSubfolders(OneDriveUploader uploader, String camFolderId, LogQueue logQueue) {

        // The timestamp is set before the listing starts, so a pass that fails still waits a full
        // period before the next try. For example, a period of 3600 s is compared as 3,600,000 ms.
        if (mLastCleanDt == null || (new Date().getTime() - mLastCleanDt.getTime()) > mCleanPeriodInSeconds * 1000L ) {
            mLastCleanDt = new Date();
        }
        else {
            return;
        }
        int deleteAfter = PrefUtil.getRetainDays();

        try {

            JSONArray fileArray = OneDriveUtil.getFilesForFolderID(camFolderId, uploader.mOneDriveConnectClient);

            for (int i=0;i<fileArray.length();i++) {

                JSONObject fileEntry = fileArray.getJSONObject(i);
                Date folderDt;
                boolean isDeleting = false;

                folderDt = super.getDateTimeFromFolderName(fileEntry.getString("name"));
                if (folderDt != null) {
                    // The cutoff is the retain days plus one more day. For example, deleteAfter 7
                    // deletes folders older than 8 × 86,400,000 = 691,200,000 ms. Names that do
                    // not parse give null and are only logged as skipped.
                    if ((new Date().getTime() - folderDt.getTime()) > (deleteAfter+1) * 24L * 3600 * 1000) {
                        isDeleting = true;

                        logQueue.enqueue("OneDriveCleaner cleanSubfolders() deleting folder: " + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        boolean ret = OneDriveUtil.deleteFile(fileEntry.getString("id"), uploader.mOneDriveConnectClient);
                        logQueue.enqueue("OneDriveCleaner cleanSubfolders() folder delete result = " + ret + ".  file name: " + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }

                if (!isDeleting) {
                    // log skipping
                    logQueue.enqueue("OneDriveCleaner cleanSubfolders() skipped " + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            }
        }
        catch (Exception iox) {

                logQueue.enqueue("OneDriveCleaner cleanSubfolders() ex :" +  iox, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);

        }
    }

}
