package com.calretra.dvrwebcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calretra.dvrwebcam.R;

/**
 * What one grid tile shows: title, latest picture (or the default picture), the provider's
 * message and whether the camera is recording.
 */
public class CamDisplayInfo
{
    public String mTitle = "";
    public String mRecorderText = "";
    public volatile Bitmap mBitmap = null;
    public volatile boolean mRecording = false;
    private volatile String mMessage = "";

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setToDefaultImage(Context context)
    {
        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cam_image);
    }
}
