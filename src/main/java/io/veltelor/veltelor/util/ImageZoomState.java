/*
 * Per-image holder that pairs an ImageView, its id and its URL with three gesture detectors and a
 * completion flag. The detectors are not passed to the constructor but are attached afterwards
 * through the setters, so each getter returns null until its setter has run.
 */
package io.veltelor.veltelor.util;

import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import io.veltelor.veltelor.util.gesture.MoveGestureDetector;
import io.veltelor.veltelor.util.gesture.RotateGestureDetector;

public class ImageZoomState {
    private ScaleGestureDetector zoomDetector;
    /**
     * Holds the RotateGestureDetector, and touchListener holds the MoveGestureDetector; their
     * getters return these same types.
     */
    private RotateGestureDetector scaleListener;
    private MoveGestureDetector touchListener;
    /**
     * This is a one-way flag: markCompleted sets it to true and nothing here sets it back.
     */
    private boolean completed;
    private ImageView imageView;
    private String imageUrl;
    private Integer imageId;


    public ImageZoomState(String imageUrl, Integer imageId, ImageView imageView) {
        this.imageUrl = imageUrl;
        this.imageId = imageId;
        this.imageView = imageView;
    }

    public void setZoomDetector(ScaleGestureDetector zoomDetector) {
        this.zoomDetector = zoomDetector;
    }

    public void setScaleListener(RotateGestureDetector scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setTouchListener(MoveGestureDetector touchListener) {
        this.touchListener = touchListener;
    }

    public ScaleGestureDetector getZoomDetector() {
        return zoomDetector;
    }

    public RotateGestureDetector getScaleListener() {
        return scaleListener;
    }

    public MoveGestureDetector getTouchListener() {
        return touchListener;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Integer getImageId() {
        return imageId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }
}
