/*
 * Shows every stored camera in a grid and drives each camera's capture provider and segment
 * uploader through the fragment lifecycle. onCreateView loads the cameras from the parent
 * activity's database handler, registers display info for each in the activity's shared binder,
 * and binds the list to a grid adapter. onStart starts a provider and uploader per camera plus a
 * once-per-second stats timer, and onStop stops them and cancels the timer. The add, edit and
 * delete methods keep the binder, the database and the adapter's list in step. Built-in cameras
 * draw into the shared surface, so the SurfaceHolder callbacks start, reset or stop their previews
 * as the surface changes.
 */
package com.calretra.dvrwebcam.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.adapter.CamDisplayInfo;
import com.calretra.dvrwebcam.adapter.CamGridViewAdapter;
import com.calretra.dvrwebcam.data.IpCam;
import com.calretra.dvrwebcam.ipcam.AbsProvider;
import com.calretra.dvrwebcam.ipcam.BuiltInCamProvider;
import com.calretra.dvrwebcam.ipcam.IpCamProvider;
import com.calretra.dvrwebcam.uploader.AbsSegmentUploader;
import com.calretra.dvrwebcam.uploader.MySegmentUploader;
import com.calretra.dvrwebcam.util.Constants;
import com.calretra.dvrwebcam.util.PrefUtil;
import com.calretra.dvrwebcam.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class AllIpCamFragment extends Fragment implements
        SurfaceHolder.Callback {
    /**
     * Item ids for the per-camera popup menu; the switch in the menu listener dispatches on these
     * values, so each must stay distinct.
     */
    public final static int EditCamera = 0;
    public final static int DeleteCamera = 1;
    public final static int StartRecording = 2;
    public final static int StopRecording = 3;
    public final static int ViewLog = 4;
    private final static String TAG = "AllIpCamFragment";
    private MainActivity mParentActivity;
    /**
     * Created in onStart and cancelled in onStop; a cancelled Timer cannot be scheduled again, so
     * each onStart builds a new one.
     */
    private Timer mStatsUpdateTimer = null;
    private View mContentView;
    private GridView mCamGridView;
    private TextView mStatsTextView;
    /**
     * Loaded once in onCreateView and walked by onStart, onStop and both surface callbacks.
     */
    private ArrayList<IpCam> mAllCamList;
    private CamGridViewAdapter mCamGridViewAdapter;

    /**
     * Preview target handed to built-in camera providers; its holder reports to this fragment's
     * SurfaceHolder callbacks.
     */
    public SurfaceView mSurfaceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.all_cam_grid_fragment, null);
        mParentActivity = ((MainActivity )getActivity()) ;

        // The same preference value sets the column count here and is passed to the adapter;
        // reloadCameraGrid reads it again when it changes.
        int columeSize = PrefUtil.getCameraNumber();

        // Init cam grid view
        mCamGridView = (GridView) mContentView.findViewById(R.id.camGridView);
        // common grid setting
        mCamGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mCamGridView.setNumColumns(columeSize);

        //init surface view
        mSurfaceView = (SurfaceView) mContentView.findViewById(R.id.camSurfaceView);
        SurfaceHolder cameraHolder = mSurfaceView.getHolder();
        // Registering this fragment makes surfaceChanged and surfaceDestroyed run for this view,
        // and those start, reset or stop the built-in camera previews.
        cameraHolder.addCallback(this);


        //Load cams from database and initialized
        mAllCamList = mParentActivity.mIpCamDatabaseHandler.getAllIpCams();
        for (final IpCam ipCam : mAllCamList) {
            // Double-brace initialization: an anonymous subclass whose instance initializer sets
            // the fields; it captures ipCam, which is why the loop variable is final.
            CamDisplayInfo displayInfo = new CamDisplayInfo() {{
                    mTitle = ipCam.mName;
                    mRecorderText = "";
                    mBitmap = null;
            }};
            displayInfo.setMessage("");
            displayInfo.setToDefaultImage(getActivity());
            // Each camera gets a fresh display info with an empty message and the default image,
            // replacing what the binder held; addDisplayInfoForIpCam instead reuses an existing
            // one.
            mParentActivity.mIpCamBinder.setDisplayInfoForIpCam(ipCam, displayInfo);
        }

        mStatsTextView = (TextView) mContentView.findViewById(R.id.stats_textview);
        mStatsTextView.setText("");

        // Bind grid view
        mCamGridViewAdapter = new CamGridViewAdapter(getActivity(), R.layout.ipcam_view, mAllCamList, columeSize);
        mCamGridView.setAdapter(mCamGridViewAdapter);

        mCamGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes the adapter's list, which add, edit and delete re-sort, so
                // it maps to the cell that was tapped.
                final IpCam ipCam = mCamGridViewAdapter.mIpCamList.get(position);
                TextView theTextView = (TextView) view.findViewById(R.id.camTitleTextView);
                PopupMenu optionMenu = new PopupMenu(getActivity(), theTextView);
                optionMenu.getMenu().add(0, EditCamera, 0, "Edit Camera");
                optionMenu.getMenu().add(0, DeleteCamera, 0, "Delete Camera");
                // Recording items appear only when the binder has an uploader, and exactly one of
                // Start or Stop is added, chosen by isRecording; with no uploader the menu has
                // only edit, delete and log.
                AbsSegmentUploader existingUploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
                if (existingUploader != null) {
                    if (existingUploader.isRecording()) {
                        optionMenu.getMenu().add(0, StopRecording, 0, "Stop Recording");
                    }
                    else {
                        optionMenu.getMenu().add(0, StartRecording, 0, "Start Recording");
                    }
                }
                optionMenu.getMenu().add(0, ViewLog, 0, "View Log");

                optionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case EditCamera:
                                // Built-in cameras open the built-in settings view; every other
                                // camera opens the IP camera form with a null second argument.
                                if (ipCam.mIsBuiltIn)
                                {
                                    mParentActivity.showBuiltInCameraView(ipCam);
                                }
                                else
                                {
                                    mParentActivity.showAddIpCamView(ipCam, null);
                                }
                                break;

                            case DeleteCamera:
                                promptForCameraDelete(ipCam);
                                break;

                            case StartRecording:
                                promptForRecording(ipCam);
                                break;

                            case StopRecording:
                                promptForStopRecording(ipCam);
                                break;

                            case ViewLog:
                                mParentActivity.showLogView(ipCam);
                                break;
                        }
                        // Returning false reports the click as not consumed; each case has already
                        // run its action.
                        return false;
                    }
                });
                optionMenu.show();
            }
        });


        return mContentView;
    }


    /**
     * Gets or creates the camera's provider in the binder and starts it, then gets or creates its
     * uploader, starts it and stores it. Called for every camera from onStart and for one camera
     * from addProviderForIpCam after an add or edit. When startUploader returns false, the message
     * is shown through the provider, but the uploader is still stored, so the popup menu still
     * lists a recording item for this camera.
     */
    private void doStartProvider(IpCam ipCam) {

        AbsProvider provider = mParentActivity.mIpCamBinder.getProviderForIpCam(ipCam);
        if (provider == null)
        {
            // The provider class follows mIsBuiltIn; the BuiltInCamProvider casts in this file and
            // in the surface callbacks depend on the binder's provider for a built-in camera
            // having been created here.
            if (ipCam.mIsBuiltIn) {
                provider = new BuiltInCamProvider(ipCam, mParentActivity);
            }
            else
            {
                provider = new IpCamProvider(ipCam, mParentActivity);
            }
            mParentActivity.mIpCamBinder.setProviderForIpCam(ipCam, provider);
        }

        if (ipCam.mIsBuiltIn) {
            BuiltInCamProvider builtInCamProvider = (BuiltInCamProvider)provider;
            // Built-in providers need the surface to render into; IP providers start without one.
            builtInCamProvider.startProvider(mSurfaceView);
        }
        else
        {
            provider.startProvider();
        }

        //start uploader
        AbsSegmentUploader uploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
        if (uploader == null) {
            // A new uploader is made only when the binder has none; an existing one, for example
            // after onStop, is started again.
            uploader = new MySegmentUploader(ipCam, mParentActivity);
        }
        boolean ret = uploader.startUploader();
        if (!ret) {
            provider.showUserMessage("Unable to start camera.");
        }
        mParentActivity.mIpCamBinder.setSegmentUploaderForIpCam(ipCam, uploader);

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Providers and uploaders stay registered in the binder across onStop, so each later
        // onStart restarts the same objects instead of creating new ones.
        for (final IpCam ipCam : mAllCamList) {
            doStartProvider(ipCam);
        }
        mParentActivity.mStatsKeeper.mCameraCount = mCamGridViewAdapter.mIpCamList.size();

        mStatsUpdateTimer = new Timer();
        // Fires at once and then every 1000 ms on the timer's background thread; the TextView may
        // only be touched on the UI thread, hence runOnUiThread.
        mStatsUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String val = String.format("Cameras: %d, Recording Time: %s, Data Transferred: %s",
                                mParentActivity.mStatsKeeper.mCameraCount,
                                mParentActivity.mStatsKeeper.getUpTimeString(),
                                mParentActivity.mStatsKeeper.getBytesString());
                        mStatsTextView.setText(val);
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Per camera the uploader is stopped first, then the provider's recording and the provider
        // itself; none are removed from the binder, so onStart can restart them.
        for (final IpCam ipCam : mAllCamList) {
            AbsSegmentUploader uploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
            if (uploader != null) {
                uploader.stopUploader();
            }

            AbsProvider provider = mParentActivity.mIpCamBinder.getProviderForIpCam(ipCam);
            provider.stopRecording();
            provider.stopProvider();
        }
        mStatsUpdateTimer.cancel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the existing cells after a configuration change without rebuilding the adapter.
        mCamGridView.invalidateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no cameras, the options menu opens 1000 ms later through a Handler on the calling
        // thread, so the user sees where cameras are added.
        if (mAllCamList.size() == 0) {
            // No cameras yet: open the options menu after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mParentActivity.openOptionsMenu();
                }
            }, 1000);
        }
    }

    /**
     * Re-reads the column count and rebuilds the adapter over mAllCamList; the adapter receives
     * the column count only at construction, so changing the grid alone is not enough.
     */
    public void reloadCameraGrid()
    {
        int columeSize = PrefUtil.getCameraNumber();
        // common grid setting
        mCamGridView.setNumColumns(columeSize);

        mCamGridViewAdapter = new CamGridViewAdapter(getActivity(), R.layout.ipcam_view, mAllCamList, columeSize);
        mCamGridView.setAdapter(mCamGridViewAdapter);
        mCamGridView.invalidateViews();
    }

    /**
     * Order: display info first, then provider and uploader start, then the database insert, then
     * the list insert and sort, then the camera count used by the stats text.
     */
    public void doAddIpCam(IpCam newIpCam)
    {
        //add display info for camera
        addDisplayInfoForIpCam(newIpCam);

        //add provider for camera
        addProviderForIpCam(newIpCam);

        // save camera to database
        mParentActivity.mIpCamDatabaseHandler.addIpCam(newIpCam);

        // display camera in gridview
        mCamGridViewAdapter.mIpCamList.add(newIpCam);
        // Sorting after each insert keeps grid positions in IpCamComparator order; the click
        // listener reads cameras by position from this same list.
        Collections.sort(mCamGridViewAdapter.mIpCamList, new IpCam.IpCamComparator());

        // update view
        mCamGridViewAdapter.notifyDataSetChanged();
        mCamGridView.invalidateViews();

        // update stats
        mParentActivity.mStatsKeeper.mCameraCount = mCamGridViewAdapter.mIpCamList.size();
    }

    /**
     * Tears down in the reverse direction of an add: display info removed, uploader and provider
     * stopped and removed from the binder, database row deleted, list entry removed, count
     * refreshed.
     */
    public void doDeleteIpCam(IpCam ipCam) {
        // remove display info
        removeDisplayInfoForIpCam(ipCam);

        // remove provider for camera,
        removeProviderForIpCam(ipCam);

        //delete camera from database
        mParentActivity.mIpCamDatabaseHandler.deleteIpCam(ipCam);

        // List.remove(Object) matches with equals; the delete dialog passes the very instance
        // taken from this list by the popup menu.
        mCamGridViewAdapter.mIpCamList.remove(ipCam);
        Collections.sort(mCamGridViewAdapter.mIpCamList, new IpCam.IpCamComparator());

        // update view
        mCamGridViewAdapter.notifyDataSetChanged();
        mCamGridView.invalidateViews();

        // update stats
        mParentActivity.mStatsKeeper.mCameraCount = mCamGridViewAdapter.mIpCamList.size();
    }

    /**
     * Keeps the old IpCam instance: it is removed from the list and its display info, uploader and
     * provider are torn down while it still has its old settings, then the edited fields are
     * copied in, the row is updated, and it is re-added and restarted. Only the seven fields
     * copied below change; others such as mLogQueue keep the old camera's values.
     */
    public void doEditIpCam(IpCam oldIpCam, IpCam newIpCam) {

        mCamGridViewAdapter.mIpCamList.remove(oldIpCam);
        // remove display info
        removeDisplayInfoForIpCam(oldIpCam);
        // remove provider for camera,
        removeProviderForIpCam(oldIpCam);

        oldIpCam.mName = newIpCam.mName;
        oldIpCam.mPassword = newIpCam.mPassword;
        oldIpCam.mUserID = newIpCam.mUserID;
        oldIpCam.mUrl = newIpCam.mUrl;
        oldIpCam.mIsBuiltIn = newIpCam.mIsBuiltIn;
        oldIpCam.mEnableMic = newIpCam.mEnableMic;
        oldIpCam.mBuiltInCameraID = newIpCam.mBuiltInCameraID;

        // The database update is given the old instance, which now holds the new settings.
        mParentActivity.mIpCamDatabaseHandler.updateIpCam(oldIpCam);


        mCamGridViewAdapter.mIpCamList.add(oldIpCam);
        // Display info is re-added after the rename, so a newly created one takes its title from
        // the new mName, and the provider restarts with the new type, URL or camera id.
        addDisplayInfoForIpCam(oldIpCam);
        addProviderForIpCam(oldIpCam);
        Collections.sort(mCamGridViewAdapter.mIpCamList, new IpCam.IpCamComparator());

        // update view
        mCamGridViewAdapter.notifyDataSetChanged();
        mCamGridView.invalidateViews();

        // update stats
        mParentActivity.mStatsKeeper.mCameraCount = mCamGridViewAdapter.mIpCamList.size();
    }


    private void addProviderForIpCam(IpCam ipCam){
        doStartProvider(ipCam);
    }

    /**
     * Unlike onStop, this also removes the uploader and provider from the binder, so the next
     * doStartProvider builds ones matching the camera's current settings; the null checks cover a
     * camera whose objects were never registered.
     */
    private void removeProviderForIpCam(IpCam ipCam){

        AbsSegmentUploader uploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
        if (uploader != null) {
            uploader.stopUploader();
            mParentActivity.mIpCamBinder.removeSegmentUploaderForIpCam(ipCam);
        }

        AbsProvider provider = mParentActivity.mIpCamBinder.getProviderForIpCam(ipCam);
        if (provider != null) {
            provider.stopProvider();
            mParentActivity.mIpCamBinder.removeProviderForIpCam(ipCam);
        }
    }

    /**
     * Reuses display info already in the binder; only a newly made one takes its title from
     * ipCam.mName and gets the empty message and default image.
     */
    private void addDisplayInfoForIpCam(final IpCam ipCam)
    {
        // camera display information, created only if the binder has none yet
        CamDisplayInfo camDisplayInfo = mParentActivity.mIpCamBinder.getDisplayInfoForIpCam(ipCam);

        if (camDisplayInfo == null) {
            camDisplayInfo = new CamDisplayInfo()
            {{
                mTitle = ipCam.mName;
                mBitmap = null;
            }};
            camDisplayInfo.setMessage("");
            camDisplayInfo.setToDefaultImage(getActivity());
        }

        mParentActivity.mIpCamBinder.setDisplayInfoForIpCam(ipCam, camDisplayInfo);
    }

    private void removeDisplayInfoForIpCam(IpCam ipCam){
        mParentActivity.mIpCamBinder.removeDisplayInfoForIpCam(ipCam);
    }

    /**
     * Redraws the grid after display info changes without touching the camera list.
     */
    public void requestUpdate()
    {
        mCamGridViewAdapter.notifyDataSetChanged();
    }



    // DIALOGS

    private void promptForCameraDelete(final IpCam ipCam) {
        // Deletion runs only from the positive button; Cancel just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete This Camera?")
                .setMessage("This will remove the camera from the app.")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteIpCam(ipCam);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    private void promptForRecording(final IpCam ipCam) {
        // A null folder means there is nowhere to store video, so an explanatory dialog replaces
        // the recording prompt.
        File folder = Util.getAlbumStorageDir("DVR.Webcam");
        if (folder != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Start Recording?")
                    .setMessage("DVR.Webcam will start recording your camera continuously.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Start", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Recording starts only when the activity reports unlimited use or
                            // remaining trial hours; otherwise the purchase dialog is shown
                            // instead.
                            if (mParentActivity.isUnlimitedOrInTrialHours()) {
                                doStartRecording(ipCam);
                            } else {
                                mParentActivity.showInAppPurchaseDialog();
                            }
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Unable to Start Recording")
                    .setMessage("The device does not have a public folder to store video files.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount or absent storage returns
        // false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the album folder inside the public Movies directory and creates it when missing; a
     * failed mkdirs is only logged, and the File is returned either way.
     */
    private File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), albumName);
        if (file != null) {
            if (!file.exists()){
                // Make it, if it doesn't exist
                if (!file.mkdirs())
                    Log.e("IPCamViewer", "Directory not created");
            }
        }
        return file;
    }

    /**
     * Restarts the camera's existing uploader; when the binder has none, nothing happens. When
     * startUploader returns false, the dialog offers to email support.
     */
    private void doStartRecording(final IpCam ipCam) {
        AbsSegmentUploader uploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
        if (uploader != null) {
            boolean ret = uploader.startUploader();
            if (!ret) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Unable to Start Recording")
                        .setMessage("Ths probably means your device is not currently supported by the app.  Please contact support.")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Contact Support", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The email body carries the camera's log text from mLogQueue, so
                                // the message includes what that camera reported.
                                Util.sendEmail(AllIpCamFragment.this,
                                        "support@support.example",
                                        Constants.mAppName() + " for Android Support",
                                        "Log: \n\n" + ipCam.mLogQueue.getMessageAsText(),
                                        true, false);
                            }
                        })
                        .show();
            }
        }

    }

    private void promptForStopRecording(final IpCam ipCam) {
        // The uploader is looked up when the dialog opens, and that same object is stopped when
        // Stop is pressed.
        final AbsSegmentUploader uploader = mParentActivity.mIpCamBinder.getSegmentUploaderForIpCam(ipCam);
        new AlertDialog.Builder(getActivity())
                .setTitle("Stop Recording?")
                .setMessage("DVR.Webcam will stop recording this camera.")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doStopRecording(uploader);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void doStopRecording(AbsSegmentUploader uploader) {
        if (uploader != null) {
            uploader.stopUploader();
        }
    }


    // SurfaceHolder.Callback

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        android.util.Log.d(TAG, "surfaceChanged()");

        try {
            // Pauses 300 ms on the calling thread before touching the providers; any exception
            // from the sleep is ignored.
            Thread.sleep(300, 0);
        }catch (Exception ignore){}

        // For each built-in camera, a started provider resets its preview for the new surface, and
        // one not yet started is started on mSurfaceView.
        for (final IpCam ipCam : mAllCamList) {
            if (ipCam.mIsBuiltIn) {
                BuiltInCamProvider builtInCamProvider = (BuiltInCamProvider)mParentActivity.mIpCamBinder.getProviderForIpCam(ipCam);
                if (builtInCamProvider.isStarted()) {
                    builtInCamProvider.resetPreview();
                }
                else {
                    builtInCamProvider.startProvider(mSurfaceView);
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        android.util.Log.d(TAG, "surfaceCreated()");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        android.util.Log.d(TAG, "surfaceDestroyed()");

        // The preview target is gone, so every built-in provider is stopped; it stays in the
        // binder, and surfaceChanged starts it again when the surface returns.
        for (final IpCam ipCam : mAllCamList) {
            if (ipCam.mIsBuiltIn) {
                BuiltInCamProvider builtInCamProvider = (BuiltInCamProvider)mParentActivity.mIpCamBinder.getProviderForIpCam(ipCam);
                builtInCamProvider.stopProvider();
            }
        }
    }


}
