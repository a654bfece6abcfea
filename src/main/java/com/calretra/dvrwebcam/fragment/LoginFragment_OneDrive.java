/*
 * Builds the OneDrive login dialog on the shared login layout with the same Back key and button
 * handling as the Dropbox dialog. Each onCreateView makes a LiveAuthClient for the parent
 * activity. The Login button runs it with three scopes, and on a CONNECTED result the session is
 * wrapped in a LiveConnectClient and passed, together with the auth client, to the host activity.
 * Errors appear as a long toast, while any other status leaves the dialog open with no message.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;

import java.util.Arrays;

/**
 * Login dialog that signs in to OneDrive through the Live client and hands the connect and auth
 * clients to the host activity. Keep Recordings on Device
 * leaves the cloud out and Cancel leaves the app.
 */
public class LoginFragment_OneDrive extends AbsDialogFragment {
    /**
     * Made in onCreateView, so it is null until the view exists; after a login it is also handed
     * to the listener.
     */
    private LiveAuthClient mAuthClient;
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_login, container, false);
        mParentActivity = (MainActivity) getActivity();
        mAuthClient = new LiveAuthClient(mParentActivity);

        getDialog().setTitle("OneDrive Login");
        TextView loginDescTextView = (TextView) mContentView.findViewById(R.id.login_desc_textview);
        loginDescTextView.setText("Welcome to " + Constants.mAppName() + "!  This app uses OneDrive to record and store your DVR recording, and it allows remote viewing from any computer or device.\n\nPlease log in with your Microsoft account, or keep the recordings on this device.");

        // Back leaves the app, as in the other login dialogs.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only Back is consumed, and it closes the whole activity rather than just the
                // dialog.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                mParentActivity.finish();
                return true;
            }
        });

        mContentView.findViewById(R.id.loginLinkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.mAppWebpage())));
            }
        });

        mContentView.findViewById(R.id.loginCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mParentActivity.finish();
            }
        });

        mContentView.findViewById(R.id.localStoreButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) mListener.onUseLocalStore();
            }
        });

        mContentView.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The three scopes are requested together; the outcome arrives later in one of the
                // two callbacks below.
                mAuthClient.login(mParentActivity, Arrays.asList("wl.signin", "wl.offline_access", "wl.skydrive_update"), new LiveAuthListener() {
                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // A status other than CONNECTED, or a detached fragment, makes no callback
                        // and shows nothing.
                        if (status == LiveStatus.CONNECTED && mListener != null) {
                            mListener.onLoginCompleted(true, new LiveConnectClient(session), mAuthClient);
                        }
                    }

                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        // The toast uses the activity context and the exception's message.
                        Toast.makeText(mParentActivity, "Unable to log in to OneDrive: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return mContentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails with ClassCastException unless the host activity implements
        // OnFragmentInteractionListener.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onLoginCompleted(boolean result, LiveConnectClient connectClient, LiveAuthClient authClient);
        void onUseLocalStore();
    }
}
