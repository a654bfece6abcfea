/*
 * Detects motion by comparing each camera frame with the previous one and asks MotionEmailer to
 * send an alert when enough sampled points changed. doDetection accepts at most one frame per
 * second, scales each frame to 320x240 ARGB_8888 and keeps the last scaled frame as the baseline.
 * It scores a 32-by-30 grid of grayscale samples against that baseline. resetDetector clears the
 * throttle, skip counter, peak score and the emailer's interval, so the next frames refresh the
 * baseline before scoring resumes.
 */
package com.calretra.dvrwebcam.motion;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.calretra.dvrwebcam.data.IpCam;

import java.util.Date;

import org.bytedeco.opencv.opencv_core.IplImage;

public class MotionDetector
{	
	private final String LOG_TAG = "MotionDetector";
	/**
	 * Holds its own last-email time, so alerts are rate-limited apart from the one-second frame
	 * throttle here.
	 */
	private MotionEmailer mMotionEmailer = new MotionEmailer();
	private int mSkipFrameCount = 0;
	/**
	 * Time of the last frame that passed the checks; null disables the one-second throttle.
	 */
	private Date mLastDetectDt;
	/**
	 * Fraction of the 960 grid samples that must change; 0.20 means at least 192.
	 */
	private double mScoreThreshold = 0.20;
	private int mSkipFrameMax = 5;
	/**
	 * Peak score since the last reset, read through getMaxValue.
	 */
	private double mMaxValue = 0.0;
	private IplImage color_img = null;
	private IplImage gray_img = null;
	private IplImage prev_img = null;
	private IplImage curr_img = null;
	private IplImage tmp_img = null;
	/**
	 * Previous scaled frame, the baseline each new frame is compared with.
	 */
	private Bitmap mCurrBmp = null;
	private int mCurrentWidth = 0;
	private int mCurrentHeight = 0;
	
	public MotionDetector()
	{	
	}

	public void release()
	{ 
		if (color_img != null)
		{ 
			color_img.release();
			color_img = null; 
		} 
		if (gray_img != null)
		{ 
			gray_img.release();;
			gray_img = null; 
		} 
		if (prev_img != null)
		{ 
			prev_img.release();
			prev_img = null; 
		} 
		if (curr_img != null)
		{ 
			curr_img.release();
			curr_img = null; 
		} 
		if (tmp_img != null)
		{ 
			tmp_img.release();
			tmp_img = null; 
		} 
	}
	
	/**
	 * The baseline bitmap is kept, so after a reset the next five accepted frames only replace it
	 * before scoring resumes.
	 */
	public void resetDetector()
	{
		mMotionEmailer.reset();
		mSkipFrameCount = 0;
		mLastDetectDt = null;
		mMaxValue = 0.0;
		release();
	}
	
	public double getMaxValue()
	{
		return mMaxValue;
	}
	
	public void doDetection(Bitmap bitmap, IpCam ipCam) throws Exception
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		if (w <= 0 || h <= 0)
		{
			return;
		}
		
		// skip events which close together
		if (mLastDetectDt != null)
		{
			Date dt = new Date();
			long milliseconds1 = dt.getTime();
			long milliseconds2 = mLastDetectDt.getTime();
			long diff = milliseconds1 - milliseconds2;
			double seconds = diff / 1000.0;
			if (seconds < 1.00)
			{
				return;	
			}
		}

		// Every frame is scaled to 320x240, so the size check below is only true for the first
		// frame.
		w = 320;
		h = 240;
		Bitmap tmpBmp = Bitmap.createScaledBitmap(bitmap, w, h, false);
		// Copying to ARGB_8888 makes the byte-count check exact: 320 * 240 * 4 = 307,200 bytes.
		Bitmap newBmp = tmpBmp.copy(Bitmap.Config.ARGB_8888, false);
		
