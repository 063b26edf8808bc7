/*
 * Shows string-resource messages as a red Snackbar with white text in a bold font loaded from the
 * app's assets, and dismisses the most recent one. The presenter is its own Dismiss action
 * listener, so the action and dismiss() act on the same stored snackbar.
 */
package io.veltelor.veltelor.util.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.veltelor.veltelor.R;

public class StyledSnackbarPresenter implements View.OnClickListener, SnackbarPresenter {

    private Snackbar snackbar;
    private Context mContext;
    private View.OnClickListener clickListener;
    private View mView;
    private Typeface typeface;

    public StyledSnackbarPresenter(Context context, View view) {
        mContext = context;
        mView = view;
        clickListener = this;
        // Loaded once per presenter and reused for every message.
        typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/Poppins/Poppins-Bold.ttf");
    }

    @Override
    public void showResourceMessage(final int stringId, final boolean expires, final int duration) {
        // An IllegalArgumentException from make, thrown when no suitable parent is found from
        // mView, reaches the caller.
        snackbar = Snackbar.make(mView, stringId, duration);
        snackbar.setAction(R.string.general_dismiss, clickListener);
        snackbar.setActionTextColor(ContextCompat.getColor(mContext, R.color.completeWhite));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(mContext, R.color.red));
        TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);

        // setTextSize with a bare float uses scaled pixels, so 16 here means 16sp.
        snackText.setTextSize(16);
        snackText.setTypeface(this.typeface);
        snackText.setTextColor(ContextCompat.getColor(mContext, R.color.completeWhite));
        snackText.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red));

        AppCompatButton dismissButton = snackbar.getView().findViewById(R.id.snackbar_action);
        dismissButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red));

        snackbar.show();
    }

    @Override
    public void dismiss() {
        // Null until the first showResourceMessage, so calling dismiss earlier does nothing.
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
