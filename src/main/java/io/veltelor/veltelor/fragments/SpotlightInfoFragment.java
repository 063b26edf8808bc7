/*
 * Shows a static spotlight info layout that dismisses itself when its main area is tapped, by
 * handing the tap to the host activity's back handling.
 */
package io.veltelor.veltelor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import io.veltelor.veltelor.R;

public class SpotlightInfoFragment extends Fragment {

    private RelativeLayout infoLayout;

    public SpotlightInfoFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(
            R.layout.spotlight_info_fragment, container, false
        );

        infoLayout = root.findViewById(R.id.spotlight_info_main_layout);
        infoLayout.setOnClickListener(this::onInfoClick);

        return root;
    }

    /**
     * Dismissal follows whatever the host activity does on back, instead of the fragment removing
     * itself.
     */
    private void onInfoClick(View v) {
        getActivity().onBackPressed();
    }
}
