/*
 * App bar behaviour that lets CoordinatorLayout start nested scrolls only while
 * nestedScrollEnabled is true; when it is false, onStartNestedScroll returns false, so the app bar
 * does not follow that scroll.
 */
package io.veltelor.veltelor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class DisableableAppBarLayoutBehavior extends AppBarLayout.Behavior {
    private boolean nestedScrollEnabled = true;

    public DisableableAppBarLayoutBehavior() {
    }

    /**
     * CoordinatorLayout uses this constructor signature when the behaviour is named in a layout
     * attribute.
     */
    public DisableableAppBarLayoutBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        if (nestedScrollEnabled) {
            return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        } else {
            return false;
        }
    }
}
