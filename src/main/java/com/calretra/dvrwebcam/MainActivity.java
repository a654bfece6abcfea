/*
 * Runs the app's single screen. On creation it loads preferences, sets up billing for the build
 * type, and shows a login dialog for whichever cloud service the build targets. Each successful
 * login callback stores an uploader for that service; choosing local storage skips that step.
 * Either path then calls doMain, which builds the camera database, binder, stats keeper, temp-file
 * cleaner and layout, and starts billing setup. The billing result sets mIsUnlimitedEnabled, which
 * isUnlimitedOrInTrialHours combines with an eight-hour trial, while the menu and the public show
 * methods open dialog fragments.
 */
package com.calretra.dvrwebcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.MediaUtil;
import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.data.IpCamDatabaseHandler;
import com.calretra.dvrwebcam.data.IpCamModelInfo;
import com.calretra.dvrwebcam.data.IpCamModelSearchHandler;
import com.calretra.dvrwebcam.data.PubCamInfo;
import com.calretra.dvrwebcam.data.PubCamSearchHandler;
import com.calretra.dvrwebcam.fragment.AboutDialogFragment;
import com.calretra.dvrwebcam.fragment.AddIpCamDialogFragment;
import com.calretra.dvrwebcam.fragment.AllIpCamFragment;
import com.calretra.dvrwebcam.fragment.BuiltInCamSettingsFragment;
import com.calretra.dvrwebcam.fragment.HowToDialogFragment;
import com.calretra.dvrwebcam.fragment.LogFragment;
import com.calretra.dvrwebcam.fragment.LoginFragment_Dropbox;
import com.calretra.dvrwebcam.fragment.LoginFragment_GoogleDrive;
import com.calretra.dvrwebcam.fragment.LoginFragment_OneDrive;
import com.calretra.dvrwebcam.fragment.SearchByModelDialogFragment;
import com.calretra.dvrwebcam.fragment.CalretraIpCamDialogFragment;
import com.calretra.dvrwebcam.fragment.SettingsDialogFragment;
import com.calretra.dvrwebcam.ipcam.IpCamBinder;
import com.calretra.dvrwebcam.motion.MotionEmailer;
import com.calretra.dvrwebcam.uploader.AbsUploader;
import com.calretra.dvrwebcam.uploader.DropboxUploader;
import com.calretra.dvrwebcam.uploader.GoogleDriveUploader;
import com.calretra.dvrwebcam.uploader.OneDriveUploader;
import com.calretra.dvrwebcam.uploader.StatsKeeper;
import com.calretra.dvrwebcam.uploader.TmpFileCleaner;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.dvrwebcam.util.Util;
import com.calretra.inAppBilling.IabHelper;
import com.calretra.inAppBilling.IabResult;
import com.calretra.inAppBilling.Inventory;
import com.calretra.inAppBilling.Purchase;

import java.util.List;

