/*
 * Settings entry that, when tapped, removes "STARTUP_GUIDE_PREFERENCES" from the
 * "VeltelorKeyValStore" preferences file and confirms with a toast.
 */
package io.veltelor.veltelor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.Preference;

import io.veltelor.veltelor.R;

public class ResetPopUpGuidePreference extends Preference {
    public ResetPopUpGuidePreference(Context context, AttributeSet attrs, int def) {
        super(context, attrs, def);
    }

    public ResetPopUpGuidePreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    protected void onClick() {
        // The listener's return value is ignored, so the entry is removed even if a listener
        // rejects the change.
        callChangeListener(true);
        getContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
                .edit()
                .remove("STARTUP_GUIDE_PREFERENCES")
                .commit();

        Toast.makeText(getContext(), R.string.settings_tutorial_reset, Toast.LENGTH_SHORT).show();

    }

}
