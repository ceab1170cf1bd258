/*
 * Shows the video tracks of a player track array as radio buttons, along with a triangle progress
 * bar that marks the track currently playing. setTracks keeps only the video tracks as Track
 * records, each with its position in that list and its index in the source array. It picks the
 * initial button from the stored bandwidth preference, trying an exact bitrate first, then the
 * closest bitrate, then the auto track. When the user checks a button, the listener receives that
 * track's bitrate. setActualBandwidth moves the progress bar, which is sized on one layout pass
 * and filled on a later one.
 */
package com.talnemex.baselib.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.R;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.widgets.BandwidthProgressView;

import java.util.ArrayList;

public class BandwidthChoiceView extends FrameLayout {
    public static final int ID_SHIFT = 100;
    public static final int UNDEFINED = -1;

    private RadioGroup mRadioGroup;
    private ViewGroup mTriangleLayout;
    private BandwidthProgressView mTriangleProgress;

    /**
     * Position in mIndexedTracks of the track being played. It survives state restore, and
     * initIndexes does not reset it.
     */
    private int mActualItemIndex = UNDEFINED;
    /**
     * Position in mIndexedTracks of the checked track, or UNDEFINED.
     */
    private int mSelectedItemIndex = UNDEFINED;
    /**
     * Position of the first auto video track, used as the last fallback for the selection.
     */
    private int mAutoItemIndex = UNDEFINED;
    private OnBandwidthSelectedListener mOnBandwidthSelectedListener;
    /**
     * Full array as given; closest-bitrate lookups return indexes into it, which
     * findTrackBySourceIndex maps back to list positions.
     */
    private PlayerTrackInfo[] mSourceTracks;
    /**
     * Video tracks only, in source order; each Track's index equals its position in this list.
     */
    private final ArrayList<Track> mIndexedTracks = new ArrayList<>();

    public BandwidthChoiceView(Context context) {
        super(context);
        init();
    }

