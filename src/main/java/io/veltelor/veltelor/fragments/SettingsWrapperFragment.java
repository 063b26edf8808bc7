/*
 * Shows the settings preferences under its own action bar. It places a MainPreferenceFragment in
 * its frame layout under a fixed tag and finds it by that tag on each resume to refresh its user.
 * Callers can also show or hide the action bar and turn its back button on or off.
 */
package io.veltelor.veltelor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import io.veltelor.veltelor.R;

public class SettingsWrapperFragment extends Fragment {

    private RelativeLayout actionBar;
    private LinearLayout actionBarBackContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commitAllowingStateLoss lets this commit go through even after the activity's state has
        // been saved, instead of throwing.
        requireActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_settings_wrapper_frame_layout, new MainPreferenceFragment(), "MAIN_PREFERENCE_FRAGMENT")
            .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_wrapper, container, false);

        actionBar = v.findViewById(R.id.fragment_settings_wrapper_actionbar);
        actionBarBackContainer = v.findViewById(R.id.fragment_settings_wrapper_actionbar_back_container);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tag must match the one used in onCreate; the lookup returns null if the transaction
        // has not run yet.
        MainPreferenceFragment mainPreferenceFragment = (MainPreferenceFragment)requireActivity().getSupportFragmentManager().findFragmentByTag("MAIN_PREFERENCE_FRAGMENT");
        if(mainPreferenceFragment != null) {
            mainPreferenceFragment.refreshUser();
        }
    }

    private void onBackButtonClicked(View v) {
        getActivity().onBackPressed();
    }

    /**
     * Works only after onCreateView has set the container; disabling removes the click listener.
     */
    public void setBackButtonEnabled(boolean enabled) {
        if(enabled) {
            actionBarBackContainer.setOnClickListener(this::onBackButtonClicked);
        } else {
            actionBarBackContainer.setOnClickListener(null);
        }
    }

    public void setActionBarVisible(boolean visible) {
        if(visible) {
            actionBar.setVisibility(View.VISIBLE);
        } else {
            actionBar.setVisibility(View.GONE);
        }
    }
}
