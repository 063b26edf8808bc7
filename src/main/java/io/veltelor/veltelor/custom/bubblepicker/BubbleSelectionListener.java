package io.veltelor.veltelor.custom.bubblepicker;

import io.veltelor.veltelor.custom.bubblepicker.model.BubbleItem;

/**
 * Told by BubblePicker when a bubble is tapped on or off.
 */
public interface BubbleSelectionListener {
    void onBubbleSelected(BubbleItem item);
    void onBubbleDeselected(BubbleItem item);
}
