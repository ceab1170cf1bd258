/*
 * Hosts a test screen whose play button launches the player verification activity with a
 * logcat-backed logger, and whose close button finishes at once. start() installs LoggerToLogcat
 * and launches the player for a result. The logger's sendLogs sets a flag, and onResume reads it
 * together with the static launch flag to decide when to finish. onActivityResult can also arm
 * that close.
 */
package com.talnemex.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.libtvmediaplayer.verification.player.ActivityPlayerVerify;
import com.talnemex.libtvmediaplayer.verification.player.Manager;
import com.talnemex.libtvmediaplayer.verification.player.Scenarios;
import com.talnemex.logcat.app.ContinousLogBuilder;
import com.talnemex.logcat.app.LogSender;

public class MainActivity extends BaseSupportActivity {
    private static final int REQ_CODE = 101;

    private boolean mIsActivityResumed;
    private boolean mShouldClose;
    private boolean mIsLogsSended;
    /**
     * Static, so it survives recreation of this activity within the same process, unlike the
     * per-instance flags read next to it in onResume.
     */
    private static boolean mIsPlayerTestLaunched = false;

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    protected void addUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppBugsnag.bugsnagEnableTestingStage();

        setContentView(R.layout.main_activity);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeApp();
            }
        });

        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    @Override
    protected void onPause() {
        mIsActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();

        mIsActivityResumed = true;
        // Closing takes two resumes after logs were sent and the player was launched: the first
        // only arms mShouldClose and the next one finishes. The exception is when onActivityResult
        // already armed it while this activity was resumed.
        if(mIsLogsSended && mIsPlayerTestLaunched) {
            if(mShouldClose){
                finish();
            }
            else {
                mShouldClose = true;
            }
        }
    }

    private void start()
    {
        ActivityPlayerVerify.setLogger(new LoggerToLogcat());
        Intent intent = new Intent();
        intent.setClass(this, ActivityPlayerVerify.class);
        Bundle bundle = new Bundle();
        bundle.putInt(ActivityPlayerVerify.TYPE_KEY, Scenarios.SIMPLE_APPLICATION);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQ_CODE);
        mIsPlayerTestLaunched = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A result is normally delivered before onResume, while this flag is still false from
        // onPause, so arming happens here only if the result arrives while already resumed.
        if(mIsActivityResumed) {
            mShouldClose = true;
        }
    }

    private void closeApp()
    {
        finish();
    }

    /**
     * Logger handed to the player verification screen. init binds the activity and starts a
     * continuous log, which appendLogs extends and sendLogs sends; appendLogs does nothing until
     * init has run.
     */
    private class LoggerToLogcat implements Manager.Logger{
        private ContinousLogBuilder mContinousLogger = null;
        private Activity mActivity = null;

        @Override
        public void init(Activity activity){
            mActivity = activity;
            mContinousLogger = LogSender.startContinousLog(mActivity);
        }

        @Override
        public void sendLogs(){
            // This flag is what lets onResume begin the close sequence.
            mIsLogsSended = true;
            LogSender.sendLog(mActivity, mContinousLogger);
        }

        @Override
        public void appendLogs() {
            if(mContinousLogger != null){
                mContinousLogger.appendLogs();
            }
        }
    }
}
