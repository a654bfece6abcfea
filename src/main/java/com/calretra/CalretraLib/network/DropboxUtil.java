/*
 * Wraps the Dropbox API calls used to list, test, create, move and delete entries and to read
 * account info. Folders are path strings, and a child's path is built as folderPath + "/" + name.
 * Each call catches DropboxException and returns null or false instead. Most calls also write the
 * exception message to the given LogQueue as an error, and a null queue simply skips that logging.
 * The caller owns the authenticated DropboxAPI session and passes it in on every call, so no state
 * is kept here.
 */
package com.calretra.CalretraLib.network;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem;

import java.util.List;

/**
 * Dropbox calls of the uploader, cleaner and quota view. Folders are named by their paths
 * ("" is the root); failures are logged and answered with null or false.
 */
public class DropboxUtil {

    public static DropboxAPI.Account getAccountInfo(DropboxAPI<AndroidAuthSession> api) {
        try {
            return api.accountInfo();
        } catch (DropboxException ex) {
            return null;
        }
    }

    public static List<DropboxAPI.Entry> getFilesForFolderID(DropboxAPI<AndroidAuthSession> api, String folderPath, LogQueue logQueue) {
        try {
            // Asks for the folder's listing (list = true) with no hash or revision and returns
            // only its contents entries. An error gives null, so callers must tell null apart from
            // an empty list.
            return api.metadata(folderPath, 0, null, true, null).contents;
        } catch (DropboxException ex) {
            log(logQueue, "DropboxUtil getFilesForFolderID " + folderPath + " ex: " + ex.getMessage());
            return null;
        }
    }

    public static boolean fileExistsInFolder(DropboxAPI<AndroidAuthSession> api, String folderPath, String name, LogQueue logQueue) {
        try {
            // Looks up only the single path folder/name. Any exception, including not found, reads
            // as false, and an entry that is still reported but marked deleted also gives false.
            return !api.metadata(folderPath + "/" + name, 1, null, false, null).isDeleted;
        } catch (DropboxException ex) {
            return false;
        }
    }

    public static boolean createSubFolder(DropboxAPI<AndroidAuthSession> api, String folderPath, String name, LogQueue logQueue) {
        try {
            // For the root, folderPath "" makes the new path "/name". A non-null metadata answer
            // counts as created.
            return api.createFolder(folderPath + "/" + name) != null;
        } catch (DropboxException ex) {
            log(logQueue, "DropboxUtil createSubFolder " + name + " ex: " + ex.getMessage());
            return false;
        }
    }

    public static boolean moveFileToFolder(DropboxAPI<AndroidAuthSession> api, String fromPath, String toPath, LogQueue logQueue) {
        try {
            // api.move takes the full new path, so toPath names the entry itself, e.g.
            // "/Cam1/img.jpg", not only its folder.
            return api.move(fromPath, toPath) != null;
        } catch (DropboxException ex) {
            log(logQueue, "DropboxUtil moveFileToFolder " + fromPath + " ex: " + ex.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(DropboxAPI<AndroidAuthSession> api, String path, LogQueue logQueue) {
        try {
            // delete returns nothing, so getting past this call without an exception is the only
            // sign of success.
            api.delete(path);
            return true;
        } catch (DropboxException ex) {
            log(logQueue, "DropboxUtil deleteFile " + path + " ex: " + ex.getMessage());
            return false;
        }
    }

    private static void log(LogQueue logQueue, String text) {
        // Failures are logged as error items; with a null queue the message is dropped.
        if (logQueue != null) logQueue.enqueue(text, LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
    }
}
