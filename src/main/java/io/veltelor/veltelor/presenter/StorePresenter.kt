package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.contract.EmptyContract
import io.veltelor.veltelor.data.DataProcessor

// Holds its view and data source but has no behaviour of its own.
class StorePresenter(
    private val mView: EmptyContract.View,
    private val mDataProcessor: DataProcessor
) : EmptyContract.Presenter {

}
