package io.veltelor.veltelor.util.activity;

import android.content.Context;

/**
 * Exposes hide2 and a Context that callers can resolve resources against.
 */
public interface SnackbarHost {
    void hide2();

    Context getContext();
}
