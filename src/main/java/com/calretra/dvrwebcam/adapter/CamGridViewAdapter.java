/*
 * Feeds a GridView with one tile per camera in mIpCamList, inflating the given layout only when no
 * recycled view is supplied. For each tile it asks the host MainActivity's mIpCamBinder for that
 * camera's CamDisplayInfo. It then copies the title, picture, message and recording text into the
 * tile's views. When there is no info or no usable bitmap, it falls back to the default picture.
 * The context therefore has to be a MainActivity with its binder set before the grid draws.
 */
package com.calretra.dvrwebcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;

import java.util.ArrayList;

/**
 * Grid of camera tiles. Each tile is filled from the camera's CamDisplayInfo in the activity's
 * binder; the picture is sized to the column width in a 4:3 frame.
 */
public class CamGridViewAdapter extends BaseAdapter
{
    /**
     * Kept by reference, not copied, so changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    public ArrayList<IpCam> mIpCamList;
    private Context mContext;
    private int mLayoutResId;
    /**
     * Divides the parent's width into tiles, so it must be above zero.
     */
    private int mColumns;

    public CamGridViewAdapter(Context context, int layoutResId, ArrayList<IpCam> ipCamList, int columns)
    {
        mContext = context;
        mLayoutResId = layoutResId;
        mIpCamList = ipCamList;
        mColumns = columns;
    }

    @Override
    public int getCount()
    {
        return mIpCamList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mIpCamList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the ID, so IDs shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutResId, parent, false);
        }
        IpCam ipCam = mIpCamList.get(position);
        // The info is looked up on every draw, so a redraw picks up the latest bitmap and message.
        // Null means the binder holds nothing for this camera.
        CamDisplayInfo info = ((MainActivity) mContext).mIpCamBinder.getDisplayInfoForIpCam(ipCam);

        TextView titleTextView = (TextView) view.findViewById(R.id.camTitleTextView);
        ImageView imageView = (ImageView) view.findViewById(R.id.camImageView);
        TextView messageTextView = (TextView) view.findViewById(R.id.camMessageTextView);
        TextView recordingTextView = (TextView) view.findViewById(R.id.camRecordingTextView);

        if (parent != null && parent.getWidth() > 0) {
            // E.g. a 900 px grid with 3 columns gives 300 px tiles and a 225 px high picture (300
            // * 3 / 4). Before the first layout the width is 0 and the height is left unchanged.
            int width = parent.getWidth() / mColumns;
            imageView.setMinimumHeight(width * 3 / 4);
            imageView.setMaxHeight(width * 3 / 4);
        }

        titleTextView.setText(ipCam.mName);
        if (info == null) {
            imageView.setImageResource(R.drawable.default_cam_image);
            messageTextView.setText("");
            recordingTextView.setText("");
        }
        else {
            // A recycled bitmap can no longer be drawn, so it is treated like a missing one.
            if (info.mBitmap != null && !info.mBitmap.isRecycled()) imageView.setImageBitmap(info.mBitmap);
            else imageView.setImageResource(R.drawable.default_cam_image);
            messageTextView.setText(info.getMessage());
            // A recording camera reads as a filled dot, then "REC ", then the recorder text;
            // otherwise only the recorder text shows.
            recordingTextView.setText((info.mRecording ? "\u25CF REC " : "") + info.mRecorderText);
        }
        return view;
    }
}
