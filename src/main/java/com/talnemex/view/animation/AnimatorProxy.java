package com.talnemex.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Sets view properties on API levels before View.setAlpha existed (below API 11), by holding a
 * zero-length animation at the wanted value.
 */
public final class AnimatorProxy {
    private final View mView;

    private AnimatorProxy(View view) {
        mView = view;
    }

    public static AnimatorProxy wrap(View view) {
        return new AnimatorProxy(view);
    }

    public void setAlpha(float alpha) {
        final AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        // Keeps the alpha after the animation ends.
        animation.setFillAfter(true);
        mView.startAnimation(animation);
    }
}
