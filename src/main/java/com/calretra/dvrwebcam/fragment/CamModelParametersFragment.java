/*
 * Collects the connection values for one chosen camera model (host, port, camera ID, width and
 * height) and passes them to the parent AddIpCamDialogFragment whenever a field loses focus and
 * passes its check. setContent must come first to supply the model info and the parent.
 * onCreateView then uses the model's URL template to decide which of the camera ID, width and
 * height fields are editable, and fills blank ones with defaults. One shared focus listener checks
 * the numeric field that lost focus and, on success, calls updateParentSettings, which bundles the
 * trimmed text of every field plus the model info into a ModelUrlFields.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCamModelInfo;
import com.calretra.dvrwebcam.data.ModelUrlFields;

public class CamModelParametersFragment extends Fragment
{
    private View mContentView;
    private EditText mCamHostEditText, mCamPortEditText, mCamIdEditText, mCamWidthEditText, mCamHeightEditText;
    /**
     * Model whose URL template decides which fields are editable; set by setContent and read in
     * onCreateView and updateParentSettings.
     */
    private IpCamModelInfo mIpCamModelInfo;
    private MainActivity mParentActivity;
    /**
     * Receives every accepted update; it must be set before any field loses focus, or
     * updateParentSettings throws NullPointerException.
     */
    private AddIpCamDialogFragment mParentFragment;

    /**
     * Must be called before the view is created, since onCreateView reads the model's brand,
     * model, type and URL template without a null check.
     */
    public void setContent(
            IpCamModelInfo modelInfo,
            AddIpCamDialogFragment parentFragment)
    {
        mIpCamModelInfo = modelInfo;
        mParentFragment = parentFragment;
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
                R.layout.cam_model_parameters_fragment, null);

        mParentActivity = (MainActivity)getActivity();

        mCamHostEditText = (EditText)mContentView.findViewById(R.id.camHostEditText);
        // All five fields share one listener; the host field has no check of its own, so leaving
        // it always forwards the current values.
        mCamHostEditText.setOnFocusChangeListener(mEditTextFocusChangeListener);
        mCamPortEditText = (EditText)mContentView.findViewById(R.id.camPortEditText);
        mCamPortEditText.setOnFocusChangeListener(mEditTextFocusChangeListener);
        mCamIdEditText = (EditText)mContentView.findViewById(R.id.camIdEditText);
        mCamIdEditText.setOnFocusChangeListener(mEditTextFocusChangeListener);
        mCamWidthEditText = (EditText)mContentView.findViewById(R.id.camWidthEditText);
        mCamWidthEditText.setOnFocusChangeListener(mEditTextFocusChangeListener);
        mCamHeightEditText = (EditText)mContentView.findViewById(R.id.camHeightEditText);
        mCamHeightEditText.setOnFocusChangeListener(mEditTextFocusChangeListener);

        TextView titleTextView = (TextView)mContentView.findViewById(R.id.titleTextView);
        titleTextView.setText("Please enter the settings for " + mIpCamModelInfo.mBrand + " - " + mIpCamModelInfo.mModel + " (" + mIpCamModelInfo.mType + "):");

        // set edit text enabled and set valued or place-holder info
        if (mIpCamModelInfo.mUrlTemplate.contains("{CAM_ID}"))
        {
            // A field is editable only when its placeholder appears in the template, e.g. a
            // template without {CAM_ID} leaves the ID field disabled; a disabled field's text is
            // still sent in updateParentSettings.
            mCamIdEditText.setEnabled(true);
            // The default is written only when the field is blank, so a value already present is
            // kept.
            if (mCamIdEditText.getText().toString().trim().length() == 0)
            {
                mCamIdEditText.setText("1");
            }
        }
        else
        {
            mCamIdEditText.setEnabled(false);
        }

        if (mIpCamModelInfo.mUrlTemplate.contains("{WIDTH}"))
        {
            mCamWidthEditText.setEnabled(true);
            if (mCamWidthEditText.getText().toString().trim().length() == 0)
            {
                // Width and height default to 320 by 240 when their placeholders are used.
                mCamWidthEditText.setText("320");
            }
        }
        else
        {
            mCamWidthEditText.setEnabled(false);
        }

        if (mIpCamModelInfo.mUrlTemplate.contains("{HEIGHT}"))
        {
            mCamHeightEditText.setEnabled(true);
            if (mCamHeightEditText.getText().toString().trim().length() == 0)
            {
                mCamHeightEditText.setText("240");
            }
        }
        else
        {
            mCamHeightEditText.setEnabled(false);
        }


        return mContentView;
    }

    //----------------------------------------------------------------------------------------------
    // called when any edit text loses focus.
    //----------------------------------------------------------------------------------------------
    protected View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Checks run only when a field loses focus, not when it gains focus.
            if (!hasFocus)
            {
                int val;
                boolean validated = true;
                try
                {
                    // v is compared by identity to pick which field's range applies.
                    if (v == mCamPortEditText)
                    {
                        String str = mCamPortEditText.getText().toString().trim();
                        // A blank or non-numeric entry makes parseInt throw NumberFormatException;
                        // the catch below marks it invalid with no message and no reset, so the
                        // parent is not updated.
                        val = Integer.parseInt(str);
                        // validate the input
                        if (val <= 0 || val > 65535)
                        {
                            // Valid ports are 1 to 65535; e.g. 0 or 70000 shows a message and
                            // clears the field, and the parent is not updated.
                            MiscUtil.MessageBox(mParentActivity, "Invalid Port Number",
                                    "Please re-enter.", R.mipmap.ic_launcher);
                            validated = false;
                            mCamPortEditText.setText("");
                        }
                    }
                    else if (v == mCamIdEditText)
                    {
                        String str = mCamIdEditText.getText().toString().trim();
                        val = Integer.parseInt(str);
                        // Camera IDs 0 to 64 pass; anything else shows a message and is reset to
                        // the default 1 without updating the parent.
                        if (val < 0 || val > 64)
                        {
                            MiscUtil.MessageBox(mParentActivity, "Invalid Camera ID",
                                    "Please re-enter.", R.mipmap.ic_launcher);
                            validated = false;
                            mCamIdEditText.setText("1");
                        }
                    }
                    else if (v == mCamWidthEditText)
                    {
                        String str = mCamWidthEditText.getText().toString().trim();
                        val = Integer.parseInt(str);
                        // Only negative sizes are rejected, so 0 passes and is forwarded.
                        if (val < 0)
                        {
                            MiscUtil.MessageBox(mParentActivity, "Invalid Camera Width",
                                    "Please re-enter.", R.mipmap.ic_launcher);
                            validated = false;
                            mCamWidthEditText.setText("320");
                        }
                    }
                    else if (v == mCamHeightEditText)
                    {
                        String str = mCamHeightEditText.getText().toString().trim();
                        val = Integer.parseInt(str);
                        if (val < 0)
                        {
                            MiscUtil.MessageBox(mParentActivity, "Invalid Camera Height",
                                    "Please re-enter.", R.mipmap.ic_launcher);
                            validated = false;
                            mCamHeightEditText.setText("240");
                        }
                    }
                }
                catch (Exception e)
                {
                    // ignore exception, just treat as invalid input
                    validated = false;
                }

                // if validated, fill in the urls with information
                if (validated)
                {
                    // Runs for any accepted field, so the parent is refreshed from all five
                    // fields, not only the one just edited.
                    updateParentSettings();
                }
            }
        }
    };

    public void updateParentSettings()
    {
        // Values are set in an instance initializer of an anonymous ModelUrlFields subclass,
        // reading the edit texts at call time; all of them are trimmed strings, not parsed
        // numbers.
        ModelUrlFields   fields = new ModelUrlFields()
        {
            {
                mHost = mCamHostEditText.getText().toString().trim();
                mPort = mCamPortEditText.getText().toString().trim();
                mCamID = mCamIdEditText.getText().toString().trim();
                mWidth = mCamWidthEditText.getText().toString().trim();
                mHeight = mCamHeightEditText.getText().toString().trim();
                mModelInfo = mIpCamModelInfo;
            }
        };
        mParentFragment.updateSettingsForModelInfo(fields);
    }
}
