package io.veltelor.veltelor.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Extends the CardView and overrides onMeasure so that its height is
 * measured the same way as its width.
 */

public class CustomCardView extends CardView {

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the width measure spec for both dimensions, giving a 1:1 aspect ratio.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored. An exact width of 300 px gives a 300 x 300 card, whatever
        // height the layout requests.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
