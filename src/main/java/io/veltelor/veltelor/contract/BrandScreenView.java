package io.veltelor.veltelor.contract;

import android.app.Activity;

import io.veltelor.veltelor.pojo.Brand;

public interface BrandScreenView {
    /**
     * photoId is a primitive long, so a null Long throws NullPointerException when unboxed.
     */
    void showPhotoOptions(long photoId);

    void setTitle(String name);
    void setNoMoreVisible(boolean visible);
    void setRefreshing(boolean refreshing);

    void showBrand(Brand brand);
    void displayError(int messageId);
    void showOffset(int offset);
    void showLoadingMore(boolean loadingMore);

    Activity getActivity();
}
