/*
 * Shows one reward's details and a paged list of its winners, and passes user actions to a host
 * activity through RewardListener. onAttach checks that the host implements RewardListener.
 * onCreate builds the presenter from the stored user id and the fragment arguments, and builds the
 * winners adapter. onViewCreated starts the presenter and wires the list and buttons. The
 * presenter then calls back showReward, showWinners and displayError. Near the end of the list the
 * adapter asks for more winners through the presenter, and the results are appended via
 * showWinners. A single CountDownTimer can block the share button for a while after the last post,
 * and it is cancelled when the view is destroyed.
 */
package io.veltelor.veltelor.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.veltelor.veltelor.GuidePopup
import io.veltelor.veltelor.Guide
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils
import io.veltelor.veltelor.contract.RewardWinnersContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RewardWinnersPresenter
import io.veltelor.veltelor.util.ConfirmationToast
import io.veltelor.veltelor.util.DateUtils

/**
 * Serves as the presenter's view and as the click listener for the three info layouts.
 * requireArguments() throws if no arguments were set, and "rewardID", "brandID" and "isPublic" are
 * read from them in several places.
 */
class LimitedRewardFragment : Fragment(), View.OnClickListener, RewardWinnersContract.View {

    /**
     * Assigned in onAttach. Because it is lateinit, any use before onAttach throws.
     */
    private lateinit var listener: RewardListener
    private lateinit var presenter: RewardWinnersContract.Presenter

    private lateinit var adapter: WinnersAdapter
    private lateinit var listView: RecyclerView

    /**
     * Holds the last reward passed to showReward. It is null until then, so share actions taken
     * earlier pass null guidelines, and the countdown's onFinish treats sharing as not blocked.
     */
    private var reward: Reward? = null

    /**
     * At most one timer is kept. startCountdown replaces it and onDestroyView cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = DataProcessor(activity)
        val sharedPreferences = requireContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
        // Falls back to -1 when no user id is stored, and that value is handed to the presenter as
        // is.
        val userID = sharedPreferences.getLong("USER_ID", -1)

        // Bundle.getLong returns 0 for a missing key, so absent ids reach the presenter as 0.
        val rewardId = requireArguments().getLong("rewardID")
        val brandId = requireArguments().getLong("brandID")

        presenter = RewardWinnersPresenter(this, userID, rewardId, brandId, data)

        // Created once per fragment instance rather than per view, so the loaded winners stay in
        // the adapter when the view is recreated and the adapter is reattached in onViewCreated.
        adapter = WinnersAdapter(object : WinnerListener {
            // Paging requests from the adapter go to the presenter, which answers through
            // showWinners.
            override fun loadWinners(position: Int, reset: Boolean) {
                presenter.loadWinners(position, reset)
            }

            override fun onWinnerSelected(userId: Long?, profilePictureUrl: String, firstName: String, lastName: String) {
                // The container for the post detail depends on the "isPublic" argument: public
                // mode uses the full-screen frame, and otherwise the image feed container is used.
                val view = if (requireArguments().getBoolean("isPublic")) R.id.main_frame_fullscreen else R.id.image_feed_fragment_container
                listener.openPostDetail(userId, profilePictureUrl, firstName, lastName, view)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_limited_reward, container, false)

        // listView is only valid between onCreateView and onDestroyView.
        listView = view.findViewById(R.id.fragment_limited_reward_list_of_winners)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Runs each time a view is created, so the presenter starts again after the view is
        // recreated.
        presenter.initialize()
        listView.layoutManager = LinearLayoutManager(requireContext())
        listView.adapter = adapter
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // The first page (offset 0, reset true) is requested only when the presenter's reward has
        // a winners object. Otherwise the list stays empty, and showReward also hides the winners
        // card.
        if (presenter.getReward().winners != null) {
            presenter.loadWinners(0, true)
        }

        /** If the user has the required information, the parent activity is asked to open the share flow.
         *
         *  If user does not have all the required data for claiming a reward, they will be directed to
         *  add their information so they can claim the reward.
         */
        val shareButton = view.findViewById<AppCompatButton>(ViewIds.shareButton)


