/*
 * Deletes dated day folders from a Dropbox camera folder once they are older than the retention
 * setting, and does so at most once per clean period. The uploader passes itself, so the cleaner
 * reuses its API session, and passes the camera folder path it built. The throttle timestamp is
 * inherited cleaner state, so each cleaner instance keeps its own schedule.
 */
package com.calretra.dvrwebcam.uploader;

import com.dropbox.client2.DropboxAPI;
import com.calretra.CalretraLib.network.DropboxUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.dvrwebcam.util.PrefUtil;

import java.util.Date;
import java.util.List;

public class DropboxCleaner extends AbsCleaner {
    public void cleanSubfolders(DropboxUploader uploader, String camFolderId, LogQueue logQueue) {
        // The timestamp is set before any work, so a pass that throws still waits a full period.
        // Example: with a period of 3600 s, a call made 30 minutes after the last pass returns at
        // once.
        if ( mLastCleanDt == null || (new Date().getTime() - mLastCleanDt.getTime()) > (mCleanPeriodInSeconds *1000L) ) {
            mLastCleanDt = new Date();
            logQueue.enqueue("DropboxCleaner start cleaning for folder ID " + camFolderId, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
        } else {
            // no-op.
            return;
        }

        final int retainDays =  PrefUtil.getRetainDays();

        try {
            List<DropboxAPI.Entry> fileMetaList = DropboxUtil.getFilesForFolderID(uploader.mDropboxApi, camFolderId, logQueue);
            for (DropboxAPI.Entry fileMeta : fileMetaList) {
                boolean isDeleting = false;
                if (!fileMeta.isDeleted && fileMeta.isDir) {
                    Date folderDt = getDateTimeFromFolderName(fileMeta.fileName());
                    // The cutoff is retainDays plus one whole day. With retainDays 3, a folder is
                    // deleted once its parsed date is more than 96 hours (345,600,000 ms) old.
                    if (folderDt != null && (new Date().getTime() - folderDt.getTime()) > ((retainDays + 1) * 24 * 3600 * 1000L)) {
                        isDeleting = true;
                        logQueue.enqueue("DropboxCleaner cleanSubfolders() deleting folder: " + fileMeta.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        boolean retCode = DropboxUtil.deleteFile(uploader.mDropboxApi, fileMeta.path, logQueue);
                        if (retCode) {
                            logQueue.enqueue("DropboxCleaner cleanSubfolders() folder deleted: " + fileMeta.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        } else {
                            logQueue.enqueue("DropboxCleaner cleanSubfolders() folder delete failed: " + fileMeta.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                        }
                    }
                }
                // Files, deleted entries, folders whose name gives no date and folders still
                // inside the window all land here.
                if (!isDeleting) logQueue.enqueue("DropboxCleaner cleanSubfolders() skipped " + fileMeta.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
        } catch (Exception ex) {
            logQueue.enqueue("DropboxCleaner cleanSubfolders() ex :" + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
        }
    }

}
