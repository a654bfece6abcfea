package com.calretra.CalretraLib.network;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drive v2 calls of GoogleDriveUploader, GoogleDriveCleaner and QuotaView. Each answers a
 * GoogleDriveResult: on success mObj holds the answer, on failure the error text.
 */
public class GoogleDriveUtil {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    public static class GoogleDriveResult {
        public boolean mSuccess;
        public Object mObj;

        public GoogleDriveResult(boolean success, Object obj) {
            mSuccess = success;
            mObj = obj;
        }
    }

    private static GoogleDriveResult failed(Exception ex) {
        return new GoogleDriveResult(false, "" + ex.getMessage());
    }

    /** mObj: the ID of the child named title (a folder or else a file), null when there is none. */
    public static GoogleDriveResult getChildID(String parentId, String title, boolean isFolder, Drive drive) {
        try {
            String q = "title = '" + title.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType "
                    + (isFolder ? "=" : "!=") + " '" + FOLDER_MIME_TYPE + "' and trashed = false";
            List<ChildReference> items = drive.children().list(parentId).setQ(q).execute().getItems();
            return new GoogleDriveResult(true, items == null || items.isEmpty() ? null : items.get(0).getId());
        } catch (Exception ex) {
            return failed(ex);
        }
    }

    /** mObj: the ID of the new folder. */
    public static GoogleDriveResult createSubFolder(String parentId, String name, Drive drive) {
        try {
            File body = new File().setTitle(name).setMimeType(FOLDER_MIME_TYPE)
                    .setParents(Arrays.asList(new ParentReference().setId(parentId)));
            return new GoogleDriveResult(true, drive.files().insert(body).execute().getId());
        } catch (Exception ex) {
            return failed(ex);
        }
    }

    /** mObj: the File (metadata). */
    public static GoogleDriveResult getFileMeta(String fileId, Drive drive) {
        try {
            return new GoogleDriveResult(true, drive.files().get(fileId).execute());
        } catch (Exception ex) {
            return failed(ex);
        }
    }

    /** mObj: List<String> of the IDs of the folder's children that are not trashed. */
    public static GoogleDriveResult getFilesForFolderID(String folderId, Drive drive) {
        try {
            List<String> ids = new ArrayList<String>();
            Drive.Children.List request = drive.children().list(folderId).setQ("trashed = false");
            do {
                ChildList list = request.execute();
                if (list.getItems() != null) {
                    for (ChildReference child : list.getItems()) ids.add(child.getId());
                }
                request.setPageToken(list.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            return new GoogleDriveResult(true, ids);
        } catch (Exception ex) {
            return failed(ex);
        }
    }

    /** Deletes the file or folder (with its content) for good; mObj is null. */
    public static GoogleDriveResult deleteFile(String fileId, Drive drive) {
        try {
            drive.files().delete(fileId).execute();
            return new GoogleDriveResult(true, null);
        } catch (Exception ex) {
            return failed(ex);
        }
    }

    /** mObj: the About of the account (quota). */
    public static GoogleDriveResult getAccountInfo(Drive drive) {
        try {
            return new GoogleDriveResult(true, drive.about().get().execute());
        } catch (Exception ex) {
            return failed(ex);
        }
    }
}
