/*
 * Base for touch gesture detectors that keep their own copies of the baseline and latest
 * MotionEvents. onTouchEvent sends each masked action to the start handler until a subclass sets
 * isInProgress, and after that to the in-progress handler. resetState recycles both copies and
 * returns the detector to the start phase.
 */
package io.veltelor.veltelor.util.gesture;

import android.content.Context;
import android.view.MotionEvent;

public abstract class TouchGestureDetector {

    protected MotionEvent previousEvent;
    protected MotionEvent currentEvent;
    protected float currentPressure;
    protected float previousPressure;
    protected long timeDelta;
    protected boolean isInProgress;
    protected final Context mContext;

    public TouchGestureDetector(Context context) { mContext = context; }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (!isInProgress) {
            handleStartInput(action, event);
        } else {
            handleInProgressInput(action, event);
        }

        return true;
    }

    protected abstract void handleStartInput(int action, MotionEvent event);

    protected abstract void handleInProgressInput(int action, MotionEvent event);

    protected void updateStateByEvent(MotionEvent event) {
        final MotionEvent prev = previousEvent;

        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        currentEvent = MotionEvent.obtain(event);

        // Pressures come from each event's action pointer; they and timeDelta keep their old
        // values while previousEvent is null.
        if (event != null && prev != null) {
            timeDelta = event.getEventTime() - prev.getEventTime();
            currentPressure = event.getPressure(event.getActionIndex());
            previousPressure = prev.getPressure(prev.getActionIndex());
        }
    }

    protected void resetState() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        isInProgress = false;
    }
}
