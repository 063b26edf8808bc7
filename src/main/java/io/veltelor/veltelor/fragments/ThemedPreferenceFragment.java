/*
 * Base for preference screens that paints the view built by PreferenceFragmentCompat with the
 * light material background color, after super.onViewCreated has run; subclasses supply the
 * preferences themselves.
 */
package io.veltelor.veltelor.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import io.veltelor.veltelor.R;

public abstract class ThemedPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Use the light material background color as the fragment background
        view.setBackgroundColor(ContextCompat.getColor(
                getContext(), R.color.background_material_light));
    }
}
