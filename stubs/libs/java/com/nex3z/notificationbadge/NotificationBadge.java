// Stand-in for NotificationBadge (com.nex3z:notification-badge), which no registry here serves:
// a text view that shows the number it is given, and hides itself at zero as the real badge does.
package com.nex3z.notificationbadge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class NotificationBadge extends TextView {

    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setVisibility(INVISIBLE);
    }

    public void setNumber(int number) {
        setText(String.valueOf(number));
        setVisibility(number == 0 ? INVISIBLE : VISIBLE);
    }
}
