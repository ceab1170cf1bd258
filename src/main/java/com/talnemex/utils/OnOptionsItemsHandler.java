package com.talnemex.utils;

import android.view.Menu;

/**
 * Gets the options menu of an activity when it is created, before the activity handles it.
 */
public interface OnOptionsItemsHandler {

    void onCreateOptionsMenu(Menu menu);
}
