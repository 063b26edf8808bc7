package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.contract.BrandSelectionContract
import io.veltelor.veltelor.data.DataProcessor

/**
 * id is a user id or a brand id depending on userMode. Only the matching field is set; the other
 * stays null.
 */
class ProfileInfoPresenter (
        private val view: BrandSelectionContract.View,
        id: Long?,
        private val dataProcessor:  DataProcessor,
        private val userMode: Boolean,
        private val position: Int): BrandSelectionContract.Presenter {

    private var brandId: Long? = null
    private var userId: Long? = null

    init {
        // The id refers to a user in user mode, otherwise to a brand
        if(isUserMode()) userId = id else brandId = id
    }

    /**
     * Reads local data only and starts no fetch.
     */
    override fun initialize() {
        if (!isUserMode()) {
            val brand = dataProcessor.getBrand(brandId)
            view.showBrand(brand)
        } else {
            val user = dataProcessor.getUser(userId)
            view.showUser(user)
        }
    }


    /**
     * This is the percentage given at construction (as position), and it never changes.
     */
    override fun getRankPercentage(): Int {
        return position
    }

    fun isUserMode(): Boolean {return userMode}
}
