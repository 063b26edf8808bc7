package io.veltelor.veltelor;

import android.view.View;

/**
 * One coach mark: a text shown next to an anchor view of the window whose root view is root.
 * gravity 3 puts the text below the anchor, 4 above it.
 */
public class Guide {

    private View root;
    private View anchor;
    private int gravity;
    private String text;

    public Guide(View root, View anchor, int gravity, String text) {
        this.root = root;
        this.anchor = anchor;
        this.gravity = gravity;
        this.text = text;
    }

    public View getRoot() {
        return root;
    }

    public View getAnchor() {
        return anchor;
    }

    public int getGravity() {
        return gravity;
    }

    public String getText() {
        return text;
    }
}
