/*
 * Shows the rank details of either a user or a brand in one shared layout. onCreate reads the
 * fragment arguments and builds a ProfileInfoPresenter from them. onViewCreated wires two back
 * controls and then calls the presenter's initialize. showBrand and showUser, the
 * BrandSelectionContract.View callbacks, fill the same widgets through shared helpers: badge,
 * window-day labels, tier thresholds, per-tier photo counts and a percentage line. Those helpers
 * use requireView, so they must run only while the fragment's view exists.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.BrandSelectionContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.presenter.ProfileInfoPresenter

class RankInfoFragment : Fragment(), BrandSelectionContract.View {
    /**
     * Assigned in onCreate and first used in onViewCreated. Reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: BrandSelectionContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "isVeltelor" key reads as false, so the fragment then treats the id as a brand
        // id.
        val isVeltelor: Boolean = requireArguments().getBoolean("isVeltelor")
        // A missing key gives 0. The value is only handed to the presenter. The displayed
        // percentage comes from getRankPercentage later.
        val percentage: Int = requireArguments().getInt("rankInfoPercentage")
        // The id is read from "userId" when isVeltelor is set and from "brandId" otherwise. A
        // missing key yields 0L, and requireArguments throws if the fragment has no arguments at
        // all.
        val id: Long = requireArguments().getLong(if (isVeltelor) "userId" else "brandId")
        // The hosting activity is cast to a nullable Activity and wrapped in a DataProcessor for
        // the presenter.
        mPresenter = ProfileInfoPresenter(this, id, DataProcessor(activity as Activity?), isVeltelor, percentage)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rank_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back layout and the back button do the same thing. The isAdded check avoids
        // requireActivity throwing if a click arrives after the fragment is detached.
        requireView().findViewById<LinearLayout>(ViewIds.fragment_rank_info_back_layout).setOnClickListener {
            if (isAdded) {
                requireActivity().onBackPressed()
            }
        }
        requireView().findViewById<Button>(ViewIds.fragment_rank_info_back_button).setOnClickListener {
            if (isAdded) {
                requireActivity().onBackPressed()
            }
        }

        // This runs here and not in onCreate because the show callbacks look up widgets with
        // requireView, which throws before the view is created.
        mPresenter.initialize()
    }

    /**
     * Every widget is filled from the Brand. The count lists go through helpers that index
     * positions 0 to 2, so a list shorter than three throws.
     */
    override fun showBrand(brand: Brand) {
        setRankBadge(brand.rank)

        val pastDays: Int = brand.rankWindowDays
        setPastDays(pastDays)

        val rankNeeded: ArrayList<Int> = brand.requiredImages
        setRankNeeded(rankNeeded)

        val yourRanks: ArrayList<Int> = brand.qualifyingPhotos
        setYourRanks(yourRanks)

        val totalRanks: ArrayList<Int>? = brand.lifetimePhotos
        setTotalRanks(totalRanks)

        val photo = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_photos_shared_past_value)
        photo.text = brand.totalRankWindowPhotos.toString()
        val brandographs = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_photos_shared_lifetime_value)
        brandographs.setText(brand.totalPhotos.toString())
        val percentageText = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_percentage)
        // The rank_info_percentage resource is used as a format pattern and filled with the
        // presenter's getRankPercentage result.
        percentageText.text = String.format(getString(R.string.rank_info_percentage), mPresenter.getRankPercentage())
    }

    /**
     * This mirrors showBrand step for step with User fields. A change to the screen must be made
     * in both methods to keep the two modes consistent.
     */
    override fun showUser(user: User) {
        setRankBadge(user.rank)

        val pastDays: Int = user.rankWindowDays
        setPastDays(pastDays)

        val rankNeeded: ArrayList<Int> = user.requiredImages
        setRankNeeded(rankNeeded)

        val yourRanks: ArrayList<Int> = user.qualifyingPhotos
        setYourRanks(yourRanks)

        val totalRanks: ArrayList<Int>? = user.lifetimePhotos
        setTotalRanks(totalRanks)

        val photo = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_photos_shared_past_value)
        photo.text = user.totalRankWindowPhotos.toString()
        val brandographs = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_photos_shared_lifetime_value)
        brandographs.setText(user.totalPhotos.toString())
        val percentageText = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_percentage)
        percentageText.text = String.format(getString(R.string.rank_info_percentage), mPresenter.getRankPercentage())
    }

    /**
     * The same day count feeds the formatted keep-rank explanation and three identical labels.
     */
    private fun setPastDays(pastDays: Int) {
        val rankInfoKeepText: String = getString(R.string.rank_info_keep_rank)
        val formattedKeepText: String = String.format(rankInfoKeepText, pastDays)
        val keep = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_explanation)
        keep.text = formattedKeepText

        // This label is built from a literal English template rather than a string resource. For
        // example, pastDays = 30 gives "Past 30 days" in all three views.
        val pastText: String = "Past ${pastDays} days"
        val past1 = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_photos_shared_days)
        past1.text = pastText
        val past2 = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_rank_photos_days)
        past2.text = pastText
        val past3 = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_your_ranks_days)
        past3.text = pastText
    }

    /**
     * Positions 0, 1 and 2 are shown as the bronze, silver and gold thresholds, unchanged. Unlike
     * the photo counts, these are not differenced.
     */
    private fun setRankNeeded(rankNeeded: ArrayList<Int>) {
        val bronze = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_rank_needed_bronze)
        bronze.text = rankNeeded[0].toString()
        val silver = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_rank_needed_silver)
        silver.text = rankNeeded[1].toString()
        val gold = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_rank_needed_gold)
        gold.text = rankNeeded[2].toString()
    }

    // The counts are cumulative per tier, so the higher tiers are subtracted to get each tier's own count.
    private fun setYourRanks(qualifyingPhotos: ArrayList<Int>) {
        val gold = qualifyingPhotos[2]
        val goldView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_your_ranks_gold)
        goldView.text = gold.toString()

        // Example: qualifyingPhotos [10, 4, 1] gives gold 1 and silver 4 − 1 = 3.
        val silver = qualifyingPhotos[1] - gold
        val silverView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_your_ranks_silver)
        silverView.text = silver.toString()

        // The silver value here is already reduced by gold, so this equals qualifyingPhotos[0] −
        // qualifyingPhotos[1]. With [10, 4, 1] that is 10 − 3 − 1 = 6.
        val bronze = qualifyingPhotos[0] - silver - gold
        val bronzeView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_your_ranks_bronze)
        bronzeView.text = bronze.toString()
    }

    /**
     * When the list is null the three total-rank views are left as they were, whether that is
     * layout defaults or a previous call's values.
     */
    private fun setTotalRanks(lifetimePhotos: ArrayList<Int>?) {
        if (lifetimePhotos != null) {
            val gold = lifetimePhotos[2]
            val goldView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_total_ranks_gold)
            goldView.text = gold.toString()

            // This uses the same cumulative-to-per-tier differencing as setYourRanks. For example,
            // [20, 8, 2] shows gold 2, silver 6 and bronze 12.
            val silver = lifetimePhotos[1] - gold
            val silverView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_total_ranks_silver)
            silverView.text = silver.toString()

            val bronze = lifetimePhotos[0] - silver - gold
            val bronzeView = requireView().findViewById<TextView>(ViewIds.fragment_rank_info_total_ranks_bronze)
            bronzeView.text = bronze.toString()
        }
    }

    /**
     * This returns early when the fragment is not added, because requireActivity and requireView
     * would throw. Ranks 2 to 5 map to bronze, silver, gold and diamond, each with its own colour,
     * and show the percentage card. Ranks 0 and 1, and any other value, show the unranked text in
     * black and hide the card.
     */
    private fun setRankBadge(rank: Int) {
        if (!isAdded) return
        when (rank) {
            // Zero and one are treated alike, as unranked.
            0, 1 -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.GONE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.black)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.profile_unranked)
            }
            2 -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.VISIBLE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.bronze)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.rank_bronze)
            }
            3 -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.VISIBLE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.silver)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.rank_silver)
            }
            4 -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.VISIBLE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.gold)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.rank_gold)
            }
            5 -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.VISIBLE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.diamond)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.rank_diamond)
            }
            else -> {
                requireView().findViewById<MaterialCardView>(ViewIds.rank_info_percentage_layout).visibility = View.GONE
                val color: Int = ContextCompat.getColor(requireActivity(), R.color.black)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setTextColor(color)
                requireView().findViewById<TextView>(ViewIds.rank_info_rank_text).setText(R.string.profile_unranked)
            }
        }
    }

    companion object
}
