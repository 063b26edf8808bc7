package io.veltelor.veltelor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Extend the ViewPager to specify which direction the pager can
 * swipe.
 */
public class ConfigurablePager extends ViewPager {
    // X position where the last ACTION_DOWN was registered
    private float touchStartX;

    // Set the default swipe direction to all.
    private SwipeDirection allowedSwipeDirection = SwipeDirection.all;

    public enum SwipeDirection {
        all, left, right, none;
    }

    public ConfigurablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event)) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Don't intercept events when the swipe isn't allowed
            if (event.getAction()==MotionEvent.ACTION_DOWN ||
                    event.getAction()==MotionEvent.ACTION_CANCEL) {
                // Both branches return false, so a disallowed event is never intercepted and stays
                // with the child views.
                return false;
            }

            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isSwipeAllowed(event)) {
            // We want to register the event as long as we're following
            // the allowed swipe direction.
            return super.onTouchEvent(event);
        } else {

            // Only disallowed moves are dropped. UP and CANCEL still reach the ViewPager so it can
            // finish or cancel a drag.
            if(event.getAction()==MotionEvent.ACTION_MOVE) {
                // Ignore move events in a direction that isn't allowed
                return false;
            }

            // Let the ViewPager handle any other event
            return super.onTouchEvent(event);
        }
    }

    /**
     * Checks the event against the allowed swipe direction, using the movement
     * since the last ACTION_DOWN for ACTION_MOVE events.
     *
     * @param event object passed in from onInterceptTouchEvent
     * @return boolean whether the swipe is allowed or not
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        // These early returns skip recording touchStartX. If the direction changes to left or
        // right mid-gesture, the delta uses the start from an earlier touch, or 0 if none was
        // recorded.
        if(this.allowedSwipeDirection==SwipeDirection.all) return true;

        if(this.allowedSwipeDirection==SwipeDirection.none) return false;

        // Store the start position of the touch
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            // The ACTION_DOWN is always allowed so the ViewPager sees the start of every gesture.
            this.touchStartX = event.getX();

            return true;
        }

        // Calculate the swipe delta
        if (event.getAction()==MotionEvent.ACTION_MOVE) {
            try {
                float delta = event.getX() - this.touchStartX;

                // Example: start 200, current 250 gives delta 50. Under `right` that move is
                // rejected. A delta of 0 is allowed in every direction.
                if (delta>0 && this.allowedSwipeDirection==SwipeDirection.right) {
                    return false;
                }

                if (delta<0 && this.allowedSwipeDirection==SwipeDirection.left) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ERROR_LOG", e.toString());
            }
        }

        // UP, CANCEL and other actions are always allowed in left and right modes.
        return true;
    }

    /**
     * Sets the direction in which swiping is allowed
     */
    public void setAllowedSwipeDirection(SwipeDirection direction) {
        // Takes effect from the next touch event, including one in the middle of a gesture.
        this.allowedSwipeDirection = direction;
    }
}
