/*
 * Shows a live progress text for the test run, in a panel one third of the display wide.
 * onNotifyProgress rebuilds the text from the results and hands it to setValue, which stores it
 * and posts this fragment, as a Runnable, to the UI thread. run then copies the pending text into
 * the view. The fragment's monitor guards the pending text, so only the latest value is shown and
 * each one is applied once.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.libtvmediaplayer.R;
import com.talnemex.libtvmediaplayer.verification.player.tests.BaseTest;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.Util;

import java.util.List;

public class FragmentProgress extends BaseLibUiFragment implements Runnable {
    private Context mContext = null;
    private View mView;
    /**
     * One builder is reused for every update, so a pending value is this same object, refilled
     * each time.
     */
    private SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private TextView mTextView;
    private Spannable mValue;

    public FragmentProgress(Activity context) {
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress_testing, container, false);
        if (view != null) {
            mTextView = view.findViewById(R.id.player_test_progress);

            // Applies any text that arrived before the view existed.
            run();
        }

        mView = view;
        updateView();

        return view;
    }

    private synchronized void setValue(Spannable value) {
        // Updates are dropped when the calling thread was interrupted, which also clears its
        // interrupt flag, or once the activity has stopped.
        if (!Thread.interrupted() && !isActivityStopped() && value != null) {
            mValue = value;
            runOnUiThread(this);
        }
    }

    @Override
    public void run() {
        synchronized(this) {
            // Clearing mValue makes a repeated post do nothing until a new value arrives.
            if  (mValue != null && mTextView != null) {
                mTextView.setText(mValue);
                mValue = null;
            }
        }
    }

    private void updateView() {
        if (mView != null) {
            int orient = getResources().getConfiguration().orientation;
            // The panel is shown in landscape or square and hidden in portrait, and it is hidden
            // whenever player info is off, whatever the orientation.
            if (orient == Configuration.ORIENTATION_LANDSCAPE || orient == Configuration.ORIENTATION_SQUARE) {
                mView.setVisibility(View.VISIBLE);
            }
            else if (orient == Configuration.ORIENTATION_PORTRAIT) {
                mView.setVisibility(View.INVISIBLE);
            }

            if (!PlayerUtils.hasPlayerInfo()) {
                mView.setVisibility(View.INVISIBLE);
            }

            Point size = Util.getDisplaySize((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));

            ViewGroup.LayoutParams lp = mView.getLayoutParams();
            // For example, a 1920 px wide display gives a 640 px wide panel.
            lp.width = size.x / 3;
            mView.setLayoutParams(lp);
            ViewParent parent = mView.getParent();
            if  (parent != null) {
                parent.requestLayout();
            }
        }
    }

    /**
     * Returns the plain text that was shown, or an empty string for a null or empty list.
     */
    public synchronized String onNotifyProgress(List<BaseTest> results, BaseTest test, int progress) {
        String res = "";
        if (results != null && !results.isEmpty()) {
            String str;

            if (test != null) {
                int i = results.indexOf(test);
                int size = results.size();
                // Finished tests count in full and the current one by its progress: test index 2
                // of 4 at 50 % gives (200 + 50) / 4 = 62 with integer division, shown as [3/4].
                int val = (i * 100 + progress) /size;
                str = "Progress: [" + val + " %]" + " [ " + (i + 1) + "/" + size + " ]";
            } else {
                // A null test marks the run as finished.
                str = "Progress: [100 %]";
            }

            mBuilder.clear();
            mBuilder.append(str);
            FragmentResults.getResults(mContext, results, mBuilder);
            setValue(mBuilder);

            res = mBuilder.toString();
        }

        return res;
    }
}
