// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout brand_item (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.brand_item.view

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.shimmer.ShimmerFrameLayout
import io.veltelor.veltelor.R

/**
 * Each accessor searches the row with findViewById on every read and keeps nothing. A missing id
 * gives null, which fails the non-null type with NullPointerException.
 */
val View.brand_item_cover: ImageView get() = findViewById(R.id.brand_item_cover)
/**
 * bind makes this visible and calls startShimmer each time a row is bound.
 */
val View.brand_item_cover_shimmer_layout: ShimmerFrameLayout get() = findViewById(R.id.brand_item_cover_shimmer_layout)
/**
 * This is the row's whole click target, and bind replaces its listener on every bind.
 */
val View.brand_item_layout: RelativeLayout get() = findViewById(R.id.brand_item_layout)
/**
 * A TextView, so bind can put an icon-font glyph string into it.
 */
val View.brand_item_lock_imageview: TextView get() = findViewById(R.id.brand_item_lock_imageview)
val View.brand_item_name: AppCompatTextView get() = findViewById(R.id.brand_item_name)
val View.brand_item_pending: TextView get() = findViewById(R.id.brand_item_pending)
val View.brand_item_request: TextView get() = findViewById(R.id.brand_item_request)
val View.brand_item_view_brands: TextView get() = findViewById(R.id.brand_item_view_brands)
val View.brand_item_view_membership: TextView get() = findViewById(R.id.brand_item_view_membership)
