/*
 * Turns each finished recording segment into a QueueInfo and queues it on the activity's shared
 * uploader, registering itself as the callback. When the uploader reports back, a success adds the
 * file size to the transfer stats, warns the user if the upload was slow and deletes the local
 * file. A failure shows a message and requeues the same QueueInfo until mMaxRetryCount is reached,
 * after which the file is deleted anyway.
 */
package com.calretra.dvrwebcam.uploader;

import static com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR;
import static com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType.LOGQUEUE_INFO;

import android.util.Log;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.Constants;

public class MySegmentUploader extends AbsSegmentUploader implements AbsUploader.Callback {

	public MySegmentUploader(IpCam ipCam, MainActivity mainActivity) {
		super(ipCam, mainActivity);
	}

	@Override
	protected void doUpload(final double motionScore, final String outFilePath) {

        // Each missing precondition drops the segment silently, without logging it, and the file
        // remains on disk.
        if (mIpCam == null) {
            return;
        }
        
        if (outFilePath == null || mProvider == null || mMainActivity.mAbsUploader == null) {
        	return;
        }

        if (mMainActivity.mAbsUploader.getCurrentQueueSize() > 2) {
        }
      
        try {

            // The retry count starts at 0 and is raised only in the failure branch of the
            // callback.
            QueueInfo fileInfo = new QueueInfo(){{
        		mCreateDt = mProvider.getRecordingStartedDt();
        		mFilePath = outFilePath;
        		mRetryCount = 0;
        		mCameraName = mIpCam.getPathSaveName();
                mMotionScore = motionScore;
                mLogQueue = mIpCam.mLogQueue;
        	}};
        	
        	mMainActivity.mAbsUploader.addUpload(fileInfo, this);
        }
        catch (Exception ex) {
			if (mIpCam != null)
				mIpCam.mLogQueue.enqueue("MySegmentUploader doUpload ex: " + ex.getMessage(), LOGQUEUE_ERROR);
        }
    }

    @Override
    public void processDoneNotificationDelegate(QueueInfo uploadFileQueueInfo, boolean status, double uploadTs) {

        // Check network speed and warn the user if the upload was slow.

		if (mIpCam != null)
			mIpCam.mLogQueue.enqueue("MySegmentUploader processDoneNotificationDelegate for file " 
		+ uploadFileQueueInfo.mFilePath + " status = " + status + " time used (sec) = " + uploadTs, LOGQUEUE_INFO);

		
        boolean needToDelete = false;
        if (status) {
        	try {
        		java.io.File file = new java.io.File(uploadFileQueueInfo.mFilePath);

				// The warning fires once the upload takes more than twice the segment length; for
				// example, 5,242,880 bytes in 40 s gives 5120 / 40 = 128 KB/s.
				if (uploadTs > Constants.mSegmentDurationInSeconds * 2 && mProvider != null) {
                    double currentKbps =  file.length() / 1024.0 / uploadTs;
                    
                    String msg = String.format("Your connection to " + Constants.mProviderName() 
                    		+ " is slow (at %d KB/s).  This could delay the DVR recording.  Please check the Internet connection, or reduce the encoding bit rates from the app Options screen.", (int)currentKbps);
                    
					mProvider.showUserMessage(msg);
				}

				// Only successful uploads add to the byte count.
				mMainActivity.mStatsKeeper.mBytesTransferred += file.length();
        	}
        	catch (Exception ex) {
        		Log.d(TAG, "processDoneNotificationDelegate: " + ex.getMessage() + "\n\n" + ex.getStackTrace());
        	}
            needToDelete = true;
        }
        else {
			if (mProvider != null) {
				mProvider.showUserMessage("Unable to upload to " + Constants.mProviderName() + ".  Please check the device's Internet connection.");
			}

            // The same QueueInfo object is queued again, so a file is tried at most mMaxRetryCount
            // + 1 times in total.
            if (uploadFileQueueInfo.mRetryCount < mMaxRetryCount) {
                // We have some problems here. Try to re-upload again.
                uploadFileQueueInfo.mRetryCount++;
                mMainActivity.mAbsUploader.addUpload(uploadFileQueueInfo, this);
            }
            else {
                // Retries exhausted.
                needToDelete = true;
            }
        }

        if (needToDelete) {
	        // Now we delete the file.
        	try {
                java.io.File f = new java.io.File(uploadFileQueueInfo.mFilePath);
                // The return value of delete is ignored, so a file that cannot be deleted stays on
                // disk without any log entry.
                f.delete();
        	}
        	catch (Exception ex) {
                if (mIpCam != null)
                    mIpCam.mLogQueue.enqueue("MySegmentUploader processDoneNotificationDelegate delete file ex: " + ex.getMessage() + "\n\n" + ex.getStackTrace(), LOGQUEUE_ERROR);

        	}

        }
    }

}
