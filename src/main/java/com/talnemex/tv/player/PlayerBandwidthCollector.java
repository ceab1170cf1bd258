/*
 * Shows bandwidth and quality information for a native TalneMexMediaPlayer in a
 * PlayerBandwidthInfoFragment. Construction registers the collector for player events and QOS
 * reports, but only when PlayerUtils.isNative accepts the player. When a media player is attached,
 * the fragment is created and placed in a container, through either the activity or a
 * FragmentManager. Later events fill the fragment: resolution on size change, tracks on prepare
 * and QOS on notify. Release removes the fragment from the container.
 */
package com.talnemex.tv.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.fragments.PlayerBandwidthInfoFragment;
import com.talnemex.tv.states.IMediaPlayerEventsListener;
import com.talnemex.utils.LogTv;

public class PlayerBandwidthCollector implements IMediaPlayerEventsListener,
        PlayerQOS.IMediaPlayerQOSListener {
	
	/**
	 * Tag under which the info fragment is placed in, and looked up from, the container.
	 */
	private final static String FR_TAG = "fr_tag_player_bandwidth_";
	
	/**
	 * Created in onAttachMediaPlayer; every update below is skipped while it is null.
	 */
	private PlayerBandwidthInfoFragment mFragment = null;
	
	/**
	 * When both targets are present, the activity is used before the FragmentManager.
	 */
	private BaseSupportActivity mTargetActivity = null;
	private FragmentManager mTargetFragmentManager = null;
	/**
	 * A value of 0 disables both placing and removing the fragment.
	 */
	private int mResourceId = 0;
	
	/**
	 * Stays null for players that PlayerUtils.isNative rejects, which leaves onPrepared without
	 * tracks.
	 */
	private TalneMexMediaPlayer mPlayer = null;
	
	public PlayerBandwidthCollector(FragmentManager fragmentManager,
	        int resourceId, TalneMexMediaPlayer player) {
	    mTargetFragmentManager = fragmentManager;
        mResourceId = resourceId;
        setPlayer(player);
	}
	

    public PlayerBandwidthCollector(BaseSupportActivity activity,
            int resourceId, TalneMexMediaPlayer player) {
        mTargetActivity = activity;
        mResourceId = resourceId;
        setPlayer(player);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mFragment != null) {
            mFragment.setResolutuion(width, height);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onSetDataSource(String path, int seekTo) {
    }

    @Override
    public void onPrepareAsync() {
    }

    @Override
    public void onPrepareSync() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRelease() {
        // A null fragment makes both container setters remove whatever occupies the container.
        if (mResourceId != 0) {
            BaseFragment fragment = null;
            if (mTargetActivity != null) {
                mTargetActivity.setContainerFragment(fragment, FR_TAG, mResourceId);
            } else if (mTargetFragmentManager != null) {
                setContainerFragment(fragment, FR_TAG, mResourceId);
            }
        }
	}

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onCompletion() {
    }

    @Override
    public void onInfo(int what, int extra) {
    }

    @Override
    public void onError(int what, int extra) {
    }

    @Override
    public void onPrepared() {
        if(mPlayer != null && mFragment != null){
            // Tracks become readable once the player is prepared, so they are pushed here.
            mFragment.setPlayerInfo(mPlayer.getTracks());
        }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer mp) {
        // A fragment is built only once per collector, and only when a target and a non-zero
        // container exist.
        if(mFragment == null && (mTargetActivity != null || mTargetFragmentManager != null) && mResourceId != 0){
            if(mTargetActivity != null){
                mFragment = mTargetActivity.findFragmentByTag(FR_TAG, PlayerBandwidthInfoFragment.class);
            }
            mFragment = new PlayerBandwidthInfoFragment();
            
            if(mTargetActivity != null){
                mTargetActivity.setContainerFragment(mFragment, FR_TAG, mResourceId);
            } else if(mTargetFragmentManager != null){
                setContainerFragment(mFragment, FR_TAG, mResourceId);
            }
        }
    }

    private void setPlayer(TalneMexMediaPlayer player){
        // A null or non-native player leaves the collector with no player events or QOS
        // registration.
        if(player != null && PlayerUtils.isNative(player)){
            mPlayer = player;
            mPlayer.addMediaPlayerEventsListener(this);
            mPlayer.setOnQOSListener(this);
            
            if(mPlayer != null && mFragment != null){
                mFragment.setPlayerInfo(mPlayer.getTracks());
            }
        }
    }
    
    
    /**
     * With a null fragment, the container's current fragment is removed. When both are null,
     * nothing is committed. Any Throwable from the transaction is caught and dropped.
     */
    private void setContainerFragment(Fragment fragment, String tag, int containerId){
        try{
            Fragment oldFragment = mTargetFragmentManager.findFragmentById(containerId);
            if(oldFragment != null || fragment != null){
                LogTv.d(this, "set container. Tag - ", tag, ". old fragment - ", oldFragment);
                FragmentTransaction transaction = mTargetFragmentManager.beginTransaction();
                if(fragment == null){
                    transaction.remove(oldFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                } else {
                    transaction.replace(containerId, fragment, tag);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
                transaction.commit();
            }
        } catch (Throwable th){
        }
    }


    @Override
    public void onNotify(PlayerQOS qos) {
        // QOS reports arriving before the fragment exists are discarded.
        if(mFragment != null){
            mFragment.setQOS(qos);
        }
    }
}
