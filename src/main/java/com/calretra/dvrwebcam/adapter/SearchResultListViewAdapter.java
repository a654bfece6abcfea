/*
 * Adapts a list of camera model search results to a ListView, one SearchResultItemView per
 * IpCamModelInfo. A recycled row of that type is reused and refilled.
 */
package com.calretra.dvrwebcam.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretra.dvrwebcam.data.IpCamModelInfo;
import com.calretra.dvrwebcam.ui.SearchResultItemView;

import java.util.List;

/**
 * List of camera models found by a search; each row is a SearchResultItemView.
 */
public class SearchResultListViewAdapter extends BaseAdapter
{
    private Context mContext;
    private List<IpCamModelInfo> mList;

    public SearchResultListViewAdapter(Context context, List<IpCamModelInfo> list)
    {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row of the right type only gets new data; any other view, or none, leads to a
        // fresh row.
        if (convertView instanceof SearchResultItemView) {
            ((SearchResultItemView) convertView).setInfo(mList.get(position));
            return convertView;
        }
        return new SearchResultItemView(mContext, mList.get(position));
    }
}
