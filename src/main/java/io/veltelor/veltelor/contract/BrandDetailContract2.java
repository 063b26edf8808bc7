/*
 * Pairs a presenter that initializes and returns a Brand with a view that shows it or an error.
 */
package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Brand;

public interface BrandDetailContract2 {
    interface BrandDetailPresenter {

        void initialize();
        Brand getBrand();

    }

    interface BrandDetailView {

        void showBrand(Brand brand);
        void displayError(int resourceId);

    }
}
