/*
 * Edits the name, user ID, password and stream URL of one IP camera, either a new one or an
 * existing one passed to setContent. onCreateView copies an existing camera's values into the
 * fields. validateAndAdd checks them with isValid, builds a fresh IpCam from the fields and hands
 * it to MainActivity's mAllIpCamFragment to add or edit. updateSettingsForModelInfo fills the URL
 * field from a model's URL template by replacing its placeholders with the given values and the
 * current user ID and password, and supplies a camera name when the name field is empty.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.ModelUrlFields;

import java.net.URI;

public class IpCamSettingsFragment extends Fragment
{
    private View mContentView;
    private EditText mCamNameEditText, mUserIDEditText, mPasswordEditText, mUrlEditText;
    private MainActivity mParentActivity;
    /**
     * Null means a new camera is being added; non-null means this camera is being edited and its
     * values prefill the form.
     */
    private IpCam mEditIpCam = null;

    /**
     * Must be called before the view is created for the prefill in onCreateView to take effect.
     */
    public void setContent(IpCam ipCam)
    {
        mEditIpCam = ipCam;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(
                R.layout.ipcam_settings_fragment, null);

        mParentActivity = (MainActivity)getActivity();

        mCamNameEditText = (EditText)mContentView.findViewById(R.id.camNameEditText);
        mUserIDEditText = (EditText)mContentView.findViewById(R.id.userIDEditText);
        mPasswordEditText = (EditText)mContentView.findViewById(R.id.passwordEditText);
        mUrlEditText = (EditText)mContentView.findViewById(R.id.urlEditText);

        if (mEditIpCam != null)
        {
            mCamNameEditText.setText(mEditIpCam.mName);
            mUserIDEditText.setText(mEditIpCam.mUserID);
            mPasswordEditText.setText(mEditIpCam.mPassword);
            mUrlEditText.setText(mEditIpCam.mUrl);
        }

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true when the camera was added or updated; returns false when validation fails or a
     * new camera's name is already taken.
     */
    public boolean validateAndAdd()
    {
        boolean added = false;
        if (isValid())
        {
            IpCam newIpCam = getIpCamFromUI();
            // No name uniqueness check is made here for edits; only new cameras are looked up by
            // name.
            if (mEditIpCam != null)
            {
                // update existing one
                mParentActivity.mAllIpCamFragment.doEditIpCam(mEditIpCam, newIpCam);
            }
            else
            {
                // check if the new camera name is  unique
                IpCam oldIpCam = mParentActivity.mIpCamDatabaseHandler.getIpCamWithName(newIpCam.mName);
                // A camera with the same name in mIpCamDatabaseHandler stops the add, and the
                // method returns false after the message.
                if (oldIpCam != null)
                {
                    MiscUtil.MessageBox(this.getActivity(), "Camera Name Already Exists", "Please enter a different camera name.", R.mipmap.ic_launcher);
                    return added;
                }

                // add newIpCam
                mParentActivity.mAllIpCamFragment.doAddIpCam(newIpCam);
            }
            added = true;
        }
        return added;
    }

    public boolean isValid()
    {
        // Checks stop at the first failure: with an empty name the URL is not examined, so each
        // call shows at most one message.
        boolean ret = true;
        // 1. Camera Name must not be empty
        String camName = mCamNameEditText.getText().toString().trim();
        if (camName.length() == 0)
        {
            MiscUtil.MessageBox(this.getActivity(), "Camera Name is Required", "Please enter a camera name.", R.mipmap.ic_launcher);
            ret = false;
        }
        else
        {
            String url = mUrlEditText.getText().toString().trim();
            if (url.length() != 0 && url.toLowerCase().startsWith("http"))
            {
                try
                {
                    // URI.create throws IllegalArgumentException for a string that breaks URI
                    // syntax, e.g. one containing a space; only that failure matters here.
                    URI.create(url);
                }
                catch (Exception e)
                {
                    MiscUtil.MessageBox(this.getActivity(), "Camera Address Invalid", "Please enter a valid camera address (i.e., URL that starts with http://).", R.mipmap.ic_launcher);
                    ret = false;
                }
            }
            else
            {
                MiscUtil.MessageBox(this.getActivity(), "Camera Address is Required", "Please enter a valid camera address (i.e., URL that starts with http://).", R.mipmap.ic_launcher);
                ret = false;
            }
        }

        return ret;
    }

    public IpCam getIpCamFromUI()
    {
        // Builds the camera in an instance initializer of an anonymous IpCam subclass; each call
        // creates a new LogQueue named after the trimmed camera name.
        return new IpCam()
        {
            {
                mName = mCamNameEditText.getText().toString().trim();
                mUrl = mUrlEditText.getText().toString().trim();
                mUserID = mUserIDEditText.getText().toString().trim();
                mPassword = mPasswordEditText.getText().toString().trim();
                mLogQueue = new LogQueue(mName);
            }
        };
    }

    public void updateSettingsForModelInfo(ModelUrlFields modelFields)
    {
        // The name is filled only when the field is empty; any typed name, even one of only
        // spaces, is kept.
        if (mCamNameEditText.getText().toString().length() == 0)
        {
            String camName = modelFields.mModelInfo.mBrand + " - " + modelFields.mModelInfo.mModel + " (" + modelFields.mModelInfo.mType + ")";
            mCamNameEditText.setText(camName);
        }
        String url = modelFields.mModelInfo.mUrlTemplate;

        // fill in other information
        url = url.replace("{SERVER_IP}", modelFields.mHost);
        if (modelFields.mPort.trim().length() > 0)
        {
            url = url.replace("{PORT}", modelFields.mPort);
        }
        else
        {
            // no port number entered - clean up string
            url = url.replace(":{PORT}", "");
        }
        // String.replace swaps every occurrence and leaves the URL unchanged when a placeholder is
        // absent.
        url = url.replace("{CAM_ID}", modelFields.mCamID);
        url = url.replace("{WIDTH}", modelFields.mWidth);
        url = url.replace("{HEIGHT}", modelFields.mHeight);
        // Credentials come from this fragment's own fields at call time, so they appear in the URL
        // only if they were typed before the model values are applied.
        url = url.replace("{USERNAME}", mUserIDEditText.getText().toString().trim());
        url = url.replace("{PASSWORD}", mPasswordEditText.getText().toString().trim());

        mUrlEditText.setText(url);
    }
}
