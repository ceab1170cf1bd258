package com.talnemex.baselib.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

/**
 * Implemented by a host of nested pages; fragment class, title and args are all required non-null.
 */
public interface FragmentPageContainer {
    /**
     * Opens new nested page
     *
     * @param fr class of the fragment
     * @param title page title
     * @param addBackstack if true the page is added to the back stack
     * @param args fragment extras
     */
    public void showFragmentPage(
            @NonNull Class<? extends Fragment> fr,
            @NonNull String title,
            boolean addBackstack,
            @NonNull Bundle args);
}
