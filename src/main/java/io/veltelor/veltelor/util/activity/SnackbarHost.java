package io.veltelor.veltelor.util.activity;

import android.content.Context;

/**
 * Exposes showNetworkError and a Context that callers can resolve resources against.
 */
public interface SnackbarHost {
    void showNetworkError();

    Context getContext();
}
