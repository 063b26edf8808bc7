/*
 * Tracks a drag by the average position of all touching pointers and reports the focus movement of
 * each event to an OnMoveGestureListener. ACTION_DOWN snapshots the event as the baseline. The
 * next ACTION_MOVE asks onMoveBegin whether to start, and further moves measure the focus shift
 * against that baseline. The baseline advances only when the listener consumes a move, and
 * ACTION_UP or ACTION_CANCEL ends the gesture and recycles the stored events.
 */
package io.veltelor.veltelor.util.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector extends TouchGestureDetector {

    /**
     * Zero delta used when the pointer count differs between the two events, so adding or lifting
     * a finger produces no jump.
     */
    private static final PointF ZERO_POINT = new PointF();

    private PointF currentFocus;
    private PointF previousFocus;
    private PointF totalFocusDelta = new PointF();
    private PointF focusDelta = new PointF();
    private final OnMoveGestureListener listener;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void handleStartInput(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                resetState();

                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0;

                // Comparing the event with its own copy yields a zero focus delta.
                updateStateByEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                isInProgress = listener.onMoveBegin(this);
                break;
        }
    }

    @Override
    protected void handleInProgressInput(int action, MotionEvent event) {
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // previousEvent is null when no ACTION_DOWN has arrived since the last reset; such
                // moves are ignored.
                if (previousEvent == null)
                    break;

                updateStateByEvent(event);
                // The baseline is kept unless the current pressure exceeds 0.67 of the baseline's
                // pressure and onMove returns true, so deltas then build up from the older event;
                // for example, pressures 0.9 then 0.5 give a ratio of 0.56 and the baseline stays.
                if((currentPressure / previousPressure > 0.67f) && listener.onMove(this)) {
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                listener.onMoveEnd(this);
                resetState();
                break;
        }
    }

    @Override
    protected void updateStateByEvent(MotionEvent event) {
        super.updateStateByEvent(event);
        final MotionEvent prev = previousEvent;

        currentFocus = calculateFocus(event);
        previousFocus = calculateFocus(prev);

        // Example: fingers at (0,0) and (100,0) have their focus at (50,0); if both move 10 to the
        // right, the delta is (10,0).
        focusDelta = prev.getPointerCount() != event.getPointerCount() ? ZERO_POINT :
                new PointF(currentFocus.x-previousFocus.x, currentFocus.y-previousFocus.y);

        totalFocusDelta.x += focusDelta.x;
        totalFocusDelta.y += focusDelta.y;
    }

    private PointF calculateFocus(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float rawX = 0, rawY = 0;
        for (int i=0; i<pointerCount; i++) {
            rawX += event.getX(i);
            rawY += event.getY(i);
        }
        // A MotionEvent always holds at least one pointer, so the division is by a positive count.
        return new PointF(rawX / pointerCount, rawY / pointerCount);
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);

    }
}
