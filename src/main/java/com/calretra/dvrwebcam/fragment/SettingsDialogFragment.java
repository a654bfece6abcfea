/*
 * Builds the settings dialog. Each control is loaded from PrefUtil and writes its change straight
 * back, covering camera count, recording bitrate, retention days, motion detection and email
 * interval. The dialog also reads and refreshes the parent activity's mIsUnlimitedEnabled flag.
 * That flag decides whether the trial or unlimited layout shows and whether motion email settings
 * open directly or prompt a purchase. Each completed purchase whose payload matches the last one
 * launched triggers an inventory query. The query's answer rewrites the flag and redraws the trial
 * view. Cloud quota is shown only for the three cloud types checked below.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.ui.QuotaView;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.dvrwebcam.util.Util;
import com.calretra.inAppBilling.IabHelper;
import com.calretra.inAppBilling.IabResult;
import com.calretra.inAppBilling.Inventory;
import com.calretra.inAppBilling.Purchase;

public class SettingsDialogFragment extends AbsDialogFragment {
    private static final String TAG = "SettingsDialogFragment";
    /**
     * Exactly one of this and mUnlimitedLayout is visible at a time, as set by updateTrialView.
     */
    private RelativeLayout mTrialLayout;
    private RelativeLayout mUnlimitedLayout;
    private EditText mRetainDaysEditText;
    private LinearLayout mEmailContainer;
    private LinearLayout mQuotaContainer;
    private Button mMotionEmailButton;
    private TextView mBitrateDescTextView;

    private Spinner mCamNumberSpinner = null;
    /**
     * Spinner position p means p + 1 cameras, so "1" through "3" map to positions 0 through 2.
     */
    private static final String mCamNumberArray[] = { "1", "2", "3" };
    private Spinner mEncodingSpinner = null;
    private Switch mEnableMotionSwitch = null;
    private Spinner mEmailIntervalSpinner = null;
    /**
     * Only the spinner index is stored in preferences, not these labels or a minute count.
     */
    private static final String mEmailIntervalArray[] = { "10 Minutes", "30 Minutes", "60 Minutes" };
    /**
     * Developer payload of the most recently launched purchase. A new launch overwrites it, so
     * only a result carrying the latest payload triggers an inventory refresh.
     */
    private String mIabRandomString = null;
    private SmtpDialogFragment mSmtpDialogFragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.settings_dialog_view,
                container, false);
        
        // The activity must be set before updateTrialView, because that method reads the
        // activity's unlimited flag.
        mParentActivity = (MainActivity) getActivity();
        getDialog().setTitle("Settings");
        
        mTrialLayout = (RelativeLayout) mContentView.findViewById(R.id.trial_layout);
        mUnlimitedLayout = (RelativeLayout) mContentView.findViewById(R.id.unlimited_layout);
        updateTrialView();
        // One query when the dialog opens; its answer updates the view without querying again.
        if (!mParentActivity.mIsUnlimitedEnabled) requestIabUpdate();
        
        mRetainDaysEditText = (EditText) mContentView.findViewById(R.id.dvr_days_edittext);
        // Shows the stored value; it is only read back and saved when Done is pressed.
        mRetainDaysEditText.setText(String.format("%d", PrefUtil.getRetainDays()));

        mEmailContainer = (LinearLayout) mContentView.findViewById(R.id.emailContainer);

        mCamNumberSpinner = (Spinner) mContentView.findViewById(R.id.camera_number_spinner);
        ArrayAdapter<String> camNumberAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCamNumberArray);
        camNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCamNumberSpinner.setAdapter(camNumberAdapter);
        mCamNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                // Converts the zero-based position to a camera count, e.g. position 2 saves 3,
                // then rebuilds the activity's camera grid for the new count.
                PrefUtil.saveCameraNumber(which + 1);
                mParentActivity.reloadCameraGrid();
                parent.setVisibility(View.VISIBLE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The listener is attached before the stored value is restored, so the restore can also
        // report through it; it then saves the same count back and reloads the grid.
        mCamNumberSpinner.setSelection(PrefUtil.getCameraNumber() - 1);

        mBitrateDescTextView = (TextView) mContentView.findViewById(R.id.recording_bitrate_desc_textview);
        mEncodingSpinner = (Spinner) mContentView.findViewById(R.id.recording_bitrate_spinner);
        ArrayAdapter<String> encodingAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, PrefUtil.getBitrateStrings());
        encodingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEncodingSpinner.setAdapter(encodingAdapter);
        mEncodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                // The bitrate index is saved before updateBitrateDesc runs, because that method
                // reads the index back from PrefUtil rather than from the spinner.
                PrefUtil.saveEncodingIdx(which);
                updateBitrateDesc();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mEncodingSpinner.setSelection(PrefUtil.getEncodingIdx());
        // Called directly as well, so the estimate text is filled in even before the spinner
        // reports a selection.
        updateBitrateDesc();

        mEnableMotionSwitch = (Switch) mContentView.findViewById(R.id.enable_motion_switch);
        mEnableMotionSwitch.setChecked(PrefUtil.getEnableMotion());
        // The email settings container is only visible while motion detection is enabled, both at
        // open and on each toggle below.
        mEmailContainer.setVisibility(PrefUtil.getEnableMotion() ? View.VISIBLE : View.GONE);
        mEnableMotionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves first, then reads the saved value back to choose the container's
                // visibility.
                PrefUtil.saveEnableMotion(isChecked);
                if (PrefUtil.getEnableMotion()) {
                    mEmailContainer.setVisibility(View.VISIBLE);
                } else {
                    mEmailContainer.setVisibility(View.GONE);
                }
            }
        });

        mEmailIntervalSpinner = (Spinner) mContentView.findViewById(R.id.email_interval_spinner);
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mEmailIntervalArray);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEmailIntervalSpinner.setAdapter(intervalAdapter);
        mEmailIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                PrefUtil.saveEmailIntervalIdx(which);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mEmailIntervalSpinner.setSelection(PrefUtil.getEmailIntervalIdx());

        // The quota view is built and added only for these three cloud types; for any other type
        // mQuotaContainer stays null.
        if (Constants.mCloudType == Constants.CloudType.OneDrive || Constants.mCloudType == Constants.CloudType.Dropbox || Constants.mCloudType == Constants.CloudType.GoogleDrive) {
            mQuotaContainer = (LinearLayout) mContentView.findViewById(R.id.quotaContainer);
            QuotaView quotaView = new QuotaView(mParentActivity.getBaseContext(), mParentActivity);
            mQuotaContainer.addView(quotaView);
        }

        Button doneButton = (Button) mContentView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or non-numeric text throws inside valueOf and is caught below. A zero or
                // negative count is parsed but not saved. In either case the stored number of days
                // stays as it was.
                String val = mRetainDaysEditText.getText().toString();
                try {
                    int days = Integer.valueOf(val);
                    if (days > 0) {
                        PrefUtil.saveRetainDays(days);
                    }
                } catch (Exception e) {
                    // keep the previous value on invalid input
                }

                // The dialog closes whether or not the new value was accepted.
                dismiss();
            }

        });

        Button emailButton = (Button) mContentView.findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.sendEmail(SettingsDialogFragment.this, "support@helpdesk.example", Constants.mAppName() + " for Android Support", "Please ask your question here:\n", true, false);
            }
        });

        Button unlimitedButton = (Button) mContentView.findViewById(R.id.unlimited_button);
        unlimitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doInAppPurchase();
            }
        });

        Button aboutButton = (Button) mContentView.findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDialogFragment f = new AboutDialogFragment();
                MiscUtil.ShowDialogFragment(mParentActivity, f, "AboutDialogFragment");
            }
        });

        mMotionEmailButton = (Button) mContentView.findViewById(R.id.motion_email_button);
        mMotionEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Motion email settings require the unlimited purchase; without it the user is
                // offered the purchase instead.
                if (mParentActivity.mIsUnlimitedEnabled) {
                    mSmtpDialogFragment = new SmtpDialogFragment();
                    MiscUtil.ShowDialogFragment(mParentActivity, mSmtpDialogFragment, "SmtpDialogFragment");
                } else {
                    showUnlimitedDialog();
                }
            }
        });

        return mContentView;
    }

    private void showUnlimitedDialog() {
        new AlertDialog.Builder(mParentActivity)
                .setTitle("Purchase Required")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Email notification is available with Unlimited Recording purchase.")
                .setPositiveButton("Get Unlimited ...",
                        new DialogInterface.OnClickListener() {
                            // Closes the prompt before starting the purchase flow.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                doInAppPurchase();
                            }
                        }
                ).setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
        ).setCancelable(true).show();
    }

    private void doInAppPurchase() {
        try {
            // A fresh 64-character payload is made for each launch. It is passed to the purchase
            // and compared when the result returns.
            mIabRandomString = Util.getRandomString(64);
            // Starts the purchase of the unlimited SKU with request code 10001; the result arrives
            // in the listener below.
            mParentActivity.mIabHelper.launchPurchaseFlow(mParentActivity, Constants.mUnlimitedSKU(), 10001,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // Failures are only logged; the flag and views are left unchanged.
                            if (result.isFailure()) {
                                Log.d(TAG, "Error purchasing: " + result);
                            } else if (info.getSku().equals(Constants.mUnlimitedSKU())) {
                                // Refreshes only when the returned payload equals the one sent
                                // with this launch. The refresh re-queries inventory rather than
                                // setting the flag here.
                                if (info.getDeveloperPayload().equals(mIabRandomString)) {
                                    requestIabUpdate();
                                }
                            }
                        }
                    }, mIabRandomString);
        } catch (Exception e) {
            // Failure to launch is only logged, so the user sees no error.
            Log.d(TAG, "Error calling launchPurchaseFlow: " + e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Update the trial view to show the proper buttons, etc.
     */
    private void updateTrialView() {
        // Reads the shared flag on the parent activity, which requestIabUpdate's callback may have
        // just rewritten.
        if (mParentActivity.mIsUnlimitedEnabled) {
            mTrialLayout.setVisibility(View.GONE);
            mUnlimitedLayout.setVisibility(View.VISIBLE);
        } else {
            mTrialLayout.setVisibility(View.VISIBLE);
            mUnlimitedLayout.setVisibility(View.GONE);
        }
    }

    private void updateBitrateDesc() {
        // Estimate daily storage from the per-segment size
        double fileSize = (double)PrefUtil.getEndodingSizePerSeg(PrefUtil.getEncodingIdx());
        // Number of segments in a day (86400 seconds). For example, 60-second segments give 1440
        // per day.
        double segCountForDay = 86400 / Constants.mSegmentDurationInSeconds;
        // Daily bytes for one camera. For example, 1,048,576 bytes per segment times 1440 segments
        // is 1,509,949,440 bytes.
        double totalSize = fileSize * segCountForDay;
        // Converts bytes to GB with two decimals; the example above gives 1,509,949,440 / 1024³ =
        // "1.41 GB".
        String inGB = String.format("%.02f GB", (totalSize / 1024.0 / 1024.0 / 1024.0));

        mBitrateDescTextView.setText("Based on your selection, the estimated daily storage required per camera is " + inGB + ".");
    }

    /**
     * Query the Google Play Inventory to update the local state.
     */
    private void requestIabUpdate() {
        try {
            // Runs asynchronously; the dialog keeps working while the query is outstanding.
            mParentActivity.mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()) {
                        Log.d(TAG, "Problem querying In-app Billing: " + result);
                    } else {
                        // update our UI if we are still alive
                        if (mParentActivity != null) {
                            // Sets the shared flag from whether the inventory holds the unlimited
                            // SKU, so an unowned purchase sets it back to false.
                            mParentActivity.mIsUnlimitedEnabled = inv.hasPurchase(Constants.mUnlimitedSKU());
                            updateTrialView();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Errors starting the query are only logged; the flag keeps its previous value.
            Log.d(TAG, "Error calling queryInventoryAsync: " + e);
        }
    }
}
