/*
 * Pages spotlight images from the DataProcessor into a GalleryView. The hasMore flag blocks
 * further page requests after an empty result or after a page that adds nothing, and setHasMore
 * lets a caller turn paging back on. A replace load starts again from offset 0 with the full
 * loading indicator, while a next-page load shows the load-more indicator; both are cleared when
 * the callback ends.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.GalleryContract.GalleryView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.data.DataProcessor.LoadingCompleteCallback;
import io.veltelor.veltelor.pojo.Image;

import java.util.List;

/**
 * Presenter for loading spotlight images from DataProcessor and showing them in adapter.
 */
public class SpotlightPresenter {
    private DataProcessor processor;
    private GalleryView view;
    /**
     * Starts true, so the first next-page request goes through.
     */
    private boolean hasMore;

    public SpotlightPresenter(GalleryView view, DataProcessor processor) {
        this.view = view;
        hasMore = true;
        this.processor = processor;
    }

    public void loadSpotlight(int offset, final boolean replace) {
        // A next page is asked for only while more may exist; a replace always reloads.
        if(!this.hasMore && !replace) {
            return;
        }

        if(replace) {
            this.view.setLoading(true);
            this.view.setNoMoreVisible(false);
            // Whatever offset the caller passed, a replace always fetches from the start.
            offset = 0;
        } else {

            this.view.showLoadingMore(true);
        }

        // A final copy, so the callback can compare the result size with the offset that was
        // requested.
        final int finalOffset = offset;
        this.processor.fetchSpotlightImages(new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.d("DEBUG_LOG", "Successfully fetched images");
                // The images are always read with offset 0, whatever page was requested.
                List<Image> images = processor.getSpotlightImages(0);

                // An empty result also clears hasMore on a replace; only the next replace, which
                // ignores the flag, loads again.
                if (images.isEmpty()) {
                    Log.d("DEBUG_LOG", "Result was empty");
                    hasMore = false;
                    view.setNoMoreVisible(true);
                }

                // A next-page load whose list size equals the requested offset added nothing; for
                // example, offset 20 that still yields 20 images ends paging.
                if (images.size() == finalOffset && !replace) {
                    Log.d("DEBUG_LOG", "All spotlighted images loaded in");
                    hasMore = false;
                    view.showLoadingMore(true);
                } else {
                    Log.d("DEBUG_LOG", "Result was not empty");
                }

                view.showGallery(images);
                view.setEmptyVisible(images.isEmpty());
                view.setLoading(false);
                // Runs after the possible showLoadingMore(true) above, so the indicator always
                // ends hidden.
                view.showLoadingMore(false);
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", "Failed loading Spotlight: " + error);
                view.displayError(R.string.error_message_content);
                view.setLoading(false);
                view.showLoadingMore(false);
            }
        }, offset, replace);
    }

    /**
     * Turns next-page requests back on, or blocks them, without loading anything.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