        // The isAdded check guards only the share branch; the incomplete-profile branch calls the
        // listener directly.
        ViewUtils.setOnClickAction(shareButton) {
            if (hasCompleteProfile()) {
                if (isAdded) {
                    val guidelines = reward?.additionalData?.guidelines
                    listener.openShare(presenter.getBrandId(), presenter.getRewardId(), guidelines)
                }
            } else {
                // Passes this fragment's own class name as the target, together with the brand id,
                // the guidelines, the full-screen frame id and four slide animations.
                val name = LimitedRewardFragment::class.java.name
                val guidelines = reward?.additionalData?.guidelines
                listener.startFragment(
                    name,
                    presenter.getBrandId(),
                    guidelines,
                    R.id.main_frame_fullscreen,
                    R.anim.slide_from_right,
                    R.anim.slide_to_left,
                    R.anim.slide_from_left,
                    R.anim.slide_to_right
                )
            }
        }


        // shareCodeButton copies the user's referral code to the clipboard.
        val shareCodeButton = view.findViewById<AppCompatButton>(ViewIds.shareCodeButton)
        ViewUtils.setOnClickAction(shareCodeButton) {
            // The activity's clipboard service is cast to ClipboardManager before use.
            val clipboard =
                this@LimitedRewardFragment.activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever the referralCode view currently shows, which showReward fills from
            // reward.referralCode. The text is cast to String before the clip is built.
            val referralView = requireView().findViewById<TextView>(ViewIds.referralCode)
            val clip = ClipData.newPlainText("shareString", referralView?.text as String)
            clipboard.setPrimaryClip(clip)
            this@LimitedRewardFragment.showDialog(R.string.limited_reward_copy_to_clipboard)
        }


        val viewBrandButton = view.findViewById<AppCompatButton>(ViewIds.viewBrandButton)
        // Only the brand id is passed; the host decides how to show the brand.
        ViewUtils.setOnClickAction(viewBrandButton) { listener.onBrandClick(presenter.getBrandId()) }


        // All three layouts share this fragment's onClick, which chooses a tooltip by view id.
        view.findViewById<View>(ViewIds.photosSharedLayout).setOnClickListener(this)
        view.findViewById<View>(ViewIds.entriesLayout).setOnClickListener(this)
        view.findViewById<View>(ViewIds.chanceToWinLayout).setOnClickListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching to a host that does not implement RewardListener throws, so after a successful
        // attach the listener is always set.
        if (context !is RewardListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        listener = context


    }


    override fun onResume() {
        super.onResume()
        // Paired with onPause: in public mode the status bar is transparent only while the
        // fragment is resumed. Both calls cast the activity to AppActivity.
        if (requireArguments().getBoolean("isPublic")) {
            val activity = requireActivity() as AppActivity
            activity.setStatusBarTransparent(true)
        }
    }


    override fun onPause() {
        super.onPause()
        if (requireArguments().getBoolean("isPublic")) {
            val activity = requireActivity() as AppActivity
            activity.setStatusBarTransparent(false)
        }
    }

