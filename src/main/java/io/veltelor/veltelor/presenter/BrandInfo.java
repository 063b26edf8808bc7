/*
 * Holds one brand, looked up from the DataProcessor by the id passed as categoryId when the object
 * is built, plus an owner id; if the lookup throws anything, it is logged and brand stays null.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.contract.CategoryContract.CategoryView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;

public class BrandInfo {

    public Brand brand;
    public Long ownerId;

    public BrandInfo(CategoryView view, final DataProcessor processor, final Long categoryId, Long ownerId) {
        this.ownerId = ownerId;

        try {
            this.brand = processor.getBrand(categoryId);
        } catch (Throwable t) {
            Log.e("ERROR_LOG", t.toString());
        }
    }

    public Brand getBrand() {
        return this.brand;
    }
}
