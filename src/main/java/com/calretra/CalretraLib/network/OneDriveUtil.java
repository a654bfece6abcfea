/*
 * Talks to OneDrive through a LiveConnectClient to read the quota, list a folder's files, find a
 * child folder by name, and create, move and delete items. Folder and file IDs are strings used
 * directly as request paths. The name lookup and folder creation replace a null parent ID with the
 * root path before calling. Lookups and creates return a OneDriveResult whose mObj holds the ID or
 * QuotaInfo on success, or an error message on failure. Listing returns the raw JSON array or
 * null, and move and delete return a boolean. getFolderIDForFolderName builds on
 * getFilesForFolderID, so a failed listing reaches it as null.
 */
package com.calretra.CalretraLib.network;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneDrive calls of the uploader, cleaner and quota view through the Live client. A null parent
 * folder ID is the OneDrive root. Results carry the ID or QuotaInfo in mObj, or the error text.
 */
public class OneDriveUtil {
    /**
     * Request path of the signed-in user's root folder; appending "/quota" or "/files" gives the
     * related paths.
     */
    private static final String ROOT = "me/skydrive";

    /**
     * mObj is a String (an ID or error text) or a QuotaInfo, depending on the call and mSuccess,
     * so callers cast it only after checking mSuccess.
     */
    public static class OneDriveResult {
        public boolean mSuccess;
        public Object mObj;

        public OneDriveResult(boolean success, Object obj) {
            mSuccess = success;
            mObj = obj;
        }
    }

    public static class QuotaInfo {
        public long mQuota;
        public long mAvailable;
    }

    public static OneDriveResult getQuotaInfo(LiveConnectClient client) {
        try {
            JSONObject result = client.get(ROOT + "/quota").getResult();
            QuotaInfo info = new QuotaInfo();
            // Both values are read with getLong, so a missing key throws JSONException and the
            // whole call reports failure.
            info.mQuota = result.getLong("quota");
            info.mAvailable = result.getLong("available");
            return new OneDriveResult(true, info);
        } catch (LiveOperationException | JSONException ex) {
            return new OneDriveResult(false, "Unable to get OneDrive quota: " + ex.getMessage());
        }
    }

    public static JSONArray getFilesForFolderID(String folderID, LiveConnectClient client) {
        try {
            // Returns the "data" array of the listing; any client or JSON error yields null rather
            // than an empty array.
            return client.get(folderID + "/files").getResult().getJSONArray("data");
        } catch (LiveOperationException | JSONException ex) {
            return null;
        }
    }

    public static OneDriveResult getFolderIDForFolderName(String parentFolderID, String folderName, LiveConnectClient client) {
        // A null parent stands for the root, so a root search lists me/skydrive/files.
        JSONArray files = getFilesForFolderID(parentFolderID == null ? ROOT : parentFolderID, client);
        // A null listing skips the loop and falls through to the not-found result, so a failed
        // request and an absent folder look the same.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject entry = files.optJSONObject(i);
            // Only entries of type "folder" whose name is exactly equal (case-sensitive) match.
            // The first match in listing order wins, so with duplicates the earliest is returned.
            if ("folder".equals(entry.optString("type")) && folderName.equals(entry.optString("name"))) {
                return new OneDriveResult(true, entry.optString("id"));
            }
        }
        return new OneDriveResult(false, "Folder not found: " + folderName);
    }

    public static OneDriveResult createSubFolder(String parentFolderID, String folderName, String description, LiveConnectClient client) {
        try {
            // Name and description go into a JSON body POSTed to the parent (or the root), and the
            // reply's "id" becomes mObj.
            JSONObject body = new JSONObject().put("name", folderName).put("description", description);
            JSONObject result = client.post(parentFolderID == null ? ROOT : parentFolderID, body).getResult();
            return new OneDriveResult(true, result.getString("id"));
        } catch (LiveOperationException | JSONException ex) {
            return new OneDriveResult(false, "Unable to create folder " + folderName + ": " + ex.getMessage());
        }
    }

    public static boolean moveFileToFolder(String fileID, String folderID, LiveConnectClient client) {
        try {
            // The second argument is the destination folder's ID. Any LiveOperationException
            // becomes false, with no message kept.
            client.move(fileID, folderID);
            return true;
        } catch (LiveOperationException ex) {
            return false;
        }
    }

    public static boolean deleteFile(String fileID, LiveConnectClient client) {
        try {
            client.delete(fileID);
            return true;
        } catch (LiveOperationException ex) {
            return false;
        }
    }
}