		// skip the broken bitmap
		if (newBmp == null || newBmp.getWidth() != w || newBmp.getHeight() != h)
		{
			return;			
		}
		if (newBmp.getByteCount() != w * h * 4)
		{
			return;			
		}
		// Set only after the frame proved usable, so a broken frame does not start the one-second
		// wait.
		mLastDetectDt = new Date();

		if (mCurrBmp == null || w != mCurrentWidth || h != mCurrentHeight)
		{
			mCurrBmp = newBmp;
			mCurrentWidth = w;
			mCurrentHeight = h;
			return;
		}
		// after a reset, the first mSkipFrameMax frames only replace the baseline
		if (mSkipFrameCount++ < mSkipFrameMax)
		{
			mCurrBmp = newBmp;
			return;
		}
		
		// The grid steps 10 pixels across and 8 down: 32 columns times 30 rows gives 960 samples.
		int diff_count = 0;
		int total_count = 0;
		for (int i = 0; i < w; i += 10)
		{
			for (int j = 0; j < h; j += 8)
			{
				int prevGray = convertToGrayscale(mCurrBmp, i, j);
				int currGray = convertToGrayscale(newBmp, i, j);

				// A point counts as changed when bits set in the old gray are cleared in the new
				// one: 200 then 40 gives 200 & 215 = 192, changed, while 40 then 200 gives 40 & 55
				// = 32, unchanged, so darkening counts more readily than brightening.
				int andVal = (prevGray & (255 - currGray));
				if ((andVal & 0xff) > 50)
				{
					diff_count++;
				}
				total_count++;
			}			
		}
		
		// The new frame becomes the baseline whether or not motion was found.
		mCurrBmp = newBmp;
		
		double score_pct = (double)diff_count / (double)total_count;
		Log.d(LOG_TAG, "Motion score pct = " + score_pct);
		
		if (score_pct > mMaxValue)
		{
			mMaxValue = score_pct;
		}
		if (score_pct >= mScoreThreshold)
		{
			// MotionEmailer applies its own interval, so crossing the threshold does not always
			// send an email.
			mMotionEmailer.tryMotionEmail(ipCam, newBmp);
		}
	}
	
	private byte[] getBytes(IplImage iplimage) 
	{
	    byte[] data = new byte[iplimage.imageSize()];
	    iplimage.getByteBuffer().get(data);
	    return data;
	}
	
	/**
	 * Writes pixels column by column, x outer and y inner, and throws once the array is shorter
	 * than width times height.
	 */
	private void convertToGrayscale(Bitmap bmp, int[] grayscaleBytes) throws Exception
	{
		int idx = 0;
	    for (int i= 0; i<bmp.getWidth();i++) 
	    {
	         for (int j = 0; j<bmp.getHeight(); j++) 
	         {
	          int colour = bmp.getPixel(i, j);
	          int red = Color.red(colour);
	          int blue = Color.blue(colour);
	          int green = Color.green(colour);
	          int gray = Color.alpha(colour);
	             
	          // Calculate grey using the CIE XYZ formula
	          gray = (int) ((0.2126*red + 0.7152*green + 0.0722*blue)); 
	          if (idx >= grayscaleBytes.length)
	          {
	        	  throw new Exception("convertToGrayscale overflown!");
	          }
	          grayscaleBytes[idx] = gray;
	          idx++;
	         }
	    }
	}

	/**
	 * Alpha is ignored, and the result is from 0 to 255.
	 */
	private int convertToGrayscale(Bitmap bmp, int x, int y)
	{
	 int colour = bmp.getPixel(x, y);
     int gray = Color.alpha(colour);

     int red = Color.red(colour);
     int blue = Color.blue(colour);
     int green = Color.green(colour);
        
     // Calculate grey using the CIE XYZ formula
     gray = (int) ((0.2126*red + 0.7152*green + 0.0722*blue)); 
     // The weights add to 1.0, so the result stays within 0 to 255; the cast truncates, e.g. pure
     // red 255 gives 54.
     return gray;
	}
}
