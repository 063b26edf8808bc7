/*
 * Ends a brand row's cover shimmer when Picasso finishes loading the cover, hiding the shimmer
 * layout and stopping its animation on both success and failure.
 */
package io.veltelor.veltelor.fragments

import android.view.View
import com.squareup.picasso.Callback
import kotlinx.android.synthetic.main.brand_item.view.*

internal class BrandImageCallback(private val view: View) : Callback {
    override fun onSuccess() {
        view.brand_item_cover_shimmer_layout.visibility = View.GONE
        view.brand_item_cover_shimmer_layout.stopShimmer()
    }

    override fun onError(e: Exception) {
        view.brand_item_cover_shimmer_layout.visibility = View.GONE
        view.brand_item_cover_shimmer_layout.stopShimmer()
    }
}
