/*
 * Shows the storage quota of the cloud provider chosen in Constants.mCloudType as a text line and
 * a progress bar, and offers a log-out button behind a confirmation dialog. The constructor
 * inflates the layout and picks a branch by provider. When the parent activity has an uploader,
 * that branch starts a background thread that asks the uploader for account or quota data. The
 * result is posted back with runOnUiThread, so finishQuotaUpdate, which turns byte counts into GB
 * text and a bar position, touches views only on the UI thread. Each branch casts mAbsUploader to
 * the uploader class of the chosen provider, so the two must match.
 */
package com.calretra.dvrwebcam.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.model.About;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.calretra.CalretraLib.network.GoogleDriveUtil;
import com.calretra.CalretraLib.network.OneDriveUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.uploader.DropboxUploader;
import com.calretra.dvrwebcam.uploader.GoogleDriveUploader;
import com.calretra.dvrwebcam.uploader.OneDriveUploader;
import com.calretra.dvrwebcam.util.Constants;

public class QuotaView extends LinearLayout {

    /**
     * Holds the activity used to reach mAbsUploader, to run UI work through runOnUiThread, as
     * toast and dialog context, and to finish after a OneDrive log-out.
     */
    private MainActivity mParentActivity = null;
    /**
     * mIndetermineBar spins while loading; finishQuotaUpdate hides it and shows mQuotaBar as the
     * used fraction of its max.
     */
    private ProgressBar mQuotaBar, mIndetermineBar;
    private TextView mTitleTextView, mDetailTextView;
    private Button mLogOutButton;

