package io.veltelor.veltelor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the given guides one after another as soon as it is created: each guide's text in a
 * popup next to its anchor. A tap, on the text or outside it, moves on to the next guide; after
 * the last one nothing is left on screen. Whether a guide should be shown at all is decided by
 * the caller.
 */
public class GuidePopup {

    private Context context;
    private Guide[] guides;
    private int current;

    public GuidePopup(Context context, Guide... guides) {
        this.context = context;
        this.guides = guides;
        showGuide(0);
    }

    private void showGuide(int index) {
        current = index;
        if (index >= guides.length) {
            return;
        }
        Guide guide = guides[index];

        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(context);
        textView.setText(guide.getText());
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.argb(230, 33, 33, 33));
        textView.setPadding(padding, padding, padding, padding);
        textView.setMaxWidth(guide.getRoot().getWidth() * 3 / 4);
        textView.measure(View.MeasureSpec.makeMeasureSpec(guide.getRoot().getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> showGuide(current + 1));
        textView.setOnClickListener(v -> popup.dismiss());

        View anchor = guide.getAnchor();
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = Math.max(0, location[0] + (anchor.getWidth() - textView.getMeasuredWidth()) / 2);
        int y = guide.getGravity() == 3
                ? location[1] + anchor.getHeight()
                : Math.max(0, location[1] - textView.getMeasuredHeight());
        popup.showAtLocation(guide.getRoot(), Gravity.TOP | Gravity.START, x, y);
    }
}
