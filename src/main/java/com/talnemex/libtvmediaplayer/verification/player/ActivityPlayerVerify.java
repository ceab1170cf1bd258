/*
 * Runs a scenario of player tests on top of the base player activity, or plays a single URL.
 * Launched with a VIEW URL, it drops the test manager and plays that URL directly. Otherwise it
 * shows a progress fragment and lets the Manager, set up from the scenario type in the extras,
 * drive tests through startPlayBack. Player errors and preparation go to the current test when one
 * is set. The Manager is started in onResume only while the screen is on, as tracked by a
 * broadcast receiver, and is released in onStop and on back.
 */
package com.talnemex.libtvmediaplayer.verification.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.talnemex.libtvmediaplayer.verification.player.tests.BaseTest;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;

import java.util.List;

public class ActivityPlayerVerify extends ActivityPlayerBase {
    public static final String TYPE_KEY = "SCENARIO_TYPE_KEY";
    /**
     * Static, so a logger set before launch reaches the Manager's init in onCreate.
     */
    private static Manager.Logger mLogger = null;
    private static final String FR_TAG = "Player_test_fragments";

    private Handler mHandler = new Handler();
    /**
     * The Manager gets the activity's handler, which is built together with the activity.
     */
    private Manager mManager = new Manager(mHandler);
    private BaseTest mCurrentTest = null;
    private FragmentProgress mProgress = null;
    private FragmentResults mResults = null;
    private ScreenReceiver mReceiver = new ScreenReceiver();

    public static void setLogger(Manager.Logger log) {
        mLogger = log;
    }

    public FragmentProgress getFragmentProgress() {
        return mProgress;
    }

    /**
     * The results fragment is built once, from the first list and callback; later calls only put
     * it back into the container.
     */
    public void showResults(List<BaseTest> res, Runnable sendResults) {
        if (mResults == null) {
            mResults = new FragmentResults(res, this, sendResults);
        }

        setContainerFragment(mResults, FR_TAG, getContainerId());
    }

    /**
     * The test becomes the receiver of error and prepared events. The old player is released with
     * its surface recreated, and startPlayback then builds a new player and opens the URL.
     */
    public void startPlayBack(String url, BaseTest test) {
        mCurrentTest = test;

        releasePlayer(false);
        setDataSource(url);
        startPlayback();
    }

    public void close() {
        // Posted through the handler, so the fragment change and finish run later as a separate
        // message rather than inside the caller.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fr = null;
                setContainerFragment(fr, FR_TAG, getContainerId());
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mManager != null) {
            mManager.release();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The render mode is set before super.onCreate, which creates the player and the surface
        // adapter.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        PlayerUtils.setPlayerRender(PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE);
        super.onCreate(savedInstanceState);

        Uri data = null;
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            data = intent.getData();
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int type = bundle.getInt(TYPE_KEY);
            mManager.init(type, mLogger);
        }

        // Screen on and off broadcasts keep the receiver's flag current for onResume.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(mReceiver, filter);

        /* Handle intent if VIEW wants to start us */


        if (data == null) {
            // Test mode: logging is enabled, and an existing progress fragment is found by tag and
            // reused instead of adding a second one.
            LogTv.getEnabledPreference().setValue(true);
            mProgress = findFragmentByTag(FR_TAG, FragmentProgress.class);
            if (mProgress == null) {
                mProgress = new FragmentProgress(this);
                setContainerFragment(mProgress, FR_TAG, getContainerId());
            }
        } else {
            // Direct-play mode runs no tests, so the Manager is released and nulled, which the
            // null checks in onResume, onStop and onBackPressed depend on. The player settings
            // then switch to MediaCodec with a plain surface.
            mManager.release();
            mManager = null;
            PlayerUtils.setPlayerType(PlayerUtils.PLAYER_TYPE_MEDIACODEC);
            PlayerUtils.setPlayerRender(PlayerUtils.PLAYER_RENDER_SURFACE);

            startPlayBack(data.toString(), null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tests start only while the screen is on; the flag stays true until an off broadcast
        // arrives.
        if (mReceiver.isScreenOn()) {
            if (mManager != null) {
                mManager.start(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mManager != null) {
            mManager.release();
        }
    }

    @Override
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
        // With a test running, the test decides the return value, and the base class's release and
        // restart handling is skipped.
        return (mCurrentTest == null) ? super.onError(mediaPlayer, what, extra) : mCurrentTest.onError(what, extra);
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        // The base class starts the player first, so the test's onStart runs after start has been
        // called.
        super.onPrepared(mediaPlayer);
        if (mCurrentTest != null) {
            mCurrentTest.onStart();
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {
        private boolean mIsScreenOn = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mIsScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mIsScreenOn = true;

            }
        }

        public synchronized boolean isScreenOn() { return mIsScreenOn; }
    }
}
