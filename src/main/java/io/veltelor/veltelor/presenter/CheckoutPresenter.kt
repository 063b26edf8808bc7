/*
 * Presents checkout of a single store item using the ids given at construction. initialize reads
 * the user, brand and item from DataProcessor and passes all three to the view in one call.
 * loadDeliveryInfo fetches first and only then reads the delivery info by user id. checkoutItem
 * submits the order: success opens the receipt for the returned id, and four exact error messages
 * each show a dialog and close the screen. Other failures are only logged under ERROR_LOG, and the
 * view is not told.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.CheckoutContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User

/**
 * Drives checkout of one store item. The ids may be null here, but checkoutItem requires
 * storeItemId and brandId to be non-null.
 */
class CheckoutPresenter(
    private val mView: CheckoutContract.View,
    private val userId: Long?,
    private val brandId: Long?,
    private val storeItemId: Long?,
    private val mDataProcessor: DataProcessor
) : CheckoutContract.Presenter {

    /**
     * No callback is involved, so the three reads happen in order and the view receives them
     * together.
     */
    override fun initialize() {
        val user: User = mDataProcessor.getUser(userId)
        val brand: Brand = mDataProcessor.getBrand(brandId)
        mView.showCheckout(user, brand, mDataProcessor.getStoreItemById(storeItemId))
    }

    override fun loadDeliveryInfo() {
        // The read by userId happens only inside onSuccess, so the view is shown delivery info
        // only after the fetch reports completion.
        mDataProcessor.fetchDeliveryInfo(userId, object : DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                // Anything thrown by the read or by the view is caught and logged, so in that case
                // the view is never updated.
                try {
                    val info: DeliveryInfo? = mDataProcessor.getDeliveryInfoByUserId(userId)
                    mView.showDeliveryInfo(info)
                } catch (e: Throwable) {
                    Log.e("ERROR_LOG", e.toString())
                }
            }

            // A failed fetch is logged only, and the view gets no delivery info call.
            override fun onError(s: String?) {
                Log.e("ERROR_LOG", s)
            }
        })
    }

    override fun getUser(): User {
        // The presenter keeps no copy of the user, so each call reads it again from the processor.
        val user: User = mDataProcessor.getUser(userId)
        return user
    }

    override fun checkoutItem(deliveryInfo: DeliveryInfo) {
        // The id passed to onSuccess is handed unchanged to openReceipt.
        mDataProcessor.checkoutStoreItem(storeItemId as Long, brandId as Long, deliveryInfo,
            object: DataProcessor.FetchingCompleteCallback<Long>{
                override fun onSuccess(id: Long) {
                    onCheckedOut(id)
                }

                private fun onCheckedOut(id: Long) {
                    mView.openReceipt(id)
                }

                override fun onError(s: String?) {
                    // The log happens before the match, so every error is logged, including the
                    // four that also show a dialog.
                    Log.e("ERROR_LOG", "Error checking out product: " + s)
                    // Messages are matched exactly. Each known one shows its title and message
                    // pair, then closes the screen. Any other message is only logged.
                    when (s) {
                        "Brand store is disabled" -> {
                            mView.showErrorDialog(R.string.checkout_store_disabled_title, R.string.checkout_store_disabled_message)
                            mView.close()
                        }
                        "Out of stock" -> {
                            mView.showErrorDialog(R.string.checkout_item_OOS_title, R.string.checkout_item_OOS_message)
                            mView.close()
                        }
                        "Product is not available" -> {
                            mView.showErrorDialog(R.string.checkout_item_unavailable_title, R.string.checkout_item_unavailable_message)
                            mView.close()
                        }
                        "Not eligible for this product" -> {
                            mView.showErrorDialog(R.string.checkout_item_not_eligible_title, R.string.checkout_item_not_eligible_message)
                            mView.close()
                        }
                    }
                }
            })
    }

}
