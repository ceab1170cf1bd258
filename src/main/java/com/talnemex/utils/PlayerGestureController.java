/*
 * Turns drags on a video player into brightness, volume, unlock and channel-list callbacks for a
 * subclass to carry out. The constructor measures the display and builds three touch handlers.
 * When the base controller asks getTouchHandler for a handler, it passes a slope value, and that
 * value and the touch position pick one handler. Each handler then sends its scaled movement to
 * one of the four abstract callbacks.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public abstract class PlayerGestureController extends GestureController {
    private GestureTouchHandler mUnlockTouchHandler;
    private GestureTouchHandler mVolumeTouchHandler;
    private GestureTouchHandler mBrightnessTouchHandler;
    /**
     * Read from the volume_scale_value dimension. Each handler's range is the display's shorter
     * side divided by this value, so a larger value gives a smaller range.
     */
    private float mVolumeScaleVlaue;
    /**
     * Longer side of the display in pixels. It stays 0 if the metrics lookup below fails.
     */
    protected int mWidth;

    protected static final float ANGLE_TAN_LOWER_LEVEL = 0.9f;
    protected static final float ANGLE_TAN_UPPER_LEVEL = 1.1f;
    protected static final float PLAYER_PROPERTY_MULTIPLIER = 1.4f;

    public PlayerGestureController(final Activity activity) {
        super(activity);
        mVolumeScaleVlaue = activity.getResources().getDimensionPixelSize(R.dimen.volume_scale_value);
        final DisplayMetrics dm = new DisplayMetrics();
        // Used as the range when the display cannot be measured. Otherwise, a 1080x1920 display
        // with a scale value of 12 px gives a range of 1080 / 12 = 90.
        float range = 320;
        try {
            final Display d = activity.getWindowManager().getDefaultDisplay();
            d.getMetrics(dm);
            range = Math.min(dm.widthPixels, dm.heightPixels) / mVolumeScaleVlaue;
            mWidth = Math.max(dm.widthPixels, dm.heightPixels);
        } catch (final Exception e) { /* ignore */ }
        mUnlockTouchHandler = new GestureTouchHandler(mWidth, 0) {
            @Override
            protected boolean handleChanges(final float x, final float y) {
                return false;
            }

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = Util.getActionMasked(event);
                if (event.getPointerCount() > 1) {
                    mMultiTouch = true;
                }
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // Fires once the single finger has moved right by more than half of
                        // mWidth. With mWidth 1920, that is more than 960 px. onUnlock is called
                        // again on each later move event past that point.
                        if ((mStartPointX - event.getX() < -PlayerGestureController.this.mWidth / 2) && !mMultiTouch) {
                            PlayerGestureController.this.onUnlock();
                        }
                        break;
                }
                // Returns true for every action, so this handler consumes the whole gesture,
                // including multi-touch.
                return true;
            }
        };
        mVolumeTouchHandler = new GestureTouchHandler(0, range) {
            @Override
            protected boolean handleChanges(final float x, final float y) {
                // The handler's y value is multiplied by 1.4 before it is passed on. The
                // callback's result is returned as the handler's result.
                return PlayerGestureController.this.onSetVolume(y * PLAYER_PROPERTY_MULTIPLIER);
            }
        };
        mBrightnessTouchHandler = new GestureTouchHandler(0, range) {
            @Override
            protected boolean handleChanges(final float x, final float y) {
                return PlayerGestureController.this.onSetBrightness(y * PLAYER_PROPERTY_MULTIPLIER);
            }
        };
    }

    @Override
    protected GestureTouchHandler getTouchHandler(final float tan) {
        GestureTouchHandler handler = null;
        // Slopes below 0.9 pick brightness for touches in the left half of mWidth and volume for
        // touches in the right half. Slopes above 1.1 show the channels and pick unlock. Slopes
        // from 0.9 to 1.1 return null, so no handler is chosen.
        if (tan < ANGLE_TAN_LOWER_LEVEL) {
            handler = mTouchX < mWidth / 2
                    ? mBrightnessTouchHandler.start(mTouchX, mTouchY)
                    : mVolumeTouchHandler.start(mTouchX, mTouchY);
        } else if (tan > ANGLE_TAN_UPPER_LEVEL) {
            onShowChannels();
            handler = mUnlockTouchHandler.start(mTouchX, mTouchY);
        }
        return handler;
    }

    protected abstract boolean onSetBrightness(float value);

    protected abstract boolean onSetVolume(float value);

    protected abstract void onUnlock();

    protected abstract void onShowChannels();
}