    public QuotaView(Context context, MainActivity act) {
        super(context);
        mParentActivity = act;
        // Inflation must come first, because every findViewById below looks up children of the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.quota_view, this);

        mQuotaBar = (ProgressBar) findViewById(R.id.quotaBar);
        mIndetermineBar = (ProgressBar) findViewById(R.id.indetermineBar);
        mTitleTextView = (TextView) findViewById(R.id.quotaTitleTextView);
        mDetailTextView = (TextView) findViewById(R.id.quotaDetailTextView);
        mLogOutButton = (Button) findViewById(R.id.logoutButton);
        // A click only asks for confirmation; doLogout runs solely from the positive button, and
        // both buttons then close the dialog.
        mLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                // The provider name is filled into the dialog message so the user sees which
                // account is affected.
                String cloudStr = Constants.mProviderName();
                builder.setTitle("Log Out?")
                        .setMessage("Do you want to log out from " + cloudStr + "?  After logging out, you can log in as different user.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(true)
                        .setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doLogout();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Each branch sets its title and button text, then either starts a load or, with no
        // uploader, shows a not-connected line and hides the quota bar.
        if (Constants.mCloudType == Constants.CloudType.Dropbox) {
            mTitleTextView.setText("Dropbox Quota:");
            mLogOutButton.setText("Log Out from Dropbox");
            if (mParentActivity.mAbsUploader != null) {
                mDetailTextView.setText("loading ...");
                // The account query runs off the UI thread, and only the finished result is handed
                // back through runOnUiThread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final DropboxUploader uploader = (DropboxUploader) mParentActivity.mAbsUploader;
                        final DropboxAPI.Account accountInfo = uploader.getAccountInfo();
                        // A null result posts nothing back, so the detail line keeps its loading
                        // text.
                        if (accountInfo != null) {
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    long totalQuota = accountInfo.quota;
                                    // Used space is the sum of normal and shared usage; for
                                    // example, 3 GB normal plus 1 GB shared counts as 4 GB used.
                                    long usedQuota = accountInfo.quotaNormal + accountInfo.quotaShared;
                                    finishQuotaUpdate(totalQuota, usedQuota);
                                }
                            });
                        }
                    }
                });
                thread.start();
            } else {
                mDetailTextView.setText("Not connected to Dropbox.");
                mQuotaBar.setVisibility(View.GONE);
            }
        } else if (Constants.mCloudType == Constants.CloudType.OneDrive) {
            mTitleTextView.setText("OneDrive Quota:");
            mLogOutButton.setText("Log Out from OneDrive");
            if (mParentActivity.mAbsUploader != null) {
                mDetailTextView.setText("loading ...");
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final OneDriveUploader uploader = (OneDriveUploader) mParentActivity.mAbsUploader;
                        // On success result.mObj holds a QuotaInfo; otherwise it holds an error
                        // string, as the cast in each branch below shows.
                        final OneDriveUtil.OneDriveResult result = uploader.getQuotaInfo();
                        if (result != null) {
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.mSuccess) {
                                        OneDriveUtil.QuotaInfo quotaInfo = (OneDriveUtil.QuotaInfo) result.mObj;
                                        double totalQuota = quotaInfo.mQuota;
                                        // Used bytes are derived as quota minus available; for
                                        // example, a 5 GB quota with 2 GB available gives 3 GB
                                        // used.
                                        double usedQuota = quotaInfo.mQuota - quotaInfo.mAvailable;
                                        finishQuotaUpdate(totalQuota, usedQuota);
                                    } else {
                                        String errMessage = (String) result.mObj;
                                        // On failure the error text replaces the title, while the
                                        // detail line stays as it was.
                                        mTitleTextView.setText(errMessage);
                                    }
                                }
                            });
                        }
                    }
                });
                thread.start();
            } else {
                mDetailTextView.setText("Not connected to OneDrive.");
                mQuotaBar.setVisibility(View.GONE);
            }
        } else if (Constants.mCloudType == Constants.CloudType.GoogleDrive) {
            mTitleTextView.setText("Google Drive Quota:");
            mLogOutButton.setText("Log Out from Google Drive");
            if (mParentActivity.mAbsUploader != null) {
                mDetailTextView.setText("loading ...");
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GoogleDriveUploader uploader = (GoogleDriveUploader) mParentActivity.mAbsUploader;
                        // Unlike the other two branches, the UI runnable is posted even when the
                        // result is null, and it then does nothing.
                        final GoogleDriveUtil.GoogleDriveResult result = GoogleDriveUtil.getAccountInfo(uploader.mDrive);
                        mParentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null && result.mSuccess) {
                                    About about = (About) result.mObj;
                                    // About gives total and used bytes directly, so no subtraction
                                    // is needed here.
                                    double totalQuota = about.getQuotaBytesTotal();
                                    double usedQuota = about.getQuotaBytesUsed();
                                    finishQuotaUpdate(totalQuota, usedQuota);
                                } else if (result != null) {
                                    String errMessage = (String) result.mObj;
                                    mTitleTextView.setText(errMessage);
                                }
                            }
                        });
                    }
                });
                thread.start();
            } else {
                mDetailTextView.setText("Not connected to Google Drive.");
                mQuotaBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a long toast with the parent activity as context; it is used to report OneDrive
     * log-out errors.
     */
    private void showToast(String msg) {
        Toast error = Toast.makeText(mParentActivity, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Runs on the UI thread once totals are known. It writes the usage text, swaps the spinner for
     * the determinate bar and sets the progress.
     */
    private void finishQuotaUpdate(double totalQuota, double usedQuota) {
        String usageText = String.format("%s GB used of %s GB total.",
                GetGBString(usedQuota), GetGBString(totalQuota));
        mDetailTextView.setText(usageText);
        // For example, 3 GB used of 12 GB gives 0.25, so a bar with the default max of 100 shows
        // 25.
        double val = 1.00 * usedQuota / totalQuota;
        mQuotaBar.setIndeterminate(false);
        mQuotaBar.setVisibility(VISIBLE);
        mIndetermineBar.setVisibility(GONE);
        // The int cast truncates toward zero: a fraction of 0.257 on a max of 100 gives 25.7,
        // which becomes 25.
        mQuotaBar.setProgress((int) (mQuotaBar.getMax() * val));

        if (Constants.mCloudType == Constants.CloudType.OneDrive) {
            // only show logout button for OneDrive
            mLogOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts to binary gigabytes, dividing by 1024 three times, with two decimals; for example,
     * 1610612736 bytes gives "1.50". String.format uses the default locale, so the decimal mark
     * may be a comma.
     */
    private String GetGBString(double bytes) {
        double gb = bytes / 1024.0 / 1024.0 / 1024.0;
        String gbStr = String.format("%.02f", gb);
        return gbStr;
    }

    /**
     * Called from the dialog's positive button.
     */
    private void doLogout() {
        if (Constants.mCloudType == Constants.CloudType.Dropbox) {
            // nothing to do for Dropbox

        } else if (Constants.mCloudType == Constants.CloudType.OneDrive) {
            OneDriveUploader uploader = (OneDriveUploader) mParentActivity.mAbsUploader;
            // The outcome arrives through the listener: success finishes the parent activity, and
            // an error shows a toast with the exception message.
            uploader.mOneDriveAuthClient.logout(new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    // quit application
                    mParentActivity.finish();
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    showToast("Logout Error: " + exception.getMessage());
                }
            });

        } else if (Constants.mCloudType == Constants.CloudType.GoogleDrive) {
            GoogleDriveUploader uploader = (GoogleDriveUploader) mParentActivity.mAbsUploader;
        }
    }

}
