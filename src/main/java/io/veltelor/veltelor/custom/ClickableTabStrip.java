package io.veltelor.veltelor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Tab strip that notifies an {@link OnTitleClickListener} when a touch starts
 * near the horizontal center of the screen.
 */
public class ClickableTabStrip extends androidx.viewpager.widget.PagerTabStrip {


    private OnTitleClickListener listener;

    private int leftBound;
    private int rightBound;

    public ClickableTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calculate the bounds for touch events in this strip
        final int totalWidth = getResources().getDisplayMetrics().widthPixels;
        // Bounds are computed once from the display width, not this view's width. For a 1080 px
        // display: offset 108, center 540, range 432..648.
        int rangeOffset = totalWidth / 10;
        int totalOffset = totalWidth / 2;

        leftBound =  totalOffset - rangeOffset;
        rightBound = totalOffset + rangeOffset;
    }

    /**
     * Set touch listener for this tabstrip. It must be set before a touch lands
     * within the bounds, otherwise a runtime exception is thrown.
     * @param listener to be set
     */
    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.listener = listener;
    }

    /**
     * Check the event bounds and make sure that the event is within
     * the range that we have set for the more centered tabs.
     * If we're in bounds, then check if the {@link OnTitleClickListener} has
     * been registered as a listener.
     * @param event The motion event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getX is relative to this view, while the bounds come from screen width.
            if(leftBound<=event.getX() && event.getX()<=rightBound) {
                if (listener==null) {
                    // Thrown from touch dispatch, this exception is not caught here.
                    throw new RuntimeException("Must setOnTitleClickListener for ClickableTabStrip");
                } else {
                    listener.onTitleClick();
                }
            } else {
                Log.i("VELTELOR_LOG", "Click event out of range");
                // Returning true intercepts the ACTION_DOWN, so children never see this touch and
                // the rest of the gesture goes to this view's onTouchEvent.
                return true;
            }
        }

        // Only ACTION_DOWN is checked. Other actions, and in-range downs after the listener fires,
        // use the parent's interception logic.
        return super.onInterceptTouchEvent(event);
    }

    public interface OnTitleClickListener {
        void onTitleClick();
    }

}
