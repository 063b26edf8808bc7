/*
 * Presents a brand's images: it shows the brand read from the data processor, then asks the
 * processor to fetch the brand's images and, once the fetch completes, reads them back from the
 * processor and hands them to the view. Results arrive through the processor's completion
 * callbacks, so the view is updated from there rather than from the calling method. Image reports
 * go through the same processor, and the view learns the outcome only through a dialog.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandImagesContract.BrandImagesPresenter;
import io.veltelor.veltelor.contract.BrandImagesContract.BrandImagesView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public class BrandImagesPresenterImpl implements BrandImagesPresenter {

    private BrandImagesView view;

    /**
     * Index handed to view.showOffset after a load that reads all images; it is fixed at
     * construction.
     */
    private int position;
    private Long brandId;

    private DataProcessor dataProcessor;

    public BrandImagesPresenterImpl(BrandImagesView view, int position, Long brandId, DataProcessor dataProcessor) {
        this.view = view;
        this.position = position;
        this.brandId = brandId;
        this.dataProcessor = dataProcessor;
    }

    @Override
    public void initialize() {
        Brand brand = dataProcessor.getBrand(brandId);
        view.showBrand(brand);
        // The brand is read synchronously, so showBrand runs before any images arrive; the first
        // load appends (replace false) from 0 and reads the whole list back.
        loadImages(0, false, true);
    }

    @Override
    public void loadImages(int offset, boolean replace, boolean loadAll) {
        if (replace) {
            view.setLoading(true);
            offset = 0;
        } else {
            view.showLoadingMore(true);
        }

        // Final copy for the callback, since offset may be reset above. With replace it is always
        // 0: loadImages(40, true, …) reads from 0.
        final int startOffset = offset;

        dataProcessor.fetchBrandImages(replace, offset, brandId, false, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                // With loadAll the whole stored list is read and startOffset is ignored; otherwise
                // only the page at startOffset is read.
                List<Image> list = loadAll ? dataProcessor.getAllBrandImages(brandId) :
                        dataProcessor.getBrandImagesByOffset(brandId, startOffset);
                view.showImages(list, replace);

                if (loadAll) {
                    // Only a full load passes position to the view.
                    view.showOffset(position);
                }

                // Both indicators are cleared whichever one was turned on, on success and on error
                // alike.
                view.setLoading(false);
                view.showLoadingMore(false);
            }

            @Override
            public void onError(String message) {
                // The error message is not shown; the view gets a fixed string resource.
                view.displayError(R.string.error_loading_images);
                view.setLoading(false);
                view.showLoadingMore(false);
            }
        });
    }

    @Override
    public void reportImage(long imageId, String reason) {
        dataProcessor.reportImage(imageId, reason, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                view.showDialog(R.string.report_success);
            }

            @Override
            public void onError(String message) {
                view.showDialog(R.string.report_failure);
                Log.e("ERROR_LOG", "Error reporting image: " + message);
            }
        });

    }

}
