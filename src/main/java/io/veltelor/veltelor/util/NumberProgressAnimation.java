/*
 * Animation that moves a NumberProgressBar from a start value to an end value by linear
 * interpolation over the animation's time.
 */
package io.veltelor.veltelor.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class NumberProgressAnimation extends Animation {
    private NumberProgressBar progressBar;
    private float startProgress;
    private float endProgress;

    public NumberProgressAnimation(NumberProgressBar progressBar, float startProgress, float endProgress) {
        this.progressBar = progressBar;
        this.startProgress = startProgress;
        this.endProgress = endProgress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // At interpolatedTime 0.5, going from 20 to 80 gives 20 + 60 × 0.5 = 50; the int cast
        // truncates, so 33.9 shows as 33.
        float progress = startProgress + (endProgress - startProgress) * interpolatedTime;
        progressBar.setProgress((int) progress);
    }
}
