/*
 * Shows one brand's details by reading it synchronously from the data processor by the id given at
 * construction, without starting a fetch.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandDetailContract2.BrandDetailPresenter;
import io.veltelor.veltelor.contract.BrandDetailContract2.BrandDetailView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;

public class BrandInfoPresenter implements BrandDetailPresenter{

    private BrandDetailView view;

    private DataProcessor dataProcessor;

    private Long brandId;

    public BrandInfoPresenter(BrandDetailView view, DataProcessor dataProcessor, Long brandId){
        this.view = view;
        this.dataProcessor = dataProcessor;
        this.brandId = brandId;
    }

    @Override
    public void initialize() {
        Brand brand = getBrand();
        // A null result is logged and shown as an error instead of being passed to showBrand.
        if (brand != null) {
            view.showBrand(brand);
        } else {
            Log.e("ERROR_LOG", "Error loading brand information.");
            view.displayError(R.string.brand_view_loading_error);
        }
    }

    @Override
    public Brand getBrand() {
        // Reads on every call; nothing is cached in the presenter.
        return dataProcessor.getBrand(brandId);
    }
}
