// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout user_submission_card (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.user_submission_card.view

import android.view.View
import com.facebook.shimmer.ShimmerFrameLayout
import io.veltelor.veltelor.R
import io.veltelor.veltelor.custom.SquareImageView

val View.user_submission_card_image: SquareImageView get() = findViewById(R.id.user_submission_card_image)
val View.user_submission_card_shimmer_layout: ShimmerFrameLayout get() = findViewById(R.id.user_submission_card_shimmer_layout)
