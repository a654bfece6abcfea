/*
 * Base for a camera source that tracks whether it has started, owns an optional frame recorder and
 * a motion detector, and keeps a queue of frames waiting to be processed. Subclasses start capture
 * and fill the queue. stopProvider stops recording, drops queued frames and blanks the camera's
 * display tile. startRecording only works after a successful start, because it refuses while not
 * started. Every reset or release of the motion detector here is synchronized on the detector
 * itself.
 */
package com.calretra.dvrwebcam.ipcam;

import android.graphics.Bitmap;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.adapter.CamDisplayInfo;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.motion.MotionDetector;
import com.calretra.dvrwebcam.recorder.CamFrameRecorder;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedDeque;

public class AbsProvider
{
	private static Object mClassLock = new Object();
	
	//抽象类子类继承需要重设置该值为子类名称
	protected static String TAG = "AbsProvider";
	protected IpCam mIpCam = null;
	protected MainActivity mMainActivity = null;
	/**
	 * Volatile because the capture, processing and UI threads all read it to decide whether to
	 * keep working.
	 */
	protected volatile boolean mStarted = false;
	public CamFrameRecorder mCamFrameRecorder = null;
	protected String mUserMessage = "";
	// Filled by the camera's thread, emptied by the processing thread and cleared by stopProvider.
	protected ConcurrentLinkedDeque<ImageQueueInfo> mImageQueueInfoQueue = null;
	protected MotionDetector mMotionDetector = new MotionDetector();
	protected Thread motionThread = null; 
	
    public AbsProvider(IpCam ipCam, MainActivity mainActivity) 
    {
    	mIpCam = ipCam;
    	mMainActivity = mainActivity;
    	mStarted = false;
    	mImageQueueInfoQueue = new ConcurrentLinkedDeque<ImageQueueInfo>();
    }

    public boolean startProvider()
    {
        return false;
    }

    public void stopProvider()
    {
        stopRecording();
        mUserMessage = "";
        
        mImageQueueInfoQueue.clear();
        
        // The tile is blanked only while the all-cameras fragment exists; its bitmap is recycled
        // before being dropped, so its pixel memory is freed at once.
        if (mMainActivity.mAllIpCamFragment != null)
        {
            CamDisplayInfo camInfo = mMainActivity.mIpCamBinder.getDisplayInfoForIpCam(mIpCam);
            if (camInfo != null)
            {
                if (camInfo.mBitmap != null)
                    camInfo.mBitmap.recycle();
                camInfo.mBitmap = null;
                camInfo.setMessage("");
            }
            mMainActivity.mAllIpCamFragment.requestUpdate();
        }
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    /**
     * Returns false when not started. Otherwise it resets motion state, creates the recorder on
     * first use, ends any recording already running and starts a new one writing to outfilePath,
     * returning the recorder's result.
     */
    public boolean startRecording(String outfilePath)
    {
        if (!mStarted)
            return false;
        
        synchronized (mMotionDetector) 
        {
        	mMotionDetector.resetDetector();
		}
        
        if (mCamFrameRecorder == null)
        {
            mCamFrameRecorder = new CamFrameRecorder();
        }
        if (mCamFrameRecorder.mRecording)
        {
            mCamFrameRecorder.stopRecording();
        }
        
        return mCamFrameRecorder.startRecording(mIpCam, this, outfilePath);
    }

    public void stopRecording()
    {
        if (isRecording())
        {
            mCamFrameRecorder.stopRecording();
            // The detector is released only when a recording was active, under the same lock that
            // startRecording uses for its reset.
            synchronized (mMotionDetector) 
            {
            	mMotionDetector.release();
			}
           
        }
    }

    public boolean isRecording()
    {
        if (mCamFrameRecorder != null)
        {
            return mCamFrameRecorder.mRecording;
        }
        else
        {
            return false;
        }
    }

    public Date getRecordingStartedDt()
    {
        if (mCamFrameRecorder != null)
        {
            return mCamFrameRecorder.getRecordingStartedDt();
        }
        return null;
    }

    public void showUserMessage(final String message)
    {
        // The message is kept in a field rather than captured, so the UI task shows the latest
        // message when it runs. The tile is left alone once the provider has stopped.
        mUserMessage = message;
        mMainActivity.runOnUiThread(new Runnable()
        {
        	@Override
			public void run()
        	{
        		if (mStarted)
	            {
	                CamDisplayInfo camInfo = mMainActivity.mIpCamBinder.getDisplayInfoForIpCam(mIpCam);
	                if (camInfo != null)
	                {
	                    camInfo.setMessage(mUserMessage);
	                    if (mMainActivity.mAllIpCamFragment != null)
	                    {
	                    	mMainActivity.mAllIpCamFragment.requestUpdate();
	                    }
	                }
	            }
			}
        });
     
    }
    
    public double getMotionScore()
    {
    	return mMotionDetector.getMaxValue();
    }
    
    /**
     * Called per frame by a subclass's processing thread; detector exceptions propagate to that
     * caller.
     */
    protected void doMotionDetection(Bitmap bitmap) throws Exception
    {
    	mMotionDetector.doDetection(bitmap, mIpCam);
    }
   
}
