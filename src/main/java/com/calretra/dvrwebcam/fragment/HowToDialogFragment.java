/*
 * Shows a dialog that tells the user where to view DVR recordings. A Done button closes it, a link
 * button opens the page from Constants.mAppMyDvrPage() and uses that address as its label, and an
 * email button sends the same link as an HTML message through Util.sendEmail.
 */
package com.calretra.dvrwebcam.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.Util;

public class HowToDialogFragment extends AbsDialogFragment
{

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay public and take no arguments.
     */
    public HowToDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.howto_dialog_view, container, false);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        mParentActivity = (MainActivity) getActivity();

        // getDialog() returns a dialog here only when the fragment is shown as a dialog; otherwise
        // this call throws NullPointerException.
        getDialog().setTitle("How to View");

        // handler for Done button
        Button button = (Button)mContentView.findViewById(R.id.howtoDoneButton);
        button.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // handler for "view your recordings at: .." button
        Button linkButton = (Button)mContentView.findViewById(R.id.howtoLinkButton);
        linkButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ACTION_VIEW lets the system pick an app that can open the parsed page address;
                // startActivity throws ActivityNotFoundException if no app can.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.mAppMyDvrPage()));
                startActivity(browserIntent);
            }
        });
        linkButton.setText(Constants.mAppMyDvrPage());

        if (Constants.mCloudType == Constants.CloudType.OneDrive)
        {}
        else if (Constants.mCloudType == Constants.CloudType.Dropbox)
        {}

        // handler for "Send it to me through email" button
        Button emailButton = (Button)mContentView.findViewById(R.id.howtoEmailButton);
        emailButton.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The page address fills both placeholders, once as the href and once as the
                // visible link text.
                String text = String.format("Please view your DVR recording from the following link:<br/><br/><a href=\"%s\">%s</a>",
                        Constants.mAppMyDvrPage(), Constants.mAppMyDvrPage());

                // The subject joins Constants.mAppName() with a fixed phrase, and the body is the
                // HTML text built above.
                Util.sendEmail(
                        HowToDialogFragment.this,
                        null,
                        "How to View " + Constants.mAppName() + " for Android", text,
                        false, true);
            }
        });
        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
