/*
 * Shows one camera's log in a dialog. SetCameraInfo must supply the camera before the view is
 * created; onCreateView then shows the text of the camera's LogQueue in a scrollable view. Three
 * buttons close the dialog, clear the queue and redisplay it, or email the log text through
 * Util.sendEmail.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.Util;

public class LogFragment extends AbsDialogFragment
{
    /**
     * Set only through SetCameraInfo and not stored in the arguments bundle, so a fragment
     * recreated by the system has no camera.
     */
    private IpCam mIpCam;
    private TextView mLogTextView;

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LogFragment.
     */
    public static LogFragment newInstance(String param1, String param2)
    {
        // The returned fragment has an empty arguments bundle and no camera; SetCameraInfo must be
        // called before it is shown.
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void SetCameraInfo(IpCam ipCam)
    {
        mIpCam = ipCam;
    }

    public LogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Restored by the system (e.g. after a rotation) without a camera: close it.
        if (mIpCam == null) dismiss();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_log, container, false);
        mParentActivity = (MainActivity) getActivity();

        // mIpCam is dereferenced without a null check, so the camera must already be set.
        getDialog().setTitle("Log: " + mIpCam.mName);

        mLogTextView = (TextView)mContentView.findViewById(R.id.logTextView);
        // With no line limit and a ScrollingMovementMethod, the TextView scrolls long logs itself;
        // its text is a snapshot taken now and changes only when Clear is pressed.
        mLogTextView.setMaxLines(Integer.MAX_VALUE);
        mLogTextView.setText(mIpCam.mLogQueue.getMessageAsText());
        mLogTextView.setMovementMethod(new ScrollingMovementMethod());

        // handler for Done button
        Button button = (Button)mContentView.findViewById(R.id.logDoneButton);
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // handler for Clear button
        button = (Button)mContentView.findViewById(R.id.logClearButton);
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the camera's own LogQueue, not just this view, then redisplays the
                // now-empty queue.
                mIpCam.mLogQueue.clearQueue();
                mLogTextView.setText(mIpCam.mLogQueue.getMessageAsText());
            }
        });

        // handler for Email
        button = (Button)mContentView.findViewById(R.id.logEmailButton);
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The body is a "Log:" heading plus the queue's text read at click time, so
                // entries added since the dialog opened are included.
                Util.sendEmail(
                        LogFragment.this,
                        "support@vendor.example",
                        Constants.mAppName() + " for Android Support",
                        "Log: " + "\n\n" + mIpCam.mLogQueue.getMessageAsText(),
                        true, false);
            }
        });

        return mContentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
