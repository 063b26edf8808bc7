// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_other_profile_submissions (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.fragment_other_profile_submissions

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.veltelor.veltelor.R

val Fragment.fragment_other_profile_submissions_image_grid: RecyclerView get() = requireView().findViewById(R.id.fragment_other_profile_submissions_image_grid)
val Fragment.fragment_other_profile_submissions_no_posts: TextView get() = requireView().findViewById(R.id.fragment_other_profile_submissions_no_posts)
val Fragment.fragment_other_profile_submissions_refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.fragment_other_profile_submissions_refresh_layout)
