package com.calretra.dvrwebcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.MediaUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.util.PrefUtil;

/**
 * Dialog for adding a built-in camera. It switches to editing when setContent is given a camera
 * before the view is created.
 */
public class BuiltInCamSettingsFragment extends AbsDialogFragment {
	// Main parent activity
    private MainActivity mParentActivity;
    // The contained view
    private View mContentView;

    //cam name array which stores cam name
    private static String[] mCamNameArray;
    //cam name spinner for camera selection
    private Spinner mCamNameSpinner = null;
    //microphone switch which has two state enable and disable
    private Switch mMicSwitch = null;

    private IpCam mEditIpCam = null;

    public void setContent(IpCam ipCam)
    {
        mEditIpCam = ipCam;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.builtincam_settings_fragment, null);
        mParentActivity = (MainActivity) getActivity();

        // Set the title.
        getDialog().setTitle("Built-in Camera");

        //init cam name spinner
        mCamNameArray = MediaUtil.getCameraNameArray();
        // The spinner and mic switch are only set up when camera names are available. Otherwise
        // mMicSwitch stays null.
        if (mCamNameArray != null) {
            mCamNameSpinner = (Spinner) mContentView.findViewById(R.id.camera_name_spinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, mCamNameArray);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            mCamNameSpinner.setAdapter(adapter);

            //set camera name spinner's itemselect listener
            mCamNameSpinner.setOnItemSelectedListener(camNameSelectedListener);
            if (mEditIpCam != null) {
                // The stored camera ID doubles as the spinner position, so IDs index into the
                // camera name array.
                mCamNameSpinner.setSelection(mEditIpCam.mBuiltInCameraID);
            }
            else {
                mCamNameSpinner.setSelection(0);
            }

            //init mic switch button
            mMicSwitch = (Switch) mContentView.findViewById(R.id.mic_switch);
            if (mEditIpCam != null) {
                mMicSwitch.setChecked(mEditIpCam.mEnableMic);
            }
            else {
                // A new camera defaults to microphone enabled.
                mMicSwitch.setChecked(true);
            }
        }

        Button addButton = (Button)mContentView.findViewById(R.id.addBuiltInCamButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No camera names: the device reports no camera, so there is nothing to add.
                if (mCamNameArray == null) {
                    dismiss();
                    return;
                }
                IpCam newCam = new IpCam();
                newCam.mIsBuiltIn = true;
                newCam.mEnableMic = mMicSwitch.isChecked();
                // The camera ID comes from the preference written by the spinner listener. The
                // name is then taken from the same index, e.g. index 1 gives mCamNameArray[1].
                newCam.mBuiltInCameraID = PrefUtil.getCameraIdx();
                newCam.mName = mCamNameArray[newCam.mBuiltInCameraID];
                newCam.mLogQueue = new LogQueue(newCam.mName);
                if (mEditIpCam != null) {
                    // When editing, doEditIpCam copies these fields into the existing camera. The
                    // new log queue made here is not kept.
                    mParentActivity.mAllIpCamFragment.doEditIpCam(mEditIpCam,newCam);
                }
                else {
                    mParentActivity.mAllIpCamFragment.doAddIpCam(newCam);
                }
                dismiss();
            }
        });
        if (mEditIpCam != null) {
            addButton.setText("Update");
        }
        else
        {
            addButton.setText("Add");
        }

        Button doneButton = (Button)mContentView.findViewById(R.id.doneBuiltInCamButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    //camera name selected listener which handles cam name spinner item select event and save camera index to preference
    private AdapterView.OnItemSelectedListener camNameSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // The selection is saved at once. The Add button reads this preference rather than the
            // spinner.
            PrefUtil.saveCameraIdx(position);
            adapterView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

}
