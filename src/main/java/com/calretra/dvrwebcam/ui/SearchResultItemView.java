/*
 * Shows one camera-model search result as a two-line row, with brand and model on top and the URL
 * template below. It keeps the IpCamModelInfo so callers can read it back through getInfo.
 */
package com.calretra.dvrwebcam.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.data.IpCamModelInfo;

public class SearchResultItemView extends LinearLayout {

    private TextView mTvMain, mTvSub;
    private IpCamModelInfo mInfo;

    public SearchResultItemView(Context context, IpCamModelInfo info) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.search_result_item_view, this);
        mTvMain = (TextView) findViewById(R.id.textViewMain);
        mTvSub = (TextView) findViewById(R.id.textViewSub);
        setInfo(info);
    }

    /**
     * Replaces both the kept model and the shown text; info must not be null, because its fields
     * are read directly.
     */
    public void setInfo(IpCamModelInfo info) {
        mInfo = info;
        mTvMain.setText(info.mBrand + " - " + info.mModel);
        mTvSub.setText(info.mUrlTemplate);
    }

    public IpCamModelInfo getInfo() {
        return mInfo;
    }
}
