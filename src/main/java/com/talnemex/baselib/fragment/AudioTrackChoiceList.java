/*
 * Shows the audio tracks of a player track array as radio buttons and reports the chosen track to
 * a listener. newInstance puts the full track array and the selected index in the fragment
 * arguments. onCreate keeps only the audio tracks as rows and remembers each row's position in the
 * full array. onCreateView builds one button per row. Checking a button maps its id back to a row,
 * marks that row selected, passes the row's full-array index to the listener and hides the
 * controls.
 */
package com.talnemex.baselib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talnemex.baselib.R;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.player.PlayerTrackInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioTrackChoiceList extends BaseHidablePlayerControl {
    /**
     * Tracks with these language codes get a localized label; any other language string is shown
     * as it is.
     */
    public static final String LANGUAGE_ENG = "eng";
    public static final String LANGUAGE_RUS = "rus";

    public final static String TRACK_INFO_KEY = "trackInfo";
    public final static String SELECTED_INDEX_KEY = "selectedIndex";
    private RadioGroup mRadioGroup;
    private List<TrackInfoData> mTrackInfo;
    /**
     * Index into the full track array, not into the audio-only rows; stays -1 when the arguments
     * hold no track array.
     */
    private int mSelectedIndex = -1;
    /**
     * Button ids are a row's position in mTrackInfo plus this offset, so the checked id minus the
     * offset gives the position back.
     */
    public static final int ID_SHIFT = 100;
    private static final int RADIO_BUTTON_VERTICAL_MARGIN_DP = 2;

    /**
     * index is the track's position in the array given to newInstance, which can differ from the
     * row's position because non-audio tracks are skipped.
     */
    public static class TrackInfoData {
        String language;
        boolean selected;
        int index;

        TrackInfoData(int index, String language, boolean selected) {
            this.index = index;
            this.language = language;
            this.selected = selected;
        }
    }

    /**
     * The listener is only kept in a field and is not stored in the arguments like the tracks and
     * index.
     */
    public static AudioTrackChoiceList newInstance(PlayerTrackInfo[] trackInfo, int selectedIndex, AudioTrackChoiceListener listener) {
        final AudioTrackChoiceList listFragment = new AudioTrackChoiceList();
        final Bundle arguments = new Bundle();
        arguments.putParcelableArray(TRACK_INFO_KEY, trackInfo);
        arguments.putInt(SELECTED_INDEX_KEY, selectedIndex);
        listFragment.setArguments(arguments);
        listFragment.setAudioTrackListener(listener);

        return listFragment;
    }

    public void setAudioTrackListener(AudioTrackChoiceListener listener) {
        mAudioTrackChoiceListener = listener;
    }

    public interface AudioTrackChoiceListener {
        void onChooseAudioTrack(int audioTrackIndex);
    }

    AudioTrackChoiceListener mAudioTrackChoiceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // A restored bundle gives the array back as Parcelable[].
        Parcelable[] parcelables = arguments.getParcelableArray(TRACK_INFO_KEY);
        PlayerTrackInfo[] trackInfos = parcelables != null ? Arrays.copyOf(parcelables, parcelables.length, PlayerTrackInfo[].class) : null;
        if (trackInfos != null) {
            // The selected index is read only when a track array is present; without one
            // mTrackInfo stays null and onCreateView adds no buttons.
            mSelectedIndex = arguments.getInt(SELECTED_INDEX_KEY);
            mTrackInfo = new ArrayList<>();
            for (int i = 0; i < trackInfos.length; i++) {
                PlayerTrackInfo trackInfo = trackInfos[i];
                if (trackInfo.isAudioTrack()) {
                    // Example: for [video, audio "eng", audio "rus"] with selectedIndex 2, the
                    // rows are (1, eng, false) and (2, rus, true).
                    mTrackInfo.add(new TrackInfoData(i, trackInfo.getName(), i == mSelectedIndex));
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.audio_track_option_list, container, false);
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.tracks_radio_group);
        if (mTrackInfo != null) {
            initAudioTrackChoice();
        }
        // Touches on the whole panel go to this fragment's own touch handling.
        rootView.setOnTouchListener(this);

        return rootView;
    }

    private void initAudioTrackChoice() {
        final RadioButton[] buttons = new RadioButton[mTrackInfo.size()];
        final Context context = getActivity();
        for (int i = 0; i < mTrackInfo.size(); i++) {
            buttons[i] = new RadioButton(context);
            String language = mTrackInfo.get(i).language;
            if (TextUtils.equals(language, LANGUAGE_ENG)) {
                buttons[i].setText(R.string.english);
            } else if (TextUtils.equals(language, LANGUAGE_RUS)) {
                buttons[i].setText(R.string.russian);
            } else {
                buttons[i].setText(language);
            }
            buttons[i].setId(i + ID_SHIFT);

            final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(context, null);
            // Converts dp to px, e.g. density 2.0 gives 4 px above and below each button.
            int buttonMargin = (int) (getResources().getDisplayMetrics().density * RADIO_BUTTON_VERTICAL_MARGIN_DP);
            params.setMargins(0, buttonMargin, 0, buttonMargin);
            buttons[i].setLayoutParams(params);
            // The dimension is already in pixels, so the size is set in px to avoid scaling it a
            // second time.
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));

            mRadioGroup.addView(buttons[i]);
        }
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: with the rows above, checking id 101 gives position 1, the "rus" row,
                // whose full-array index 2 is then reported.
                final int index = checkedId - ID_SHIFT;
                final TrackInfoData trackInfo = mTrackInfo.get(index);
                selectElement(trackInfo);
            }
        });
        // This fires the change listener. The checked row is already marked selected, so
        // selectElement ignores it, and the initial check does not notify the listener or hide the
        // UI. Rows are found by position, as their IDs are.
        for (int i = 0; i < mTrackInfo.size(); i++) {
            if (mTrackInfo.get(i).selected) {
                mRadioGroup.check(i + ID_SHIFT);
            }
        }
    }

    /**
     * Choosing the row that is already selected does nothing; otherwise only rows with a matching
     * full-array index stay selected before the listener is told and the UI is hidden.
     */
    private void selectElement(TrackInfoData element) {
        if (!element.selected) {
            for (TrackInfoData data : mTrackInfo) {
                data.selected = element.index == data.index;
            }
            if (mAudioTrackChoiceListener != null) {
                mAudioTrackChoiceListener.onChooseAudioTrack(element.index);
            }
            hideUserUi();
        }
    }
}
