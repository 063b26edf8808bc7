package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public interface BrandRewardContract {
    interface BrandRewardPresenter {
        void initialize();
        /**
         * Has no load-all flag, unlike BrandImagesPresenter.loadImages; getBrandId returns a boxed
         * Long that may be null.
         */
        void loadImages(int offset, boolean replace);
        Long getBrandId();
    }

    interface BrandRewardView {
        void setRefreshing(boolean refresing);
        void setEmptyVisible(boolean visible);
        void showImages(List<Image> images, boolean reset);
        void showLoadingMore(boolean loading);
        void displayError(int resourceId);
    }
}
