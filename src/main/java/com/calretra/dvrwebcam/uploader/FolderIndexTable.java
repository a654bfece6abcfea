/*
 * Pairs a Google Drive file with a list of folder index entries.
 */
package com.calretra.dvrwebcam.uploader;

import com.google.api.services.drive.model.File;

import java.util.List;

public class FolderIndexTable {
    public File mServerFile;
    public List<FolderIndex> mFolderIndexList;
}
