/*
 * A dialog fragment that inflates about_dialog_view, titles itself About, and shows the app name
 * with the installed version name read from the package manager. It closes when the Done button is
 * pressed.
 */
package com.calretra.dvrwebcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;

/**
 * Dialog that shows the app's name and version, closed with Done.
 */
public class AboutDialogFragment extends AbsDialogFragment
{
    /**
     * The system recreates fragments through this no-argument constructor.
     */
    public AboutDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.about_dialog_view, container, false);
        // The host has to be MainActivity, or this cast throws.
        mParentActivity = (MainActivity) getActivity();

        getDialog().setTitle("About");

        // If the package lookup fails, the version stays empty and the text ends with "Version "
        // and nothing after it.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        TextView aboutTextView = (TextView) mContentView.findViewById(R.id.aboutTextView);
        aboutTextView.setText(Constants.mAppName() + "\nVersion " + version);

        Button button = (Button) mContentView.findViewById(R.id.aboutDoneButton);
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return mContentView;
    }
}
