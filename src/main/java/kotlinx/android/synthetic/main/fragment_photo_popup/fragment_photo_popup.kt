// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_photo_popup (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.fragment_photo_popup

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import io.veltelor.veltelor.R

/**
 * Each accessor calls requireView and findViewById on every read, with nothing cached between
 * reads, so reading one while the fragment has no view throws IllegalStateException.
 */
val Fragment.fragment_photo_popup_back: TextView get() = requireView().findViewById(R.id.fragment_photo_popup_back)
val Fragment.fragment_photo_popup_brand_logo: ImageView get() = requireView().findViewById(R.id.fragment_photo_popup_brand_logo)
val Fragment.fragment_photo_popup_brand_name: TextView get() = requireView().findViewById(R.id.fragment_photo_popup_brand_name)
val Fragment.fragment_photo_popup_photo_rank_layout: FrameLayout get() = requireView().findViewById(R.id.fragment_photo_popup_photo_rank_layout)
val Fragment.fragment_photo_popup_photo_view: ImageView get() = requireView().findViewById(R.id.fragment_photo_popup_photo_view)
/**
 * If the layout lacks the id, findViewById gives null, which the non-null property type turns into
 * a NullPointerException. A view of another class under that id fails the cast at the read.
 */
val Fragment.fragment_photo_popup_rank_shimmer: ShimmerFrameLayout get() = requireView().findViewById(R.id.fragment_photo_popup_rank_shimmer)
val Fragment.fragment_photo_popup_rank_text: TextView get() = requireView().findViewById(R.id.fragment_photo_popup_rank_text)
val Fragment.fragment_photo_popup_user_picture: ImageView get() = requireView().findViewById(R.id.fragment_photo_popup_user_picture)
val Fragment.fragment_photo_popup_username: TextView get() = requireView().findViewById(R.id.fragment_photo_popup_username)
