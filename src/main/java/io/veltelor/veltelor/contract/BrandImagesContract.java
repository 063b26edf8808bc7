package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public interface BrandImagesContract {
    interface  BrandImagesPresenter {
        void initialize();
        /**
         * imageId is a primitive long, so passing a null Long here throws NullPointerException on
         * unboxing.
         */
        void reportImage(long imageId, String reason);

        /**
         * Unlike BrandRewardPresenter.loadImages, this takes an extra boolean, so the two
         * presenters are not interchangeable.
         */
        void loadImages(int offset, boolean replace, boolean loadAll);
    }
    interface BrandImagesView {
        void showOffset(int offset);
        void displayError(int messageId);
        void showBrand(Brand brand);
        void showImages(List<Image> images, boolean reset);

        void setLoading(boolean loadMore);
        void showDialog(int messageResId);
        void showLoadingMore(boolean loading);
    }
}
