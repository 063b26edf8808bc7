/*
 * Shows one reward that has no voucher code and lets the user claim it, with the host activity
 * doing navigation and error display. onAttach stores the host as the Listener, onCreate builds a
 * RewardPresenter for the "rewardId" argument, and onViewCreated wires the claim button and starts
 * the presenter. The presenter then calls back into showReward, showClaimSuccess,
 * openClaimedReward or displayError. The "isPublic" argument is read in several places: it drives
 * the status bar, the brand cover and the container that the claimed reward opens in.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.RewardClaimContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RewardPresenter
import io.veltelor.veltelor.url.ImageUrls

class NoCodeSingleRewardFragment : Fragment(), View.OnClickListener, RewardClaimContract.View {
    /**
     * Set in onAttach, which runs before every other callback here; using it before attach would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var listener : Listener
    /**
     * Created in onCreate, so it exists before onViewCreated and onClick use it.
     */
    private lateinit var presenter : RewardClaimContract.Presenter

    /**
     * The host activity must implement this. containerId names the layout container the next
     * fragment is placed into.
     */
    interface Listener {
        fun openRewardFragment(rewardId: Long, isSpecialRewardType: Boolean, containerId: Int)

        fun openBrand(brandId: Long?, containerId: Int)

        fun displayError(errorCode: Int)
    }

    companion object {}

    /**
     * Fails fast with a RuntimeException when the host does not implement Listener, so later
     * listener calls never meet an unset field.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnInteractionListener")
        }
    }


    /**
     * requireArguments throws if no arguments bundle was set. A missing "rewardId" key reads as 0
     * through Bundle.getLong. activity is non-null here because onAttach has already run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rewardId = requireArguments().getLong("rewardId")
        presenter = RewardPresenter(this, rewardId, DataProcessor(activity))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container : ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_no_code_single_reward, container, false)
    }

    /**
     * The fragment's view is already set when onViewCreated runs. If initialize calls showReward
     * synchronously, the view check there passes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button).setOnClickListener(this)
        presenter.initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Paired with onPause so the transparent status bar lasts only while this fragment is resumed.
     * A missing "isPublic" key reads as false. The cast throws ClassCastException if the host is
     * not an AppActivity.
     */
    override fun onResume() {
        super.onResume()
        if(requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(true)
        }
    }

    /**
     * Restores the status bar that onResume made transparent, keeping the two calls balanced.
     */
    override fun onPause() {
        super.onPause()
        if(requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(false)
        }
    }

    /**
     * Fills the reward texts from the presenter's data. numberOfRewards is converted with
     * toString, so a count of 3 shows as "3".
     */
    override fun showReward(reward: Reward, brand: Brand) {
        // The presenter can call back after the fragment is detached or its view is destroyed.
        // Without this check, requireView and requireContext would throw.
        if (isAdded && view != null) {
            requireView().findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_name).text = reward.name
            requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_time_left).text = reward.additionalData.timeLeft
            requireView().findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_limitations).text = reward.additionalData.terms
            requireView().findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_description).text = reward.description
            requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_number_of_rewards).text = reward.additionalData.numberOfRewards.toString()
            requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_time_left).text = reward.additionalData.timeLeft

            // Public rewards get a brand cover with its own back and open-brand actions. Other
            // rewards hide the cover completely with GONE.
            if(requireArguments().getBoolean("isPublic")) {
                requireView().findViewById<RelativeLayout>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_back).setOnClickListener {
                    requireActivity().onBackPressed()
                }
                requireView().findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_open_brand).setOnClickListener {
                    // Opens the brand inside this fragment's own frame layout, not in a container
                    // of the activity.
                    listener.openBrand(brand.brandId, R.id.fragment_no_code_single_reward_framelayout)
                }
                requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_brand_name).text = brand.name
                // The shimmer runs as a placeholder until Picasso reports either outcome of the
                // cover load.
                requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_shimmer).startShimmer()
                Picasso.get().load(ImageUrls.resolve(brand.coverUrl)).noFade().into(requireView().findViewById<ImageView>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_image), object : Callback {
                    override fun onSuccess() {
                        // The image callback can arrive after the view is destroyed, so the safe
                        // call skips stopping the shimmer instead of throwing.
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_shimmer)?.stopShimmer()
                    }

                    override fun onError(e: Exception?) {
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_shimmer)?.stopShimmer()
                    }
                })
            } else {
                requireView().findViewById<RelativeLayout>(ViewIds.Rewards.fragment_no_code_single_reward_brand_cover_layout).visibility = View.GONE
            }

            if(this@NoCodeSingleRewardFragment.isAdded) {
                // The member card is shown only when brand.opened is false. The string resource's
                // format placeholder receives the brand name, and the brand logo is loaded into
                // the card.
                if (!brand.opened) {
                    view?.findViewById<MaterialCardView>(ViewIds.Rewards.fragment_no_code_single_reward_member_card)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(ViewIds.Rewards.fragment_no_code_single_reward_member_text)?.text =
                        requireContext().getString(R.string.single_reward_become_a_member).format(
                            brand.name
                        )
                    Picasso.get().load(ImageUrls.resolve(brand.logoUrl)).noFade()
                        .into(requireView().findViewById<ImageView>(ViewIds.Rewards.fragment_no_code_single_reward_brand_logo))
                } else {
                    view?.findViewById<MaterialCardView>(ViewIds.Rewards.fragment_no_code_single_reward_member_card)?.visibility = View.GONE
                }
            }
            // Runs for every reward, whether or not it is public.
            showRankBadge(reward.additionalData.imageRank)
        }
    }

    /**
     * Every branch sets the rank label's text and colour. The shared builder keeps a white
     * highlight and a base alpha of 1.0. For example, rank 5 gives the gold label, gold text and a
     * shimmer with a gold base and a white highlight.
     */
    private fun showRankBadge(rank : Int) {
        if(this@NoCodeSingleRewardFragment.isAdded) {
            val shimmerColor = ContextCompat.getColor(requireContext(), R.color.white)
            val shimmerBuilder = Shimmer.ColorHighlightBuilder()
                .setHighlightColor(shimmerColor)
                .setBaseAlpha(1.0f)
            // 2 and 3 are bronze, 4 silver, 5 gold, 6 approved; anything else is not approved
            when (rank) {
                // Both 2 and 3 map to the same bronze badge.
                2, 3 -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank).text =
                        getString(R.string.rank_bronze)
                    val bronze =
                        ContextCompat.getColor(requireContext(), R.color.bronze)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank)
                        .setTextColor(bronze)
                    requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_rank_shimmer)
                        .setShimmer(shimmerBuilder.setBaseColor(bronze).build())
                }
                4 -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank).text =
                        getString(R.string.rank_silver)
                    val silver =
                        ContextCompat.getColor(requireContext(), R.color.silver)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank)
                        .setTextColor(silver)
                    requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_rank_shimmer)
                        .setShimmer(shimmerBuilder.setBaseColor(silver).build())
                }
                5 -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank).text =
                        getString(R.string.rank_gold)
                    val gold =
                        ContextCompat.getColor(requireContext(), R.color.gold)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank)
                        .setTextColor(gold)
                    requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_rank_shimmer)
                        .setShimmer(shimmerBuilder.setBaseColor(gold).build())
                }

                // Approved and not-approved badges use black text and stop the shimmer instead of
                // recolouring it.
                6 -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank).text =
                        getString(R.string.rank_approved)
                    val black =
                        ContextCompat.getColor(requireContext(), R.color.black)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank)
                        .setTextColor(black)
                    requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_rank_shimmer)
                        .stopShimmer()
                }
                else -> {
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank).text =
                        getString(R.string.not_approved)
                    val black =
                        ContextCompat.getColor(requireContext(), R.color.black)
                    requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_rank)
                        .setTextColor(black)
                    requireView().findViewById<ShimmerFrameLayout>(ViewIds.Rewards.fragment_no_code_single_reward_rank_shimmer)
                        .stopShimmer()
                }
            }
        }
    }

    /**
     * Matches the clicked view by identity against the claim button. Only that button registered
     * this listener, in onViewCreated.
     */
    override fun onClick(v: View?) {
        when(v) {
            requireView().findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button) -> {
                // After the claim starts, the button is hidden and the progress bar shown. They
                // stay that way until the presenter answers through showClaimSuccess or
                // openClaimedReward.
                presenter.claimReward()
                requireView().findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button).visibility = View.GONE
                requireView().findViewById<ProgressBar>(ViewIds.Rewards.fragment_no_code_single_reward_progress).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the progress bar, then lets the host open the claimed reward. Public rewards go to
     * main_frame_fullscreen, and the rest go to rank_info_fragment_container.
     */
    override fun openClaimedReward(rewardId: Long, isPublic : Boolean) {
        // The safe call skips the update when the view is already destroyed.
        view?.findViewById<ProgressBar>(ViewIds.Rewards.fragment_no_code_single_reward_progress)?.visibility = View.GONE
        if(isPublic) {
            listener.openRewardFragment(rewardId, isPublic, R.id.main_frame_fullscreen)
        } else {
            listener.openRewardFragment(rewardId, isPublic, R.id.rank_info_fragment_container)
        }
    }

    /**
     * Returns early without a view, because requireView would throw. It brings back the button
     * disabled at half alpha so the reward cannot be claimed twice. It also sets the remaining
     * count to "0".
     */
    override fun showClaimSuccess() {
        if (view == null) return
        requireView().findViewById<ProgressBar>(ViewIds.Rewards.fragment_no_code_single_reward_progress).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button).isEnabled = false
        requireView().findViewById<AppCompatButton>(ViewIds.Rewards.fragment_no_code_single_reward_get_voucher_button).alpha = 0.5f
        requireView().findViewById<AppCompatTextView>(ViewIds.Rewards.fragment_no_code_single_reward_number_of_rewards).text = "0"
    }

    /**
     * The presenter reports errors here, and the host activity decides how to show them.
     */
    override fun displayError(errorCode : Int) {
        listener.displayError(errorCode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
