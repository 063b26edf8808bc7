/*
 * Declares an image-list view that shows images with a reset flag, toggles refresh and
 * loading-more indicators, reports a deleted photo and supplies its Context.
 */
package io.veltelor.veltelor.contract;

import android.content.Context;

import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public interface ImageListContract2 {
    interface ImageListView {

        void showPhotoDeleted();
        void setRefreshing(boolean refreshing);
        void showImages(List<Image> images, boolean reset);
        void showLoadingMore(boolean loadMore);
        Context getContext();

    }
}
