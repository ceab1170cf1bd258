/*
 * Abstract touch listener that waits until a drag passes a distance threshold, then lets the
 * subclass pick a gesture handler and forwards the rest of the drag to it. ACTION_DOWN stores the
 * start point and clears the handler. ACTION_MOVE forwards to the chosen handler or asks
 * getTouchHandler for one based on the drag's slope. ACTION_UP goes to the handler, or to
 * onUnhandledEvent if none was chosen. Handlers turn pixel offsets from their own start point into
 * progress using their scales and report changes through handleChanges.
 */
package com.talnemex.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

/**
 * Base class for handling gestures on layout.
 */
public abstract class GestureController implements View.OnTouchListener {
    public static final String TAG = GestureController.class.getName();
    /**
     * Point of the last ACTION_DOWN; moves do not update it, so offsets are measured from there.
     */
    protected float mTouchX, mTouchY;
    private float mTouchPrecision;
    private GestureTouchHandler mCurrentTouchHandler;

    public GestureController(Activity activity) {
        Resources r = activity.getResources();
        float startMargin = r.getDimensionPixelSize(R.dimen.player_touch_precision);
        // Stored squared so it can be compared with the product of two pixel offsets.
        mTouchPrecision = startMargin * startMargin;
    }

    @Override
    @SuppressWarnings("fallthrough")
    public boolean onTouch(View v, MotionEvent event) {
        LogTv.d(TAG, "on touch. event-"+event);
        int action = Util.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCurrentTouchHandler = null;
                touchStart(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrentTouchHandler != null) {
                    mCurrentTouchHandler.onTouch(v, event);
                } else {
                    touchMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrentTouchHandler != null) {
                    mCurrentTouchHandler.onTouch(v, event);
                } else {
                    onUnhandledEvent(event);
                }
                mCurrentTouchHandler = null;
                break;
        }
        // Returns true for every action, cancel and pointer events included, so the view consumes
        // the whole event stream.
        return true;
    }

    private void touchStart(float x, float y) {
        mTouchX = x;
        mTouchY = y;
    }

    private void touchMove(float x, float y) {
        float dx = mTouchX - x;
        float dy = mTouchY - y;
        // The threshold uses |dx * dy|, so the drag must move on both axes: with a 10 px dimension
        // the threshold is 100, dx 30 and dy 10 give 300 and pass, while a purely horizontal drag
        // stays at 0.
        float dR = dx * dy;
        if (dR < 0) {
            dR = -dR;
        }
        if (dR >= mTouchPrecision) {
            // |dx / dy| grows as the drag turns horizontal: dx 30 and dy 10 give 3.
            float angle = dx / dy;
            if (angle < 0) {
                angle = -angle;
            }
            LogTv.d(TAG, String.format("points x/y - %f/%f||%f/%f", mTouchX, mTouchY, x, y));
            LogTv.d(TAG, String.format("angle - %f", angle));
            GestureTouchHandler handler = getTouchHandler(angle);
            // A null handler leaves detection running on later moves; a non-null one is stored as
            // returned, with no call to start here.
            if (handler != null) {
                mCurrentTouchHandler = handler;
            }
        }
    }

    protected abstract GestureTouchHandler getTouchHandler(float angle);

    protected abstract void onUnhandledEvent(MotionEvent event);

    protected abstract class GestureTouchHandler implements View.OnTouchListener {
        private final float mScaleX;
        private final float mScaleY;

        protected float mStartPointX, mStartPointY;
        protected boolean mMultiTouch;

        public GestureTouchHandler(float scaleX, float scaleY) {
            mScaleX = scaleX;
            mScaleY = scaleY;
        }

        public GestureTouchHandler start(float x, float y) {
            mStartPointX = x;
            mStartPointY = y;
            mPrevProgresX = 0;
            mPrevProgresY = 0;
            mMultiTouch = false;
            return this;
        }

        @SuppressWarnings("fallthrough")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean res = false;
            switch (Util.getActionMasked(event)) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    res = true;
                    float x = event.getX();
                    float y = event.getY();
                    move(x, y);
                    break;
            }
            return res;
        }

        private float mPrevProgresX, mPrevProgresY;

        private void move(float x, float y) {
            // Progress is the offset from the start point divided by the scale: 20 px to the right
            // with scaleX 10 gives 2.
            float progressX = (x - mStartPointX) / mScaleX;
            float progressY = (y - mStartPointY) / mScaleY;
            // A 0 / 0 division, a zero offset over a zero scale, gives NaN, which is treated as no
            // progress.
            if (Float.isNaN(progressX)) {
                progressX = 0;
            }
            if (Float.isNaN(progressY)) {
                progressY = 0;
            }
            if (mPrevProgresX != progressX || mPrevProgresY != progressY) {
                // Deltas are previous minus current, so the move above gives -2 on x. The stored
                // progress advances only when handleChanges returns true, so a refused change is
                // included again in the next delta.
                if (handleChanges(mPrevProgresX - progressX, mPrevProgresY - progressY)) {
                    mPrevProgresX = progressX;
                    mPrevProgresY = progressY;
                }
            }
        }

        protected abstract boolean handleChanges(float deltaProgressX, float deltaProgressY);

    }
}
