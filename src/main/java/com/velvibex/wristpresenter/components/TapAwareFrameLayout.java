/*
 * Frame layout that reports a tap as a click on itself while its children still receive touches.
 * onInterceptTouchEvent records where the finger went down. It flags the gesture as a move once
 * the finger drifts past a density-scaled threshold on either axis. On lift it calls performClick
 * only when no move was flagged, and the interception decision is left to FrameLayout.
 */
package com.velvibex.wristpresenter.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TapAwareFrameLayout extends FrameLayout {

    private float mDownPosX;
    private float mDownPosY;

    private boolean mMoveOccured;
    /**
     * Despite the name this holds pixels, not dp: 20 times the screen density, so 40 px at density
     * 2.
     */
    private final float MOVE_THRESHOLD_DP = 20f * getResources().getDisplayMetrics().density;

    public TapAwareFrameLayout(Context context) {
        super(context);
    }

    public TapAwareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction keeps the pointer-index bits, so secondary-finger events match none of the
        // cases.
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Reset at each new gesture so a drag in the previous gesture cannot suppress this
                // tap.
                mMoveOccured = false;
                mDownPosX = ev.getX();
                mDownPosY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dX = Math.abs(ev.getX() - mDownPosX);
                final float dY = Math.abs(ev.getY() - mDownPosY);
                // Each axis is checked on its own: at a 20 px threshold, a diagonal slide of 18 px
                // per axis (about 25 px overall) is still a tap.
                if (dX > MOVE_THRESHOLD_DP || dY > MOVE_THRESHOLD_DP) {
                    mMoveOccured = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoveOccured) {
                    performClick();
                }
                break;
        }
        // The parent's result is returned unchanged, so watching the gesture does not itself take
        // events away from children.
        return super.onInterceptTouchEvent(ev);
    }
}
