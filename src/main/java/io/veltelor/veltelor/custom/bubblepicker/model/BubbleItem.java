/*
 * A mutable holder that BubblePicker reads each time it draws a bubble.
 */
package io.veltelor.veltelor.custom.bubblepicker.model;

import android.graphics.Typeface;

/**
 * One bubble: its title and how it is drawn. textSize is in pixels.
 */
public class BubbleItem {

    /**
     * When the title is null, BubblePicker draws an empty string.
     */
    private String title;
    /**
     * An ARGB colour int. BubblePicker overrides its alpha when drawing.
     */
    private int color;
    private Typeface typeface;
    /**
     * BubblePicker scales this down for titles wider than the circle.
     */
    private float textSize;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
