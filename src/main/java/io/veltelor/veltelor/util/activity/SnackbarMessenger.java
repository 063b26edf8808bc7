/*
 * Shows Snackbar messages from plain text or string resource ids in one grey and white style with
 * a green Dismiss action. The short entry points pass expires as true and duration 0 down to the
 * two duration methods, which build, style and show the snackbar. Each show replaces the stored
 * snackbar, and the messenger is itself the action's click listener, so tapping Dismiss hides
 * whichever snackbar was shown last.
 */
package io.veltelor.veltelor.util.activity;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.veltelor.veltelor.R;

public class SnackbarMessenger implements View.OnClickListener, MessageDisplay {

    /**
     * Most recently created snackbar; onClick dismisses this one.
     */
    private Snackbar snackbar;
    private Activity mActivity;
    private View.OnClickListener clickListener;
    private View mView;

    public SnackbarMessenger(Activity activity, View view) {
        mActivity = activity;
        mView = view;
        // The messenger listens to its own Dismiss action so onClick can reach the stored
        // snackbar.
        clickListener = this;
    }

    @Override
    public void showMessage(String message) {
        showMessageWithFlag(message, true);
    }

    public void showMessageWithFlag(String message, boolean expires) {
        // Duration 0 equals Snackbar.LENGTH_LONG.
        showMessageWithDuration(message, expires, 0);
    }

    public void showMessageWithDuration(String message, boolean expires, int duration) {
        try {
            // make throws IllegalArgumentException when no suitable parent can be found from
            // mView; the error is logged, nothing is shown, and the field keeps the previous
            // snackbar.
            snackbar = Snackbar.make(mView, message, duration);
        } catch (IllegalArgumentException e) {
            Log.e("ERROR_LOG", "Error creating snackbar: " + e.toString());
            return;
        }

        if (snackbar == null) {
            return;
        }

        snackbar.setAction(R.string.general_dismiss, clickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.green));
        // Styles the Material layout's own text and action views found by id; mActivity is used
        // only to resolve the colors.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_grey));
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.completeWhite));
        AppCompatButton actionButton = snackbar.getView().findViewById(R.id.snackbar_action);
        actionButton.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_grey));

        snackbar.show();
    }

    @Override
    public void displayError(int resourceId) {
        showResourceMessageWithFlag(resourceId, true);
    }

    public void showResourceMessageWithFlag(int resourceId, boolean expires) {
        showResourceMessageWithDuration(resourceId, expires, 0);
    }

    public void showResourceMessageWithDuration(final int resourceId,
                                         final boolean expires,
                                         final int duration) {
        try {
            // Same build and styling as showMessageWithDuration, except that make resolves the
            // text from resourceId.
            snackbar = Snackbar.make(mView, resourceId, duration);
        } catch (IllegalArgumentException e) {
            Log.e("ERROR_LOG", "Error creating snackbar: " + e.toString());
            return;
        }

        if (snackbar == null) {
            return;
        }

        snackbar.setAction(R.string.general_dismiss, clickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.green));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_grey));
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.completeWhite));
        AppCompatButton actionButton = snackbar.getView().findViewById(R.id.snackbar_action);
        actionButton.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_grey));

        snackbar.show();
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
    }
}
