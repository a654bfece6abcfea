/*
 * Builds the Dropbox login dialog on the shared login layout and connects its four buttons and the
 * Back key. The session and the API object are made with the fragment and share one session, so
 * the token that finisnLogin completes is the one the API object then uses. The same fragment
 * instance must therefore receive both the Login click and the later finisnLogin call. The host
 * activity is the listener, held only between onAttach and onDetach.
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

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;

/**
 * Login dialog that links a Dropbox account. The Login button starts the authentication; the app
 * comes back through MainActivity.onResume, which calls finisnLogin to complete it and hand the
 * Dropbox client to the host activity. Keep Recordings on Device
 * leaves the cloud out and Cancel leaves the app.
 */
public class LoginFragment_Dropbox extends AbsDialogFragment {
    private AndroidAuthSession mSession = new AndroidAuthSession();
    private DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(mSession);
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_login, container, false);
        mParentActivity = (MainActivity) getActivity();

        getDialog().setTitle("Dropbox Login");
        TextView loginDescTextView = (TextView) mContentView.findViewById(R.id.login_desc_textview);
        loginDescTextView.setText("Welcome to " + Constants.mAppName() + "!  This app uses Dropbox to record and store your DVR recording, and it allows remote viewing from any computer or device.\n\nPlease log in with your Dropbox account, or keep the recordings on this device.");

        // Back leaves the app, as in the other login dialogs.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only Back is consumed; any other key returns false and keeps its normal
                // handling.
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
                // mListener is null after onDetach, so a late click does nothing.
                if (mListener != null) mListener.onUseLocalStore();
            }
        });

        mContentView.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only starts authentication; no result comes back here, and completion happens in
                // finisnLogin.
                mSession.startOAuth2Authentication(getActivity());
            }
        });
        return mContentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Completes a login whose authentication step has succeeded; otherwise does nothing.
     */
    public void finisnLogin() {
        // False when no login was started or it did not succeed, in which case no callback is
        // made.
        if (mSession.authenticationSuccessful()) {
            mSession.finishAuthentication();
            // The result argument is always true here; a failed login makes no call at all.
            if (mListener != null) mListener.onLoginCompleted(true, mApi);
        }
    }

    public interface OnFragmentInteractionListener {
        void onLoginCompleted(boolean result, DropboxAPI<AndroidAuthSession> dropboxApi);
        void onUseLocalStore();
    }
}