    public BandwidthChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BandwidthChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BandwidthChoiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the actual index is saved; the selection is rebuilt from the preference whenever
        // setTracks runs.
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.mActualItemState = mActualItemIndex;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        SavedState ss = (SavedState) state;
        mActualItemIndex = ss.mActualItemState;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    private void init() {
        // Inflated without attaching, then added as the only child once the listener is set.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.bandwidth_choice_view, this, false);

        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.bandwidths_radio_group);
        mTriangleProgress = (BandwidthProgressView) rootView.findViewById(R.id.triangle_progress);
        mTriangleLayout = (ViewGroup) rootView.findViewById(R.id.triangle_layout);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids are list position plus ID_SHIFT. A cleared group reports -1, which gives
                // -101 here.
                selectElement(checkedId - ID_SHIFT);
            }
        });

        addView(rootView);
    }

    public void setTracks(PlayerTrackInfo[] tracks) {
        // The group forgets its checked id, so the rebuilt button of the same index shows checked.
        mRadioGroup.clearCheck();
        mSourceTracks = tracks;
        // The stored preferred bitrate decides which button starts checked.
        initIndexes(tracks, PreferenceUtil.getBandwidthValue());
        fillViews();
    }

    public void setOnBandwidthSelectedListener(OnBandwidthSelectedListener onBandwidthSelectedListener) {
        mOnBandwidthSelectedListener = onBandwidthSelectedListener;
    }

    private void fillViews() {
        mRadioGroup.removeAllViews();
        if (mSourceTracks != null) {
            for (Track track : mIndexedTracks) {
                RadioButton radioButton = (RadioButton) LayoutInflater.from(mRadioGroup.getContext()).inflate(R.layout.item_bandwidth_radio, mRadioGroup, false);
                radioButton.setText(track.getTrackInfo().getName());
                // Example: the third video track, position 2, gets id 102.
                radioButton.setId(track.getIndex() + ID_SHIFT);
                mRadioGroup.addView(radioButton);
            }
            // Row heights are zero before layout, so the listener calls updateProgress on every
            // layout pass and removes itself only once that returns true. Each call of fillViews
            // with tracks adds a new listener.
            mRadioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LogTv.d(this, "onGlobalLayout");
                    if (updateProgress()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mRadioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mRadioGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
            // This check fires the change listener, but the index already equals
            // mSelectedItemIndex, so no analytics or bitrate report follow.
            if (mSelectedItemIndex >= 0) {
                mRadioGroup.check(mSelectedItemIndex + ID_SHIFT);
            }
        }
    }

    public void setActualBandwidth(int bitrate) {
        LogTv.d(this, "setActualBandwidth, bitrate = ", bitrate);

        if (mSourceTracks != null) {
            // The closest index refers to the full array. If it does not point to a video track,
            // no Track is found and the actual index stays as it was.
            int tracksIndex = PlayerUtils.findClosestBandwidthIndex(mSourceTracks, bitrate);
            Track track = findTrackBySourceIndex(tracksIndex);
            if (track != null) {
                updateActualIndex(track.getIndex());
            }
        }
    }

    private void updateActualIndex(int index) {
        mActualItemIndex = index;
        updateProgress();
    }

    /**
     * @return true if there is no need to attempt to update it further (layout params already set or view not ready)
     */
    private boolean updateProgress() {
        // Returning true here also makes the layout listener remove itself. Without video tracks
        // there are no buttons and nothing to show.
        if (!ViewCompat.isAttachedToWindow(this) || mSourceTracks == null || mIndexedTracks.isEmpty()) {
            return true;
        }

        // Takes every row to be as tall as the first.
        final View firstChild = mRadioGroup.getChildAt(0);
        final int firstChildHeight = firstChild.getHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTriangleLayout.getLayoutParams();
        // The bar spans all rows but two: with 5 tracks and 60 px rows it is 3 × 60 = 180 px, its
        // top margin is 90 px plus padding, and its bottom margin is 30 px.
        final int progressBarHeight = (int) ((mIndexedTracks.size() - 1.5f - 0.5f) * firstChildHeight);
        final int triangleLayoutPadding = getResources().getDimensionPixelSize(R.dimen.bandwidth_select_padding);
        final int triangleLayoutMarginTop = (int) (firstChildHeight * 1.5f) + triangleLayoutPadding;
        final int triangleLayoutMarginBottom = (int) (firstChildHeight * 0.5f);
        // The top margin shows whether the sizes were already applied. The first pass changes them
        // and returns false, so the layout listener waits for the next pass before filling the
        // bar.
        if (triangleLayoutMarginTop != params.topMargin) {
            params.topMargin = triangleLayoutMarginTop;
            params.bottomMargin = triangleLayoutMarginBottom;
            params.height = progressBarHeight;
            mTriangleLayout.setLayoutParams(params);
            return false;
        }

        // Example: actual position 3 with 60 px rows gives 120 px, so progress is 1 − 120/180 ≈
        // 0.33, set as 33; position 1 gives 0 px, set as 100.
        final int progressBarActiveHeight = firstChildHeight * (mActualItemIndex - 1);
        LogTv.d(this, " firstChildHeight = ", firstChildHeight, "progressBarTotalHeight = ", progressBarHeight, " progressBarActiveHeight = ", progressBarActiveHeight);
        float progressPercent = 0f;
        // With exactly two tracks the bar height is 0, and progress stays 0 instead of dividing by
        // zero.
        if (progressBarHeight != 0) {
            progressPercent = 1f - (float) progressBarActiveHeight / progressBarHeight;
        }
        mTriangleProgress.setProgress((int) (progressPercent * 100));
        return true;
    }

    private void selectElement(int index) {
        // A repeated index is ignored. A negative index is stored, but getTrack returns null for
        // it, so nothing is reported.
        if (mSourceTracks != null && index != mSelectedItemIndex) {
            mSelectedItemIndex = index;
            Track track = getTrack(mSelectedItemIndex);
            // Analytics is sent only when a listener is set and the index maps to a track.
            if (track != null && mOnBandwidthSelectedListener != null) {
                PlayerTrackInfo trackInfo = track.getTrackInfo();
                if (trackInfo != null) {
                    Analytics.sendAction(Analytics.CATEGORY_PLAYER, Analytics.ACTION_SET_BANDWIDTH, trackInfo.getName(), 0L);
                }
                // The listener receives the track's bitrate; 0 is the auto track.
                mOnBandwidthSelectedListener.onBandwidthSelected(track.getTrackInfo().getBitrate());
            }
        }
    }

    public Track getTrack(int index) {
        // Returns null for any position outside the list, including the negative value from a
        // cleared group.
        return index >= 0 && index < mIndexedTracks.size() ? mIndexedTracks.get(index) : null;
    }

    private void initIndexes(PlayerTrackInfo[] tracks, int selectedBandwidth) {
        // Selection and auto are reset on each call, but the actual index is not, so the playback
        // flag below only sets it while nothing else has.
        mAutoItemIndex = UNDEFINED;
        mSelectedItemIndex = UNDEFINED;
        mIndexedTracks.clear();
        if (tracks != null && tracks.length != 0) {
            LogTv.d(this, "received selected bandwidth: " + selectedBandwidth);
            for (int i = 0; i < tracks.length; ++i) {
                PlayerTrackInfo track = tracks[i];
                LogTv.d(this, "has track with bandwidth: ", track.getBitrate());
                if (track.isVideoTrack()) {
                    // The position this track will have once added, since only video tracks are
                    // appended.
                    int trackIndex = mIndexedTracks.size();
                    if (!track.isAuto()) {
                        if (mActualItemIndex == UNDEFINED && track.isPlayback()) {
                            mActualItemIndex = trackIndex;
                        }
                    } else if (mAutoItemIndex == UNDEFINED) {
                        mAutoItemIndex = trackIndex;
                    }

                    // The first exact bitrate match wins; later tracks with the same bitrate are
                    // not chosen.
                    if (mSelectedItemIndex == UNDEFINED && track.getBitrate() == selectedBandwidth) {
                        mSelectedItemIndex = trackIndex;
                    }
                    // Keeping the source index i lets results from the full array be mapped back
                    // to this list.
                    mIndexedTracks.add(new Track(track, trackIndex, i));
                }
            }
            if (!mIndexedTracks.isEmpty()) {
                resolveSelectedTrackIfNeeded(tracks, selectedBandwidth);
            }
        }
    }


    /**
     * Selects the item closest to the given bandwidth, or the auto item if none is found
     */
    private void resolveSelectedTrackIfNeeded(PlayerTrackInfo[] tracks, int selectedBandwidth) {

        if (mSelectedItemIndex == UNDEFINED) {
            // The fallback to auto applies only when the lookup finds no index. An index that
            // points to a non-video track leaves the selection UNDEFINED.
            final int tracksIndex = PlayerUtils.findClosestBandwidthIndex(tracks, selectedBandwidth);
            if (tracksIndex != UNDEFINED) {
                Track track = findTrackBySourceIndex(tracksIndex);
                if (track != null) {
                    mSelectedItemIndex = track.getIndex();
                }
            } else if (mAutoItemIndex != UNDEFINED) {
                mSelectedItemIndex = mAutoItemIndex;
            }
        }
    }

    /**
     * Linear search by source index; returns null for UNDEFINED or for any source index that is
     * not a video track.
     */
    private Track findTrackBySourceIndex(int sourceIndex) {
        for (Track track : mIndexedTracks) {
            if (track.getOriginIndex() == sourceIndex) {
                return track;
            }
        }
        return null;
    }

    private static final class Track {
        private final PlayerTrackInfo mTrackInfo;
        private final int mIndex;
        private final int mOriginIndex;

        private Track(PlayerTrackInfo trackInfo, final int index, final int originIndex) {
            this.mTrackInfo = trackInfo;
            this.mIndex = index;
            this.mOriginIndex = originIndex;
        }

        public int getOriginIndex() {
            return mOriginIndex;
        }

        public PlayerTrackInfo getTrackInfo() {
            return mTrackInfo;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    public static interface OnBandwidthSelectedListener {
        void onBandwidthSelected(int bandwidthInBps);
    }

    /**
     * Only the actual index is parceled, written after the super state and read back in the same
     * order.
     */
    private static final class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        private int mActualItemState;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public SavedState(final Parcel source) {
            super(source);
            mActualItemState = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mActualItemState);
        }
    }
}
