/*
 * Shows the cameras found by BonjourDiscoverService in a list that is rebuilt every second from
 * the service's static list, and adds the tapped one to the camera grid. onCreateView binds the
 * service, which keeps it running while the dialog is open, and starts the polling chain;
 * onDestroyView stops the chain and unbinds. mFoundList and the adapter are refilled together, so
 * row i always shows entry i, which the click handler relies on. Tapping a row hands the entry to
 * addIpCam and then dismisses the dialog whether or not the camera was added.
 */
package com.calretra.dvrwebcam.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCam;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cameras that BonjourDiscoverService finds on the local network and adds the one
 * picked, with the URL http://address:port/.
 */
public class CalretraIpCamDialogFragment extends AbsDialogFragment
{
    private final Handler mHandler = new Handler();
    /**
     * Copy of the service's list taken at each reload, so the click handler indexes a list that
     * does not change between reloads.
     */
    private final List<BonjourDiscoverService.BonjourServiceInfo> mFoundList = new ArrayList<BonjourDiscoverService.BonjourServiceInfo>();
    private ArrayAdapter<String> mAdapter;
    private TextView mStatusTextView;
    /**
     * True only after bindService succeeded, so onDestroyView unbinds once and never unbinds a
     * connection that was not made.
     */
    private boolean mBound = false;

    /**
     * The binder is not used; the binding exists only so that BIND_AUTO_CREATE creates the service
     * and keeps it alive, and the data is read from its static field.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    // The service fills a shared list from its own thread, so the dialog reloads it every second.
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            reloadList();
            mHandler.postDelayed(this, 1000);
        }
    };

    public CalretraIpCamDialogFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.calretra_ipcam_dialog_view, container, false);
        mParentActivity = (MainActivity) getActivity();

        getDialog().setTitle("Cameras on the Network");

        mStatusTextView = (TextView) mContentView.findViewById(R.id.calretraStatusTextView);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) mContentView.findViewById(R.id.calretraCamListView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards a click on a row index past the copied list.
                if (position < mFoundList.size()) {
                    addIpCam(mFoundList.get(position));
                    dismiss();
                }
            }
        });

        Button cancelButton = (Button) mContentView.findViewById(R.id.calretraCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Bound through the application context, the same one used to unbind in onDestroyView.
        mBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), BonjourDiscoverService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The first run fills the list at once and posts the next run 1000 ms later, so each
        // onCreateView starts one polling chain.
        mRefresh.run();
        return mContentView;
    }

    @Override
    public void onDestroyView()
    {
        // Stopped before unbinding so no reload runs after the view and adapter are gone.
        mHandler.removeCallbacks(mRefresh);
        if (mBound) {
            getActivity().getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        super.onDestroyView();
    }

    private void reloadList()
    {
        mFoundList.clear();
        List<BonjourDiscoverService.BonjourServiceInfo> list = BonjourDiscoverService.mBonjourConnectInfoList;
        // A null list, before the service has found anything, leaves the dialog empty.
        if (list != null) mFoundList.addAll(list);
        mAdapter.clear();
        for (BonjourDiscoverService.BonjourServiceInfo info : mFoundList) {
            mAdapter.add(info.mName + " (" + info.mAddress + ":" + info.mPort + ")");
        }
        mStatusTextView.setText(mFoundList.isEmpty() ? "Searching for cameras ..." : "Tap a camera to add it.");
    }

    // Added the same way as MainActivity.addRandomPublicCamera adds a camera, unless a stored
    // camera has its name (as in the Add dialog).
    private void addIpCam(final BonjourDiscoverService.BonjourServiceInfo info)
    {
        // The database lookup by name rejects a duplicate before the camera is built.
        if (mParentActivity.mIpCamDatabaseHandler.getIpCamWithName(info.mName) != null) {
            MiscUtil.MessageBox(getActivity(), "Camera Name Already Exists", "A camera with this name is stored already.", R.mipmap.ic_launcher);
            return;
        }
        IpCam newIpCam = new IpCam() {
            {
                mName = info.mName;
                mUrl = "http://" + info.mAddress + ":" + info.mPort + "/";
                mLogQueue = new LogQueue(mName);
            }
        };
        // With no all-camera fragment the camera is not added and nothing is shown.
        if (mParentActivity.mAllIpCamFragment != null) mParentActivity.mAllIpCamFragment.doAddIpCam(newIpCam);
    }
}
