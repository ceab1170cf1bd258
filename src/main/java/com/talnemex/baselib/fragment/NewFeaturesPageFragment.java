package com.talnemex.baselib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of {@link NewFeaturesFragment}: shows the layout given to newInstance.
 */
public class NewFeaturesPageFragment extends Fragment {

    private static final String KEY_LAYOUT_ID = "layoutId";

    /**
     * A layout id of 0 (no such layout) gives an empty page.
     */
    public static Fragment newInstance(int layoutId) {
        final Fragment fragment = new NewFeaturesPageFragment();
        final Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = getArguments() == null ? 0 : getArguments().getInt(KEY_LAYOUT_ID);
        return layoutId == 0 ? new View(inflater.getContext()) : inflater.inflate(layoutId, container, false);
    }
}
