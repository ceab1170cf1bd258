/*
 * Lays out the fragment's item list in a grid with header rows placed among the items. toItemIndex
 * turns each adapter position into either an item index or an encoded header number. getItem,
 * getItemViewType and getView all rely on that one mapping. The fragment owns the data and builds
 * the views, and the adapter keeps no state besides the fragment.
 */
package com.talnemex.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talnemex.baselib.fragment.FragmentGridBase;

/**
 * Grid adapter whose rows are drawn by the fragment. With headers, each header h comes before its
 * fragment.getCountForHeader(h) items; items beyond those counts follow the last header.
 */
public class GridAdapterBase<T> extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final FragmentGridBase<T> mFragment;

    public GridAdapterBase(FragmentGridBase<T> fragment) {
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mFragment.getItemList().size() + mFragment.getNumHeaders();
    }

    /**
     * Maps an adapter position to an index into getItemList(), or to -1 - h for header h.
     */
    private int toItemIndex(int position) {
        final int headers = mFragment.getNumHeaders();
        int headerPosition = 0;
        int itemsBefore = 0;
        for (int h = 0; h < headers; h++) {
            if (position == headerPosition) {
                return -1 - h;
            }
            final int count = mFragment.getCountForHeader(h);
            // The last header takes every remaining position. Example with counts 2 and 3:
            // positions 0 and 3 are headers 0 and 1, and positions 1 and 2 are items 0 and 1.
            // Position 4 gives 2 + 4 - 3 - 1, which is item 2.
            if (h == headers - 1 || position <= headerPosition + count) {
                return itemsBefore + position - headerPosition - 1;
            }
            headerPosition += count + 1;
            itemsBefore += count;
        }
        // With no headers, positions are item indices unchanged.
        return position;
    }

    @Override
    public T getItem(int position) {
        final int index = toItemIndex(position);
        return index < 0 ? null : mFragment.getItemList().get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return toItemIndex(position) < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int index = toItemIndex(position);
        if (index < 0) {
            // Undoes the -1 - h encoding, so index -2 gives header 1.
            return mFragment.createHeaderView(-1 - index, convertView, parent);
        }
        return mFragment.createItemView(mFragment.getItemList().get(index), index, convertView, parent);
    }
}