public class MainActivity extends Activity implements LoginFragment_Dropbox.OnFragmentInteractionListener,
        LoginFragment_OneDrive.OnFragmentInteractionListener,
        LoginFragment_GoogleDrive.OnFragmentInteractionListener {

    private static final String TAG = "MainActivity";

    /**
     * Created in doMain, so it is null until a login callback or onUseLocalStore has run; the
     * built-in camera menu item reads it.
     */
    public IpCamDatabaseHandler mIpCamDatabaseHandler = null;
    /**
     * Created in doMain alongside the database handler and null before then.
     */
    public IpCamBinder mIpCamBinder = null;

    /**
     * Only assigned in onCreate, and only when the app type is Google.
     */
    private Handler mHandler;

    private boolean firstTime = true;

    public BuiltInCamSettingsFragment mBuiltInCamSettingsFragment;
    public AddIpCamDialogFragment mAddIpCamDialogFragment;
    public LogFragment mLogFragment;

    public AllIpCamFragment mAllIpCamFragment;

    // Login
    public LoginFragment_Dropbox mLoginFragmentDropbox;
    public LoginFragment_OneDrive mLoginFragmentOneDrive;
    public LoginFragment_GoogleDrive mLoginFragmentGoogleDrive;


    // In App Billing
    public IabHelper mIabHelper;
    /**
     * Set to true in onCreate for non-Google app types. For Google builds it starts false and is
     * set only from the inventory query, so until that query returns, the trial-hours check alone
     * decides.
     */
    public boolean mIsUnlimitedEnabled = false;

    /**
     * Holds the uploader built from the login callback's client and stays null when the user
     * chooses local storage. The Dropbox callback only builds one while this is still null.
     */
    public AbsUploader mAbsUploader = null;
    /**
     * Its mStartedDt is the reference time for the eight-hour trial in isUnlimitedOrInTrialHours.
     */
    public StatsKeeper mStatsKeeper = null;


    /**
     * Created in doMain, released in onStop and replaced in onStart once it has existed.
     */
    private TmpFileCleaner mTmpFileCleaner = null;

    public MotionEmailer mMotionEmailer= null;

    private FrameLayout mMainLayout = null;

    /**
     * Developer payload for the current purchase. The purchase listener accepts a result only when
     * the returned payload equals this value, so it must not change between launch and completion.
     */
    private String mIabRandomString = null;
    /**
     * Non-null while the purchase prompt is open. showInAppPurchaseDialog checks it so a second
     * call does not stack another prompt, and the buttons and the cancel listener reset it to
     * null.
     */
    private AlertDialog.Builder mInAppAlertDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized first, before the login flow starts.
        PrefUtil.initPref(this);


        // Only Google builds go through billing. Other builds are unlocked here at once, and
        // checkUnlimitedEnabled also short-circuits for them.
        if (Constants.mAppType == Constants.AppType.Google) {
            mHandler = new Handler();
        }
        else {
            mIsUnlimitedEnabled = true;
        }

        mMotionEmailer = new MotionEmailer();

        // No content view is set here; the layout is only inflated in doMain, so until a login
        // outcome arrives the activity shows just the login dialog.
        doLogin();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from dispose is swallowed so teardown continues; the field is only nulled
        // when dispose returns normally.
        if (mIabHelper != null) try {
            mIabHelper.dispose();
            mIabHelper = null;
        } catch (Exception ex) {
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // onStop released the cleaner; null until doMain has run, which starts the first one.
        if (mTmpFileCleaner != null) mTmpFileCleaner = new TmpFileCleaner();

    }


    @Override
    public void onStop() {
        super.onStop();

        // The field keeps the released instance after this; onStart swaps in a fresh one.
        if (mTmpFileCleaner != null) mTmpFileCleaner.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constants.mAppType == Constants.AppType.Google)  {
            if (firstTime) {
                firstTime = false;
            }
        }

        // Gives the Dropbox login fragment a chance to complete its login on every resume. The
        // field is only set when the cloud type is Dropbox.
        if (mLoginFragmentDropbox != null) mLoginFragmentDropbox.finisnLogin();
    }

    /**
     * Non-Google builds unlock directly. Google builds ask the billing helper for owned items
     * asynchronously, so the answer arrives later on the listener. It needs a set-up mIabHelper,
     * which is why it is called only from the setup-finished and purchase-finished listeners.
     */
    private void checkUnlimitedEnabled() {
        if (Constants.mAppType != Constants.AppType.Google) {
            mIsUnlimitedEnabled = true;
        }
        else {
            mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                    // On a failed query the flag keeps its previous value.
                    if (result.isFailure()) {
                        Log.d(TAG,"Problem querying In-app Billing: " + result);
                    } else {
                        // does the user have unlimited time
                        mIsUnlimitedEnabled = inv.hasPurchase(Constants.mUnlimitedSKU());
                    }
                    // Runs after either branch, so a failed query still brings up the purchase
                    // prompt unless the app is already unlocked.
                    if (!mIsUnlimitedEnabled) showInAppPurchaseDialog();

                }
            });
        }
    }

    public void showInAppPurchaseDialog() {
        if (mInAppAlertDialog ==null) {
            mInAppAlertDialog = new AlertDialog.Builder(this);
            // The eight hours in this message match the 8 * 3600 second limit checked in
            // isUnlimitedOrInTrialHours.
            mInAppAlertDialog.setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage("The free version allows up to 8 hours of recording.  Please purchase the app to enable unlimited recording.")
                    .setPositiveButton("Get Unlimited ...", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            // The purchase flow starts before the builder reference is cleared,
                            // and the prompt was dismissed just before.
                            doInAppPurchase();
                            mInAppAlertDialog = null;
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            mInAppAlertDialog = null;
                        }
                    })
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mInAppAlertDialog = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Any exception thrown while launching is logged and the purchase is abandoned; the flag stays
     * unchanged.
     */
    public void doInAppPurchase() {
        try {

            /*
             *  payload: a random string generated for each purchase and
             *           verified when the purchase finishes.
             */
            mIabRandomString = Util.getRandomString(64);

            // The same random string is passed as the developer payload, and the listener compares
            // it when the purchase finishes.
            mIabHelper.launchPurchaseFlow(this, Constants.mUnlimitedSKU(), 10001,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {

                            // A purchase counts only when both the SKU and the payload match. Even
                            // then the flag is not set directly: the inventory is queried again,
                            // so the flag always comes from the inventory result.
                            if (result.isFailure()) {
                                Log.d(TAG, "Error purchasing: " + result);
                            } else if (info.getSku().equals(Constants.mUnlimitedSKU())
                                    && info.getDeveloperPayload().equals(mIabRandomString)) {
                                checkUnlimitedEnabled();
                            }
                        }
                    },
                    mIabRandomString);

        } catch (Exception ex) {

            Log.d(TAG,"Error calling launchPurchaseFlow: " + ex);
        }
    }


    /**
     * Unlimited builds or purchases pass at once. Otherwise the elapsed milliseconds since
     * mStartedDt are divided to whole seconds and compared with 8 * 3600 = 28800. For example, 3
     * hours gives 10800 < 28800, so true; 9 hours gives 32400, so false. The comparison is strict
     * and the division truncates, so 28,800,999 ms gives 28800 and returns false.
     */
    public boolean isUnlimitedOrInTrialHours() {
        if (mIsUnlimitedEnabled) {
            return true;
        }
        else if ((System.currentTimeMillis() - mStatsKeeper.mStartedDt) / 1000 < 8 * 3600) {
            return true;
        }
        else return false;
    }

    /**
     * Shows one non-cancelable-style login dialog for the configured cloud type, always under the
     * tag "LoginFragment". If no cloud type matches, no dialog is shown and nothing in onCreate
     * reaches doMain.
     */
    protected void doLogin() {
        if (Constants.mCloudType == Constants.CloudType.Dropbox) {

            mLoginFragmentDropbox = new LoginFragment_Dropbox();

            MiscUtil.ShowDialogFragment(this, mLoginFragmentDropbox, "LoginFragment", false);
        }
        else if (Constants.mCloudType == Constants.CloudType.OneDrive)  {
            mLoginFragmentOneDrive = new LoginFragment_OneDrive();

            MiscUtil.ShowDialogFragment(this, mLoginFragmentOneDrive, "LoginFragment", false);
        }
        else if (Constants.mCloudType == Constants.CloudType.GoogleDrive)  {
            mLoginFragmentGoogleDrive = new LoginFragment_GoogleDrive();

            MiscUtil.ShowDialogFragment(this, mLoginFragmentGoogleDrive, "LoginFragment", false);
        }
    }


    /**
     * Unlike the other two callbacks, this one ignores the call once an uploader exists, so doMain
     * runs only once through this path. Unsuccessful attempts leave the login dialog open.
     */
    @Override
    public void onLoginCompleted(boolean successful, DropboxAPI<AndroidAuthSession> drobboxApi) {
        if (Constants.mCloudType == Constants.CloudType.Dropbox) {
            if (mAbsUploader == null && successful) {
                mLoginFragmentDropbox.dismiss();

                mAbsUploader = new DropboxUploader(drobboxApi);

                doMain();
            }

        }
    }

    /**
     * Each successful call builds a new OneDrive uploader and runs doMain again; failures leave
     * the dialog open.
     */
    @Override
    public void onLoginCompleted(boolean successful, LiveConnectClient connectClient, LiveAuthClient authClient) {
        if (successful && Constants.mCloudType == Constants.CloudType.OneDrive) {
            mLoginFragmentOneDrive.dismiss();

            mAbsUploader = new OneDriveUploader(connectClient, authClient);
            doMain();
        }
    }

    /**
     * Same pattern for Google Drive: success replaces the uploader and runs doMain, and failure
     * leaves the dialog open.
     */
    @Override
    public void onLoginCompleted(boolean successful, Drive driveClient) {
        if (successful && Constants.mCloudType == Constants.CloudType.GoogleDrive) {
            mLoginFragmentGoogleDrive.dismiss();

            mAbsUploader = new GoogleDriveUploader(driveClient);
            doMain();
        }
    }

    /**
     * Dismisses the login dialog that matches the cloud type and continues without an uploader, so
     * mAbsUploader remains null.
     */
    @Override
    public void onUseLocalStore() {
        if (Constants.mCloudType == Constants.CloudType.Dropbox) {
            mLoginFragmentDropbox.dismiss();
        }
        else if (Constants.mCloudType == Constants.CloudType.OneDrive) {
            mLoginFragmentOneDrive.dismiss();
        }
        else if (Constants.mCloudType == Constants.CloudType.GoogleDrive) {
            mLoginFragmentGoogleDrive.dismiss();
        }

        doMain();
    }

    protected void doMain() {

        /*
         * prepare in-app billing
         */
        try {
            // A setup failure, whether reported as a result or thrown, is only logged.
            // mIsUnlimitedEnabled then keeps its current value, and checkUnlimitedEnabled runs
            // only from the success branch of the listener.
            mIabHelper = new IabHelper(this, Constants.mAppKey());

            mIabHelper.startSetup((new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d(TAG,"Problem setting up In-app Billing: " + result);
                    }
                    else {
                        checkUnlimitedEnabled();
                    }
                }
            }));
        } catch (Exception ex) {
            Log.d(TAG,"Problem setting up In-app Billing: " + ex);
        }

        // Both search databases are initialized with their own tag and file name before the layout
        // and dialogs that search them exist.
        IpCamModelSearchHandler.initDB(this, IpCamModelSearchHandler.getTag(), IpCamModelSearchHandler.getDbFileName());
        PubCamSearchHandler.initDB(this, PubCamSearchHandler.getTag(), PubCamSearchHandler.getDbFileName());

        mTmpFileCleaner = new TmpFileCleaner();

        mIpCamDatabaseHandler = new IpCamDatabaseHandler(MainActivity.this);


        mIpCamBinder = new IpCamBinder();

        mStatsKeeper = new StatsKeeper();

        // The layout is inflated only here, so mAllIpCamFragment and mMainLayout are null before a
        // login outcome. reloadCameraGrid and addRandomPublicCamera check for that.
        setContentView(R.layout.activity_main);

        mAllIpCamFragment = (AllIpCamFragment) getFragmentManager().findFragmentById(R.id.allIpCamFragment);


        mMainLayout  = (FrameLayout) findViewById(R.id.container);
        // Tapping the container undoes showHideDialog: it shows the action bar, turns the
        // container white and fades the camera fragment back in. The decor view background set to
        // black by hide is left as is.
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActionBar().show();

                mMainLayout.setBackgroundColor(Color.WHITE);

                getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out).show(mAllIpCamFragment).commit();

            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                showSettingsView();
                return true;
            case R.id.action_howtoview:
                showHowToView();
                return true;
            case R.id.action_hide:
                showHideDialog();
                return true;
            // Consumed with no action of its own; the add_by_url and search_by_model items below
            // open the actual dialogs.
            case R.id.action_add_cam:
                return true;
            case R.id.add_by_url:
                showAddIpCamView(null, null);
                return true;
            case R.id.search_by_model:
                showSearchByModelView();
                return true;
            // A non-null camera name array means the device has a camera. The first stored camera
            // flagged as built-in is passed for editing, or null if none is stored, which opens
            // the settings with no existing entry.
            case R.id.action_built_in_camera:
                if (MediaUtil.getCameraNameArray() != null) {
                    IpCam cam = null;

                    List<IpCam> allCamList = mIpCamDatabaseHandler.getAllIpCams();

                    for (IpCam ipCam :allCamList) {
                        if (ipCam.mIsBuiltIn) {
                            cam = ipCam;
                            break;
                        }
                    }

                    showBuiltInCameraView(cam);
                }
                else  {
                    // display alert if built in camera is not found
                    try {
                        // Any exception while building or showing this alert is swallowed, so the
                        // menu handler still returns true.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

                        // set title
                        alertDialog.setTitle("No Camera Found");

                        // set dialog message
                        alertDialog
                                .setMessage("This device does not have built-in camera.")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                        // create alert dialog
                        AlertDialog alert = alertDialog.create();

                        // show it
                        alert.show();
                    }
                    catch (Exception ex) {
                    }
                }
                return true;
            case R.id.add_random:
                addRandomPublicCamera();
                return true;
            case R.id.add_calretra:
                showCalretraIpCamView();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * A new fragment is created on each call and kept in the field, replacing any earlier
     * reference.
     */
    public void showBuiltInCameraView(IpCam editIpCam) {
        mBuiltInCamSettingsFragment  = new BuiltInCamSettingsFragment();
        mBuiltInCamSettingsFragment.setContent(editIpCam);

        MiscUtil.ShowDialogFragment(this, mBuiltInCamSettingsFragment, "BuiltInCamSettingsFragment");
    }

    /**
     * Both arguments may be null, as on the menu's add-by-URL path, which opens an empty add form.
     */
    public void showAddIpCamView(IpCam editIpCam, IpCamModelInfo modelInfo) {

        mAddIpCamDialogFragment = new AddIpCamDialogFragment();
        mAddIpCamDialogFragment.SetCameraInfo(editIpCam, modelInfo);

        MiscUtil.ShowDialogFragment(this, mAddIpCamDialogFragment, "AddIpCamDialogFragment");
    }

    public void showLogView(IpCam ipCam) {


        // A new log fragment on each call, bound to the given camera and shown as a dialog.
        mLogFragment = new LogFragment();
        mLogFragment.SetCameraInfo(ipCam);
        MiscUtil.ShowDialogFragment(this, mLogFragment, "LogFragment");
    }


    public void showSearchByModelView() {

        SearchByModelDialogFragment df = new SearchByModelDialogFragment();
        MiscUtil.ShowDialogFragment(this, df, "SearchByModelDialogFragment");
    }

    public void showCalretraIpCamView() {
        CalretraIpCamDialogFragment df = new CalretraIpCamDialogFragment();
        MiscUtil.ShowDialogFragment(this, df, "CalretraIpCamDialogFragment");
    }

    /**
     * A null result from the random lookup means nothing is added. Otherwise an anonymous IpCam
     * subclass copies the name, URL and credentials in its initializer and gets a LogQueue keyed
     * by the camera name. It is only added when the camera grid fragment exists.
     */
    public  void addRandomPublicCamera() {

        final PubCamInfo pubCamInfo = PubCamSearchHandler.getRandomPubCam(this);
        if (pubCamInfo != null) {
            IpCam newIpCam = new IpCam() {

                {
                    mName = pubCamInfo.mName;
                    mUrl = pubCamInfo.mUrl;

                    mUserID = pubCamInfo.mUserId;
                    mPassword = pubCamInfo.mPassword;


                    mLogQueue = new LogQueue(mName);
                }
            };

            if (mAllIpCamFragment != null) mAllIpCamFragment.doAddIpCam(newIpCam);
        }
    }

    public void showSettingsView() {
        SettingsDialogFragment df = new SettingsDialogFragment();
        MiscUtil.ShowDialogFragment(this, df, "SettingsDialogFragment");
    }

    public void showHowToView() {
        HowToDialogFragment df = new HowToDialogFragment();
        MiscUtil.ShowDialogFragment(this, df, "HowToDialogFragment");
    }

    public void showHideDialog() {
        // Hiding hides the action bar, turns the decor view and container black, and fades out the
        // camera fragment. The only way back is the container tap listener set in doMain.
        new AlertDialog.Builder(this)
                .setTitle("Hide Camera Display?")
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("You can blank the display while running the app.  To return to camera view, tap on the blank display again.")
                .setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        getActionBar().hide();

                        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                        mMainLayout.setBackgroundColor(Color.BLACK);

                        getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out).hide(mAllIpCamFragment).commit();

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true).show();
    }

    public void showAboutView() {
        AboutDialogFragment f = new AboutDialogFragment();

        MiscUtil.ShowDialogFragment(this, f, "AboutDialogFragment");

    }
    
    /**
     * Does nothing until doMain has inflated the layout and found the grid fragment.
     */
    public void reloadCameraGrid() {
        if (mAllIpCamFragment != null) mAllIpCamFragment.reloadCameraGrid();
    }


}
