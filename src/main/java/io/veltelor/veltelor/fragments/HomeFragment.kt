/*
 * Shows two child fragments in a ViewPager bound to a TabLayout. onCreate builds both pages and
 * the adapter before any view exists. onViewCreated then attaches the adapter before the tabs are
 * set up, which is required because setupWithViewPager creates the tabs from the adapter before
 * their titles and font are applied. getCurrentPage and selectPage let callers read or change the
 * visible page.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.EmptyContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.presenter.StorePresenter
import io.veltelor.veltelor.util.TabFontHelper

/**
 * Home screen with a rewards tab and a brands tab.
 */
class HomeFragment : Fragment(), EmptyContract.View {
    private lateinit var presenter: EmptyContract.Presenter

    private lateinit var mAdapter: HomePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = StorePresenter(this, DataProcessor(activity))
        val fragments: MutableList<Fragment> = arrayListOf()
        // Both pages receive this same Bundle, so each starts with brandId 0 and publicReward
        // true.
        val args = Bundle()
        args.putLong("brandId", 0)
        args.putBoolean("publicReward", true)
        fragments.add(
            Fragment.instantiate(
                requireContext(),
                RewardFragment::class.java.name,
                args
            )
        )
        fragments.add(
            Fragment.instantiate(
                requireContext(),
                FeedFragment::class.java.name,
                args
            )
        )

        // The count 2 matches the two fragments added above; a higher count would make getItem
        // throw for position 2.
        mAdapter = HomePagerAdapter(
            childFragmentManager, requireContext(),
            fragments, 2
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(
            R.layout.fragment_home,
            container, false
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
        setupTabs()

    }

    fun setupViewPager() {
        // A limit equal to the page count (2) keeps both pages instantiated while either one is
        // shown.
        requireView().findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = mAdapter.count
        requireView().findViewById<ViewPager>(ViewIds.viewPager).adapter = this.mAdapter
    }

    fun setupTabs() {
        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewPager))

        // The adapter supplies no page titles, so the tab text and font are set here after the
        // tabs exist.
        if (isAdded) {
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(0)
                ?.setText(
                    this.getString(R.string.home_rewards)
                )
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1)
                ?.setText(
                    this.getString(R.string.home_brands)
                )

            TabFontHelper.applyFontToTabs(
                requireView().findViewById<TabLayout>(ViewIds.tabLayout),
                "fonts/Poppins/Poppins-Bold.ttf",
                requireContext()
            )
        }

        requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {}

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabSelected(tab: TabLayout.Tab) {
                    requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem =
                        tab.position
                }

            })
    }

    /**
     * For a FragmentPagerAdapter, instantiateItem returns the fragment already added for that
     * position and calls getItem only when none exists. The index comes from the selected tab
     * rather than from the pager.
     */
    fun getCurrentPage(): Fragment {
        return mAdapter.instantiateItem(
            requireView().findViewById<ViewPager>(ViewIds.viewPager),
            requireView().findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
        ) as Fragment
    }

    fun selectPage(tab: Int) {
        // Does nothing while the fragment is not added or when the requested page is already
        // current.
        if (isAdded && requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem != tab) {
            requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = tab
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state;
     * the other page stays started.
     */
    private class HomePagerAdapter(
        fm: FragmentManager,
        context: Context,
        mFragmentList: List<Fragment>,
        private var pageCount: Int
    ) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        // The fragments shown on the tabs, in tab order.
        private val fragments: List<Fragment> = mFragmentList

        override fun getCount(): Int {
            return pageCount
        }

        /**
         * Positions 0 and 1 return the matching list entry; any other position throws, which
         * getCount's value of 2 keeps from being requested.
         */
        override fun getItem(position: Int): Fragment {

            when (position) {
                0 -> return fragments[position]
                1 -> return fragments[position]
            }

            throw UninitializedPropertyAccessException("lateinit property fragment has not been initialized")
        }

    }
}
