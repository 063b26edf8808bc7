package io.veltelor.veltelor.custom.bubblepicker.adapter;

import io.veltelor.veltelor.custom.bubblepicker.model.BubbleItem;

/**
 * Supplies the bubbles of a BubblePicker.
 */
public interface BubbleAdapter {
    int getTotal();
    BubbleItem getItem(int position);
}
