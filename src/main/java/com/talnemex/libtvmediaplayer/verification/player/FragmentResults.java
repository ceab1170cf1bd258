/*
 * Shows the final test results: a passed or failed status per result, an overall verdict, and a
 * button that runs the supplied send callback. The static getResults formats any result list into
 * colored spannable text and reports whether everything passed, and the progress fragment reuses
 * it for its live text. onCreateView calls it twice, once without descriptions for the screen and
 * once with them for the log.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.libtvmediaplayer.R;
import com.talnemex.libtvmediaplayer.verification.player.tests.BaseTest;
import com.talnemex.utils.LogTv;

import java.util.List;

public class FragmentResults extends BaseLibUiFragment {
    private static final String TAG = "FragmentResults";
    private TextView mTextView, mTextViewDescription;
    private List<BaseTest> mResults;
    private Context mContext;
    private Runnable mSendResults = null;

    private static final int PASSED_COLOR = Color.GREEN;
    private static final int FAILED_COLOR = Color.RED;

    public FragmentResults(List<BaseTest> results, Context context, Runnable sendResults) {
        mContext = context;
        mResults = results;
        mSendResults = sendResults;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, container, false);
        if (view != null) {
            mTextView = view.findViewById(R.id.results);
            mTextViewDescription = view.findViewById(R.id.results_description);

            boolean allPassed = false;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (mResults != null) {
                // allPassed is true only if every result passed; it stays false when there is no
                // list, which shows has_errors.
                allPassed = getResults(mContext, mResults, builder);
                mTextView.setText(builder);

                // getResults appends, so the builder is cleared before each reuse.
                builder.clear();
                getResults(mContext, mResults, builder, true);
                LogTv.i(TAG, "=============================");
                LogTv.i(TAG, "\n" + builder.toString() + "\n");
                LogTv.i(TAG, "=============================");

            }
            builder.clear();
            String text = mContext.getResources().getString(((!allPassed) ? R.string.has_errors : R.string.no_errors));
            builder.append(text);
            builder.setSpan(new ForegroundColorSpan((!allPassed) ? FAILED_COLOR : PASSED_COLOR), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextViewDescription.setText(builder);

            Button button = view.findViewById(R.id.send_results);
            // The click listener is attached only when a callback was given.
            if (button != null && mSendResults != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSendResults.run();
                    }
                });
            }
        }

        return view;
    }

    public static boolean getResults(Context context, List<BaseTest> results, SpannableStringBuilder builder) {
        return getResults(context, results, builder, false);
    }

    /**
     * Appends, for each test, a line "n) name p %" followed by one indented, numbered line per
     * result, coloring the status word, and the description when isWithDescription is set, green
     * or red. Returns false if any result failed and true otherwise, including for an empty list
     * or tests with no results.
     */
    public static boolean getResults(Context context, List<BaseTest> results, SpannableStringBuilder builder, boolean isWithDescription) {
        boolean allPassed = true;
        String strPassed = context.getResources().getString(R.string.test_passed);
        String strFailed = context.getResources().getString(R.string.test_failed);
        for (BaseTest test : results) {
            builder.append("\n");
            // Numbers come from indexOf, so a test listed twice gets the number of its first
            // occurrence both times.
            builder.append(String.valueOf(results.indexOf(test) + 1) + ") ");
            builder.append(test.getName());
            builder.append(" " + String.valueOf(test.progress()) + " %");

            for (BaseTest.Result res : test.mResults) {
                builder.append("\n   ");

                int index = test.mResults.indexOf(res);
                builder.append(String.valueOf(index + 1) + ") ");
                int color = PASSED_COLOR;

                String status = strPassed;
                if (!res.isPassed()) {
                    color = FAILED_COLOR;
                    status = strFailed;
                    allPassed = false;
                }

                // The span starts after the number, so only the status and the description are
                // colored.
                int start = builder.length();
                builder.append(status);
                if (isWithDescription) {
                    builder.append(" ");
                    builder.append(test.result(index));
                }

                builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return allPassed;
    }
}
