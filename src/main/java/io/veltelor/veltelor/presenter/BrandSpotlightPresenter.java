/*
 * Loads a brand's spotlight images page by page: each load asks the data processor to fetch, then
 * reads the stored page at the requested offset and passes it to the view with the replace flag.
 * initialize starts a full refresh from 0, and later calls with replace false append further
 * pages.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandRewardContract.BrandRewardPresenter;
import io.veltelor.veltelor.contract.BrandRewardContract.BrandRewardView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public class BrandSpotlightPresenter implements BrandRewardPresenter {

    private BrandRewardView view;

    private DataProcessor dataProcessor;

    private Long brandId;

    public BrandSpotlightPresenter(BrandRewardView view, Long brandId, DataProcessor dataProcessor) {
        this.view = view;
        this.dataProcessor = dataProcessor;
        this.brandId = brandId;
    }

    @Override
    public void initialize() {
        loadImages(0, true);
    }

    @Override
    public Long getBrandId() {
        return brandId;
    }

    @Override
    public void loadImages(int offset, boolean replace) {
        if (replace) {
            view.setRefreshing(true);
            offset = 0;
        } else {
            view.showLoadingMore(true);
        }

        // Final copy for the callback, since replace resets offset to 0 above. loadImages(20,
        // false) reads rows from 20 onward.
        final int startOffset = offset;

        dataProcessor.fetchBrandImages(replace, offset, brandId, false, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                List<Image> list = dataProcessor.getBrandImagesByOffset(brandId, startOffset);
                // Empty state follows the page just read, so an empty appended page also marks the
                // view empty, e.g. loadImages(40, false) returning no rows.
                view.setEmptyVisible(list.isEmpty());
                view.showImages(list, replace);
                view.setRefreshing(false);
                view.showLoadingMore(false);
            }

            @Override
            public void onError(String message) {
                // Only here is the message logged; the view gets a fixed string.
                Log.e("ERROR_LOG", "Could not load spotlight images from dao " + message);
                view.displayError(R.string.error_loading_images);
                view.setRefreshing(false);
                view.showLoadingMore(false);
            }
        });
    }
}
