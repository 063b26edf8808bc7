/*
 * Reports two-finger rotation to an OnRotateGestureListener and refuses to start while either
 * finger sits within the edge slop of the screen. A second finger going down captures the baseline
 * event. If neither finger is near an edge, onRotateBegin decides at once; otherwise later moves
 * retry once both fingers leave the edge zone. Moves then report the change in angle, and any
 * finger lifting or a cancel ends the gesture.
 */
package io.veltelor.veltelor.util.gesture;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector extends TwoFingerGestureDetector {

    private final OnRotateGestureListener listener;
    private boolean edgeTouch;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleStartInput(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                resetState();

                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0;

                updateStateByEvent(event);

                edgeTouch = isEdgeTouch(event);
                if(!edgeTouch)
                    isInProgress = listener.onRotateBegin(this);

                break;

            case MotionEvent.ACTION_MOVE:
                // The assignment refreshes edgeTouch, so onRotateBegin is asked only on the move
                // where an edge touch first clears.
                if(edgeTouch && !(edgeTouch = isEdgeTouch(event))) {
                    isInProgress = listener.onRotateBegin(this);
                }
                break;

        }
    }

    @Override
    protected void handleInProgressInput(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                updateStateByEvent(event);

                // Both begin paths require edgeTouch to be false, and it is not reassigned while
                // the gesture is in progress, so onRotateEnd is reached here.
                if (!edgeTouch) listener.onRotateEnd(this);

                resetState();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (!edgeTouch) listener.onRotateEnd(this);

                resetState();
                break;

            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                if((currentPressure / previousPressure > 0.67f) && listener.onRotate(this)) {
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                }
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        edgeTouch = false;
    }

    public float getRotationDegreesDelta() {
        double diffRadians = Math.atan2(prevFingerDiffY, prevFingerDiffX) -
                Math.atan2(curFingerDiffY, curFingerDiffX);
        // Converts radians to degrees without wrapping: a finger vector turning from (100,0) to
        // (0,100) gives 0 - 90 = -90.
        return (float) (diffRadians * 180 / Math.PI);
    }

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);

    }
}
