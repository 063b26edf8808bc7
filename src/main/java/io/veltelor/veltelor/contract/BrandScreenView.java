package io.veltelor.veltelor.contract;

import android.app.Activity;

import io.veltelor.veltelor.pojo.Brand;

public interface BrandScreenView {
    /**
     * selectedId is a primitive long, so a null Long throws NullPointerException when unboxed.
     */
    void showPhotoOptions(long selectedId);

    void setTitle(String name);
    void setNoMoreVisible(boolean enabled);
    void setRefreshing(boolean refreshing);

    void showBrand(Brand brand);
    void displayError(int count);
    void showOffset(int offset);
    void showLoadingMore(boolean loadingMore);

    Activity getActivity();
}
