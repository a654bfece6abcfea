/*
 * Uploads one queued recording to OneDrive into a folder tree of the form app folder, then "cam_"
 * plus the camera name, then a yyyyMMdd folder for the current day, then a "latest" folder inside
 * it. processingSingleFile resolves each level with doGetOrCreateFolder and caches the folder IDs
 * per camera in the maps, so later files skip the lookups. It clears the day and latest caches
 * when the local date has changed since that camera's last upload. Before uploading, it runs the
 * cleaner on the camera folder and moves all but the four newest files out of "latest" into the
 * day folder. After the upload it notifies the callback registered for the item, passing the
 * success flag and the elapsed seconds.
 */
package com.calretra.dvrwebcam.uploader;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.OverwriteOption;
import com.calretra.CalretraLib.network.OneDriveUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveUploader extends AbsUploader {

    protected static String TAG = "OneDriveUploader";

    // caller will set and passed in to the loader class
    public LiveAuthClient mOneDriveAuthClient = null;
    public LiveConnectClient mOneDriveConnectClient = null;

    protected OneDriveCleaner mOneDriveCleaner = null;

    /**
     * Cached ID of the root folder. While it is null, the next file looks the folder up or creates
     * it.
     */
    protected String mAppFolderID = null;
    /**
     * The folder caches are keyed by the "cam_" folder name, not the raw camera name. The day and
     * latest entries are dropped when the date changes.
     */
    protected Map<String, String> mDictCameraNameToCameraFolderID = new HashMap<>();
    protected Map<String, String> mDictCameraNameToYyyymmddFolderID = new HashMap<>();
    protected Map<String, String> mDictCameraNameToLatestFolderID = new HashMap<>();

    // keep last upload time so another folder be created at day change
    protected Map<String, Date> mDictCameraNameToLastUploadDt = new HashMap<>();

    /**
     * Name of the root folder. It is looked up and created with a null parent ID.
     */
    protected String mFileHeader = "OneDrive DVR";

    /**
     * Each uploader owns its own cleaner, so the cleaner's throttle applies per uploader instance.
     */
    public OneDriveUploader(LiveConnectClient connectClient, LiveAuthClient authClient) {
        mOneDriveConnectClient = connectClient;
        mOneDriveAuthClient = authClient;
        mOneDriveCleaner = new OneDriveCleaner();
    }

    public OneDriveUtil.OneDriveResult getQuotaInfo() {
        return OneDriveUtil.getQuotaInfo(mOneDriveConnectClient);
    }

    /**
     * Runs the whole pipeline for one QueueInfo. ok becomes true only after the upload and
     * getResult finish without throwing, so any earlier break or exception reports failure. Every
     * exception is caught inside, so the callback block below is always reached.
     */
    @Override
    protected void processingSingleFile(QueueInfo info) {

        boolean ok = false;
        // Start time used to compute the elapsed seconds reported to the callback.
        long startDt = System.currentTimeMillis();


        // The log queue may be null, so every log call below checks it first.
        LogQueue logQueue = info.mLogQueue;

        // leaving this block early still runs the callback below
        process:
        try {
            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile: Step 0: file header =  " + mFileHeader, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }

            // The root folder is resolved once per uploader. A failure leaves the ID null, so the
            // next file tries again.
            if (mAppFolderID == null) {

                mAppFolderID = doGetOrCreateFolder(null, mFileHeader, logQueue);
                if (mAppFolderID == null) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile: mAppFolderID not found!", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    }
                    break process;
                }
            }

            String cameraFolderID;
            // For example, camera "front" gives "cam_front". This string is the key for all four
            // per-camera maps.
            String cameraFolderName = "cam_" + info.mCameraName;

            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 0.5: file header =   " + cameraFolderName, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }

            if (!mDictCameraNameToCameraFolderID.containsKey(cameraFolderName)) {
                cameraFolderID = doGetOrCreateFolder(mAppFolderID, cameraFolderName, logQueue);
                if (cameraFolderID == null) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile: cameraFolder not found!", LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    }
                    break process;
                }
                try {
                    mDictCameraNameToCameraFolderID.put(cameraFolderName, cameraFolderID);
                }
                catch (Exception ex) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 0.5: mDictCameraNameToCameraFolderID put ex: " + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }
            }
            else {
                cameraFolderID = mDictCameraNameToCameraFolderID.get(cameraFolderName);
            }

            // Called for every file, but the cleaner's own period check limits how often a real
            // pass runs.
            mOneDriveCleaner.cleanSubfolders(this, cameraFolderID, logQueue);

            Date lastUploadDt = null;
            if (mDictCameraNameToLastUploadDt.containsKey(cameraFolderName)) {
                lastUploadDt = mDictCameraNameToLastUploadDt.get(cameraFolderName);
            }
            // A different local date (yyyyMMdd) drops the cached date and latest folder IDs, so
            // today's folders are resolved again below.
            SimpleDateFormat daySdf = new SimpleDateFormat("yyyyMMdd");
            // A first upload for the camera (no stored date) also clears the caches. An upload
            // just before midnight followed by one just after gives different strings, so folders
            // for the new day are resolved.
            if (lastUploadDt == null || !daySdf.format(new Date()).equals(daySdf.format(lastUploadDt))) {
                // remove the two entries so new folders are created for up coming upload
                if (mDictCameraNameToYyyymmddFolderID.containsKey(cameraFolderName)) {
                    mDictCameraNameToYyyymmddFolderID.remove(cameraFolderName);
                }
                if (mDictCameraNameToLatestFolderID.containsKey(cameraFolderName)) {
                    mDictCameraNameToLatestFolderID.remove(cameraFolderName);
                }
            }

            try {
                // Recorded before the folders are resolved, so a later failure still counts as
                // that day's last upload for the date check.
                mDictCameraNameToLastUploadDt.put(cameraFolderName, new Date());
            }
            catch (Exception ex) {
                if (logQueue != null) {
                    logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 1 mDictCameraNameToLastUploadDt put ex: " + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            }

            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 1:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }

            String yyyymmddFolderID;
            if (!mDictCameraNameToYyyymmddFolderID.containsKey(cameraFolderName)) {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // The day folder takes its name from the current time, not from info.mCreateDt. A
                // recording made before midnight but processed after it lands in the new day's
                // folder.
                String yyyymmddFolderName = sdf.format(now);

                yyyymmddFolderID = doGetOrCreateFolder(cameraFolderID, yyyymmddFolderName, logQueue);
                if (yyyymmddFolderID == null) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 1 doGetOrCreateFolder failed: " + yyyymmddFolderName, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    }
                    break process;
                }

                try {
                    mDictCameraNameToYyyymmddFolderID.put(cameraFolderName, yyyymmddFolderID);
                }
                catch (Exception ex) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 1 mDictCameraNameToYyyymmddFolderID put ex: " + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }
            }
            else {
                yyyymmddFolderID = mDictCameraNameToYyyymmddFolderID.get(cameraFolderName);
            }
            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 2:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            String latestFolderID;
            if (!mDictCameraNameToLatestFolderID.containsKey(cameraFolderName)) {
                String latestFolderName = "latest";
                // "latest" sits inside the day folder, so each day gets its own latest folder.
                latestFolderID = doGetOrCreateFolder(yyyymmddFolderID, latestFolderName, logQueue);
                if (latestFolderID == null) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 2 doGetOrCreateFolder failed: " + latestFolderName, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    }
                    break process;
                }

                try {
                    mDictCameraNameToLatestFolderID.put(cameraFolderName, latestFolderID);
                }
                catch (Exception ex) {
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 1 mDictCameraNameToLatestFolderID put ex: " + ex, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }
            }
            else {
                latestFolderID = mDictCameraNameToLatestFolderID.get(cameraFolderName);
            }

            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 3:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }

            // keep only the newest files in the latest folder and move the rest into the date folder
            JSONArray fileArray = OneDriveUtil.getFilesForFolderID(latestFolderID, mOneDriveConnectClient);

            // A null listing skips the rotation. The five-file threshold is checked on the raw
            // entries here and again after filtering, because folders and names that cannot be
            // parsed are left out.
            if (fileArray != null && fileArray.length() >= 5) {
                // at least 5 files.  sort and do the move
                ArrayList<FileEntryWithDate> fileEntryList = new ArrayList<>();

                for (int i=0;i<fileArray.length();i++) {

                    JSONObject fileEntry = fileArray.getJSONObject(i);
                    String fileType = fileEntry.getString("type");

                    // Only entries typed "video" or "file" count. Entries whose date cannot be
                    // parsed are logged and left where they are.
                    if (fileType.compareTo("video") == 0 || fileType.compareTo("file") == 0) {
                        FileEntryWithDate fileInfo = FileEntryWithDate.createWithOneDriveFileEntry(fileEntry);
                        if (fileInfo == null) {
                            if (logQueue != null) {
                                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 3: Unable to parse file date"  + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                            }
                        }
                        else {
                            fileEntryList.add(fileInfo);
                        }
                    }
                }

                if (fileEntryList.size() >= 5) {

                    // sort newest first
                    Collections.sort(fileEntryList, new Comparator<FileEntryWithDate>() {
                        public int compare(FileEntryWithDate a, FileEntryWithDate b) {
                            return b.mDt.compareTo(a.mDt);
                        }
                    });

                    // Starting at index 4 keeps the four newest files. For example, 7 parsed files
                    // move indexes 4, 5 and 6 to the day folder, and the upload below makes five
                    // again.
                    for (int i = 4; i < fileEntryList.size(); i++) {

                        JSONObject fileEntry = (JSONObject) (fileEntryList.get(i).mFileEntry);
                        if (logQueue != null) {
                            logQueue.enqueue("OneDriveUploader processingSingleFile:  Step 3: moving file: " + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                        }
                        boolean retCode = OneDriveUtil.moveFileToFolder(fileEntry.getString("id"), yyyymmddFolderID, mOneDriveConnectClient);

                        // A failed move falls back to deleting the file, so "latest" does not keep
                        // growing. The result of the delete is not checked.
                        if (!retCode) {
                            if (logQueue != null) {
                                logQueue.enqueue("OneDriveUploader processingSingleFile:  Step 3: unable to move file: " + fileEntry.getString("name"), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                            }
                            // delete
                            OneDriveUtil.deleteFile(fileEntry.getString("id"), mOneDriveConnectClient);
                        }
                    }
                }
            }
            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile:  Step 4:  ", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
            // The number is the motion score times 100, truncated, so 0.875 gives 87.
            String tgtFileName = String.format("%s_%s_%d%s", "DVRWebcam", getDateTimeString(info.mCreateDt), (int) (info.mMotionScore * 100.0), getFileExtension(info.mFilePath));


            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile for file " + info.mFilePath + ", target file name " + tgtFileName, LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }

            try {
                // Overwrite replaces a file with the same name in "latest". ok is set only if both
                // upload and getResult return without throwing.
                LiveOperation upload = mOneDriveConnectClient.upload(latestFolderID, tgtFileName, new File(info.mFilePath), OverwriteOption.Overwrite);
                upload.getResult();
                ok = true;
            } catch (LiveOperationException e) {
                if (logQueue != null) {
                    logQueue.enqueue("OneDriveUploader ProcessingSingleFile upload LiveOperationException " + e, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }

            } catch (Exception e) {
                if (logQueue != null) {
                    logQueue.enqueue("OneDriveUploader ProcessingSingleFile upload exceptio n" + e, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
            }
        }
        catch (Exception ex) {
            if (logQueue != null) {
                logQueue.enqueue("OneDriveUploader ProcessingSingleFile general exception: " + ex + " " + ex.getStackTrace(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
            }
        }


        // callback
        AbsUploader.Callback fn;
        // The callback fires only if one is registered for this info. It is removed, and the file
        // released, before it fires, so it fires once and can queue the file again. Elapsed time
        // is in whole seconds.
        if (mDelDictionary.containsKey(info)) {
            fn = mDelDictionary.get(info);
            if (fn != null) {
                mDelDictionary.remove(info);
                mCurProcessingFileInfo = null;
                fn.processDoneNotificationDelegate(info, ok, (System.currentTimeMillis() - startDt) / 1000);
            }
        }
    }


    /**
     * Looks the folder up by name under the parent. If that fails, it creates the folder with the
     * description "DVR Recordings" and looks it up again to get the ID. It returns null when the
     * create or the second lookup fails, and callers treat null as a reason to stop processing the
     * file.
     */
    private String doGetOrCreateFolder(String parentFolderID, String folderName, LogQueue logQueue) {

        String folderID;
        OneDriveUtil.OneDriveResult fileIDResponse = OneDriveUtil.getFolderIDForFolderName(parentFolderID, folderName, mOneDriveConnectClient);

        if (fileIDResponse != null && fileIDResponse.mSuccess) {
            folderID = (String) fileIDResponse.mObj;
        }
        else {
            // create folder
            fileIDResponse = OneDriveUtil.createSubFolder(parentFolderID, folderName, "DVR Recordings", mOneDriveConnectClient);
            if (fileIDResponse != null && fileIDResponse.mSuccess) {

                // get result
                fileIDResponse = OneDriveUtil.getFolderIDForFolderName(parentFolderID, folderName, mOneDriveConnectClient);
                if (fileIDResponse != null && fileIDResponse.mSuccess) {
                    folderID = (String) fileIDResponse.mObj;
                } else {
                    // This value only feeds the log message below; the method still returns null.
                    folderID = "";
                    if (fileIDResponse != null) {
                        folderID = (String) fileIDResponse.mObj;
                    }
                    if (logQueue != null) {
                        logQueue.enqueue("OneDriveUploader doGetOrCreateFolder get app folder.  Folder id = " + folderID, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                    }
                    return null;
                }

            } else {
                if (logQueue != null) {
                    logQueue.enqueue("OneDriveUploader doGetOrCreateFolder unable to create app folder." + (fileIDResponse != null ? (String) fileIDResponse.mObj: ""), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
                }
                return null;
            }
        }

        return folderID;
    }

}
