/*
 * Builds the screen for viewing another user's profile. onCreate creates a UserProfilePresenter
 * for the "ID" argument and the two child pages. onViewCreated fills the header and asks the
 * presenter for the account's privacy; showPublicProfile or showPrivateProfile then shows the
 * matching layout and the social buttons whose handles on mPresenter.user are non-empty. The pager
 * and its tabs are attached 500 ms after the view is created, separately from the privacy answer.
 * Presenter errors go to the host activity, which onAttach requires to implement
 * InteractionListener.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.RetryContract
import io.veltelor.veltelor.custom.NoSwipeViewPager
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.presenter.UserProfilePresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.util.TabFontHelper

/**
 * Shows another user's profile. The header comes straight from the "firstName", "lastName" and
 * "profileURL" arguments. "ID" picks the user for the presenter and both pages.
 * showPublicProfile and showPrivateProfile switch between the public pager and the private layout.
 */
class OtherProfileFragment : Fragment(), View.OnClickListener, RetryContract.View {

    /**
     * Created in onCreate with this fragment as its view. onClick and updateSocialLinks read the
     * loaded user from its user property.
     */
    private lateinit var mPresenter: UserProfilePresenter
    /**
     * Set in onAttach, which throws if the host does not implement the interface, so displayError
     * can use it without a check.
     */
    private lateinit var mListener: OtherProfileFragment.InteractionListener
    /**
     * Built in onCreate, before any view exists, and only attached to the pager later by
     * setupViewPager.
     */
    private lateinit var mAdapter: OtherProfileFragment.ProfilePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataProcessor = DataProcessor(activity as Activity)
        // Bundle.getLong returns 0 when "ID" is absent, so a missing argument makes the presenter
        // and both pages work with ID 0.
        val id = requireArguments().getLong("ID")
        mPresenter = UserProfilePresenter(this, dataProcessor, id)

        val fragments = ArrayList<Fragment>()

        // One bundle is shared as the arguments of both child pages, so each page reads the same
        // user ID under "ID".
        val bundle = Bundle()
        bundle.putLong("ID", id)
        bundle.putLong("ID", id)

        // List order sets page order: index 0 is the submissions page and index 1 the following
        // page. setupTabs titles them in that same order.
        fragments.add(Fragment.instantiate(
                requireContext(),
                OtherProfileSubmissionsFragment::class.java.name,
                bundle
        ))
        fragments.add(Fragment.instantiate(
                requireContext(),
                OtherProfileFollowingFragment::class.java.name,
                bundle
        ))

