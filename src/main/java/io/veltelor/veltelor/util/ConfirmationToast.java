/*
 * Builds, but does not show, a short toast centred vertically, whose custom view is the
 * confirmation layout with its text taken from a string resource; the caller calls show() on the
 * result.
 */
package io.veltelor.veltelor.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.veltelor.veltelor.R;

public class ConfirmationToast {
    public Toast createConfirmationToast(Activity context, int confirmationMessageRes) {
            // Inflated with no parent because the view is handed to the Toast rather than attached
            // to the activity's hierarchy.
            View toastView = context.getLayoutInflater().inflate(R.layout
                    .confirmation_dialog_layout,
                    null);
            TextView confirmationTextView = (TextView) toastView.findViewById(R.id.confirmation_dialog_text);
            confirmationTextView.setText(context.getResources().getString(confirmationMessageRes));
            Toast customToast = new Toast(context);
            customToast.setDuration(Toast.LENGTH_SHORT);
            customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            customToast.setView(toastView);
            return customToast;

    }
}
