/*
 * Lays the adapter's items out in a grid worked out from the view width and bubbleSize, and draws
 * that grid shifted up by scrollOffset. Drawing and touch share scrollOffset. A move past the
 * touch slop turns the gesture into a scroll clamped to between 0 and maxScroll, while a release
 * without dragging is mapped back into content coordinates and toggles the circle under the
 * finger. Selection lives in selectedItems, lasts through scrolling and is cleared by setAdapter.
 * onPause and onResume switch touch input off and on.
 */
package io.veltelor.veltelor.custom.bubblepicker.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.veltelor.veltelor.custom.bubblepicker.BubbleSelectionListener;
import io.veltelor.veltelor.custom.bubblepicker.adapter.BubbleAdapter;
import io.veltelor.veltelor.custom.bubblepicker.model.BubbleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the adapter's items as circles in rows, each with its title, and scrolls them with a
 * vertical swipe. A tap on a circle selects it, or deselects it unless always-selected is set, and
 * tells the listener.
 */
public class BubblePicker extends View {

    private BubbleSelectionListener listener;
    private final List<BubbleItem> items = new ArrayList<>();
    /**
     * Holds the same objects as items. contains and remove compare with equals, which BubbleItem
     * leaves as identity, so two items with equal titles stay distinct.
     */
    private final List<BubbleItem> selectedItems = new ArrayList<>();
    // Bubble diameter as a percentage of the view width.
    private int bubbleSize = 50;
    private float swipeMoveSpeed = 1f;
    private boolean alwaysSelected;
    private boolean paused;

    /**
     * Pixels by which the content is scrolled up. onTouchEvent keeps it between 0 and maxScroll,
     * and setAdapter resets it to 0.
     */
    private float scrollOffset;
    private float lastTouchY;
    private boolean dragging;
    /**
     * Finger travel in pixels that a gesture must exceed before it counts as a drag rather than a
     * tap.
     */
    private final int touchSlop;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubblePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public BubbleSelectionListener getListener() {
        return listener;
    }

    public void setListener(BubbleSelectionListener listener) {
        this.listener = listener;
    }

    public List<BubbleItem> getSelectedItems() {
        return selectedItems;
    }

    public void setAdapter(BubbleAdapter adapter) {
        items.clear();
        selectedItems.clear();
        // The adapter is read only here, so later changes to it are not seen until setAdapter is
        // called again.
        for (int i = 0; i < adapter.getTotal(); i++) {
            items.add(adapter.getItem(i));
        }
        scrollOffset = 0;
        invalidate();
    }

    public void setBubbleSize(int bubbleSize) {
        this.bubbleSize = bubbleSize;
        invalidate();
    }

    /**
     * Factor between the finger's movement and the bubbles' movement.
     */
    public void setSwipeMoveSpeed(float swipeMoveSpeed) {
        this.swipeMoveSpeed = swipeMoveSpeed;
    }

    public void setAlwaysSelected(boolean alwaysSelected) {
        this.alwaysSelected = alwaysSelected;
    }

    /**
     * Taps and swipes are taken again after onPause.
     */
    public void onResume() {
        paused = false;
        invalidate();
    }

    /**
     * Taps and swipes are ignored until onResume.
     */
    public void onPause() {
        paused = true;
        dragging = false;
    }

    private float radius() {
        // The diameter is bubbleSize percent of the width, so the radius is half that. A width of
        // 1000 with bubbleSize 50 gives a radius of 250.
        return getWidth() * bubbleSize / 200f;
    }

    private int columns(float radius) {
        // Counts the whole circles that fit across, with a minimum of 1, so a radius wider than
        // half the view still gives one column. A width of 1000 and a radius of 250 give 2
        // columns.
        return Math.max(1, (int) (getWidth() / (2 * radius)));
    }

    private float centerX(int index, float radius) {
        int columns = columns(radius);
        // Columns share the width evenly and each bubble is centred in its cell. With 2 columns of
        // 500 px, index 3 sits at 500 * 1.5 = 750.
        return getWidth() / (float) columns * (index % columns + 0.5f);
    }

