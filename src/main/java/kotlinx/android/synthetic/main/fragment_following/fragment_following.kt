// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_following (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.fragment_following

import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.veltelor.veltelor.R

val Fragment.fragment_profile_following_brand_list: RecyclerView get() = requireView().findViewById(R.id.fragment_profile_following_brand_list)
val Fragment.fragment_profile_following_swipe_refresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.fragment_profile_following_swipe_refresh)
val Fragment.fragment_profile_no_followings: LinearLayout get() = requireView().findViewById(R.id.fragment_profile_no_followings)
