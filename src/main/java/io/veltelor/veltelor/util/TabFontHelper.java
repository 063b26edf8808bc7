/*
 * Sets a typeface loaded from the app's assets on every TextView directly inside each tab of a
 * TabLayout, treating the layout's first child as the tab strip.
 */
package io.veltelor.veltelor.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

public class TabFontHelper {
    public static void applyFontToTabs(TabLayout tabLayout, String fontPath, Context context) {
        // Assumes the first child and each of its children are ViewGroups, or the casts throw
        // ClassCastException; only tabs that already exist are changed.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
                }
            }
        }



    }
}
