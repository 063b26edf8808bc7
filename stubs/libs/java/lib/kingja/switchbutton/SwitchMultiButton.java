// Stand-in for SwitchMultiButton (lib.kingja.switchbutton:switchbutton), which no registry here
// serves: a row of text segments, the selected one highlighted; a tap selects a segment and tells
// the listener. Only the members the app calls are here.
package lib.kingja.switchbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwitchMultiButton extends LinearLayout {

    private int selectedTab = 0;
    private OnSwitchListener onSwitchListener;

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        // Only LinearLayout reads the attributes here, so tabs and colours set in the layout XML
        // are ignored and the selected colour is fixed green, unlike the real view, which reads
        // its own attributes.
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setText(String... tabTexts) {
        removeAllViews();
        for (int i = 0; i < tabTexts.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(tabTexts[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(v -> {
                setSelectedTab(position);
                if (onSwitchListener != null) {
                    onSwitchListener.onSwitch(position, tabTexts[position]);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        setSelectedTab(selectedTab);
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == selectedTab);
            tab.setBackgroundColor(i == selectedTab ? Color.parseColor("#4CAF50") : Color.TRANSPARENT);
            tab.setTextColor(i == selectedTab ? Color.WHITE : Color.parseColor("#4CAF50"));
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }
}
