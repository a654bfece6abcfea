/*
 * Uploads recorded video files to Google Drive, one per call, into a folder tree of an app folder
 * under root, a "cam_" folder per camera and a yyyyMMdd folder per day. processingSingleFile
 * resolves each level with doGetOrCreateFolder and caches the resulting IDs in instance maps, so
 * later calls for the same camera and day skip the lookups. It then loads or creates a Folder.json
 * index in the day folder, uploads the video, adds an entry to the index and writes the index back
 * to Drive. On every path the callback registered in mDelDictionary receives the outcome and the
 * elapsed seconds.
 */
package com.calretra.dvrwebcam.uploader;

import static com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR;
import static com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType.LOGQUEUE_INFO;

import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.calretra.CalretraLib.network.GoogleDriveUtil;
import com.calretra.CalretraLib.network.GoogleDriveUtil.GoogleDriveResult;
import com.calretra.CalretraLib.network.OneDriveUtil;
import com.calretra.CalretraLib.utils.LogQueue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleDriveUploader extends AbsUploader {

	/**
	 * Drive client handed to every GoogleDriveUtil call and used directly for the insert, get and
	 * update requests.
	 */
	public Drive mDrive = null;
	protected GoogleDriveCleaner mGoogleDriveCleaner = null;
	
	/**
	 * Maps the camera folder title ("cam_" plus camera name) to its Drive folder ID; entries are
	 * added once per title and never removed here.
	 */
	protected Map<String, String> mDictCameraNameToCameraFolderID = new HashMap<String, String>();
	/**
	 * Keyed by camera folder title immediately followed by the yyyyMMdd string with no separator,
	 * so each camera gets a new entry every day.
	 */
	protected Map<String, String> mDictCameraNameToYyyymmddFolderID = new HashMap<String, String>() ;	
	/**
	 * Shares the keys of the day-folder map; an entry is put only when an existing Folder.json is
	 * read back, while a freshly created index table is used for the current call alone.
	 */
	protected Map<String, FolderIndexTable>mFolderIndexDict = new HashMap<String, FolderIndexTable>();
	
	/**
	 * Title of the top-level folder created under "root"; every camera folder is placed inside it.
	 */
	protected String mFileHeader = "DVR.Webcam";

	public GoogleDriveUploader(Drive drive) {
		mDrive = drive;
		mGoogleDriveCleaner = new GoogleDriveCleaner();
	}
	
	/**
	 * Resolved lazily on the first call; it stays null after a failed lookup, so the next call
	 * tries again.
	 */
	private String mAppFolderID = null;
	
	public OneDriveUtil.OneDriveResult getQuotaInfo(){
		return null;
	}

	@Override
	protected void processingSingleFile(final QueueInfo _fileInfo) {
		boolean overallStatus = false;		
		long startDt = System.currentTimeMillis();
		LogQueue logQueue = _fileInfo.mLogQueue;
		// Failures leave this block early so that the callback below is still notified.
		process:
		try {
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile: Step 0: file header =  " + mFileHeader, LOGQUEUE_INFO);
			
			// A null ID after this call aborts the whole file, because nothing below can be placed
			// without the app folder.
			if (mAppFolderID == null){			
				mAppFolderID = doGetOrCreateFolder("root", mFileHeader, logQueue);
				if (mAppFolderID == null){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile: mAppFolderID not found!", LOGQUEUE_ERROR);
					break process;
				}
			}
			
			String strCameraName =  "cam_" + _fileInfo.mCameraName;

			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile:  Step 0.5: file header =   " + strCameraName, LOGQUEUE_INFO);
			
			String cameraFolderID = null;
			
			// On a cache miss the folder is looked up or created on Drive; a failed put is only
			// logged, which means the next call simply repeats the lookup.
			if (!mDictCameraNameToCameraFolderID.containsKey(strCameraName)){
				
				cameraFolderID = doGetOrCreateFolder(mAppFolderID, strCameraName, logQueue);
				if (cameraFolderID == null){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile: cameraFolder not found!", LOGQUEUE_ERROR) ;
					break process;
					
				}
				
				try{
					mDictCameraNameToCameraFolderID.put(strCameraName, cameraFolderID);					
				}catch(Exception ex){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile:  Step 0.5: mDictCameraNameToCameraFolderID put ex: " + ex, LOGQUEUE_INFO);
				}
			}else{
				cameraFolderID = mDictCameraNameToCameraFolderID.get(strCameraName);
			}
			
			{
				// Runs on every file, after the camera folder is known and before today's folder
				// is resolved.
				mGoogleDriveCleaner.cleanSubfolders(this, cameraFolderID, logQueue);
			}

			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile:  Step 1:  ", LOGQUEUE_INFO) ;
			
			// The day folder comes from the current clock, not from mCreateDt, so a segment
			// recorded before midnight but uploaded after it lands in the next day's folder.
			Date now = new Date();
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String yyyymmddStr = dateFormat.format(now);
		    
			String keyName = strCameraName + yyyymmddStr;

			String yyyymmddFolderID = null;
			
			if (!mDictCameraNameToYyyymmddFolderID.containsKey(keyName)) {
				
				yyyymmddFolderID = doGetOrCreateFolder(cameraFolderID, yyyymmddStr, logQueue);				
				
				if (yyyymmddFolderID == null){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile:  Step 1 doGetOrCreateFolder failed: " + yyyymmddStr, LOGQUEUE_ERROR);

					break process;
				}
				
				try{
					mDictCameraNameToYyyymmddFolderID.put(keyName, yyyymmddFolderID);					
				}catch(Exception ex){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile:  Step 1 mDictCameraNameToYyyymmddFolderID put ex: " + ex, LOGQUEUE_INFO);
				}
			}else{
				yyyymmddFolderID = mDictCameraNameToYyyymmddFolderID.get(keyName);
			}
			
			FolderIndexTable folderIndexTable = null; 
			
			// With a cached table no Folder.json request is made; the in-memory list is treated as
			// the current server content.
			if (mFolderIndexDict.containsKey(keyName)) {
				folderIndexTable = mFolderIndexDict.get(keyName);
			} else {
				
				// A successful result whose mObj is null means the day folder has no Folder.json
				// yet.
				GoogleDriveResult result = GoogleDriveUtil.getChildID(yyyymmddFolderID, "Folder.json", false, mDrive);
				if (result == null || !result.mSuccess){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader getChildID failed." + (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);

					break process;
				}
				
				String jsonFileID = (String)result.mObj;
				
				List<FolderIndex> curFolderIndexList = null;
				
				if (jsonFileID != null){ // file exists
				
					byte[] jsonFileContent = readFile(jsonFileID, logQueue);
					
					if (jsonFileContent == null){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader readFile failed.", LOGQUEUE_ERROR);

						break process;
					}
					
					boolean parseStatus = false;
					try{
						InputStream inputStream = new ByteArrayInputStream(jsonFileContent);
						curFolderIndexList = FolderIndex.deserializeAll(inputStream);
						parseStatus = true;
					}catch(Exception ex){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader parse json failed."+ ex , LOGQUEUE_ERROR);
					}

					// When parsing succeeds, the file's metadata is fetched so that the later
					// update can reuse its ID and MIME type.
					if (parseStatus){
							
						result = GoogleDriveUtil.getFileMeta(jsonFileID, mDrive);
						if (result == null || !result.mSuccess){
							if (logQueue != null)
								logQueue.enqueue("GoogleDriveUploader getFileMeta failed."+ (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);
	
							break process;
						}
						
						File jsonFile = (File)result.mObj;
						final List<FolderIndex> indexList = curFolderIndexList; 

						folderIndexTable = new FolderIndexTable(){{mServerFile = jsonFile; mFolderIndexList = indexList;}};
						mFolderIndexDict.put(keyName, folderIndexTable);
						
					}else{
						// An unparseable index is deleted and replaced below by an empty one, so
						// its earlier entries are lost.
						GoogleDriveUtil.deleteFile(jsonFileID, mDrive);
						curFolderIndexList = null;		
					}						
				}		
				// Reached both when no index existed and after a corrupt one was deleted; an empty
				// list is serialized and uploaded as the new Folder.json.
				if (curFolderIndexList == null){
										
					
					curFolderIndexList = new ArrayList<FolderIndex>();
					
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					try{
						FolderIndex.serializeAll(curFolderIndexList, byteArrayOutputStream);
					}catch(Exception ex){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader serializeAll json failed."+ ex, LOGQUEUE_ERROR);
	
						break process;
					}
					
					String jsonFileTitle = "Folder.json";
					File body = new File();
					body.setTitle(jsonFileTitle) ;
					body.setDescription("") ;
					body.setMimeType("application/json");

					ParentReference pr = new ParentReference().setId(yyyymmddFolderID);
					body.setParents(Arrays.asList(pr));

					InputStreamContent mediaContent =
							new InputStreamContent(body.getMimeType(),
									new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
					File newFile = doUploadFile(body, mediaContent, logQueue);
					
					if (newFile == null){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader doUploadFile failed.", LOGQUEUE_ERROR);

						break process;
					}
					
					final List<FolderIndex> indexList = curFolderIndexList; 					
					folderIndexTable = new FolderIndexTable() {
						{ mServerFile = newFile; mFolderIndexList = indexList; }
					};
				}
			}

			// The motion score is scaled by 100 and truncated, e.g. 0.375 becomes 37, and the
			// extension string is appended directly after it by the format.
			String newFileName = String.format("%s_%s_%d%s", 
					"DVRWebcam", 
					this.getDateTimeString(_fileInfo.mCreateDt),
					(int)(_fileInfo.mMotionScore * 100),
					this.getFileExtension(_fileInfo.mFilePath));

			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile for file " + _fileInfo.mFilePath + ", target file name " + newFileName , LOGQUEUE_INFO) ;
			
			java.io.File uploadFileObj = new java.io.File(_fileInfo.mFilePath);
			
			File body = new File();
			body.setTitle(newFileName) ;
			body.setDescription("DVR.Webcam video") ;
			// The MIME type is video/mp4 whatever extension the local file has.
			body.setMimeType("video/mp4");

			ParentReference pr = new ParentReference().setId(yyyymmddFolderID);
			body.setParents(Arrays.asList(pr));

			// A missing local file makes FileInputStream throw here, which lands in the general
			// catch and reports failure.
			InputStreamContent mediaContent =
					new InputStreamContent(body.getMimeType(),
							new BufferedInputStream(new FileInputStream(uploadFileObj)));
			
			
			{				
				File newFile = doUploadFile(body, mediaContent, logQueue);
				// also closed when the insert failed before reading it
				mediaContent.getInputStream().close();
				
				if (newFile == null){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader doUploadFile failed.", LOGQUEUE_ERROR);
				}else{
				
					// PreviewImageUrl stays empty; the web content link comes from the metadata
					// returned by the insert.
					FolderIndex newFolderIndex = new FolderIndex(){{
						Title = newFile.getTitle();
						FileID = newFile.getId();
						Url = newFile.getWebContentLink();
						PreviewImageUrl = "";					
					}};
					
					// The entry is added to the in-memory list before the server copy is updated,
					// so if updateFile fails the local table already holds it.
					folderIndexTable.mFolderIndexList.add(newFolderIndex);
										
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					try{
						FolderIndex.serializeAll(folderIndexTable.mFolderIndexList, byteArrayOutputStream);
					}catch(Exception ex){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader serializeAll json failed."+ ex, LOGQUEUE_ERROR);

						break process;
					}

					// The stored server File is sent as the metadata body, and its MIME type is
					// reused for the new content.
					File newJsonFile = updateFile(folderIndexTable.mServerFile, 
							new InputStreamContent(folderIndexTable.mServerFile.getMimeType(), 
									new ByteArrayInputStream(byteArrayOutputStream.toByteArray())), logQueue);
					if (newJsonFile == null){
						if (logQueue != null)
							logQueue.enqueue("GoogleDriveUploader json updateFile failed.", LOGQUEUE_ERROR);
					}
					else 
						overallStatus = true;
				}
			}
			
		}catch(Exception e){
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader ProcessingSingleFile general exception: " + e + " " + e.getStackTrace(), LOGQUEUE_ERROR);

		}
		
		// The callback is notified on every path, success or failure. Its entry is removed and
		// the file released before that, so a retry can register the same QueueInfo again.
		if (mDelDictionary.containsKey(_fileInfo)){
			// With a null callback the entry stays in mDelDictionary and mCurProcessingFileInfo is
			// left unchanged.
			Callback callback = mDelDictionary.get(_fileInfo);
			if (callback != null){
				long endDt = System.currentTimeMillis();
				// Integer division gives whole seconds, e.g. 2,500 ms is reported as 2.
				long ts = (endDt - startDt) / 1000;
				mDelDictionary.remove(_fileInfo);
				mCurProcessingFileInfo = null;
				callback.processDoneNotificationDelegate(_fileInfo, overallStatus, ts);
			}
		}
	}
	
	
	/**
	 * Returns the ID of the named child folder, creating it when the lookup succeeds but finds
	 * nothing; a failure in either the lookup or the create is logged and yields null.
	 */
	private String doGetOrCreateFolder(
			String parentFolderId,
			String folderName,
			LogQueue logQueue
			){
		
		GoogleDriveResult result = GoogleDriveUtil.getChildID(parentFolderId, folderName, true, mDrive);
		String returnFolderIDs = null;
		
		if (result == null || !result.mSuccess){
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader doGetOrCreateFolder getChildID failed." + (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);
		}
		else{
			
			returnFolderIDs = (String)result.mObj;
		
			if (returnFolderIDs == null){
		
				result = GoogleDriveUtil.createSubFolder(parentFolderId, folderName, mDrive);			
				if (result == null || !result.mSuccess){
					if (logQueue != null)
						logQueue.enqueue("GoogleDriveUploader doGetOrCreateFolder createSubFolder failed." + (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);
				
				}else
					returnFolderIDs = (String)result.mObj;
			}
		}
		
		return returnFolderIDs;
	}
	

	/**
	 * Inserts a new Drive file with the given metadata and content and returns the server's
	 * metadata, or null on any exception; the content stream is left open for the caller to close.
	 */
	private com.google.api.services.drive.model.File doUploadFile(
			com.google.api.services.drive.model.File googleFile,
			InputStreamContent mediaContent,
			LogQueue logQueue
	) {

		com.google.api.services.drive.model.File uploadedFileMeta = null;
		try{
			
			Drive.Files.Insert insert = mDrive.files().insert(googleFile, mediaContent);
			insert.getMediaHttpUploader();
			uploadedFileMeta = insert.execute();

		}catch(Exception ex){
			uploadedFileMeta = null;
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader doUploadFile ex: " + ex.getMessage(), LOGQUEUE_ERROR);
		}
		
		return uploadedFileMeta;
	}
	
	
	/**
	 * Copies the input to the output in 1 KB chunks until read returns -1; neither stream is
	 * closed.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}
	
	
	/**
	 * Downloads the file's whole content into memory and returns it, or returns null after logging
	 * any exception.
	 */
	private byte[] readFile(String fileId, LogQueue logQueue) {
		
		try {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Drive.Files.Get get = mDrive.files().get(fileId) ;
			get.getMediaHttpDownloader();
			get.executeMediaAndDownloadTo(out);
			
			return out.toByteArray();
			
		} catch (Exception e) {
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader readFile ex: " + e.getMessage(), LOGQUEUE_ERROR);
			return null;
		}
	}
	
	/**
	 * Replaces both the content and the metadata of the file with the given ID, returning the new
	 * metadata or null on failure.
	 */
	private File updateFile(
			File file,
			InputStreamContent inputStream, LogQueue logQueue) {
		try {
			return mDrive.files().update(file.getId(), file, inputStream).execute();
		} catch (Exception e) {
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader updateFile ex: " + e.getMessage(), LOGQUEUE_ERROR);
			return null;
		}
	}

	/**
	 * Issues one metadata request per child ID; any failed request discards what was already
	 * collected and returns null, while an empty folder yields an empty list.
	 */
	public List<File> getFileMetasForFolderID(String folderID, LogQueue logQueue){
		List<File> retList = new ArrayList<File>();
		
		GoogleDriveResult result = GoogleDriveUtil.getFilesForFolderID(folderID, mDrive);
		if (result == null || !result.mSuccess) {
			if (logQueue != null)
				logQueue.enqueue("GoogleDriveUploader getFileMetasForFolderID  getFilesForFolderID failed: " + (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);
			return null;
		}
		
		List<String> fileIdList = (List<String>) result.mObj;
		for (String fileID : fileIdList) {
			
			result = GoogleDriveUtil.getFileMeta(fileID, mDrive);
			if (result == null || !result.mSuccess) {
				if (logQueue != null)
					logQueue.enqueue("GoogleDriveUploader getFileMetasForFolderID  getFileMeta failed: " + (result != null ? (String)result.mObj : ""), LOGQUEUE_ERROR);
				return null;
			}
			
			File fileMeta = (File) result.mObj;
			retList.add(fileMeta);
		}
		
		return retList;
	}	

	
}
