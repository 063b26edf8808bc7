/*
 * Base for two-finger detectors that stores the vector from pointer 0 to pointer 1 in both the
 * baseline and the current event, and tests whether a touch lies near a screen edge. Subclasses
 * read prevFingerDiff and curFingerDiff after each updateStateByEvent, and call isEdgeTouch, which
 * works in screen coordinates built by the compensation helpers.
 */
package io.veltelor.veltelor.util.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends TouchGestureDetector  {

    private final float edgeSlop;
    private float rightEdge;
    private float bottomEdge;
    protected float prevFingerDiffX;
    protected float prevFingerDiffY;
    protected float curFingerDiffX;
    protected float curFingerDiffY;
    private float fingerOffsetX;
    private float fingerOffsetY;

    public TwoFingerGestureDetector(Context context) {
        super(context);

        ViewConfiguration config = ViewConfiguration.get(context);
        // Edge slop in pixels, scaled for the device density.
        edgeSlop = config.getScaledEdgeSlop();
    }

    @Override
    protected void updateStateByEvent(MotionEvent event) {
        super.updateStateByEvent(event);

        final MotionEvent prev = previousEvent;

        fingerOffsetX = -1f;
        fingerOffsetY = -1f;

        // Both events must hold at least two pointers, because getX(1) and getY(1) throw for a
        // missing index.
        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);
        // Example: fingers at (10,20) and (70,100) give a difference of (60,80).
        prevFingerDiffX = px1 - px0;
        prevFingerDiffY = py1 - py0;

        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1 = event.getX(1);
        float cy1 = event.getY(1);
        curFingerDiffX = cx1 - cx0;
        curFingerDiffY = cy1 - cy0;
    }

    // Converts the pointer's view coordinate to a screen coordinate
    protected static float getCompensatedX(MotionEvent event, int idx) {
        // getRawX is pointer 0's screen X, so the offset is the view's position on screen, which
        // is then applied to pointer idx; a missing pointer yields 0.
        float offset = event.getRawX() - event.getX();
        if (idx < event.getPointerCount()) {
            return event.getX(idx) + offset;
        }
        return 0f;
    }

    protected static float getCompensatedY(MotionEvent event, int idx) {
        float offset = event.getRawY() - event.getY();
        if (idx < event.getPointerCount()) {
            return event.getY(idx) + offset;
        }
        return 0f;
    }

    protected boolean isEdgeTouch(MotionEvent event) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        rightEdge = dm.widthPixels - edgeSlop;
        bottomEdge = dm.heightPixels - edgeSlop;
        float x0 = event.getRawX();
        float y0 = event.getRawY();

        float x1 = getCompensatedX(event, 1);
        float y1 = getCompensatedY(event, 1);

        // A point is near an edge when it lies within edgeSlop of the left or top, or beyond the
        // width or height minus edgeSlop; a missing second pointer counts as 0, which lies near
        // the edge whenever edgeSlop is positive.
        boolean p0IsEdgeTouch = x0 < edgeSlop || y0 < edgeSlop || x0 > rightEdge || y0 > bottomEdge;
        boolean p1IsEdgeTouch = x1 < edgeSlop || y1 < edgeSlop || x1 > rightEdge || y1 > bottomEdge;

        // Equivalent to returning true when either pointer is near an edge.
        if (p0IsEdgeTouch && p1IsEdgeTouch){
            return true;
        } else return p0IsEdgeTouch || p1IsEdgeTouch;
    }

    @Override
    protected abstract void handleStartInput(int action, MotionEvent event);

    @Override
    protected abstract void handleInProgressInput(int action, MotionEvent event);
}
