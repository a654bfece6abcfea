/*
 * Feeds frames from a built-in device camera into the provider pipeline. startProvider opens the
 * camera chosen by the IpCam, sets a preview size and frame rate, and registers a preview callback
 * that queues NV21 frames, dropping them while two are already waiting. A background thread takes
 * frames from that queue and passes the raw bytes to the recorder. It then converts each frame to
 * a downscaled RGB_565 bitmap for motion detection and the display tile, and posts the tile update
 * to the UI thread. stopProvider ends that thread by clearing mStarted and releases the camera.
 */
package com.calretra.dvrwebcam.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.calretra.CalretraLib.utils.LogQueueItem;
import com.calretra.CalretraLib.utils.MediaUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.adapter.CamDisplayInfo;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.dvrwebcam.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BuiltInCamProvider extends AbsProvider
{
    protected android.hardware.Camera mCamera01 = null;
    protected SurfaceView mSurfaceView = null;
    protected ImageProcessingThread mImageProcessingThread = null;

    /**
     * 构造函数 
     * @param ipCam IP摄像头实例
     * @param mainActivity 主Activity引用
     */
    public BuiltInCamProvider(IpCam ipCam, MainActivity mainActivity)
    {
        super(ipCam, mainActivity);
        TAG = "BuiltInCamProvider";
    }

    /**
     * 启动图样回调接口
     * @param surfaceView SurfaceView实例
     * @return false，启动错误；true启动完成
     */
    public boolean startProvider(SurfaceView surfaceView)
    {
        // The base start does nothing but return false, so its result is ignored here.
        super.startProvider();

        // A second call while running skips all setup and still returns true.
        if (!mStarted)
        {
            // Set before the thread starts so its loop condition already holds when it runs.
            mStarted = true;  

            //释放旧的摄像头对象
            if (mCamera01 != null)
            {
                mCamera01.release();
            }
        
            // The thread starts before the camera opens. It loops on mStarted and sleeps while no
            // frames arrive; an early false return below clears mStarted, which ends it.
            mImageProcessingThread = new ImageProcessingThread();
            mImageProcessingThread.start();
            
            mSurfaceView = surfaceView;
            String[] cameraNameArray = MediaUtil.getCameraNameArray();
            // With no camera at all, clearing mStarted lets the already started processing thread
            // exit before the method fails.
            if (cameraNameArray == null || cameraNameArray.length == 0)
            {
                if (mIpCam != null)
                {
                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider startProvider: No Built-in Camera Found", LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
                mStarted = false;
            	return false;
            }
            
            //摄像头ID超出范围时打开默认摄像头
            int cameraId = mIpCam.mBuiltInCameraID;
            try
            {
                // A negative ID also passes this check and goes to open(cameraId); if that throws,
                // the catch below fails the start.
                if (cameraId < cameraNameArray.length)
                {
                	mCamera01 = android.hardware.Camera.open(cameraId);
                }
                else
                {
                	mCamera01 = android.hardware.Camera.open();
                }
            }
            catch (Exception e)
            {
                if (mIpCam != null)
                {
                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider startProvider exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
                mStarted = false;
                return false;
            }
            
            //设置相机参数
            try
            {
                // A null size means no usable preview size was found for the configured image
                // width.
                Camera.Size previewSize = Util.getPreviewSize(mCamera01, Constants.mImageWidth);
                if (previewSize == null)
                {
                	// releases the opened camera and clears mStarted
                	stopProvider();
                	return false;
                }
                final Camera.Parameters parameters = mCamera01.getParameters();
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                mCamera01.setParameters(parameters);
                parameters.setPreviewFormat(ImageFormat.NV21);
                mCamera01.setParameters(parameters);
                
                int fps = Util.getPreviewFrameRate(this.mCamera01);
                // The range must be a supported one (fps * 1000): the lowest minimum with that maximum.
                int minFps = fps;
                // Example: with fps 30000 and supported ranges {15000,30000}, {30000,30000} and
                // {7000,24000}, only the first two match the maximum, so minFps becomes 15000 and
                // the range set is (15000, 30000). With no matching range, the range set is (fps,
                // fps).
                for (int[] range : parameters.getSupportedPreviewFpsRange())
                {
                    if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == fps)
                        minFps = Math.min(minFps, range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]);
                }
                parameters.setPreviewFpsRange(minFps, fps);
                mCamera01.setParameters(parameters);
            }
            catch (Exception e)
            {
                // Parameter failures are only logged, and the start goes on with whatever settings
                // the camera kept.
                if (mIpCam != null)
                {
                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider startProvider exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            }
            
            //启动视频数据回调
            try
            {
                // Preview errors are logged but the method still returns true with mStarted set,
                // so the processing thread keeps running with no frames arriving.
                mCamera01.setPreviewDisplay(surfaceView.getHolder());
                mCamera01.setPreviewCallback(previewCallback);
                mCamera01.startPreview();
            }
            catch (Exception e)
            {
                if (mIpCam != null)
                {
                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider startProvider exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            }
        }

        return true;
    }

    /**
     * 停止接口
     */
    public void stopProvider()
    {
        // The base part runs on every call, so recording stops and the tile is blanked even when
        // not started; the camera part runs only while started.
        super.stopProvider();
        if (mStarted)
        {
            mStarted = false;
            
            if (mCamera01 != null)
            {
                try
                {
                    // Detaching the callback first stops new frames from entering the queue before
                    // the camera is released.
                    mCamera01.setPreviewCallback(null);
                    mCamera01.setPreviewDisplay(null);
                }
                catch (Exception e)
                {
                    if (mIpCam != null)
                    {
                    	mIpCam.mLogQueue.enqueue("BuiltInCamProvider stopProvider exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                    }
                }
                finally
                {
                    //如果上方出现异常必须要释放此对象
                    mCamera01.release();
                    mCamera01 = null;
                }
            }
        }
    }

    /**
     * 重新启动回调函数
     */
    public void resetPreview()
    {
        try
        {
            // Assumes the camera is open; a null mCamera01 throws here and in the block below, and
            // both are caught and logged.
            mCamera01.stopPreview();
        }
        catch (Exception e)
        {
            if (mIpCam != null)
            {
            	mIpCam.mLogQueue.enqueue("BuiltInCamProvider resetPreview exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
            }
        }

        // Without the surface remembered by startProvider, the preview is left stopped.
        if (mSurfaceView != null)
        {
            try
            {
            	mCamera01.setPreviewCallback(previewCallback);
            	mCamera01.setPreviewDisplay(mSurfaceView.getHolder());
            	mCamera01.startPreview();
            }
            catch (Exception e)
            {
                if (mIpCam != null)
                {
                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider resetPreview exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
                }
            }
        }
    }
    
    //预览回调函数
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
    	long lastDt = 0L;
        public void onPreviewFrame(final byte[] data, Camera camera) 
        {
            synchronized (this)
            {
                if (mCamera01 != null)
                {
                	//处理过来不及的图像队列上限为2，超过放弃
                    if (mImageQueueInfoQueue.size() < 2)
                    {
                    	// The size is read from the camera's current preview settings for each
                    	// frame and stored with the bytes, because the consumer needs it to decode
                    	// the NV21 data.
                    	Camera.Parameters parameters = camera.getParameters();
                    	final int w = parameters.getPreviewSize().width;
                    	final int h = parameters.getPreviewSize().height;
                    	// An anonymous subclass with an instance initializer fills the three
                    	// fields; the frame array is stored by reference, not copied.
                    	ImageQueueInfo imageQueueInfo = new ImageQueueInfo()
                    	{
                    		{
                    			mBytes = data;
                    			mWidth = w;
                    			mHeight = h;
                    		}
                    	};
                    	
                        mImageQueueInfoQueue.add(imageQueueInfo);
                    }
                }
			}
        }
    };

    //从回调队列取出数据，录像并显示
    private class ImageProcessingThread extends Thread
    {
      
        @Override
        public void run()
        {
            super.run();
            // The loop ends once mStarted is false, but a frame polled just before that is still
            // processed.
            while(mStarted)
            {
                ImageQueueInfo imageQueueInfo = mImageQueueInfoQueue.pollFirst();
                if (imageQueueInfo != null)
                {
                	try 
                	{
                		// Raw NV21 bytes go to the recorder before conversion, so recording does
                		// not depend on the bitmap step succeeding.
                		if (mCamFrameRecorder != null && mCamFrameRecorder.mRecording)
        	    		{
        	    			mCamFrameRecorder.addFrame(imageQueueInfo.mBytes, imageQueueInfo.mWidth, imageQueueInfo.mHeight);
        	    		}
                		
                		Bitmap bitmap = getBitmapImageFromYUV(imageQueueInfo.mBytes, imageQueueInfo.mWidth, imageQueueInfo.mHeight);
                		// Motion detection runs only while recording and with the preference on;
                		// the bitmap is null if conversion failed.
                		if (mCamFrameRecorder != null && mCamFrameRecorder.mRecording)
                		{
                			if (PrefUtil.getEnableMotion())
                			{
                				doMotionDetection(bitmap);
                			}
                		}
                		
                		if (mStarted)
	              		{
	              			CamDisplayInfo camInfo = mMainActivity.mIpCamBinder.getDisplayInfoForIpCam(mIpCam);
	                  		if (camInfo != null)
	                  		{
	                  			// The tile bitmap is handed over on the UI thread; camInfo and
	                  			// bitmap are captured as effectively final locals.
	                  			mMainActivity.runOnUiThread(new Runnable()
                        		{
                        			@Override
                        			public void run()
                        			{
                        				// Set on the UI thread, where stopProvider blanks the tile, so no
                        				// frame shows after a stop.
                        				if (mStarted)
                        				{
                        					camInfo.mBitmap = bitmap;
                        				}
                        				mMainActivity.mAllIpCamFragment.requestUpdate();
                        			}
                        		});
		                  	}
                		}
					}
                	catch (Exception ex)
                	{
		                if (mIpCam != null)
		                {
		                	mIpCam.mLogQueue.enqueue("BuiltInCamProvider ImageProcessingThread ex: " + ex.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_ERROR);
		                }
					}
                }
                else
                {
                	try
                	{
                		// When the queue is empty, the thread polls again after 100 ms instead of
                		// spinning.
                		sleep(100);
                	}catch (Exception ex) {}
                }
            }
        }
    }

    /**
     * 转换YUV到Bitmap
     * @param data YUV数据
     * @param width 宽度
     * @param height 高度
     * @return Bitmap实例
     */
    public Bitmap getBitmapImageFromYUV(byte[] data, int width, int height)
    {
        YuvImage yuvimage;
        ByteArrayOutputStream baos;
        byte[] rawImage;
        Bitmap bitmap = null;
        
        try
        {
        	// The NV21 frame is compressed to JPEG at quality 80 and decoded back at reduced size;
        	// any failure is logged and the method returns null.
        	yuvimage = new YuvImage(
                    data,
                    ImageFormat.NV21,
                    width,
                    height,
                    null);
        	baos = new ByteArrayOutputStream();
        	yuvimage.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
        	rawImage = baos.toByteArray();
        	
        	bitmap = decodeStream(new ByteArrayInputStream(rawImage), Constants.mImageWidth, Constants.mImageHeight);
        }
        catch (Exception e)
        {
        	if (mIpCam != null)
             {
             	mIpCam.mLogQueue.enqueue("BuiltInCamProvider getBitmapImageFromYUV exception: " + e.getMessage(), LogQueueItem.LogQueueItemType.LOGQUEUE_INFO);
             }
        }
        
        return bitmap;
    }
    
    private Bitmap decodeStream(ByteArrayInputStream bais, int maxWidth, int maxHeight)
    {
        // Two passes over the same bytes: the first reads only the JPEG dimensions, the second
        // decodes with a power-of-two sample size.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bais, null, o);

        int size = 1;
        // Doubles the sample size while halving again would still meet both limits. Example: a
        // 1280x960 JPEG with limits 320x240 gives size 2 (640>=320, 480>=240), then 4 (320>=320,
        // 240>=240), then stops because 160<320, so it decodes at 320x240.
        for (size = 1; o.outWidth / size / 2 >= maxWidth
                && o.outHeight / size / 2 >= maxHeight; size *= 2)
            ;

        // Rewinds so the second decode reads the whole JPEG again; with no mark set, a
        // ByteArrayInputStream resets to position 0.
        bais.reset();
        o = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inSampleSize = size;

        return BitmapFactory.decodeStream(bais, null, o);
    }
}
