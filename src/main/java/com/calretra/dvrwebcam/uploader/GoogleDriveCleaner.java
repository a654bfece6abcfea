/*
 * Deletes dated day folders under a Google Drive camera folder once they pass the retention
 * window, at most once per clean period. It uses the uploader's Drive client and folder listing.
 * It keeps the same throttle and cutoff as the Dropbox cleaner, but finds folders by MIME type and
 * deletes them by file ID.
 */
package com.calretra.dvrwebcam.uploader;

import com.google.api.services.drive.model.File;
import com.calretra.CalretraLib.network.GoogleDriveUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.util.Date;
import java.util.List;

public class GoogleDriveCleaner extends AbsCleaner {
    public void cleanSubfolders(GoogleDriveUploader uploader, String camFolderID, LogQueue logQueue) {
        if ( mLastCleanDt == null || (new Date().getTime() - mLastCleanDt.getTime()) > (mCleanPeriodInSeconds *1000L) ) {
            mLastCleanDt = new Date();
        } else {
            // no-op.
            return;
        }

        final int retainDays =  PrefUtil.getRetainDays();

        try {
            List<File> fileMetaList = uploader.getFileMetasForFolderID(camFolderID, logQueue);
            for (File  fileMeta : fileMetaList) {
                boolean isDeleting = false;
                // Only entries with the Drive folder MIME type are candidates. A null MIME type
                // throws, and the catch then ends the whole pass.
                if (  fileMeta.getMimeType().compareTo( "application/vnd.google-apps.folder" )==0 ) {
                    Date folderDt = getDateTimeFromFolderName(fileMeta.getTitle());
                    // Same cutoff as the Dropbox cleaner: with retainDays 3, folders dated more
                    // than four days back are deleted.
                    if (folderDt != null && (new Date().getTime() - folderDt.getTime()) > ((retainDays+1)*24 * 3600 * 1000L)) {
                        isDeleting = true;
                        logQueue.enqueue("GoogleDriveCleaner cleanSubfolders() deleting folder: " + fileMeta.getTitle(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

                        GoogleDriveUtil.GoogleDriveResult result = GoogleDriveUtil.deleteFile(fileMeta.getId(), uploader.mDrive);
                        // A failed or null result is only logged and the loop moves on. Success is
                        // not logged.
                        if (result == null || result.mSuccess == false) {
                            if ( logQueue != null ) logQueue.enqueue("GoogleDriveCleaner deleteFile  failed: " + (result != null ? (String)result.mObj : ""), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                        }
                    }
                }
                if ( !isDeleting ) logQueue.enqueue("GoogleDriveCleaner cleanSubfolders() skipped " + fileMeta.getTitle(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
        } catch ( Exception ex ) {
            logQueue.enqueue("GoogleDriveCleaner cleanSubfolders() ex :" + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
        }
    }

}
