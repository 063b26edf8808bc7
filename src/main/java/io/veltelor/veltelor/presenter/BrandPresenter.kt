package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.BrandDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand

/**
 * This class is responsible for loading the selected brand
 * and handing it to the view.
 */
class BrandPresenter(
  private val view: BrandDetailContract.View,
  private val brandId: Long,
  private val dataProcessor: DataProcessor
) : BrandDetailContract.Presenter {
  override fun initialize() {
    // A brand missing from local data is reported as an application error rather than shown.
    val mBrand: Brand? = dataProcessor.getBrand(brandId)
    if (mBrand == null) {
      Log.e("ERROR_LOG", "Brand is null")
      view.displayError(R.string.error_message_application)
    } else {
      view.showBrand(mBrand)
    }
  }
}