    // In content coordinates, before scrolling.
    private float centerY(int index, float radius) {
        // Integer division picks the row, and each row is one diameter tall. With a radius of 250
        // and 2 columns, index 3 is in row 1 at y = 250 + 500 = 750.
        return radius + index / columns(radius) * 2 * radius;
    }

    private float maxScroll(float radius) {
        int columns = columns(radius);
        // Ceiling division, so 5 items in 2 columns make 3 rows.
        int rows = (items.size() + columns - 1) / columns;
        // Content taller than the view can scroll by the excess. 3 rows of 500 px in a 1200 px
        // view allow 300 px, and shorter content allows 0.
        return Math.max(0, rows * 2 * radius - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = radius();
        // Nothing is drawn before layout gives the view a width, or while bubbleSize is 0 or
        // negative.
        if (radius <= 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            BubbleItem item = items.get(i);
            float cx = centerX(i, radius);
            float cy = centerY(i, radius) - scrollOffset;
            // Bubbles lying wholly above or below the visible area are skipped.
            if (cy + radius < 0 || cy - radius > getHeight()) {
                continue;
            }
            boolean selected = selectedItems.contains(item);
            // Selected bubbles are drawn larger, unselected ones smaller. toggleAt still hit-tests
            // against the full radius in both cases.
            float r = selected ? radius * 0.95f : radius * 0.8f;
            circlePaint.setColor(item.getColor());
            // setAlpha has to come after setColor, because setColor replaces the alpha with the
            // colour's own.
            circlePaint.setAlpha(selected ? 255 : 150);
            canvas.drawCircle(cx, cy, r, circlePaint);

            String title = item.getTitle() == null ? "" : item.getTitle();
            textPaint.setTypeface(item.getTypeface());
            textPaint.setTextSize(item.getTextSize());
            // Titles wider than the circle are drawn smaller.
            float textWidth = textPaint.measureText(title);
            if (textWidth > r * 1.8f) {
                textPaint.setTextSize(item.getTextSize() * r * 1.8f / textWidth);
            }
            // Ascent is negative, so subtracting half of descent + ascent moves the baseline down
            // far enough to centre the text on cy.
            canvas.drawText(title, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paused) {
            // Returning false on the down event also means the rest of that gesture is not
            // delivered here.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragging = false;
                // Consuming the down event is what lets the following move and up events arrive.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                // Until the finger passes the slop the gesture may still be a tap. lastTouchY
                // stays at the down point, so small moves add up toward the slop.
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float radius = radius();
                    // Moving the finger down (positive dy) lowers the offset and reveals earlier
                    // rows, scaled by swipeMoveSpeed and clamped to between 0 and maxScroll.
                    scrollOffset = Math.min(maxScroll(radius), Math.max(0, scrollOffset - dy * swipeMoveSpeed));
                    lastTouchY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    // Touch y is in view coordinates. Adding scrollOffset converts it to the
                    // content coordinates that centerY uses.
                    toggleAt(event.getX(), event.getY() + scrollOffset);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void toggleAt(float x, float y) {
        float radius = radius();
        for (int i = 0; i < items.size(); i++) {
            // The first hit wins, and a tap between circles selects nothing.
            if (Math.hypot(x - centerX(i, radius), y - centerY(i, radius)) <= radius) {
                toggle(items.get(i));
                return;
            }
        }
    }

    /**
     * The listener hears of a deselection while the item is still in getSelectedItems(), and of a
     * selection once it is in it.
     */
    private void toggle(BubbleItem item) {
        if (selectedItems.contains(item)) {
            if (alwaysSelected) {
                // With alwaysSelected set, a tap cannot turn a selected bubble off, and the
                // listener is not told.
                return;
            }
            if (listener != null) {
                listener.onBubbleDeselected(item);
            }
            selectedItems.remove(item);
        } else {
            selectedItems.add(item);
            if (listener != null) {
                listener.onBubbleSelected(item);
            }
        }
        invalidate();
    }
}
