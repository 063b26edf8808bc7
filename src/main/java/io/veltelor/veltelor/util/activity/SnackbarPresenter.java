/*
 * Contract for showing a string resource message with expiry and duration, and for dismissing it.
 */
package io.veltelor.veltelor.util.activity;

public interface SnackbarPresenter {
    void showResourceMessage(final int resourceId,
                             final boolean expires,
                             final int duration);

    void dismiss();
}
