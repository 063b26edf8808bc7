/*
 * Shows one instant reward's details and drives its share flow. onCreate reads the stored user id
 * and the reward and brand ids from the arguments, then builds a RewardDetailPresenter around this
 * view. onViewCreated wires the share button and the photos-shared tooltip, then calls
 * presenter.initialize. showReward, the view-contract method that receives a Reward and its Brand,
 * fills the texts and images and switches the button set by reward state. States 2 and 3 start a
 * countdown that holds the share button off. The host activity must implement
 * InstantRewardListener, which handles navigation and errors, and the countdownTimer field is
 * shared by startCountdown and onDestroyView.
 */
package io.veltelor.veltelor.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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

import de.hdodenhof.circleimageview.CircleImageView

import io.veltelor.veltelor.GuidePopup
import io.veltelor.veltelor.Guide
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.RewardDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RewardDetailPresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.util.DateUtils

/**
 * Acts as the presenter's view through RewardDetailContract.View (showReward, displayError) and as
 * the click listener for the photos-shared tooltip layout.
 */
class InstantRewardFragment : Fragment(), View.OnClickListener,
    RewardDetailContract.View {

    /**
     * Bound in onAttach. Being lateinit, any use before the fragment is attached throws.
     */
    private lateinit var listener: InstantRewardListener
    /**
     * Built in onCreate. onViewCreated, the click handlers, startCountdown and finishSubmission
     * all read ids, brand or user data through it, so it must exist before the view is set up.
     */
    private lateinit var presenter: RewardDetailContract.Presenter

    /**
     * Stays null until showReward runs. The share click, finishSubmission and the countdown's
     * onFinish read it through safe calls, so before loading they pass null guidelines and treat
     * sharing as not blocked.
     */
    private var reward: Reward? = null;
    /**
     * Holds at most one live timer. startCountdown cancels the previous one before replacing it,
     * and onDestroyView cancels and clears it.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * Called when the fragment is first created. Sets up the presenter.
     *
     * @param savedInstanceState - Restored state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataProcessor = DataProcessor(activity)

        // Mode 0 is Context.MODE_PRIVATE. When no USER_ID has been stored, the presenter receives
        // -1.
        val sharedPref: SharedPreferences = requireContext().getSharedPreferences("VeltelorKeyValStore", 0)
        val userID = sharedPref.getLong("USER_ID", -1L)
        // requireArguments throws if the fragment was created without arguments, and getLong gives
        // 0 for a missing key.
        val rewardID = requireArguments().getLong("rewardID")
        val brandID = requireArguments().getLong("brandID")

        presenter = RewardDetailPresenter(
            this, userID,
            rewardID,
            brandID,
            dataProcessor)
    }

    /**
     * Inflates the view.
     *
     * @param inflater - The layout inflater
     * @param container - The view's container.
     * @param savedInstanceState - Restored state.
     *
     * @return The inflated view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_instant_reward, container, false)
    }

    /**
     * Called when the view is created. Sets up the view.
     *
     * @param view - The inflated view.
     * @param savedInstanceState - Restored state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Setup the 'Get started' button listeners
        val getStarted = requireView().findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)
        // With complete delivery data the reward goes straight to the branding activity. Otherwise
        // the host is asked to open a fragment named after this class in main_frame_fullscreen,
        // with enter, exit, popEnter and popExit slide animations in that order.
        getStarted.setOnClickAction() {
            if (hasCompleteDeliveryInfo()) {
                // Guards against a click that is handled after the fragment has been detached.
                // Only this branch checks isAdded.
                if (isAdded) {
                    listener.startBrandingActivity(
                        presenter.getBrandId(),
                        presenter.getRewardId(),
                        reward?.additionalData?.guidelines)
                }
            } else {
                listener.startFragment(InstantRewardFragment::class.java.name, presenter.getBrandId(),
                    reward?.additionalData?.guidelines,
                        R.id.main_frame_fullscreen, R.anim.slide_from_right, R.anim.slide_to_left,
                    R.anim.slide_from_left, R.anim.slide_to_right)
            }
        }

        // Clicks on this layout reach onClick below, which shows the photo tooltip.
        requireView().findViewById<LinearLayout>(R.id.fragment_instant_reward_photos_shared_layout)
            .setOnClickListener(this)

        //Get the reward data
        presenter.initialize()
    }

    /**
     * Called when the fragment is attached to the host activity. Binds the listener.
     *
     * @param context - The host context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so every later listener call can assume the host implements
        // the interface.
        if (context is InstantRewardListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Called when the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()

        // The "isPublic" flag defaults to false when absent. The cast throws if the host is not an
        // AppActivity. The status bar is made transparent on resume and restored in onPause, so
        // both calls stay paired.
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(true)
        }
    }

    /**
     * Called when the fragment is paused.
     */
    override fun onPause() {
        super.onPause()

        // Undoes the transparency set in onResume, so other screens do not inherit it.
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(false)
        }
    }

    //----------------------------------------------------------------------------------------------

    /** ----------------------------------------------------------------------------------------- */
    /** \/ Private methods \/ --------------------------------------------------------------------- */
    /** \_______________________________________________________________________________________/ */

    /**
     * Set up view.
     *
     * @param reward - The reward object.
     * @param brand - The brand object.
     */
    override fun showReward(reward: Reward, brand: Brand) {
        // The result can arrive after the fragment has left its activity, and requireView or
        // getString would then throw.
        if (!isAdded) {
            return;
        }

        // Kept so the share click, finishSubmission and the countdown's onFinish can read the
        // guidelines and the block state later.
        this.reward = reward

        //Set the description
        val description = requireView().findViewById<TextView>(
            R.id.fragment_instant_reward_description)
        description.text = reward.description

        //Set the share ratio
        val ratio = requireView().findViewById<TextView>(
            R.id.fragment_instant_reward_photos_shared)
        // Fills the string resource with submissionsMade, then submissionLimit. For example, 3
        // made out of a limit of 10 are inserted as 3 and then 10.
        ratio.text = String.format(getString(R.string.reward_photos_shared_ratio),
            reward.submissionsMade, reward.submissionLimit)


        // Disables the button and dims it to half opacity. Nothing in showReward turns it back on,
        // and only the countdown's onFinish re-enables it, and only when isShareBlocked is false.
        if (isShareBlocked(reward)) {
            val getStarted = requireView().findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)
            getStarted.isEnabled = false
            requireView().findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button).alpha = 0.5f
        }

        requireView().findViewById<TextView>(R.id.fragment_instant_reward_name).text = reward.name
        requireView().findViewById<AppCompatTextView>(R.id.fragment_instant_reward_time_left).text = reward.additionalData.timeLeft
        requireView().findViewById<AppCompatTextView>(R.id.fragment_instant_reward_number_of_rewards).text = reward.additionalData.rewardsLeft.toString()
        requireView().findViewById<TextView>(R.id.fragment_instant_reward_limitations).text = reward.additionalData.terms
        requireView().findViewById<TextView>(R.id.fragment_instant_reward_photo_guidelines).text = reward.additionalData.guidelines

        // Public mode shows the brand cover with its own back action and brand link. Otherwise the
        // cover stays hidden.
        if (requireArguments().getBoolean("isPublic")) {
            requireView().findViewById<RelativeLayout>(R.id.fragment_instant_reward_brand_cover_layout).visibility = View.VISIBLE
            //Set up toolbar
            requireView().findViewById<TextView>(R.id.fragment_instant_reward_brand_cover_back)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        requireActivity().onBackPressed()
                    }
                })


            //Set up brand link
            requireView().findViewById<TextView>(R.id.fragment_instant_reward_brand_cover_view_brand)
                .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Opens the brand inside this fragment's own frame layout.
                    listener.openBrand(presenter.getBrandId(),
                        R.id.fragment_instant_reward_framelayout)
                }
            })
            requireView().findViewById<AppCompatTextView>(R.id.fragment_instant_reward_brand_cover_brand_name).text = brand.name

            // The shimmer runs until Picasso reports success or failure. The callbacks use the
            // nullable view because the view may be destroyed before the image arrives.
            requireView().findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_cover_shimmer).startShimmer()
            Picasso.get()
                .load(ImageUrls.resolve(brand.coverUrl))
                .noFade()
                .into(requireView().findViewById<ImageView>(R.id.fragment_instant_reward_brand_cover_background), object: Callback {
                    override fun onSuccess() {
                        (view?.findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_cover_shimmer))?.stopShimmer()
                    }

                    override fun onError(e: Exception?) {
                        (view?.findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_cover_shimmer))?.stopShimmer()
                    }

                })
        } else {
            // Hides the cover layout when the fragment is not in public mode.
            requireView().findViewById<RelativeLayout>(R.id.fragment_instant_reward_brand_cover_layout).visibility = View.GONE
        }

        //Load brand logo
        Picasso.get()
            .load(ImageUrls.resolve(brand.logoUrl))
            .noFade()
            .into(requireView().findViewById<CircleImageView>(R.id.fragment_instant_reward_brand_logo))

        //Set become a member description
        view?.findViewById<AppCompatTextView>(R.id.fragment_instant_reward_become_member_text)?.let {
            // Inserts the brand name into the become-a-member string.
            it.text = String.format(requireContext().getString(R.string.reward_become_a_member),
                brand.name)
        }


        //Set up membership callbacks
        //-----------------------------------------------------------------------------------------

        //'View brand' button
        requireView().findViewById<AppCompatButton>(R.id.fragment_instant_reward_view_brand_button).setOnClickAction() {
            // Hands the brand id to the host, which decides how to show the brand.
            listener.onBrandClick(presenter.getBrandId())
        }

        //Set up the rank required chip
        applyRankStyle(view?.findViewById<AppCompatTextView>(R.id.fragment_instant_reward_rank_required),
            view?.findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_rank_required_shimmer), reward.rankRequired,
            R.string.rank_unranked)

        //Set up the rank layout and functionality depending on user state.
        when (reward.state) {
            // Branches on reward.state. States 0 and 1 show only the get-started button, 2 shows
            // the in-review state, 3 shows the submitted state with rank, and 4 and 5 show the
            // view-photo and done buttons. Any other value leaves the layout as inflated.
            0, 1 -> {
                //Customise the get started button
                if (reward.additionalData.timeLeft == "Finished") {
                    // The done button appears only when timeLeft equals "Finished" exactly, which
                    // is the same text test isShareBlocked uses.
                    view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_done_button)?.visibility =
                        View.VISIBLE
                } else {
                    view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_done_button)?.visibility = View.GONE
                }
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_view_photo_button)?.visibility = View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_pending_button)?.visibility = View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_submitted_button)?.visibility = View.GONE
                view?.findViewById<MaterialCardView>(R.id.fragment_instant_reward_rank_layout)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.fragment_instant_reward_countdown_label)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.fragment_instant_reward_countdown)?.visibility = View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{
                    it.setText(R.string.reward_get_started)
                }
            }


            // Submitted state. The rank card shows the image rank, and the countdown is started
            // from the last post time.
            3 -> {
                //Customise the get started button
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_view_photo_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_pending_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_done_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_submitted_button)?.visibility =
                    View.VISIBLE
                view?.findViewById<MaterialCardView>(R.id.fragment_instant_reward_rank_layout)?.visibility =
                    View.VISIBLE

                //Set up the rank layout
                applyRankStyle(view?.findViewById<AppCompatTextView>(R.id.fragment_instant_reward_rank),
                    view?.findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_rank_shimmer),
                    reward.additionalData.imageRank, R.string.rank_info_no_rank_yet)

                //Start timer countdown
                startCountdown(reward.lastPostTimestamp)
            }


            // Also shows the submitted button, but the rank text is a fixed in-review string
            // instead of applyRankStyle, so the rank shimmer is not configured here.
            2 -> {
                //Customise the get started button
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_done_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_view_photo_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_submitted_button)?.visibility =
                    View.VISIBLE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_pending_button)?.visibility =
                    View.GONE
                view?.findViewById<MaterialCardView>(R.id.fragment_instant_reward_rank_layout)?.visibility =
                    View.VISIBLE

                // Overwrites the rank text directly, so no rank colour is applied in this state.
                view?.findViewById<AppCompatTextView>(R.id.fragment_instant_reward_rank)?.setText(R.string.photo_in_review)

                //Start timer countdown
                startCountdown(reward.lastPostTimestamp)
            }


            // Finished states. No countdown is started, and the countdown texts are hidden.
            4, 5 -> {
                //Customise the get started button
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_view_photo_button)?.visibility =
                    View.VISIBLE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_done_button)?.visibility =
                    View.VISIBLE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_pending_button)?.visibility =
                    View.GONE
                view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_photo_submitted_button)?.visibility =
                    View.GONE
                view?.findViewById<MaterialCardView>(R.id.fragment_instant_reward_rank_layout)?.visibility =
                    View.VISIBLE

                //Set up the rank layout
                applyRankStyle(view?.findViewById<AppCompatTextView>(R.id.fragment_instant_reward_rank),
                    view?.findViewById<ShimmerFrameLayout>(R.id.fragment_instant_reward_rank_shimmer),
                    reward.additionalData.imageRank, R.string.rank_info_no_rank_yet)

                view?.findViewById<TextView>(R.id.fragment_instant_reward_countdown_label)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.fragment_instant_reward_countdown)?.visibility = View.GONE
            }
        }
    }

    /**
     * Apply rank style to rank chip.
     *
     * @param rank - The user rank.
     */
    @SuppressLint("RestrictedApi")
    private fun applyRankStyle(rankText: TextView?, rankShimmer: ShimmerFrameLayout?,
                               rank: Int, placeholderText: Int) {
        // The same detached-fragment guard as showReward, because the color lookups below need a
        // context.
        if (!isAdded) {
            return;
        }
        try {
            // Shared builder with a white highlight and full base alpha. Each rank branch only
            // adds its base color before building.
            val shimmerBuilder = Shimmer.ColorHighlightBuilder()
                .setHighlightColor(ContextCompat.getColor(requireContext(), R.color.white))
                .setBaseAlpha(1f)

            // Maps rank to a label and colour: 0 or 1 gives the placeholder in grey and stops the
            // shimmer, 2 or 3 gives bronze, 4 gives silver and 5 gives gold. For example, an
            // imageRank of 4 sets silver text and a silver-based shimmer. Values outside 0 to 5
            // leave the text and shimmer unchanged.
            when (rank) {
                0, 1 -> {
                    rankText?.let {
                        it.setText(placeholderText)
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                    }
                    rankShimmer?.stopShimmer()
                }
                2, 3 -> {
                    rankText?.let {
                        it.setText(R.string.rank_bronze)
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.bronze))
                    }
                    rankShimmer?.let {
                        val shimmer = shimmerBuilder
                            .setBaseColor(ContextCompat
                                .getColor(requireContext(), R.color.bronze))
                            .build()
                        it.setShimmer(shimmer)
                    }
                }
                4 -> {
                    rankText?.let {
                        it.setText(R.string.rank_silver)
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.silver))
                    }
                    rankShimmer?.let {
                        val shimmer = shimmerBuilder
                            .setBaseColor(ContextCompat
                                .getColor(requireContext(), R.color.silver))
                            .build()
                        it.setShimmer(shimmer)
                    }
                }
                5 -> {
                    rankText?.let {
                        it.setText(R.string.rank_gold)
                        it.setTextColor(ContextCompat.getColor(requireContext(), R.color.gold))
                    }
                    rankShimmer?.let {
                        val shimmer = shimmerBuilder
                            .setBaseColor(ContextCompat.getColor(requireContext(), R.color.gold))
                            .build()
                        it.setShimmer(shimmer)
                    }
                }
            }

        } catch (e: NullPointerException) {
            // A NullPointerException while resolving resources is logged and then reported to the
            // host through displayError.
            e.printStackTrace()
            Log.e("ERROR_LOG", "Error getting resources: $e")
            displayError(R.string.error_loading_resources)
        }
    }

    /**
     * Checks if the delivery info is complete.
     */
    private fun hasCompleteDeliveryInfo(): Boolean {
        // Returns false whenever the presenter has not yet supplied either the delivery info or
        // the user.
        val deliveryInfo = presenter.getDeliveryInfo()
        val userDetails = presenter.getUser()

        if (deliveryInfo == null || userDetails == null) return false

        // The first and last names must come from the delivery info. No fallback to the user
        // record is used.
        if (deliveryInfo.firstName.isNullOrEmpty() ||
            deliveryInfo.lastName.isNullOrEmpty()) {

            return false
        }

        // Either source is enough. For example, an empty delivery birthday with a non-empty user
        // dob still passes.
        if (deliveryInfo.birthday.isNullOrEmpty() && userDetails.dob.isNullOrEmpty()) {
            return false
        }

        // Same rule as the birthday check: the delivery email or the user email is enough.
        if (deliveryInfo.email.isNullOrEmpty() && userDetails.email.isNullOrEmpty()) {
            return false
        }

        // The phone number is taken only from the delivery info.
        if (deliveryInfo.phoneNumber.isNullOrEmpty()) {
            return false
        }

        // The user's city is checked only for null, so an empty-string city on the user counts as
        // present when the delivery city is empty.
        if ((deliveryInfo.city.isNullOrEmpty() && userDetails.city == null)) {
            return false
        }

        return true
    }

    override fun displayError(errorMessageID: Int) {
        // Errors are shown by the host, which keeps one place for error display.
        listener.displayError(errorMessageID)
    }

    //----------------------------------------------------------------------------------------------

    /** ----------------------------------------------------------------------------------------- */
    /** \/ Public methods \/ ---------------------------------------------------------------------- */
    /** \_______________________________________________________________________________________/ */

    /**
     * Called when the camera has been closed, and a reward will be redeemed.
     */
    fun finishSubmission() {
        // Called without an isAdded check, so the listener must already have been bound by an
        // earlier attach. The guidelines are null if showReward has not run.
        listener.startBrandingActivity(
            presenter.getBrandId(),
            presenter.getRewardId(),
                reward?.additionalData?.guidelines)

        // The back press that closes this screen happens only while the fragment is still
        // attached.
        if (isAdded) {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Starts the countdown.
     *
     * @param timeString - The timestamp of the last submission.
     */
    fun startCountdown(timeString: String) {
        // Converts the brand's timer length from minutes to milliseconds, so 5 gives 300000. A
        // missing brand gives 0.
        val timeBetweenSubmissions = 60000 * (presenter.getBrand()?.imageTimerLength ?: 0)
        val millisecondsSinceLastPost = DateUtils.getElapsedMillis(timeString)

        // Counts down only what remains of the window. For example, a 300000 ms window with 120000
        // ms elapsed runs a 180000 ms timer that ticks every second.
        if (millisecondsSinceLastPost < timeBetweenSubmissions) {
            //Disable the view and animate
            view?.findViewById<LinearLayout>(R.id.fragment_instant_reward_countdown_layout)?.let {
                it.visibility = View.VISIBLE

            }
            view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{it.isEnabled = false}
            view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{it.alpha = 0.5f}

            // Cancels the previous timer first, so repeated showReward calls never leave two
            // timers writing to the same views.
            countdownTimer?.cancel()
            countdownTimer = object : CountDownTimer(timeBetweenSubmissions - millisecondsSinceLastPost, 1000) {
                // Each tick rewrites the remaining time. The nullable view lets a tick after view
                // destruction do nothing.
                override fun onTick(millisUntilFinished: Long) {
                    view?.findViewById<TextView>(R.id.fragment_instant_reward_countdown)?.let {
                        it.text = DateUtils.formatDuration(millisUntilFinished)
                    }
                }

                // When time runs out, the countdown is hidden and the share button re-enabled
                // unless the reward is blocked. The label always changes to the add-new-photo
                // text, even when the button stays disabled.
                override fun onFinish() {
                    try {
                        view?.findViewById<LinearLayout>(R.id.fragment_instant_reward_countdown_layout)?.let{
                            it.visibility = View.GONE
                        }
                        // Without a stored reward, sharing is treated as not blocked.
                        val blocked = reward?.let { isShareBlocked(it) } ?: false
                        if (!blocked) {
                            view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{
                                it.isEnabled = true
                            }
                            view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{
                                it.alpha = 1f
                            }
                        }
                        view?.findViewById<AppCompatButton>(R.id.fragment_instant_reward_share_button)?.let{
                            it.setText(R.string.brand_view_add_new_photo)
                        }

                    } catch (e: NullPointerException) {
                        // Only logs. Any NullPointerException here is taken to mean the user left
                        // before the timer ended.
                        Log.i("VELTELOR_LOG","User left fragment before countdown had finished")
                    }
                }
            }.start()
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called when the image tooltip is clicked to show a description of its functionality.
     */
    override fun onClick(v: View) {
        // Only the photos-shared layout is registered with this listener, but the id is still
        // checked. The popup is built around the layout's root view with the layout as its anchor.
        if (v.id == R.id.fragment_instant_reward_photos_shared_layout) {
            GuidePopup(requireContext(), Guide(
                    requireView().findViewById<LinearLayout>(R.id.fragment_instant_reward_photos_shared_layout).rootView,
                    requireView().findViewById<LinearLayout>(R.id.fragment_instant_reward_photos_shared_layout),
                    3,
                    getString(R.string.reward_photo_tooltip)
                )
            )
        }
    }

    /** Sharing stays off once submissions reach the limit, or when timeLeft is exactly "Finished". */
    private fun isShareBlocked(reward: Reward) =
        reward.submissionsMade >= reward.submissionLimit || reward.additionalData.timeLeft == "Finished"

    /**
     * Called when the view is destroyed.
     */
    override fun onDestroyView() {
        // The timer's callbacks touch the view, so it is cancelled when the view goes. Clearing
        // the field lets a recreated view start a fresh timer.
        countdownTimer?.cancel()
        countdownTimer = null
        super.onDestroyView()
    }

    //----------------------------------------------------------------------------------------------

    /** ----------------------------------------------------------------------------------------- */
    /** \/ Listener interface \/ ------------------------------------------------------------------ */
    /** \_______________________________________________________________________________________/ */

    /**
     * The activities attached to this fragment must implement this interface.
     */
    interface InstantRewardListener {

        /**
         * The parent id is the container the brand should open in. The public cover passes this
         * fragment's frame layout.
         */
        fun openBrand(brandID: Long?, parentID: Int)
        fun onBrandClick(brandID: Long?)
        /**
         * The guidelines come from the loaded reward and are null if it has not loaded.
         */
        fun startBrandingActivity(brandID: Long?, rewardID: Long?, guidelines: String?)
        /**
         * The last four ids are the enter, exit, popEnter and popExit animations, in the order the
         * share click passes them.
         */
        fun startFragment(tag: String, brandID: Long?, guidelines: String?, containerId: Int, enter: Int, exit: Int, popEnter: Int, popExit: Int)
        /**
         * Receives a string resource id, as passed through from displayError.
         */
        fun displayError(errorMessageID: Int)

    }

    companion object {
    }

}