    /**
     * Called by the presenter. The whole body is skipped when the fragment is not added. The
     * reward is stored so that later share actions and the countdown's onFinish can use it.
     */
    override fun showReward(reward: Reward, brand: Brand) {
        if (isAdded) {
            this.reward = reward
            view?.findViewById<TextView>(ViewIds.rewardName)?.setText(reward.name)
            view?.findViewById<AppCompatTextView>(ViewIds.timeLeft)?.text = reward.additionalData.timeLeft
            view?.findViewById<AppCompatTextView>(ViewIds.numberOfRewards)?.text =
                reward.additionalData.numberOfRewards.toString()
            // Fills the ratio string with submissionsMade and then submissionLimit; for example, 2
            // and 5 give the string's form of "2 of 5".
            view?.findViewById<TextView>(ViewIds.photosSharedRatio)?.text =
                String.format(getString(R.string.reward_photos_shared_ratio), reward.submissionsMade, reward.submissionLimit)

            // Only disables the button. Nothing in this method enables it again, so a button
            // disabled by an earlier call stays disabled until the countdown's onFinish runs.
            if (isShareBlocked(reward)) {
                val shareButton = view?.findViewById<AppCompatButton>(ViewIds.shareButton)
                shareButton?.let {
                    it.isEnabled = false
                    it.alpha = 0.5f
                }
            }
            view?.findViewById<TextView>(ViewIds.userEntries)?.text = reward.userEntries.toString()

            // Set win chance to "-" if the value is missing or equals "N/A".
            val winChance = reward.winChance
            // For example, "12%" is shown as is, while null or exactly "N/A" shows "-".
            val validWinChance = if (winChance != null && winChance != "N/A") winChance else "-"
            view?.findViewById<TextView>(ViewIds.winChance)?.text = validWinChance
            view?.findViewById<TextView>(ViewIds.referralCode)?.text = reward.referralCode

            view?.findViewById<TextView>(ViewIds.guidelines)?.text = reward.additionalData.guidelines
            view?.findViewById<TextView>(ViewIds.description)?.text = reward.description
            view?.findViewById<TextView>(ViewIds.terms)?.text = reward.additionalData.terms


            // The winners card is only shown when the reward contains winners data.
            view?.findViewById<MaterialCardView>(ViewIds.winnersCard)?.visibility =
                if (reward.winners != null) View.VISIBLE else View.GONE

            // The public top bar appears only in public mode. It holds back and open-brand actions
            // and the brand's cover image.
            val isPublic = requireArguments().getBoolean("isPublic")
            if (isPublic && isAdded) {
                view?.findViewById<RelativeLayout>(ViewIds.publicBarLayout)?.visibility = View.VISIBLE

                // Add event handlers for open brand and back buttons
                view?.findViewById<TextView>(ViewIds.backButton)
                    ?.setOnClickListener { requireActivity().onBackPressed() }
                view?.findViewById<TextView>(ViewIds.openBrandButton)?.setOnClickListener {
                    listener.openBrand(
                        presenter.getBrandId(),
                        R.id.fragment_limited_reward_framelayout
                    )
                }

                view?.findViewById<AppCompatTextView>(ViewIds.brandName)?.text = brand.name

                // Shimmer
                view?.findViewById<ShimmerFrameLayout>(ViewIds.coverShimmer)?.startShimmer()
                // The cover shimmer runs until Picasso finishes loading. Success and error both
                // stop it, so a failed load does not leave the shimmer running.
                Picasso.get().load(ImageUrls.resolve(brand.coverUrl)).noFade().into(
                    requireView().findViewById<ImageView>(ViewIds.coverImage),
                    object : Callback {
                        override fun onSuccess() {
                            view?.findViewById<ShimmerFrameLayout>(ViewIds.coverShimmer)?.stopShimmer()
                        }

                        override fun onError(e: Exception) {
                            view?.findViewById<ShimmerFrameLayout>(ViewIds.coverShimmer)?.stopShimmer()
                        }
                    })
            } else {
                view?.findViewById<RelativeLayout>(ViewIds.publicBarLayout)?.visibility = View.GONE
            }

            // The brand name fills the format argument of the membership text in both public and
            // non-public mode.
            view?.findViewById<AppCompatTextView>(ViewIds.becomeMemberText)?.text =
                String.format(this.requireContext().getString(R.string.reward_become_a_member), brand.name)

            Picasso.get().load(ImageUrls.resolve(brand.logoUrl)).noFade()
                .into(requireView().findViewById<CircleImageView>(ViewIds.logoImage))

            /**
             *  Show and hide views based on the reward state.
             */
            when (reward.state) {
                // Only states 1 to 5 have branches; any other state leaves the buttons, rank card
                // and countdown views as they were. In state 1 the claim button shows only when
                // timeLeft is exactly "Finished", the other action buttons, the rank card and the
                // time texts are hidden, and the share button is relabelled.
                1 -> {

                    // The claim button is only shown once the reward has finished
                    if (reward.additionalData.timeLeft == "Finished") {
                        view?.findViewById<AppCompatButton>(ViewIds.claimButton)?.visibility = View.VISIBLE
                    } else {
                        view?.findViewById<AppCompatButton>(ViewIds.claimButton)?.visibility = View.GONE
                    }
                    view?.findViewById<AppCompatButton>(ViewIds.useButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.secondaryButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.photoButton)?.visibility = View.GONE

                    view?.findViewById<MaterialCardView>(ViewIds.rankCard)?.visibility = View.GONE
                    view?.findViewById<TextView>(ViewIds.timeLabel)?.visibility = View.GONE
                    view?.findViewById<TextView>(ViewIds.countdownText)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.shareButton)?.setText(R.string.reward_get_started)
                }
                // State 2 shows the photo button and the rank card with a fixed in-review label,
                // then starts the countdown from the last post time.
                2 -> {
                    view?.findViewById<AppCompatButton>(ViewIds.claimButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.useButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.secondaryButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.photoButton)?.visibility = View.VISIBLE

                    view?.findViewById<MaterialCardView>(ViewIds.rankCard)?.visibility = View.VISIBLE
                    view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.photo_in_review)
                    startCountdown(reward.lastPostTimestamp)
                }
                // State 3 matches state 2 except that the rank label and colours come from
                // imageRank through applyRankStyle.
                3 -> {
                    view?.findViewById<AppCompatButton>(ViewIds.secondaryButton)?.visibility = View.GONE

                    view?.findViewById<AppCompatButton>(ViewIds.claimButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.useButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.photoButton)?.visibility = View.VISIBLE

                    view?.findViewById<MaterialCardView>(ViewIds.rankCard)?.visibility = View.VISIBLE
                    val imageRank = reward.additionalData.imageRank
                    applyRankStyle(imageRank)
                    startCountdown(reward.lastPostTimestamp)
                }
                // States 4 and 5 show the claim and use buttons and the styled rank card and hide
                // the time texts. No countdown is started here, so only an earlier state's timer
                // could still be running.
                4, 5 -> {
                    view?.findViewById<AppCompatButton>(ViewIds.photoButton)?.visibility = View.GONE
                    view?.findViewById<AppCompatButton>(ViewIds.secondaryButton)?.visibility = View.GONE

                    view?.findViewById<AppCompatButton>(ViewIds.claimButton)?.visibility = View.VISIBLE
                    view?.findViewById<AppCompatButton>(ViewIds.useButton)?.visibility = View.VISIBLE

                    view?.findViewById<MaterialCardView>(ViewIds.rankCard)?.visibility = View.VISIBLE
                    val imageRank = reward.additionalData.imageRank
                    applyRankStyle(imageRank)
                    view?.findViewById<TextView>(ViewIds.timeLabel)?.visibility = View.GONE
                    view?.findViewById<TextView>(ViewIds.countdownText)?.visibility = View.GONE
                }
            }
        }
    }


    /**
     * Maps the image rank to a label, a text colour and a shimmer. Ranks 0, 1 and 6 stop the
     * shimmer. Ranks 2 to 5 set a shimmer whose base colour matches the text colour and whose
     * highlight is white. A rank outside 0 to 6 changes nothing. A failure while reading resources
     * is logged and reported through displayError.
     */
    private fun applyRankStyle(rank: Int) {
        if (isAdded) {
            try {
                // The same builder is reused, and setBaseColor is applied to it just before build
                // in each coloured branch.
                val shimmerColorBuilder = Shimmer.ColorHighlightBuilder()
                    .setHighlightColor(requireActivity().resources.getColor(R.color.white))
                    .setBaseAlpha(1.0f)

                when (rank) {
                    0, 1 -> {
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.not_approved)
                        val color = ContextCompat.getColor(this.requireActivity(), R.color.black)
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setTextColor(color)
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.rankShimmer)?.stopShimmer()
                    }
                    2, 3 -> {
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.rank_bronze)
                        val color = ContextCompat.getColor(this.requireActivity(), R.color.bronze)
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setTextColor(color)
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.rankShimmer)
                            ?.setShimmer(shimmerColorBuilder.setBaseColor(color).build())
                    }
                    4 -> {
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.rank_silver)
                        val color = ContextCompat.getColor(this.requireActivity(), R.color.silver)
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setTextColor(color)
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.rankShimmer)
                            ?.setShimmer(shimmerColorBuilder.setBaseColor(color).build())
                    }
                    5 -> {
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.rank_gold)
                        val color = ContextCompat.getColor(this.requireActivity(), R.color.gold)
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setTextColor(color)
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.rankShimmer)
                            ?.setShimmer(shimmerColorBuilder.setBaseColor(color).build())
                    }
                    6 -> {
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setText(R.string.rank_approved)
                        val color = ContextCompat.getColor(this.requireActivity(), R.color.black)
                        view?.findViewById<AppCompatTextView>(ViewIds.rankText)?.setTextColor(color)
                        view?.findViewById<ShimmerFrameLayout>(ViewIds.rankShimmer)?.stopShimmer()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("ERROR_LOG", "Error getting resources: $e")
                displayError(R.string.error_loading_resources)
            }
        }
    }


    /**
     * Returns false if either presenter value is null, or if the first name, last name or phone
     * number in the delivery info is empty. Birthday and email may come from either the delivery
     * info or the user. For city, a non-empty delivery city or any non-null user city is enough.
     * Example: with names and phone set, an empty birthday but user.dob set, an email set, an
     * empty delivery city and user.city null, the result is false.
     */
    private fun hasCompleteProfile(): Boolean {
        val deliveryInfo = presenter.getDeliveryInfo()
        val user = presenter.getUser()
        if (deliveryInfo == null || user == null) {
            return false
        }
        if (deliveryInfo.firstName.isNullOrEmpty()
            || deliveryInfo.lastName.isNullOrEmpty()
            || deliveryInfo.phoneNumber.isNullOrEmpty()
        ) {
            return false
        }
        if (deliveryInfo.birthday.isNullOrEmpty() && user.dob.isNullOrEmpty()) {
            return false
        }
        if (deliveryInfo.email.isNullOrEmpty() && user.email.isNullOrEmpty()) {
            return false
        }
        return !deliveryInfo.city.isNullOrEmpty() || user.city != null
    }

    private fun showDialog(resId: Int) {
        // Confirmation toasts need the activity, so this throws if the fragment is not attached.
        val toast = ConfirmationToast().createConfirmationToast(requireActivity(), resId)
        toast.show()
    }


    /**
     * Errors are not shown here; the host displays them.
     */
    override fun displayError(resId: Int) {
        listener.displayError(resId)
    }

    /**
     * Keeps the loaded winners together with two paging flags: whether the server may have more,
     * and which offset was last requested.
     */
    private class WinnersAdapter(private val itemListener: WinnerListener) :
        RecyclerView.Adapter<WinnersAdapter.WinnerViewHolder>() {
        private val winners: MutableList<Reward.Winners.Winner>
        /**
         * Starts true in init and is changed only by setHasMore, which showWinners calls with
         * false.
         */
        private var hasMore: Boolean
        /**
         * A value of -1 means no page has been requested since the last reset.
         */
        private var requestedOffset = -1


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinnerViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.reward_winner_layout, parent, false)
            return WinnerViewHolder(view)
        }


        override fun onBindViewHolder(holder: WinnerViewHolder, position: Int) {
            // Binds by adapter position, and that position is also used for the displayed index
            // and for the paging trigger.
            winners[position]?.let { holder.bind(it, position) }
        }


        override fun getItemCount(): Int {
            return winners.size
        }

        /**
         * With reset the list and requestedOffset are cleared, so offsets can be requested again
         * from the start; otherwise the data is appended. notifyDataSetChanged rebinds every
         * visible row, which can run the paging check in bind again.
         */
        fun addWinners(data: List<Reward.Winners.Winner>, reset: Boolean) {
            if (reset) {
                requestedOffset = -1
                winners.clear()
            }
            winners.addAll(data)
            notifyDataSetChanged()
        }

        /**
         * Only showWinners calls this, and only with false.
         */
        fun setHasMore(more: Boolean) {
            hasMore = more
        }

        inner class WinnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Worked example: with 20 items, binding position 15 sets requestedOffset to 20 and
             * requests offset 20. Binding position 15 again does nothing because itemCount equals
             * requestedOffset. After 10 more winners arrive, itemCount is 30 and position 25
             * triggers the next request. With fewer than 5 items, itemCount - 5 is negative and no
             * position matches.
             */
            fun bind(item: Reward.Winners.Winner, position: Int) {
                // Load more winners when there are only 5 left
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    // The current item count is the offset for the next batch, and reset is false
                    // so the new winners are appended rather than replacing the list. Each offset
                    // is requested once until a reset.
                    requestedOffset = itemCount
                    itemListener.loadWinners(itemCount, false)
                }

                // Adds 1 to the zero-based position, so the first row shows 1.
                itemView.findViewById<TextView>(ViewIds.winnerIndex).text =
                    String.format(itemView.context.getString(R.string.limited_reward_winners_list_position), position + 1)
                itemView.findViewById<TextView>(ViewIds.winnerName).text = item.name
                Picasso.get().load(ImageUrls.resolve(item.profilePictureUrl)).noFade()
                    .into(itemView.findViewById<CircleImageView>(ViewIds.winnerImage))

                // Any exception here is only logged. The row still gets its click handler below.
                try {
                    val shimmerColorBuilder = Shimmer.ColorHighlightBuilder()
                        .setHighlightColor(itemView.context.resources.getColor(R.color.white))
                        .setBaseAlpha(1.0f)



                    // Unlike applyRankStyle, there is an else branch that shows any other rank as
                    // not approved. Ranks 2 to 5 start the row shimmer instead of setting its
                    // colours.
                    when (item.highestImageRank) {
                        0, 1 -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.not_approved)
                            val color = ContextCompat.getColor(itemView.context, R.color.black)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.stopShimmer()

                        }
                        2, 3 -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.rank_bronze)
                            val color = ContextCompat.getColor(itemView.context, R.color.bronze)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.startShimmer()
                        }
                        4 -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.rank_silver)
                            val color = ContextCompat.getColor(itemView.context, R.color.silver)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.startShimmer()
                        }
                        5 -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.rank_gold)
                            val color = ContextCompat.getColor(itemView.context, R.color.gold)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.startShimmer()
                        }
                        6 -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.rank_approved)
                            val color = ContextCompat.getColor(itemView.context, R.color.black)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.stopShimmer()
                        }
                        else -> {
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setText(R.string.not_approved)
                            val color = ContextCompat.getColor(itemView.context, R.color.black)
                            itemView.findViewById<TextView>(ViewIds.winnerRank)?.setTextColor(color)
                            itemView.findViewById<ShimmerFrameLayout>(ViewIds.winnerShimmer)?.stopShimmer()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("ERROR_LOG", "Error getting resources: $e")

                }


                // Split the winner's full name into first name and last name.
                val name = item.name.split(" ")
                // Splits on single spaces: "Ana Lee Ross" gives "Ana" and "Lee". A one-word name
                // gives an empty last name, and an empty name gives "" for both.
                itemView.findViewById<LinearLayout>(ViewIds.winnerContainer)
                    .setOnClickListener {
                        itemListener.onWinnerSelected(
                            item.userId,
                            item.profilePictureUrl,
                            name[0],
                            name.getOrElse(1) { "" }
                        )
                    }
            }
        }


        /**
         * The list starts empty, and hasMore starts true so that the first pages can trigger
         * paging.
         */
        init {
            winners = ArrayList()
            hasMore = true
        }
    }


    /**
     * Outward callbacks of the adapter, implemented in onCreate to forward paging to the presenter
     * and winner clicks to the host.
     */
    interface WinnerListener {
        fun loadWinners(position: Int, reset: Boolean)
        fun onWinnerSelected(userId: Long?, profilePictureUrl: String, firstName: String, lastName: String)
    }


    /**
     * Makes the same host call as the share button's complete-profile path, but without the
     * profile check or the isAdded check.
     */
    fun requestShare() {
        val brandId = presenter.getBrandId()
        val rewardId = presenter.getRewardId()

        val guidelines = reward?.additionalData?.guidelines
        listener.openShare(brandId, rewardId, guidelines)

    }

    /**
     * Each of the three layouts opens a GuidePopup anchored to that layout, with its own tooltip
     * text. The click is matched on R.id values, while the anchor is looked up again through
     * ViewIds.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.limited_reward_photos_shared_layout -> {
                val photosSharedLayout = view?.findViewById<LinearLayout>(ViewIds.photosSharedLayout)
                GuidePopup(
                    requireContext(), Guide(
                        photosSharedLayout?.rootView,
                        photosSharedLayout,
                        3,
                        resources.getString(R.string.reward_photo_tooltip)
                    )
                )
            }
            R.id.limited_reward_chance_to_win_layout -> {
                val chanceToWinLayout = view?.findViewById<LinearLayout>(ViewIds.chanceToWinLayout)
                GuidePopup(
                    requireContext(), Guide(
                        chanceToWinLayout?.rootView,
                        chanceToWinLayout,
                        3,
                        resources.getString(R.string.limited_reward_win_chance_tooltip)
                    )
                )
            }
            R.id.limited_reward_entries_layout -> {
                val entriesLayout = view?.findViewById<LinearLayout>(ViewIds.entriesLayout)
                GuidePopup(
                    requireContext(), Guide(
                        entriesLayout?.rootView,
                        entriesLayout,
                        3,
                        resources.getString(R.string.limited_reward_entries_tooltip)
                    )
                )
            }
        }
    }



    /**
     * The host activity implements this, and onAttach enforces that. The Int position parameters
     * receive container view ids such as R.id.main_frame_fullscreen, not list positions.
     */
    interface RewardListener {
        fun onBrandClick(brandId: Long?)
        fun openBrand(brandId: Long?, position: Int)
        fun openPostDetail(
            userId: Long?,
            profilePictureUrl: String,
            userFirstName: String,
            userLastName: String,
            position: Int
        )

        fun openShare(brandId: Long?, rewardId: Long?, guidelines: String?)
        fun startFragment(
            toFragment: String, brandId: Long?, guidelines: String?, position: Int, enterAnim: Int, exitAnim: Int,
            popupEnterAnim: Int, popupExitAnim: Int
        )

        fun displayError(resId: Int)
    }

    /**
     * The timer length is imageTimerLength times 60000 ms, or 0 when the presenter has no brand.
     * Example: a length of 15 gives 900000 ms; if 300000 ms have passed since the timestamp, a
     * 600000 ms countdown ticks every second. If the elapsed time is not below the timer, nothing
     * changes and the share button stays as showReward left it.
     */
    private fun startCountdown(timestamp: String) {
        val timer = (60000 * (presenter.getBrand()?.imageTimerLength ?: 0)).toLong()
        val time = DateUtils.getElapsedMillis(timestamp)

        // The countdown only runs while the last post is younger than the timer. The share button
        // stays disabled until onFinish enables it again, if sharing is still allowed.
        if (time < timer) {
            view?.findViewById<LinearLayout>(ViewIds.countdownLayout)?.visibility = View.VISIBLE
            val shareButton = view?.findViewById<AppCompatButton>(ViewIds.shareButton)
            shareButton?.isEnabled = false
            shareButton?.alpha = 0.5f
            // Cancels any earlier timer so that repeated showReward calls do not leave two timers
            // writing to the same views.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(timer - time, 1000) {
                override fun onTick(timeLeft: Long) {
                    view?.findViewById<TextView>(ViewIds.countdownText)?.text = DateUtils.formatDuration(timeLeft)
                }

                // Checks isShareBlocked again against the current reward, so a reward that hit its
                // limit or finished during the countdown keeps the share button disabled.
                override fun onFinish() {
                    try {
                        view?.findViewById<LinearLayout>(ViewIds.countdownLayout)?.visibility = View.GONE

                        val blocked = reward?.let { isShareBlocked(it) } ?: false
                        if (!blocked) {
                            val shareBtn = view?.findViewById<AppCompatButton>(ViewIds.shareButton)
                            shareBtn?.isEnabled = true
                            shareBtn?.alpha = 1.0f
                        }
                    } catch (e: NullPointerException) {
                        Log.i("VELTELOR_LOG", "User left fragment before countdown had finished")
                    }
                }
            }.start()
        }
    }

    /**
     * A page that is empty or whose size is not a multiple of 10 ends paging; a page of 10 keeps
     * it going. Example: after pages of 10, 10 and 7 the list holds 27 items, paging stops, and
     * the text shows 27 against totalWinners.
     */
    override fun showWinners(items: Reward.Winners, reset: Boolean) {
        if (items.winners.isEmpty() || items.winners.size % 10 != 0) {
            adapter.setHasMore(false)
        }

        adapter.addWinners(items.winners, reset)
        view?.findViewById<TextView>(ViewIds.winnersDisplaying)?.text =
            String.format(getString(R.string.limited_reward_winners_displaying), adapter.itemCount, items.totalWinners)

    }

    /** Sharing stays off once submissions reach the limit, or when timeLeft is exactly "Finished". */
    private fun isShareBlocked(reward: Reward) =
        reward.submissionsMade >= reward.submissionLimit || reward.additionalData.timeLeft == "Finished"

    /**
     * Stops the timer before the view goes away so that onTick and onFinish stop updating this
     * fragment's views. Setting it to null lets the next startCountdown begin fresh.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }
}