        // Uses childFragmentManager so the pages belong to this fragment. The count of 2 matches
        // the list size and the two positions getItem handles.
        mAdapter = ProfilePagerAdapter(
                childFragmentManager,
                requireContext(),
                fragments,
                2
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d("DEBUG_LOG", "OtherProfileFragment onCreateView")
        return inflater.inflate(R.layout.fragment_other_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The isAdded check stops a late click from calling requireActivity after the fragment has
        // been detached, which would throw.
        view.findViewById<TextView>(R.id.fragment_other_profile_collapsing_toolbar_back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isAdded) requireActivity().onBackPressed()
            }
        })

        // All six buttons share this fragment's onClick, which picks the action by view id.
        view.findViewById<TextView>(R.id.fragment_other_profile_facebook_social_network).setOnClickListener(this)
        view.findViewById<TextView>(R.id.fragment_other_profile_instagram_social_network).setOnClickListener(this)
        view.findViewById<TextView>(R.id.fragment_other_profile_tumblr_social_network).setOnClickListener(this)
        view.findViewById<TextView>(R.id.fragment_other_profile_twitter_social_network).setOnClickListener(this)
        view.findViewById<TextView>(R.id.fragment_other_profile_flickr_social_network).setOnClickListener(this)
        view.findViewById<TextView>(R.id.fragment_other_profile_pinterest_social_network).setOnClickListener(this)

        // The header needs only the arguments, so it is filled at once. The privacy answer arrives
        // later through showPublicProfile or showPrivateProfile.
        loadProfileHeader()
        mPresenter.loadAccountPrivacy()

        // The no-argument Handler is bound to the current thread's looper, here the main thread,
        // so the delayed setup runs on the UI thread.
        val handler = Handler()

        // setupViewPager and setupTabs both look up views through view?., so if the view is gone
        // when the 500 ms delay ends they do nothing.
        handler.postDelayed(object : Runnable{
            override fun run() {
                setupViewPager()
                setupTabs()
            }
        }, 500)
    }

    /**
     * Starts the shimmer before the image request. Both Picasso callbacks stop and hide it, so it
     * does not keep running whether the load succeeds or fails.
     */
    private fun loadProfileHeader(){
        if (isAdded) {
            requireView().findViewById<ShimmerFrameLayout>(R.id.fragment_other_profile_profile_image_shimmer_layout)?.startShimmer()

            requireView().findViewById<TextView>(R.id.fragment_other_profile_full_name_textview)?.text =
                requireArguments().getString("firstName") + " " + requireArguments().getString("lastName")

            Picasso.get()
                    .load(ImageUrls.resolve(requireArguments().getString("profileURL")))
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(requireView().findViewById<CircleImageView>(R.id.fragment_other_profile_small_profile_picture), object : Callback{
                        // The callback can run after the view is destroyed, so it uses view?.
                        // instead of requireView.
                        override fun onSuccess() {
                            view?.findViewById<ShimmerFrameLayout>(R.id.fragment_other_profile_profile_image_shimmer_layout)?.stopShimmer()
                            view?.findViewById<ShimmerFrameLayout>(R.id.fragment_other_profile_profile_image_shimmer_layout)?.hideShimmer()
                        }

                        override fun onError(e: Exception) {
                            view?.findViewById<ShimmerFrameLayout>(R.id.fragment_other_profile_profile_image_shimmer_layout)?.stopShimmer()
                            view?.findViewById<ShimmerFrameLayout>(R.id.fragment_other_profile_profile_image_shimmer_layout)?.hideShimmer()
                        }
                    })
        }
    }

    fun setupViewPager() {
        // The offscreen limit equals the page count (2), so once both pages are created the pager
        // keeps them. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is
        // resumed.
        view?.findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager)?.offscreenPageLimit = mAdapter.count
        view?.findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager)?.adapter = mAdapter
    }

    fun setupTabs() {
        // setupWithViewPager rebuilds the tabs from the adapter. ProfilePagerAdapter does not
        // override getPageTitle, so the titles are set just below, after this call.
        view?.findViewById<TabLayout>(R.id.fragment_other_profile_tabs)?.setupWithViewPager(view?.findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager))

        if (isAdded && view != null) {
            view!!.findViewById<TabLayout>(R.id.fragment_other_profile_tabs).getTabAt(0)?.text = getString(R.string.other_profile_tab_layout_photos)
            view!!.findViewById<TabLayout>(R.id.fragment_other_profile_tabs).getTabAt(1)?.text = getString(R.string.other_profile_tab_layout_brands)

            // The font is applied after the titles are set, so it styles the final tab texts.
            TabFontHelper.applyFontToTabs(view!!.findViewById<TabLayout>(R.id.fragment_other_profile_tabs), "fonts/Poppins/Poppins-Bold.ttf", requireContext())
        }

        // Selecting tab N sets the pager's current item to N. requireView throws if a selection
        // event arrives after the view is destroyed.
        view?.findViewById<TabLayout>(R.id.fragment_other_profile_tabs)?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager).currentItem = tab.position
            }
        })
    }

    /**
     * The status bar is transparent only while this fragment is resumed, and onPause restores it.
     * The cast requires the host to be an AppActivity.
     */
    override fun onResume() {
        super.onResume()

        (requireActivity() as AppActivity).setStatusBarTransparent(true)
    }

    override fun onPause() {
        super.onPause()

        (requireActivity() as AppActivity).setStatusBarTransparent(false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The type check runs at attach time, so a wrong host fails at once instead of on the
        // first error.
        if (context is OtherProfileFragment.InteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement InteractionListener")
        }
    }

    override fun onClick(v: View) {
        val otherUser: User = mPresenter.user

        when(v.id){
            R.id.fragment_other_profile_facebook_social_network -> {
                openUrl("https://www.facebook.com/" + otherUser.social.facebook)
            }

            R.id.fragment_other_profile_instagram_social_network -> {
                openUrl("https://www.instagram.com/" + otherUser.social.instagram)
            }

            R.id.fragment_other_profile_pinterest_social_network -> {
                openUrl("https://www.pinterest.com/" + otherUser.social.pinterest)
            }

            R.id.fragment_other_profile_tumblr_social_network -> {
                openUrl("https://" + otherUser.social.tumblr + ".tumblr.com/")
            }

            R.id.fragment_other_profile_twitter_social_network -> {
                openUrl("https://twitter.com/" + otherUser.social.twitter)
            }
        }
    }

    /**
     * Uses an ACTION_VIEW intent. If no installed app handles the address, startActivity throws
     * ActivityNotFoundException.
     */
    private fun openUrl(url: String){
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Shows the social container, then makes each button VISIBLE only if its handle is non-null
     * and not equal to "". The ignoreCase flag has no effect against "", and a handle of only
     * spaces still counts as present. Both the public and private callbacks call this method.
     */
    private fun updateSocialLinks(){
        if (isAdded) {
            val container = requireView().findViewById<LinearLayout>(R.id.fragment_other_profile_social_networks)
            container.visibility = View.VISIBLE

            val otherUser = mPresenter.user

            if (otherUser.social.facebook != null && !otherUser.social.facebook.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_facebook_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_facebook_social_network).visibility =
                    View.GONE

            if (otherUser.social.instagram != null && !otherUser.social.instagram.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_instagram_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_instagram_social_network).visibility =
                    View.GONE

            if (otherUser.social.twitter != null && !otherUser.social.twitter.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_twitter_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_twitter_social_network).visibility =
                    View.GONE

            if (otherUser.social.tumblr != null && !otherUser.social.tumblr.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_tumblr_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_tumblr_social_network).visibility =
                    View.GONE

            if (otherUser.social.flickr != null && !otherUser.social.flickr.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_flickr_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_flickr_social_network).visibility =
                    View.GONE

            if (otherUser.social.pinterest != null && !otherUser.social.pinterest.equals(
                            "",
                            ignoreCase = true
                    )
            )
                requireView().findViewById<TextView>(R.id.fragment_other_profile_pinterest_social_network).visibility =
                    View.VISIBLE
            else requireView().findViewById<TextView>(R.id.fragment_other_profile_pinterest_social_network).visibility =
                    View.GONE
        }
    }

    /**
     * Forwards the presenter's error code unchanged to the host activity.
     */
    override fun displayError(errorCode: Int) {
        mListener.displayError(errorCode)
    }

    /**
     * Shows the pager and tabs and hides the private layout. The toolbar's scroll flags let the
     * header scroll away, stay collapsed until scrolled back, and snap to fully open or fully
     * closed.
     */
    override fun showPublicProfile() {

        if (isAdded && view != null) {

            Log.i("VELTELOR_LOG", "User hasn't private access")
            updateSocialLinks()

            requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager).visibility =
                View.VISIBLE
            requireView().findViewById<TabLayout>(R.id.fragment_other_profile_tabs).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.fragment_other_profile_private_layout).visibility =
                View.GONE

            val _collapsingToolbarLayout =
                requireView().findViewById<CollapsingToolbarLayout>(R.id.fragment_other_profile_collapse_toolbar)
            val params =
                _collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
            params.scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP


            // Pass the insets on to every page of the pager
            ViewCompat.setOnApplyWindowInsetsListener(requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager),
                object : androidx.core.view.OnApplyWindowInsetsListener{

                    // An already-consumed inset set is returned unchanged. Otherwise it goes to
                    // every current pager child, and the system window insets are consumed if at
                    // least one child consumed them. With two pages where only the first consumes,
                    // the result is consumed.
                    override fun onApplyWindowInsets(v: View?, insets: WindowInsetsCompat): WindowInsetsCompat {
                        if (insets.isConsumed) {
                            return insets
                        }

                        // Counts only the pages the pager currently holds as child views, so a
                        // page not yet created gets no insets from this pass.
                        val childCount = requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager)!!.getChildCount()
                        var consumed = false
                        for (i in 0 until childCount) {
                            val childInsets = ViewCompat.dispatchApplyWindowInsets(
                                requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager)!!.getChildAt(i), insets
                            )
                            if (childInsets.isConsumed) {
                                consumed = true
                            }
                        }
                        return if (consumed) insets.consumeSystemWindowInsets() else insets
                    }

                })
        }
    }

    /**
     * Hides the pager and tabs and shows the private layout. Scroll flags of 0 pin the collapsing
     * toolbar so the header no longer scrolls away. Social links are still updated.
     */
    override fun showPrivateProfile() {

        if (isAdded && view != null) {

            Log.i("VELTELOR_LOG", "User has private access")
            updateSocialLinks()

            requireView().findViewById<NoSwipeViewPager>(R.id.fragment_other_profile_viewpager).visibility =
                View.GONE
            requireView().findViewById<TabLayout>(R.id.fragment_other_profile_tabs).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.fragment_other_profile_private_layout).visibility =
                View.VISIBLE

            val _collapsingToolbarLayout =
                requireView().findViewById<CollapsingToolbarLayout>(R.id.fragment_other_profile_collapse_toolbar)
            val params =
                _collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
            params.scrollFlags = 0
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

    /**
     * Serves the fragment instances built in onCreate. FragmentPagerAdapter calls getItem only
     * when the manager does not already hold a fragment for that position.
     */
    private class ProfilePagerAdapter(fm: androidx.fragment.app.FragmentManager,
                                      context: Context, private val mFragmentList: List<Fragment>,
                                      private var numOfTabs: Int) :
            FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

        override fun getCount(): Int {
            return numOfTabs
        }

        /**
         * Only positions 0 and 1 assign the lateinit. Any other position would throw
         * UninitializedPropertyAccessException at return, but getCount limits positions to 0 and
         * 1.
         */
        override fun getItem(position: Int): Fragment {
            lateinit var fragment: Fragment
            when(position){
                0 -> fragment = mFragmentList[0]
                1 -> fragment = mFragmentList[1]
            }
            return fragment
        }

    }

    /**
     * The host activity implements this to receive error codes passed on by displayError.
     */
    interface InteractionListener {
        fun displayError(errorCode: Int)
    }

}
