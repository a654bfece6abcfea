/*
 * Lets the user search camera models by text and pick one to add. A search needs at least three
 * characters after trimming. It replaces mSearchResultList with the handler's results and rebuilds
 * the list view. Tapping a row closes this dialog and passes that model to the activity's
 * showAddIpCamView. The click listener reads the shared list when the tap happens, so it always
 * sees the latest search.
 */
package com.calretra.dvrwebcam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.adapter.SearchResultListViewAdapter;
import com.calretra.dvrwebcam.data.IpCamModelInfo;
import com.calretra.dvrwebcam.data.IpCamModelSearchHandler;

import java.util.ArrayList;

public class SearchByModelDialogFragment extends AbsDialogFragment {
    /**
     * Replaced rather than appended to on each search; the item click listener reads whichever
     * list is current.
     */
    private ArrayList<IpCamModelInfo> mSearchResultList;

    public SearchByModelDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mContentView = inflater.inflate(R.layout.search_ip_cam_dialog_view, container, false);
        mParentActivity = (MainActivity) getActivity();

        getDialog().setTitle("Search by Model");

        // Starts empty so the field is never null before the first search.
        mSearchResultList = new ArrayList<IpCamModelInfo>();

        // Implement the CANCEL button
        Button cancelButton = (Button) mContentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Implement the SEARCH button
        Button searchButton = (Button) mContentView.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText searchEditText = (EditText) mContentView.findViewById(R.id.searchEditText);
                String searchText = searchEditText.getText().toString().trim();
                // The length is checked after trimming: " ab " becomes "ab", with length 2, which
                // shows the message and skips the search.
                if (searchText.length() < 3) {
                    MiscUtil.MessageBox(getActivity(), "Search Text Required", "Please enter a valid search text.", R.mipmap.ic_launcher);
                } else {
                    mSearchResultList = IpCamModelSearchHandler.getInfoWithSearch(getActivity(), searchText);

                    // The list is reloaded even when the search is empty, so old rows are cleared
                    // before the no-results message appears.
                    reloadResultListView();

                    if (mSearchResultList.size() == 0) {
                        MiscUtil.MessageBox(getActivity(), "No Camera Found", "Please adjust your search text.", R.mipmap.ic_launcher);
                    }
                }
            }
        });

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void reloadResultListView() {
        ListView resultListView = (ListView) mContentView.findViewById(R.id.resultListView);
        // A new adapter is built on every reload, bound to the list object that is current at that
        // moment.
        final SearchResultListViewAdapter adapter = new SearchResultListViewAdapter(getActivity(), mSearchResultList);
        resultListView.setAdapter(adapter);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the current list: with 4 results, only positions
                // 0 to 3 are handled.
                if (position < mSearchResultList.size()) {
                    dismiss();
                    IpCamModelInfo modelInfo = mSearchResultList.get(position);
                    // The first argument is null, and the chosen model is passed as the second.
                    mParentActivity.showAddIpCamView(null, modelInfo);
                }
            }
        });
    }


}
