// Stand-in for AndroidPhotoFilters' SampleFilters (com.zomato:androidphotofilters), which no
// registry here serves: the five filters the app uses, each a colour matrix made here from the
// filter's name (brightness, contrast, saturation and a colour cast), not the library's curves.
package com.zomato.photofilters;

import android.graphics.ColorMatrix;

import com.zomato.photofilters.imageprocessors.Filter;

public final class SampleFilters {

    private SampleFilters() {
    }

    /** Brighter, with more contrast. */
    public static Filter getStarLitFilter() {
        return filter(1.2f, 10f, 1.1f, 1f, 1f, 1f);
    }

    /** Cool blue cast. */
    public static Filter getBlueMessFilter() {
        return filter(1f, 15f, 0.9f, 0.9f, 1f, 1.2f);
    }

    /** Warm and vivid. */
    public static Filter getAweStruckVibeFilter() {
        return filter(1.1f, 0f, 1.4f, 1.15f, 1f, 0.9f);
    }

    /** Green-yellow cast. */
    public static Filter getLimeStutterFilter() {
        return filter(1f, 5f, 1.1f, 1f, 1.15f, 0.85f);
    }

    /** Darker, muted, with a blue night tint. */
    public static Filter getNightWhisperFilter() {
        return filter(1.1f, -25f, 0.6f, 0.9f, 0.95f, 1.1f);
    }

    private static Filter filter(float contrast, float brightness, float saturation,
                                 float red, float green, float blue) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrix cast = new ColorMatrix();
        cast.setScale(red, green, blue, 1f);
        matrix.postConcat(cast);
        float t = (1 - contrast) * 128 + brightness;
        matrix.postConcat(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, t,
                0, contrast, 0, 0, t,
                0, 0, contrast, 0, t,
                0, 0, 0, 1, 0}));
        return new Filter(matrix);
    }
}
