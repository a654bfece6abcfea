/*
 * Uploads one recorded clip to Dropbox under a camera/day/latest folder tree, then reports the
 * result to the callback registered for that queue item. Each call first makes sure the camera
 * folder exists and lets the cleaner prune old day folders. It then creates today's folder and its
 * latest subfolder, and moves older clips out of latest so only the newest four stay. Finally it
 * streams the file into latest. Folder IDs here are plain Dropbox paths built by joining strings,
 * and every step shares the one API session held by the uploader.
 */
package com.calretra.dvrwebcam.uploader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.calretra.CalretraLib.network.DropboxUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DropboxUploader extends AbsUploader {
    protected static String TAG = "DropboxUploader";
    /**
     * Public so the cleaner can use the same authenticated session when it lists and deletes
     * folders.
     */
    public DropboxAPI<AndroidAuthSession> mDropboxApi;
    protected DropboxCleaner mDropboxCleaner = null;

    public DropboxUploader(DropboxAPI<AndroidAuthSession> dropboxApi) {
        mDropboxApi = dropboxApi;
        // There is one cleaner per uploader, so its run throttle is shared by every file this
        // uploader processes.
        mDropboxCleaner = new DropboxCleaner();
    }

    public DropboxAPI.Account getAccountInfo() {
        return DropboxUtil.getAccountInfo(mDropboxApi);
    }

    /**
     * Runs the whole chain for one item. retCode turns true only when putFile returns an entry. A
     * null folder path at any step skips the later steps and leaves retCode false.
     */
    @Override
    protected void processingSingleFile(QueueInfo info) {
        boolean retCode = false;

        long startDt = System.currentTimeMillis();
        boolean isRetrying = false;
        LogQueue logQueue = info.mLogQueue;
        while (true) {
            try {
                // With an empty parent, the folder helper turns this into the root path "/cam_"
                // plus the camera name.
                String cameraFolderName = "cam_" + info.mCameraName;
                if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 0.5: file header =   " + cameraFolderName, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

                // create cameraName folder at the root
                String cameraFolderID = doGetOrCreateFolder("", cameraFolderName, logQueue);
                if (cameraFolderID != null) {
                    // Called for every file, but the cleaner returns at once until its clean
                    // period has passed.
                    mDropboxCleaner.cleanSubfolders(this, cameraFolderID, logQueue);

                    // create yyyymmdd folder under cameraName
                    if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 1:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    // The day folder follows the device's current date, not info.mCreateDt. A clip
                    // recorded before midnight and uploaded after it lands in the next day's
                    // folder.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date now = new Date();
                    String yyyymmddFolderName = sdf.format(now);
                    String yyyymmddFolderID = doGetOrCreateFolder(cameraFolderID, yyyymmddFolderName, logQueue);
                    if (yyyymmddFolderID != null) {

                        // create latest folder under yyyymmdd
                        if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 2:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        String latestFolderID = doGetOrCreateFolder(yyyymmddFolderID, "latest", logQueue);
                        if (latestFolderID != null) {

                            // check number of files in the latest folder; only the newest 4 stay, the rest are moved/deleted
                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 3:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            // A null listing skips the pruning step and goes straight to the
                            // upload.
                            List<DropboxAPI.Entry> fileList = DropboxUtil.getFilesForFolderID(mDropboxApi, latestFolderID, logQueue);
                            // This first test counts every entry, including folders and non-clips,
                            // and only serves to skip the work for small folders. The real count
                            // is taken again after filtering.
                            if (fileList != null && fileList.size() >= 5) {
                                ArrayList<FileEntryWithDate> fileEntryList = new ArrayList<>();
                                for (int i = 0; i < fileList.size(); i++) {
                                    DropboxAPI.Entry fileMetaData = fileList.get(i);
                                    if ( fileMetaData.isDir || fileMetaData.isDeleted ) continue;
                                    String extentionStr = getFileExtension(fileMetaData.fileName());
                                    if (extentionStr.compareTo(".mp4") != 0) {
                                        // process only .mp4 files
                                        continue;
                                    }
                                    // A clip whose name yields no date is logged and left in
                                    // latest. It is never sorted, moved or counted.
                                    FileEntryWithDate fileEntry = FileEntryWithDate.createWithDropboxMetadata(fileMetaData);
                                    if (fileEntry == null) {
                                        if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 3: Unable to parse file date" + fileMetaData.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                                    } else {
                                        try {
                                            fileEntryList.add(fileEntry);
                                        } catch (Exception exFile) {
                                        }
                                    }
                                }
                                // Example: seven dated .mp4 files sort newest first. Indexes 4 to
                                // 6, the three oldest, are moved, which leaves four so that the
                                // coming upload makes five.
                                if (fileEntryList.size() >= 5) {
                                    // sort the fileList by date, newest first
                                    Collections.sort(fileEntryList, new Comparator<FileEntryWithDate>() {
                                        @Override
                                        public int compare(FileEntryWithDate a, FileEntryWithDate b) {
                                            // Comparing b to a gives descending order, newest
                                            // first.
                                            return b.mDt.compareTo(a.mDt);
                                        }
                                    });
                                    // move/delete files from index 4 on to yyyymmdd
                                    for (int i = 4; i < fileEntryList.size(); i++) {
                                        FileEntryWithDate fileEntry = fileEntryList.get(i);
                                        DropboxAPI.Entry fileMetaData = (DropboxAPI.Entry) fileEntry.mFileEntry;
                                        if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 3: moving file: " + fileMetaData.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

                                        // Moved clips keep their name and go into the day folder
                                        // directly above latest.
                                        String dstFilePath = yyyymmddFolderID + "/" + fileMetaData.fileName();
                                        boolean moveRetCode = DropboxUtil.moveFileToFolder(mDropboxApi, fileMetaData.path, dstFilePath, logQueue);
                                        if (moveRetCode == false) {
                                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 3: unable to move file: " + fileMetaData.fileName(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                                            // If the move fails, the clip is deleted instead, so
                                            // it leaves latest either way unless the delete fails
                                            // too. The delete result is not checked.
                                            DropboxUtil.deleteFile(mDropboxApi, fileMetaData.path, logQueue);
                                        }
                                    }
                                }
                            }

                            // upload file to latest folder
                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile:  Step 4:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            String dateTimeStr = getDateTimeString(info.mCreateDt);
                            // The score is scaled and truncated: 0.856 gives 85. The extension is
                            // appended with no separator, and it is compared elsewhere as ".mp4",
                            // dot included.
                            String outputFileName = String.format("%s_%s_%d%s", "DVRWebcam", dateTimeStr, (int)(info.mMotionScore*100.0), getFileExtension(info.mFilePath));

                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile for file " + info.mFilePath + ", target file name " + outputFileName , LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);

                            File file = new File(info.mFilePath);
                            FileInputStream inputStream = new FileInputStream(file);
                            DropboxAPI.Entry response;
                            // The finally block closes the local file even when putFile throws,
                            // before the exception reaches the catch blocks below.
                            try {
                                // A null parent revision is passed. The listener only logs each
                                // progress report with its byte counts.
                                response = mDropboxApi.putFile(latestFolderID + "/" + outputFileName, inputStream,
                                    file.length(), null, new ProgressListener() {
                                        @Override
                                        public void onProgress(long bytes, long total) {
                                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile for file " + info.mFilePath + " progress: " + bytes + "/" + total, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                                        }
                                    });
                            } finally {
                                inputStream.close();
                            }
                            if (response != null) {
                                retCode = true;
                            } else {
                                retCode = false;
                            }
                            if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile for file " + info.mFilePath + " result: " + retCode, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        }
                    }
                }
                // Every pass through the try that does not throw leaves the loop here, whether or
                // not a folder step failed.
                break;  // [retCode] indicates the success status of this processing step
            } catch ( DropboxException dropboxEx) {
                if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile DropboxException: " + dropboxEx.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                if ( isRetrying==false ) {
                    isRetrying = true;
                    boolean ret = false;
                    if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile Reconnect ret: " + ret, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    if (ret) {
                        // let the while() loop retry again
                    }
                    else {
                        break;   // failed, abort
                    }
                } else {
                    break;   // failed, abort
                }
            } catch (Exception ex) {
                if (logQueue != null) logQueue.enqueue("DropboxUploader processingSingleFile ex: " + ex.getMessage() + "\n" + ex.getStackTrace(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                break;
            }
        }

        // The callback is removed and the file released before it is notified, so that it can
        // queue the file again. A key mapped to null stays in the dictionary.
        if (mDelDictionary.containsKey(info)) {
            AbsUploader.Callback callback = mDelDictionary.get(info);
            if  (callback != null ) {
                mDelDictionary.remove(info);
                mCurProcessingFileInfo = null;
                // Elapsed time is reported in whole seconds by integer division, so 2,500 ms
                // reports 2. If the item has no entry, or a null one, no callback runs and
                // mCurProcessingFileInfo keeps its value.
                callback.processDoneNotificationDelegate(info, retCode, (System.currentTimeMillis() - startDt) / 1000);
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////
    private String doGetOrCreateFolder(String parentFolderID, String subFolderName, LogQueue logQueue) {
        // Returns parent + "/" + name whether the entry already existed or was just created, and
        // null only when creation fails. Any existing entry with that name, file or folder, counts
        // as present, so nothing is created and its path is still returned.
        String ret = null;
        ret = parentFolderID + "/" + subFolderName;
        if (!DropboxUtil.fileExistsInFolder(mDropboxApi, parentFolderID, subFolderName, logQueue)) {
            // the 'subFolderName' is neither a folder nor a file
            boolean retCode = DropboxUtil.createSubFolder(mDropboxApi, parentFolderID, subFolderName, logQueue);
            if (!retCode) {
                if (logQueue != null) logQueue.enqueue("MyDropboxUploader doGetOrCreateFolder unable to create app folder.", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                ret = null;
            }
        }
        return ret;
    }

}
