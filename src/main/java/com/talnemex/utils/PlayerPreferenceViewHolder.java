/*
 * Shows a brightness or volume indicator, two ImageProgressBars filled to a value, and fades it
 * out after one second without updates. Each show() call loads the icons for its type, sets the
 * progress, fades the view in if it is not visible, and restarts the hide timer. The Runnable that
 * runs after the timeout sets mHiding and starts the hide animation. onAnimationEnd makes the view
 * invisible only while mHiding is still set. A show() call made during a fade-out therefore clears
 * the flag and keeps the view on screen.
 */
package com.talnemex.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.widgets.BaseImageView;
import com.talnemex.widgets.ImageProgressBar;
import com.talnemex.widgets.PlayerPreference;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * Viewholder for player brightness and volume views.
 */
public class PlayerPreferenceViewHolder implements AnimationListener {
    /**
     * These type values are the keys for the icon pairs in PREFERENCE_MAP.
     */
    public static final int PREFERENCE_BRIGHTNESS = 0;
    public static final int PREFERENCE_VOLUME = 1;

    private static final int DISPLAY_TIMEOUT = 1 * 1000;

    /**
     * Static table from each indicator type to its min and max icons. It is filled once, when the
     * class loads.
     */
    private static final Map<Integer, PlayerPreference> PREFERENCE_MAP = new HashMap<Integer, PlayerPreference>();

    static {
        PREFERENCE_MAP.put(PREFERENCE_BRIGHTNESS, new PlayerPreference(R.drawable.brightness_min, R.drawable.brightness_max));
        PREFERENCE_MAP.put(PREFERENCE_VOLUME, new PlayerPreference(R.drawable.volume_min, R.drawable.volume_max));
    }

    private View mView;
    private ImageProgressBar mViewFull;
    private ImageProgressBar mViewEmpty;

    private Animation mHideAnimation, mShowAnimation;
    /** Set when the hide animation starts; show() clears it, so the end of a hide it cut short keeps the view. */
    private boolean mHiding;

    /**
     * Created with no Looper argument, so hide callbacks are posted to the thread that built this
     * holder.
     */
    private Handler mHandler = new Handler();

    public PlayerPreferenceViewHolder(final View view) {
        final View main = view.findViewById(R.id.main);
        // Animations and visibility changes act on the child with id main if the view has one, and
        // on the given view otherwise.
        mView = main != null ? main : view;
        mViewFull = (ImageProgressBar) view.findViewById(R.id.view_full);
        mViewEmpty = (ImageProgressBar) view.findViewById(R.id.view_empty);
        mHideAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.alpha_animation_back);
        mShowAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.alpha_animation);
        mHideAnimation.setAnimationListener(this);
        // Stores this holder as the view's tag, so the holder can be fetched from the view later.
        view.setTag(this);
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        if (mHiding) {
            mView.setVisibility(View.INVISIBLE);
        }
    }

    public void show(final int type, final float value) {
        // Returns null for a type with no entry in PREFERENCE_MAP, and the call then does nothing.
        final PlayerPreference preference = PREFERENCE_MAP.get(type);
        if (preference != null) {
            // Cancels a hide that is still pending, so a quick run of updates keeps the indicator
            // shown until one second after the last update.
            removeCallback();
            final Picasso picasso = BaseImageView.getPicasso(ApplicationBase.getInstance());
            picasso.load(preference.maxIconId).into(mViewFull);
            picasso.load(preference.minIconId).into(mViewEmpty);
            mViewFull.setProgress(value);
            mViewEmpty.setProgress(value);
            // A running hide animation is cleared first; its end, which a device may post after
            // this call, leaves the view shown.
            mHiding = false;
            if (mView.getAnimation() == mHideAnimation) {
                mView.clearAnimation();
            }
            // The fade-in runs only when the view was hidden. Updates that arrive while the view
            // is showing just change its progress.
            if (mView.getVisibility() != View.VISIBLE) {
                mView.setVisibility(View.VISIBLE);
                mView.startAnimation(mShowAnimation);
            }
            mHandler.postDelayed(mHideView, DISPLAY_TIMEOUT);
        }
    }

    private final Runnable mHideView = new Runnable() {
        @Override
        public void run() {
            mHiding = true;
            mView.startAnimation(mHideAnimation);
        }
    };

    public void removeCallback() {
        mHandler.removeCallbacks(mHideView);
    }
}
