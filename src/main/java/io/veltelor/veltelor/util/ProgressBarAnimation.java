/*
 * Applies the same linear interpolation as NumberProgressAnimation to a standard ProgressBar's
 * progress.
 */
package io.veltelor.veltelor.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float startProgress;
    private float endProgress;

    public ProgressBarAnimation(ProgressBar progressBar, float startProgress, float endProgress) {
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Going from 0 to 100, time 0.999 gives 99.9, which truncates to 99; a frame at time 1.0
        // is needed to reach 100.
        float progress = startProgress + (endProgress - startProgress) * interpolatedTime;
        progressBar.setProgress((int) progress);
    }
}
