/*
 * Dialog for adding or editing an IP camera, made of two child fragments: one for model URL
 * parameters, attached only when model info was given, and one for camera settings. SetCameraInfo
 * must be called before the view is created, because onCreateView passes its values to the
 * children. Add/Update pushes model parameters into the settings fragment, then validates and
 * saves. Test builds a camera from the form, starts an IpCamProvider test and shows a blocking
 * alert. updateIpCamTestResult later closes that alert, stops the provider and reports the
 * outcome.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.IpCamModelInfo;
import com.calretra.dvrwebcam.data.ModelUrlFields;
import com.calretra.dvrwebcam.ipcam.IpCamProvider;

public class AddIpCamDialogFragment extends AbsDialogFragment 
{
	// variables
	private IpCamSettingsFragment mIpCamSettingsFragment = null;
	private CamModelParametersFragment mCamModelParametersFragment = null;
	private IpCam mEditIpCam = null;
	private IpCamModelInfo mModelInfo = null;
	
	// testing alert & provider
	private AlertDialog mTestingAlertDialog = null;
	private IpCamProvider mTestingProvider = null;
	
	/**
	 * A null editIpCam means a new camera, which makes the main button read Add; a null modelInfo
	 * leaves out the parameters fragment.
	 */
	public void SetCameraInfo (IpCam editIpCam, IpCamModelInfo modelInfo)
	{
		mEditIpCam = editIpCam;
		mModelInfo = modelInfo;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
	
		final View view = inflater.inflate(R.layout.add_ipcam_dialog_view, container, false);
		mContentView = view;
		mParentActivity = (MainActivity) getActivity();
		
		getDialog().setTitle("Add/Edit IP Cam");
		
		// Both children are created on every view creation, so updateSettingsForModelInfo and the
		// click handlers can use mIpCamSettingsFragment even when model info is null.
		mCamModelParametersFragment = new CamModelParametersFragment();
		mCamModelParametersFragment.setContent(mModelInfo, AddIpCamDialogFragment.this);
		
		mIpCamSettingsFragment = new IpCamSettingsFragment();
		mIpCamSettingsFragment.setContent(mEditIpCam);
		
		if (mModelInfo != null)
		{
			getChildFragmentManager().beginTransaction()
				.add(R.id.camModelParametersFragmentContainer, mCamModelParametersFragment)
				.add(R.id.ipcamSettingsFragmentContainer, mIpCamSettingsFragment)
				.commit();
		}
		else
		{
			getChildFragmentManager().beginTransaction()
				.add(R.id.ipcamSettingsFragmentContainer, mIpCamSettingsFragment)
				.commit();
		}
		
		// done button
		Button button = (Button) view.findViewById(R.id.doneButton);
		button.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	// Closes without saving, so form input is dropped unless Add/Update succeeded
            	// first.
            	dismiss();
            }
        });
		
		// add/update settings button
		button = (Button) view.findViewById(R.id.addButton);
		button.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	// Model parameters are copied in first so validation sees them; the dialog stays
            	// open when validateAndAdd returns false.
            	if (mModelInfo != null) mCamModelParametersFragment.updateParentSettings();
            	boolean added = mIpCamSettingsFragment.validateAndAdd();
            	if (added)
            		dismiss();
            }
        });
		if (mEditIpCam != null) button.setText("Update");
		else button.setText("Add");
		
		// test settings button
		button = (Button) view.findViewById(R.id.testButton);
		button.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	if (mModelInfo != null) mCamModelParametersFragment.updateParentSettings(); 
            	// Invalid input returns before any provider or alert is created.
            	if (!mIpCamSettingsFragment.isValid()) return;
            	
    			// The provider is kept in a field so Cancel and updateIpCamTestResult stop the
    			// same test.
    			mTestingProvider = new IpCamProvider(mIpCamSettingsFragment.getIpCamFromUI(), mParentActivity);
    			mTestingProvider.startTesting();
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			// With setCancelable(false), back presses and outside taps cannot close the alert;
    			// only Cancel or a test result does.
    			builder.setTitle("Testing Camera")
    				.setMessage("The test can take a while.  Please wait ...")
    				.setIcon(R.mipmap.ic_launcher)
    				.setCancelable(false)
    				.setNegativeButton("Cancel",
    						new DialogInterface.OnClickListener() {
    							// Cancelling stops the test and closes this alert.
    							public void onClick(DialogInterface dialog, int id) {
    								mTestingProvider.stopTesting();
    								dialog.cancel();
    							}
    						});
    			
    			mTestingAlertDialog = builder.create();
    			mTestingAlertDialog.show();
            }
        });
		
		return view;
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	/**
	 * Works only after onCreateView has run, because the settings fragment field is null before
	 * then.
	 */
	public void updateSettingsForModelInfo (ModelUrlFields modelFields)
	{
		mIpCamSettingsFragment.updateSettingsForModelInfo(modelFields);
	}
	
	/**
	 * Requires a test started by the Test button, because it uses the alert and provider fields
	 * directly. It then clears both fields so the next test starts fresh.
	 */
	public void updateIpCamTestResult (boolean success)
	{
		// analysis result
		mTestingAlertDialog.dismiss();
		mTestingAlertDialog = null;
		mTestingProvider.stopTesting();
		mTestingProvider = null;
		
		if (success)
			MiscUtil.MessageBox(mParentActivity, "Test Completed Successfully", "The camera is ready to use.", R.mipmap.ic_launcher);
		else
			MiscUtil.MessageBox(mParentActivity, "Test Failed", "Please check the camera settings.  If you need help, please contact the developer from the app's Settings menu.", R.mipmap.ic_launcher);
	}
}
