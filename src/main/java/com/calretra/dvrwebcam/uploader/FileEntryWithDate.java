/*
 * Pairs a cloud file record with the date parsed from its name, so clip lists can be sorted by
 * recording time. Each factory returns null when the name carries no readable date.
 */
package com.calretra.dvrwebcam.uploader;

import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FileEntryWithDate {
    protected static String TAG = "FileEntryWithDate";

    /**
     * Holds the Dropbox entry or OneDrive JSON object exactly as given. Callers cast it back to
     * the type they passed in.
     */
    public Object mFileEntry;
    public Date mDt;

    public static FileEntryWithDate createWithOneDriveFileEntry(JSONObject fileEntry) {
        try {
            String fileName = fileEntry.getString("name");
            final Date dt = getDateTimeFromFileName(fileName);
            if (dt != null) {
                // An anonymous subclass with an instance initializer fills the fields, because the
                // class only has the default constructor.
                return new FileEntryWithDate() {
                    {
                        mFileEntry = fileEntry;
                        mDt = dt;
                    }
                };
            }
        } catch (Exception e) {
           // A missing "name" key throws here and also makes the method return null.
           Log.d(TAG, "createWithOneDriveFileEntry: " + e);
        }
        return null;
    }

    public static FileEntryWithDate createWithDropboxMetadata(final DropboxAPI.Entry fileEntry) {
        String fileName = fileEntry.fileName();
        final Date dt = getDateTimeFromFileName(fileName);
        if (dt != null) {
            return new FileEntryWithDate() {
                {
                    mFileEntry = fileEntry;
                    mDt = dt;
                }
            };
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////
    // HELPERS
    ///////////////////////////////////////////////////////////////////
    protected static Date getDateTimeFromFileName(String fileName) {
        // The second and third underscore-separated tokens must be 8 and 6 characters long, as in
        // NAME_yyyyMMdd_HHmmss_rest. Anything after them is ignored, and a parse failure is logged
        // and returns null.
        String[] splits = fileName.split("_");
        if (splits.length >= 3) {
            String yyyymmdd = splits[1];
            String hhmmss = splits[2];
            if (yyyymmdd.length() == 8 && hhmmss.length() == 6) {
                try {
                    SimpleDateFormat parserSDF = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    return parserSDF.parse(yyyymmdd + "_" + hhmmss);
                } catch (Exception e) {
                    Log.d(TAG, "getDateTimeFromFileName: " + e);
                }
            }
        }
        return null;
    }

}
