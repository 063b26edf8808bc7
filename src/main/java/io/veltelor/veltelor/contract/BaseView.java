/*
 * Declares a paged screen's view, exposing its fragments, host activity, back navigation and
 * pager-adapter attachment.
 */
package io.veltelor.veltelor.contract;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.List;

public interface BaseView {
    List<Fragment> getFragments();
    void back();
    Activity getActivity();
    void attachPagerAdapter();
}
