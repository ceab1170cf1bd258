/*
 * Declares one check that shows an external page in a page container when the implementation
 * handles that page, returning whether it did. EMPTY handles no page and always returns false.
 */
package com.talnemex.app;

import android.os.Bundle;

import com.talnemex.baselib.fragment.FragmentPageContainer;

public interface PageManagerImplementation {
    public static final PageManagerImplementation EMPTY = new PageManagerImplementation() {
        @Override
        public boolean showIfMy(FragmentPageContainer activity, String externalPage, Bundle extras) {
            return false;
        }
    };

    boolean showIfMy(FragmentPageContainer activity, String externalPage, Bundle extras);
}
