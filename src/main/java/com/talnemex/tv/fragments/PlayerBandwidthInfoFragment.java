/*
 * Keeps the latest resolution, track list and a copy of the QOS in volatile fields that any thread
 * may set, and redraws all three text views from them through one shared Runnable. onCreateView
 * binds the views and draws whatever was set before they existed. onDestroyView drops them, so
 * later updates change no view until the next onCreateView.
 */
package com.talnemex.tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerTrackInfo;

/**
 * Overlay with the video resolution, the track list and the latest QOS line of the player. The
 * setters may be called from any thread and before the view exists: values are kept and shown on
 * the UI thread.
 */
public class PlayerBandwidthInfoFragment extends BaseFragment {

    /**
     * Volatile so that values written on a player thread are seen by updateViews on the UI thread;
     * width and height are written separately, so a redraw may briefly pair a new width with an
     * old height.
     */
    private volatile int mWidth;
    private volatile int mHeight;
    private volatile PlayerTrackInfo[] mTracks;
    private volatile PlayerQOS mQOS;

    private TextView mResolutionView;
    private TextView mTracksView;
    private TextView mQOSView;

    /**
     * One Runnable redraws all three views, so each setter only writes its field and schedules the
     * same full redraw.
     */
    private final Runnable mUpdateViews = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    public void setResolutuion(int width, int height) {
        mWidth = width;
        mHeight = height;
        runOnUiThread(mUpdateViews);
    }

    /**
     * The array is kept as given, so changes to its elements made after this call show on the next
     * redraw.
     */
    public void setPlayerInfo(PlayerTrackInfo[] tracks) {
        mTracks = tracks;
        runOnUiThread(mUpdateViews);
    }

    /**
     * The QOS object is copied, since the player keeps updating its own.
     */
    public void setQOS(PlayerQOS qos) {
        // A null QOS stays null, and updateViews then shows an empty QOS line.
        PlayerQOS copy = null;
        if (qos != null) {
            copy = new PlayerQOS();
            copy.set(qos);
        }
        mQOS = copy;
        runOnUiThread(mUpdateViews);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_bandwidth_info, container, false);
        mResolutionView = (TextView) view.findViewById(R.id.bandwidth_info_resolution);
        mTracksView = (TextView) view.findViewById(R.id.bandwidth_info_tracks);
        mQOSView = (TextView) view.findViewById(R.id.bandwidth_info_qos);
        // Shows values the setters stored before the view was created.
        updateViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views null, updateViews returns at once.
        mResolutionView = null;
        mTracksView = null;
        mQOSView = null;
    }

    private void updateViews() {
        // Checking one view is enough, because onCreateView sets all three together and
        // onDestroyView clears them together.
        if (mResolutionView == null) {
            return;
        }
        mResolutionView.setText(getString(R.string.player_info_resolution, mWidth, mHeight));

        StringBuilder sb = new StringBuilder();
        // Reading the volatile field once keeps the loop on a single array even if setPlayerInfo
        // replaces it meanwhile.
        PlayerTrackInfo[] tracks = mTracks;
        if (tracks != null) {
            for (PlayerTrackInfo track : tracks) {
                // A newline goes only between tracks, so two tracks give two lines with no
                // trailing newline.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                // Playing tracks are marked with '>'.
                sb.append(track.isPlayback() ? "> " : "  ").append(getString(R.string.player_info_track,
                        track.getName(), track.getBitrate() / 1000, track.getWidth(), track.getHeight()));
            }
        }
        // Without tracks the builder is empty and the view is cleared.
        mTracksView.setText(sb);

        PlayerQOS qos = mQOS;
        mQOSView.setText(qos != null ? qos.toString().trim() : "");
    }
}
