package com.talnemex.baselib.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.player.PlayerTrackInfo;

import java.util.Arrays;

/**
 * Фрагмент, обеспечивающий выбор качества видео во время воспроизведения видео.
 *
 * Создается через {@link FragmentPlayerBandwidthChoiceList#newInstance(com.talnemex.tv.player.PlayerTrackInfo[], BandwidthChoiceListener)}
 *
 * Обеспечивает {@link FragmentPlayerBandwidthChoiceList.BandwidthChoiceListener} который вызывается в случае выбора из списка.
 */
public class FragmentPlayerBandwidthChoiceList extends BaseHidablePlayerControl implements BandwidthChoiceView.OnBandwidthSelectedListener {

	public interface BandwidthChoiceListener{
		public void onChooseBandwidth(int bandwidthInBps);
	}

	/**
	 * Argument key under which newInstance stores the track array.
	 */
	public static final String TRACK_BANDWIDTH_KEY = "trackBandwidth";

	private BandwidthChoiceListener mChoiceListener;

	private BandwidthChoiceView mBandwidthView;

	/**
	 * @param trackInfo - данные о доступных битрейтах для выбора.
	 * @param listener - данный слушатель будет вызван в случае выбора из списка.
	 */
	public static FragmentPlayerBandwidthChoiceList newInstance(PlayerTrackInfo[] trackInfo,BandwidthChoiceListener listener){
		FragmentPlayerBandwidthChoiceList fragment = new FragmentPlayerBandwidthChoiceList();

		Bundle args = new Bundle();
		// Tracks go into the arguments bundle so they survive fragment recreation; the array is
		// stored as Parcelables.
		args.putParcelableArray(TRACK_BANDWIDTH_KEY, trackInfo);
		fragment.setArguments(args);

		// The listener lives only in a field, not in the arguments. A fragment recreated by the
		// framework has none until setBandwidthListener is called again.
		fragment.setBandwidthListener(listener);

		return fragment;
	}

	public void setBandwidthListener(BandwidthChoiceListener listener){
		mChoiceListener  = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBandwidthView = (BandwidthChoiceView) inflater.inflate(R.layout.bandwidth_option_list, container, false);
		mBandwidthView.setOnTouchListener(this);
		mBandwidthView.setOnBandwidthSelectedListener(this);

		Bundle args = getArguments();

		// Without arguments, as when the fragment was not built by newInstance, the view gets no
		// tracks.
		if (args != null ) {
			// A restored bundle gives the array back as Parcelable[].
			Parcelable[] parcelables = args.getParcelableArray(TRACK_BANDWIDTH_KEY);
			PlayerTrackInfo[] tracks = parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, PlayerTrackInfo[].class) : null;
			mBandwidthView.setTracks(tracks);
		}

		return mBandwidthView;
	}

	public void setActualBandwidth(int bitrate){
		// Before onCreateView there is no view, so the bitrate is dropped, not kept for later.
		if (mBandwidthView != null) {
			mBandwidthView.setActualBandwidth(bitrate);
		}
	}

	@Override
	public void onBandwidthSelected(int bandwidthInBps) {
		// The controls are hidden on every selection, even when no listener is set.
		hideUserUi();

		if (mChoiceListener != null) {
			mChoiceListener.onChooseBandwidth(bandwidthInBps);
		}
	}
}
