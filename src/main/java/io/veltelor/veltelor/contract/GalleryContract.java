package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public interface GalleryContract {
    interface GalleryView {
        void showGallery(List<Image> images);

        void setLoading(boolean loadType);
        void showLoadingMore(boolean loadingType);

        void setEmptyVisible(boolean visible);
        /**
         * The no-more footer, loading and the empty state are switched by separate calls and can
         * be set in any combination.
         */
        void setNoMoreVisible(boolean visible);

        void displayError(int messageId);
    }
}
