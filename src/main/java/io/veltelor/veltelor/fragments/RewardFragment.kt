/*
 * Shows a two-column grid of reward cards, either for one brand or for public rewards, and also
 * shows the progress of a social post that is being shared. The presenter is built in onCreate
 * from the fragment arguments and started at the end of onViewCreated. It reports back through the
 * RewardListContract.View methods such as showRewards, setEmptyVisible and setRefreshing. Taps on
 * cards go from the private RewardAdapter through RewardItemListener to the host activity's
 * RewardListener, always with containerId attached. allRewards keeps the last full list, and the
 * speed-dial filter swaps the adapter's list for a vouchers-only subset. bindPostingIndication
 * draws a SocialPostTracker snapshot and then, while sharing runs, onProgress and onResult animate
 * a progress bar toward 100.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.daimajia.numberprogressbar.NumberProgressBar
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.RewardListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RewardListPresenter
import io.veltelor.veltelor.util.NumberProgressAnimation
import io.veltelor.veltelor.util.SocialPostTracker
import io.veltelor.veltelor.util.SocialPostTracker.SocialPostListener
import io.veltelor.veltelor.util.SocialSessions
import java.util.ArrayList

/**
 * Acts as the list view for the presenter, the pull-to-refresh target and the listener for social
 * posting updates, so several outside objects call into it at different times.
 */
class RewardFragment :
    Fragment(),
    SwipeRefreshLayout.OnRefreshListener,
    RewardListContract.View,
    SocialPostListener {
    /**
     * The host activity must implement this, because onAttach throws otherwise. In every call
     * below, the id argument receives containerId.
     */
    interface RewardListener {
        fun claimReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            id: Int
        )

        /**
         * The fragment always passes a non-null rewardId here, even though the parameter type
         * allows null.
         */
        fun claimRewardById(
            rewardId: Long?,
            isPublic: Boolean,
            id: Int
        )

        fun useReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            id: Int
        )

        fun openReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            id: Int
        )

        fun useRewardById(
            rewardId: Long,
            isPublic: Boolean,
            id: Int
        )

        /**
         * showEarnCoinsPrompt calls this with brandId only, so secondId stays null and extra stays
         * an empty string.
         */
        fun startBrandingActivity(
            id: Long?,
            secondId: Long? = null,
            extra: String = ""
        )

        fun openBrands()

        /**
         * Reached through the fragment's own displayError, which the presenter calls.
         */
        fun displayError(errorCode: Int)
    }

    /**
     * Keys read from the arguments Bundle in onCreate. A missing brandId reads as 0, a missing
     * publicReward reads as false and a missing brand name reads as an empty string.
     */
    companion object {
        private const val BRAND_ID = "brandId"
        private const val PUBLIC_REWARD = "publicReward"
        private const val BRAND_NAME_KEY = "brandName"
    }

    /**
     * Created in onCreate, so any View callback or tap handled before onCreate would hit an
     * uninitialized lateinit.
     */
    private lateinit var presenter: RewardListContract.Presenter

    private var brandId: Long = 0

    /**
     * Chooses the container id, the empty-state texts, and whether the earn-coins prompt and
     * speed-dial hiding apply.
     */
    private var publicReward = false
    /**
     * True while the vouchers-only filter is on. The fab_filter action toggles it, while onRefresh
     * and the no-vouchers button reset it to false.
     */
    private var showRewards = false

    /**
     * Passed as the id argument of every RewardListener call made from item taps.
     */
    private var containerId: Int = 0
    private lateinit var listener: RewardListener
    private lateinit var progressBar: ProgressBar

    private lateinit var grid: RecyclerView
    private lateinit var adapter: RewardAdapter
    /**
     * The full list last handed over by showRewards. The filter reads from it, and the adapter's
     * list may be a subset of it.
     */
    private var allRewards: List<Reward> = ArrayList()

    private lateinit var speedDial: SpeedDialView
    /**
     * Substituted into the brand empty-state heading in showErrorState.
     */
    private var brandName: String = ""

    /**
     * Must exist before the adapter is built, because RewardAdapter takes it in its constructor.
     */
    private lateinit var itemListener: RewardItemListener
    /**
     * Set only by bindPostingIndication, which is why onDestroyView checks isInitialized before
     * touching it.
     */
    private lateinit var postingIndication: SocialPostTracker

    /**
     * Amount added to the bar on each onProgress update, equal to 50 / networkCount. With 2
     * networks each update adds 25.
     */
    private var progressStep = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dataProcessor = DataProcessor(activity as Activity?)

        // requireArguments throws if the fragment was created without arguments.
        brandId = requireArguments().getLong(BRAND_ID)
        publicReward = requireArguments().getBoolean(PUBLIC_REWARD)
        brandName = requireArguments().getString(BRAND_NAME_KEY, "")
        // Only constructed here. Loading starts later, from presenter.initialize in onViewCreated,
        // once the views exist.
        presenter =
            RewardListPresenter(this, dataProcessor, brandId, publicReward)

        // Public rewards report the full-screen frame and brand rewards report the rank info
        // container. The host uses this value as the id in listener calls.
        containerId = if (publicReward) {
            R.id.main_frame_fullscreen
        } else {
            R.id.rank_info_fragment_container
        }
        // Order matters: the listener must be assigned before the adapter below captures it.
        createItemListener()
        adapter = RewardAdapter(itemListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_reward, container, false)

        // Stored in a field so scrollToTop and the go-to-top action can scroll it later.
        grid = view.findViewById(R.id.brand_reward_grid)
        progressBar = view.findViewById(R.id.reward_grid_progress)
        // Hidden until the presenter calls setLoading(true).
        progressBar.visibility = View.GONE

        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // A pull gesture calls onRefresh. onDetach removes this listener again.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fragmentRewardSwipeRefresh)
            .setOnRefreshListener(this)
        // Two cards per row.
        grid.layoutManager = GridLayoutManager(requireContext(), 2)
        grid.isNestedScrollingEnabled = true
        grid.adapter = adapter
        speedDial = requireView().findViewById(R.id.fragment_reward_main_fab_button)
        // Adds the filter action. setupFilterAction later replaces this item at position 0, so it
        // must stay the first action added.
        speedDial.addActionItem(
            SpeedDialActionItem
                .Builder(
                    R.id.fab_filter,
                    R.drawable.douglas_075_compass2
                )
                .setFabBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.green,
                        null
                    )
                )
                .setFabImageTintColor(ResourcesCompat.getColor(resources, R.color.completeWhite, null))
                .setLabelBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.dark_grey,
                        null
                    )
                )
                .setLabel(R.string.reward_view_voucher)
                .setLabelColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.completeWhite,
                        null
                    )

                )
                .setLabelClickable(false)
                .create()
        )
        // Second action: scrolls the grid back to its first card.
        speedDial.addActionItem(
            SpeedDialActionItem
                .Builder(
                    R.id.fab_go_to_top,
                    R.drawable.ic_keyboard_arrow_up
                )
                .setFabBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.green,
                        null
                    )
                )
                .setFabImageTintColor(ResourcesCompat.getColor(resources, R.color.completeWhite, null))
                .setLabel(R.string.reward_go_to_top)
                .setLabelBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.dark_grey,
                        null
                    )
                )
                .setLabelColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.completeWhite,
                        null
                    )
                )
                .setLabelClickable(false)
                .create()
        )
        // Returns true for the two known action ids and false for anything else, so the speed dial
        // handles unknown ids itself.
        speedDial.setOnActionSelectedListener(object : SpeedDialView.OnActionSelectedListener {
            override fun onActionSelected(actionItem: SpeedDialActionItem): Boolean {
                when (actionItem.id) {
                    R.id.fab_filter -> {
                        // Toggles the flag first, so that setRewardFilter and the relabelled
                        // action both see the new state.
                        showRewards = !showRewards
                        setRewardFilter(showRewards)
                        setupFilterAction()
                        speedDial.close() // To close the Speed Dial with animation
                        return true
                    }
                    R.id.fab_go_to_top -> {
                        grid.smoothScrollToPosition(0)
                        speedDial.close() // To close the Speed Dial with animation
                        return true
                    }
                }
                return false
            }
        })

        // Hides the speed dial while the content scrolls down and shows it while scrolling up.
        // Equal scroll positions change nothing.
        requireView().findViewById<NestedScrollView>(ViewIds.fragmentRewardNestedScroll)
            .setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                    if (scrollY > oldScrollY) {
                        // The isShown check avoids calling hide again when the dial is already
                        // hidden.
                        if (requireView().findViewById<SpeedDialView>(ViewIds.fragmentRewardMainFabButton).isShown) {
                            speedDial.hide()
                        }
                    }
                    if (scrollY < oldScrollY) {
                        if (!requireView().findViewById<SpeedDialView>(ViewIds.fragmentRewardMainFabButton).isShown) {
                            speedDial.show()
                        }
                    }
                }
            )

        // Called last, so that any callback from the presenter finds the grid, swipe layout and
        // speed dial already set up.
        presenter.initialize()
    }

    /**
     * Keeps the full list for the filter and hands it to the adapter, whose setter redraws the
     * grid.
     */
    override fun showRewards(rewards: List<Reward>) {
        allRewards = rewards
        adapter.rewards = rewards
    }

    /**
     * Has the presenter reload the rewards with the pull-to-refresh indicator.
     */
    fun refreshRewards() {
        presenter.loadRewards(true)
    }

    /**
     * When visible is true, the no-content block is shown with the error-state text. For brand
     * rewards, the speed dial is also hidden and the earn-coins prompt is shown. When false, only
     * the no-content block is hidden.
     */
    override fun setEmptyVisible(visible: Boolean) {
        if (visible) {
            // Passing false selects the error-state text instead of the no-vouchers text, and also
            // hides the grid.
            applyNoContent(false)
            // Public rewards keep the speed dial and get no earn-coins prompt.
            if (!publicReward) {
                speedDial.hide()
                showEarnCoinsPrompt()
            }
        } else {
            // Only the block is hidden here. The grid's visibility is left as it was, and
            // showRewardGrid is what makes it visible again.
            requireView().findViewById<View>(ViewIds.brandNoContent).visibility = View.GONE
        }
    }

    override fun setLoading(isLoading: Boolean) {
        // Toggles the centre spinner, which is separate from the pull-to-refresh indicator.
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Item taps are ignored while this returns true. requireView throws if it is called after the
     * view is gone.
     */
    fun isRefreshing(): Boolean {
        return requireView().findViewById<SwipeRefreshLayout>(ViewIds.fragmentRewardSwipeRefresh).isRefreshing
    }

    override fun setRefreshing(isRefreshing: Boolean) {
        // Uses view?. so a call arriving after the view has been destroyed does nothing.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.fragmentRewardSwipeRefresh)?.isRefreshing =
            isRefreshing
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RewardListener) {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Uses view?. because the view may already have been destroyed before detach.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.fragmentRewardSwipeRefresh)
            ?.setOnRefreshListener(null)
    }

    override fun onDestroyView() {
        // A share still in progress stops reporting here once the view is gone.
        if (::postingIndication.isInitialized) {
            postingIndication.setListener(null)
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Clears the pull-to-refresh spinner when the fragment pauses, so it does not stay
        // spinning.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.fragmentRewardSwipeRefresh)
            ?.isRefreshing =
            false
    }

    /**
     * A pull-to-refresh turns the filter off and relabels the filter action. It shows the grid
     * again and calls loadRewards so the presenter reloads.
     */
    override fun onRefresh() {
        showRewards = false
        setupFilterAction()
        // Hides the no-content block and earn-coins prompt and shows the grid again before the
        // reload.
        showRewardGrid()
        presenter.loadRewards(true)
    }

    override fun displayError(errorCode: Int) {
        // Forwards the presenter's error code to the host activity unchanged.
        listener.displayError(errorCode)
    }

    fun scrollToTop() {
        // May be called before onCreateView has assigned the grid, so it checks first.
        if (::grid.isInitialized) {
            grid.smoothScrollToPosition(0)
        }
    }

    /**
     * Reloads through loadRewards(false) and redraws the current list. It does not show the
     * no-content block.
     */
    override fun reloadRewards() {
        presenter.loadRewards(false)
        // Redraws whatever list the adapter holds right now. New data reaches the grid only when
        // the presenter calls showRewards.
        adapter.notifyDataSetChanged()
    }

    /**
     * Resets the grid to its normal visible state and hides both the no-content block and the
     * earn-coins prompt.
     */
    private fun showRewardGrid() {
        requireView().findViewById<View>(ViewIds.brandNoContent).visibility = View.GONE
        requireView().findViewById<RecyclerView>(ViewIds.brandRewardGrid).visibility =
            View.VISIBLE
        requireView().findViewById<View>(ViewIds.brandNoContentExtraAction).visibility = View.GONE
    }

    /**
     * Shows the no-content block in place of the grid. true chooses the no-vouchers text (used by
     * the filter), and false chooses the error-state text (used by setEmptyVisible).
     */
    private fun applyNoContent(empty: Boolean) {
        requireView().findViewById<View>(ViewIds.brandNoContent).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(ViewIds.brandRewardGrid).visibility = View.GONE
        if (empty) {
            showNoVouchers()
        } else {
            showErrorState()
        }
    }

    /**
     * Used only for brand rewards. Its button opens the branding flow for the current brandId.
     */
    private fun showEarnCoinsPrompt() {
        requireView().findViewById<View>(ViewIds.brandNoContentExtraAction).visibility = View.VISIBLE
        val extraActionHeading =
            requireView().findViewById<View>(ViewIds.brandNoContentExtraAction)
                .findViewById<TextView>(R.id.brand_no_content_extra_heading)
        val extraActionButton =
            requireView().findViewById<View>(ViewIds.brandNoContentExtraAction)
                .findViewById<AppCompatButton>(R.id.layout_no_content_extra_action_button)

        extraActionHeading.text = getString(R.string.brand_view_brand_earn_coin_increase_rank)
        extraActionButton.text = getString(R.string.brand_view_add_new_photo)

        ViewUtils.setOnClickAction(extraActionButton) { listener.startBrandingActivity(brandId) }
    }

    /**
     * Fills the shared no-content block. Public mode offers a button that opens the brand list.
     * Brand mode puts the brand name into the heading and hides the button.
     */
    private fun showErrorState() {
        val noContentHeading =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<TextView>(R.id.layout_no_content_error_heading)
        val noContentMessage =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<TextView>(R.id.layout_no_content_error_message)
        val noContentBackground =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<ImageView>(R.id.layout_no_content_icon)
        val noContentCTA =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<AppCompatButton>(R.id.layout_no_content_button)

        if (publicReward) {
            noContentHeading.text = getString(R.string.brand_view_no_active_rewards)
            noContentMessage.text =
                getString(R.string.brand_view_rewards_more_coming_soon) + "\n" + getString(
                    R.string.brand_view_check_back_shortly
                )
            noContentCTA.text = getString(R.string.brand_item_view_brands)
            noContentBackground.setBackgroundResource(R.drawable.ic_reward)

            ViewUtils.setOnClickAction(noContentCTA) { listener.openBrands() }
        } else {
            // The string resource is treated as a format pattern with brandName as its argument.
            // An empty brandName leaves that spot blank.
            noContentHeading.text =
                String.format(
                    getString(R.string.brand_view_brand_is_working_on_new_rewards),
                    brandName
                )
            noContentMessage.text = getString(R.string.brand_view_check_back_shortly)
            noContentCTA.visibility = View.GONE
            noContentBackground.setBackgroundResource(R.drawable.ic__history)
        }
    }

    /**
     * Shown when the vouchers-only filter finds no matches. While it is shown, the adapter still
     * holds the list it had before filtering.
     */
    private fun showNoVouchers() {
        val noContentHeading =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<TextView>(R.id.layout_no_content_error_heading)
        val noContentMessage =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<TextView>(R.id.layout_no_content_error_message)
        val noContentBackground =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<ImageView>(R.id.layout_no_content_icon)
        val noContentCTA =
            requireView().findViewById<View>(ViewIds.brandNoContent)
                .findViewById<AppCompatButton>(R.id.layout_no_content_button)

        noContentHeading.text = getString(R.string.brand_view_no_vouchers_claimed)
        noContentMessage.text = getString(R.string.reward_participate_to_earn_voucher)
        noContentCTA.text = getString(R.string.default_view_campaigns)
        noContentBackground.setBackgroundResource(R.drawable.ic_voucher)

        // The button turns the filter off. If the adapter has nothing to show, the error state
        // replaces this text. Otherwise the grid comes back with the adapter's current list.
        ViewUtils.setOnClickAction(noContentCTA) {
            showRewards = false
            setupFilterAction()
            if (adapter.rewards.isEmpty()) {
                showErrorState()
            } else {
                requireView().findViewById<View>(
                    ViewIds.brandNoContent
                )?.visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(
                    ViewIds.brandRewardGrid
                )?.visibility = View.VISIBLE
                // Re-sets the same list, which also overwrites allRewards with it and redraws the
                // grid.
                showRewards(adapter.rewards)
            }
        }
    }

    /**
     * Replaces the first speed-dial action, keeping id, icon and colours. The label reads
     * reward_view_rewards while the filter is on and reward_view_vouchers while it is off.
     */
    private fun setupFilterAction() {
        speedDial.replaceActionItem(
            SpeedDialActionItem
                .Builder(
                    R.id.fab_filter,
                    R.drawable.douglas_075_compass2
                )
                .setFabBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.green,
                        null
                    )
                )
                .setFabImageTintColor(ResourcesCompat.getColor(resources, R.color.completeWhite, null))
                .setLabelBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.dark_grey,
                        null
                    )
                )
                .setLabelColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.completeWhite,
                        null
                    )
                )
                .setLabel(if (showRewards) R.string.reward_view_rewards else R.string.reward_view_vouchers)
                .setLabelClickable(false)
                .create(),
            0
        )
    }

    /**
     * allRewards keeps the full list. Filtering replaces the adapter's list, and turning the filter
     * off shows the full list again.
     */
    private fun setRewardFilter(showFiltered: Boolean) {
        // Turning the filter off with an empty adapter list calls onRefresh, which reloads from
        // the presenter and also resets the filter flag and label.
        if (!showFiltered) {
            if (adapter.rewards.isEmpty()) {
                onRefresh()
            } else {
                showRewards = false
            }

            // Restores the grid in case the no-vouchers block replaced it.
            showRewardGrid()

            // Show rewards
            showRewards(allRewards)
        } else {
            // Show rewards or reward fall back
            val filtered: MutableList<Reward> = ArrayList()
            // Keeps a reward if its state is 5 or if it has a reward code. For example, from three
            // rewards (one in state 5, one with a code, one with neither) two stay.
            for (reward in allRewards) {
                if (reward.state == 5 || reward.rewardCode != null) {
                    filtered.add(reward)
                }
            }

            if (filtered.isEmpty()) {
                // With no matches the adapter keeps its old list, and only the no-vouchers block
                // is shown over it.
                applyNoContent(true)
            } else {
                // allRewards is left unchanged, so turning the filter off can restore the full
                // list.
                adapter.rewards = filtered
            }
        }
    }

    /**
     * All five handlers share one pattern: ignore the tap while pull-to-refresh is active,
     * register a click only when the reward was not yet viewed, then forward to the host with
     * containerId.
     */
    private fun createItemListener() {
        itemListener = object : RewardItemListener {
            override fun onClaimReward(
                rewardId: Long,
                brandId: Long,
                isPublic: Boolean,
                viewedReward: Boolean
            ) {
                // Stops taps on cards that may be replaced by the reload that is in progress.
                if (!isRefreshing()) {
                    if (!viewedReward) {
                        // viewedReward comes from the Reward object, so a repeat tap on an already
                        // viewed reward is not registered again.
                        presenter.registerRewardClick(rewardId)
                    }
                    listener.claimReward(rewardId, brandId, isPublic, containerId)
                }
            }

            override fun onClaimRewardById(
                rewardId: Long,
                isPublic: Boolean,
                viewedReward: Boolean
            ) {
                if (!isRefreshing()) {
                    if (!viewedReward) {
                        presenter.registerRewardClick(rewardId)
                    }
                    // The non-null Long rewardId is passed to a parameter that accepts null.
                    listener.claimRewardById(rewardId, isPublic, containerId)
                }
            }

            override fun onUseReward(
                rewardId: Long,
                brandId: Long,
                isPublic: Boolean,
                viewedReward: Boolean
            ) {
                if (!isRefreshing()) {
                    if (!viewedReward) {
                        presenter.registerRewardClick(rewardId)
                    }
                    listener.useReward(rewardId, brandId, isPublic, containerId)
                }
            }

            override fun onOpenReward(
                rewardId: Long,
                brandId: Long,
                isPublic: Boolean,
                viewedReward: Boolean
            ) {
                if (!isRefreshing()) {
                    if (!viewedReward) {
                        presenter.registerRewardClick(rewardId)
                    }
                    // Reached only for locked type-0 rewards, as wired in bindRewardCard.
                    listener.openReward(rewardId, brandId, isPublic, containerId)
                }
            }

            override fun onUseRewardById(
                rewardId: Long,
                isPublic: Boolean,
                viewedReward: Boolean
            ) {
                if (!isRefreshing()) {
                    if (!viewedReward) {
                        presenter.registerRewardClick(rewardId)
                    }
                    // Reached only from type-2 survey cards.
                    listener.useRewardById(rewardId, isPublic, containerId)
                }
            }
        }
    }

    /********************************
     * POSTING INDICATION
     */
    fun bindPostingIndication(postingIndication: SocialPostTracker) {
        if (!isAdded) {
            // Fragment is not yet attached, so the context can't be obtained
            return
        }
        // Stored so onDestroyView can detach this fragment from the tracker.
        this.postingIndication = postingIndication

        // Both session objects receive the tracker as their listener, when they exist, so their
        // results flow into it.
        if (SocialSessions.getSocialMedia() != null) {
            SocialSessions.getSocialMedia()!!.setListener(postingIndication)
        }
        if (SocialSessions.getPinterest() != null) {
            SocialSessions.getPinterest()!!.setBoardListener(postingIndication)
        }

        // A snapshot of the sharing state taken at bind time. Later changes arrive through
        // onProgress and onResult.
        var snapshot: SocialPostTracker.PostSnapshot =
            postingIndication.buildSnapshot()

        // posting media snapshot
        for ((i, postList) in snapshot.indicatorBits.withIndex()) {
            if (i == 0) {
                if (postList.toString() == "1") {
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardFacebookIndicator
                    ).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardFacebookIndicator
                    ).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green))
                } else {
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardFacebookIndicator
                    ).visibility =
                        View.GONE
                }
            } else if (i == 1) {
                if (postList.toString() == "1") {
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardInstagramIndicator
                    ).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardInstagramIndicator
                    ).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green))
                } else {
                    requireView().findViewById<TextView>(
                        ViewIds.fragmentRewardInstagramIndicator
                    ).visibility =
                        View.GONE
                }
            }
        }

        // failed media snapshot
        if (snapshot.failedNetworks.isNotEmpty()) {
            for (network in snapshot.failedNetworks) {
                when (network) {
                    "INDICATOR_FACEBOOK" -> {
                        requireView().findViewById<TextView>(
                            ViewIds.fragmentRewardFacebookIndicator
                        ).setTextColor(ContextCompat.getColor(requireActivity(), R.color.red))
                    }
                    "INDICATOR_INSTAGRAM" -> {
                        requireView().findViewById<TextView>(
                            ViewIds.fragmentRewardInstagramIndicator
                        ).setTextColor(ContextCompat.getColor(requireActivity(), R.color.red))
                    }
                }
            }
            showSharingFailureToast(snapshot.failedNetworks)
        }

        // Treats an empty snapshot as one finished network, so the division below never divides by
        // zero and the label reads 1/1.
        if (snapshot.networkCount == 0) {
            snapshot.networkCount = 1
            snapshot.completedCount = 1
        }

        // Integer division. For example, 3 networks give 16, so three updates add 48 rather than
        // 50.
        progressStep = 50 / snapshot.networkCount
        requireView().findViewById<TextView>(
            ViewIds.brandPostingNumber
        ).text =
            snapshot.completedCount.toString() + "/" + snapshot.networkCount
        requireView().findViewById<RelativeLayout>(
            ViewIds.rewardPostingIndicationLayout
        ).visibility =
            View.VISIBLE

        // Determine whether sharing is still in progress
        if (snapshot.finished) {

            // Unposts the photo only when every network in the snapshot failed.
            if (snapshot.networkCount == snapshot.failedNetworks.size) {
                // For example, 2 networks with 2 failures unposts the photo, while 2 networks with
                // 1 failure does not.
                presenter.unpostPhoto(postingIndication.postId)
            }

            // Animates from 0 to 100 over 5 s, then hides the whole indicator when the animation
            // ends.
            val pbAnimation = NumberProgressAnimation(
                requireView().findViewById(
                    ViewIds.brandPostingProgressBar
                ),
                0.0f, 100.0f
            )
            pbAnimation.duration = 5000
            pbAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    hidePostingIndication()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<NumberProgressBar>(
                ViewIds.brandPostingProgressBar
            ).startAnimation(
                pbAnimation
            )
            // Cleared right away, while the animation is still running.
            SocialSessions.clearSessions()
        } else {
            // From here on the tracker calls onProgress, onResult, onComplete and onRetry on this
            // fragment, until onDestroyView clears the listener.
            postingIndication.setListener(this)

            // Fills the first half over 3 s. Each later onProgress adds progressStep on top of the
            // bar's current value.
            val pbAnimation = NumberProgressAnimation(
                requireView().findViewById(
                    ViewIds.brandPostingProgressBar
                ),
                0.0f, 50.0f
            )
            pbAnimation.duration = 3000
            requireView().findViewById<NumberProgressBar>(
                ViewIds.brandPostingProgressBar
            ).startAnimation(
                pbAnimation
            )
        }
    }

    /**
     * Each update sets the "successCount/totalCount" label. It builds an animation over 2 s from
     * the bar's current value to that value plus progressStep, and starts it on the bar.
     */
    override fun onProgress(dataUpdate: SocialPostTracker.ProgressResult) {
        val color = if (dataUpdate.success) R.color.green else R.color.red
        val networkColor = requireActivity().resources.getColor(color)
        requireView().findViewById<TextView>(
            ViewIds.brandPostingNumber
        ).text =
            dataUpdate.successCount.toString() + "/" + dataUpdate.totalCount
        // Starts from whatever value the bar shows at this moment. For example, a bar at 50 with a
        // step of 25 animates from 50 to 75. An update that arrives mid-animation starts from the
        // partly filled value.
        val anim = NumberProgressAnimation(
            requireView().findViewById(
                ViewIds.brandPostingProgressBar
            ),
            requireView().findViewById<NumberProgressBar>(
                ViewIds.brandPostingProgressBar
            ).progress.toFloat(),
            requireView().findViewById<NumberProgressBar>(
                ViewIds.brandPostingProgressBar
            ).progress.toFloat() + progressStep
        )
        anim.duration = 2000
        requireView().findViewById<NumberProgressBar>(
            ViewIds.brandPostingProgressBar
        ).startAnimation(
            anim
        )
    }

    /**
     * Builds an animation over 3 s from the current value to 100 and starts it on the bar. When
     * the animation ends, the indicator is hidden and failed networks are listed in a toast.
     * Sessions are cleared immediately, not at the animation's end.
     */
    override fun onResult(dataFinish: SocialPostTracker.SuccessResult) {
        val color = if (dataFinish.success) R.color.green else R.color.red
        val networkColor = requireActivity().resources.getColor(color)
        requireView().findViewById<TextView>(
            ViewIds.brandPostingNumber
        ).text =
            dataFinish.successCount.toString() + "/" + dataFinish.totalCount
        // Always ends at 100, whatever the counts are. A 0/2 result still fills the bar.
        val anim = NumberProgressAnimation(
            requireView().findViewById(
                ViewIds.brandPostingProgressBar
            ),
            requireView().findViewById<NumberProgressBar>(
                ViewIds.brandPostingProgressBar
            ).progress.toFloat(), 100f
        )
        anim.duration = 3000
        anim.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    hidePostingIndication()

                    // The toast waits until the bar has finished and the indicator is hidden.
                    if (dataFinish.failedNetworks.isNotEmpty()) {
                        showSharingFailureToast(dataFinish.failedNetworks)
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {}
            }
        )
        requireView().findViewById<NumberProgressBar>(
            ViewIds.brandPostingProgressBar
        ).startAnimation(
            anim
        )

        SocialSessions.clearSessions()
    }

    /**
     * Unposts the photo for the id the tracker returns.
     */
    override fun onComplete(result: Long?) {
        presenter.unpostPhoto(result)
    }

    /**
     * Passes the id and message from the tracker straight to the presenter's updateSharedTo.
     */
    override fun onRetry(result: Long?, message: String?) {
        // Both values may be null, and they are forwarded without any check.
        presenter.updateSharedTo(result, message)
    }

    /**
     * Builds a multi-line message. For example, a list holding only INDICATOR_INSTAGRAM gives the
     * header, then "Instagram", then "Please try again later". Unknown entries add no line.
     */
    private fun showSharingFailureToast(failedNetworks: ArrayList<String>) {
        val builder = java.lang.StringBuilder("Failed sharing to following platforms:\n")
        for (indicator in failedNetworks) {
            when (indicator) {
                "INDICATOR_FACEBOOK" -> builder.append("Facebook\n")
                "INDICATOR_INSTAGRAM" -> builder.append("Instagram\n")
            }
        }

        builder.append("Please try again later")
        val duration = Toast.LENGTH_LONG
        val toast =
            Toast.makeText(activity, builder.toString(), duration)
        toast.show()
    }

    /**
     * Returns the posting area to its starting state: everything hidden, an empty count label and
     * the bar at 0, ready for the next bind.
     */
    fun hidePostingIndication() {
        requireView().findViewById<RelativeLayout>(
            ViewIds.rewardPostingIndicationLayout
        ).visibility =
            View.GONE
        requireView().findViewById<TextView>(
            ViewIds.fragmentRewardFacebookIndicator
        ).visibility =
            View.GONE
        requireView().findViewById<TextView>(
            ViewIds.fragmentRewardInstagramIndicator
        ).visibility =
            View.GONE
        requireView().findViewById<TextView>(ViewIds.brandPostingNumber).text = ""
        requireView().findViewById<NumberProgressBar>(
            ViewIds.brandPostingProgressBar
        ).progress =
            0
    }

    /********************************
     * ADAPTER
     */
    private class RewardAdapter(
        private val itemListener: RewardItemListener
    ) : RecyclerView.Adapter<RewardAdapter.RewardViewHolder>() {

        /**
         * Every assignment redraws the whole grid. Both the fragment and the filter assign whole
         * lists and never change them in place.
         */
        var rewards: List<Reward> = ArrayList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RewardViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view: View =
                inflater.inflate(R.layout.reward_card, parent, false)
            // Every card uses the same reward_card layout, since the adapter defines no view
            // types.
            return RewardViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: RewardViewHolder,
            position: Int
        ) {
            holder.bind(rewards[position], position)
        }

        override fun getItemCount(): Int {
            return rewards.size
        }

        /**
         * An inner class, so bind can reach bindRewardCard and the adapter's itemListener.
         */
        inner class RewardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(
                reward: Reward,
                position: Int
            ) {
                itemView.findViewById<TextView>(ViewIds.rewardCardBrandName)
                    .text = reward.brandName
                itemView.findViewById<AppCompatTextView>(ViewIds.rewardCardInfo)
                    .text = reward.name

                // The logo loads with no placeholder and no fade-in.
                Picasso.get()
                    .load(ImageUrls.resolve(reward.logoUrl))
                    .noFade()
                    .into(itemView.findViewById<ImageView>(ViewIds.rewardCardLogo))

                // The cover shows a grey placeholder while loading. On success the shimmer overlay
                // is stopped and hidden. On error the image view is shown and the shimmer is
                // stopped, but its visibility is not changed.
                Picasso.get().load(ImageUrls.resolve(reward.cover)).noFade()
                    .placeholder(
                        R.drawable.placeholder_lightgrey
                    )
                    .into(
                        itemView.findViewById<ImageView>(ViewIds.rewardCardImage),
                        object : Callback {
                            override fun onSuccess() {
                                itemView.findViewById<ImageView>(
                                    ViewIds.rewardCardImage
                                ).visibility = View.VISIBLE
                                itemView.findViewById<ShimmerFrameLayout>(
                                    ViewIds.rewardCardPlaceholderShimmerLayout
                                )
                                    .visibility = View.GONE
                                itemView.findViewById<ShimmerFrameLayout>(
                                    ViewIds.rewardCardPlaceholderShimmerLayout
                                )
                                    .stopShimmer()
                            }

                            override fun onError(e: Exception) {
                                itemView.findViewById<ImageView>(
                                    ViewIds.rewardCardImage
                                ).visibility = View.VISIBLE
                                itemView.findViewById<ShimmerFrameLayout>(
                                    ViewIds.rewardCardPlaceholderShimmerLayout
                                )
                                    .stopShimmer()
                            }
                        }
                    )
                // Runs right after the image loads are started, without waiting for them to
                // finish.
                bindRewardCard(itemView, reward)
            }
        }

        /********************************
         * BINDING STUFF
         */
        private fun bindRewardCard(
            itemView: View,
            reward: Reward
        ) {
            // Both branches set alpha and the time text, because a recycled holder may still carry
            // the previous card's values.
            if (reward.additionalData.timeLeft == "Finished") {
                itemView.findViewById<MaterialCardView>(ViewIds.rewardCardView).alpha =
                    0.5f
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardTimeLeft
                ).text =
                    itemView.context.getString(
                        R.string.reward_voucher_expired_date,
                        reward.expiresAt
                    )
            } else {
                itemView.findViewById<MaterialCardView>(ViewIds.rewardCardView).alpha =
                    1f
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardTimeLeft
                ).text =
                    itemView.context.getString(
                        R.string.reward_card_days_left,
                        reward.additionalData.timeLeft
                    )
            }

            // Type 0 is labelled as an instant reward. Its tap target depends on locked and
            // rewardCode, and its action label on the first matching case below.
            if (reward.type == 0) {
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setText(R.string.reward_card_instant_reward)
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.lightGreen
                    )
                )
                // && binds tighter than ||, so the action turns red either when there is no code
                // and no stock left, or when the time is "Finished". For example, a reward with a
                // code whose time is "Finished" is red.
                if (reward.rewardCode == null && reward.additionalData.rewardsLeft == 0 || reward.additionalData.timeLeft == "Finished") {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.red
                            )
                        )
                } else {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.lightGreen
                            )
                        )
                }

                // Tap routing: unlocked without a code calls onClaimRewardById, unlocked with a
                // code calls onClaimReward, and locked calls onOpenReward.
                if (!reward.locked) {
                    if (reward.rewardCode == null) {
                        itemView.findViewById<ImageView>(ViewIds.rewardCardImage)
                            .setOnClickListener {
                                itemListener.onClaimRewardById(
                                    reward.rewardId,
                                    reward.isPublic,
                                    reward.viewedReward
                                )
                            }
                    } else {
                        itemView.findViewById<ImageView>(ViewIds.rewardCardImage)
                            .setOnClickListener {
                                itemListener.onClaimReward(
                                    reward.rewardId, reward.brandId,
                                    reward.isPublic,
                                    reward.viewedReward
                                )
                            }
                    }
                } else {
                    itemView.findViewById<ImageView>(ViewIds.rewardCardImage)
                        .setOnClickListener {
                            itemListener.onOpenReward(
                                reward.rewardId, reward.brandId,
                                reward.isPublic,
                                reward.viewedReward
                            )
                        }
                }

                // The first matching case wins. From the third case on, the reward is locked with
                // no code, so a locked reward that is both out of stock and "Finished" shows the
                // no-stock label.
                if (reward.rewardCode != null) {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    ).setText(
                        R.string.reward_view_voucher
                    )
                } else if (reward.rewardCode == null && !reward.locked) {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    ).setText(
                        R.string.reward_card_claim
                    )
                } else if (reward.additionalData.rewardsLeft == 0) {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    ).setText(
                        R.string.no_code_single_reward_stock
                    )
                } else if (reward.additionalData.timeLeft == "Finished") {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    ).setText(
                        R.string.reward_card_expired
                    )
                } else {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    ).setText(
                        R.string.reward_card_get_started
                    )
                }
            } else if (reward.type == 1) {
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setText(
                    R.string.reward_card_limited_reward
                )
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.yellow
                    )
                )
                // A state 5 reward opens the claim flow. Every other state opens the use flow.
                val openLimitedRewardListener = View.OnClickListener {
                    if (reward.state == 5) {
                        itemListener.onClaimReward(
                            reward.rewardId, reward.brandId,
                            reward.isPublic,
                            reward.viewedReward
                        )
                    } else {
                        itemListener.onUseReward(
                            reward.rewardId, reward.brandId,
                            reward.isPublic,
                            reward.viewedReward
                        )
                    }
                }
                itemView.findViewById<ImageView>(ViewIds.rewardCardImage)
                    .setOnClickListener(
                        openLimitedRewardListener
                    )
                // A code wins over stock and state. Without a code and with zero rewards left, the
                // card shows no stock in red. Otherwise the text depends on the state.
                if (reward.rewardCode != null) {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setText(R.string.reward_view_voucher)
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.yellow
                            )
                        )
                } else if (reward.rewardCode == null && reward.additionalData.rewardsLeft == 0) {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setText(R.string.no_code_single_reward_stock)
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.red
                            )
                        )
                } else {
                    itemView.findViewById<TextView>(
                        ViewIds.rewardCardAction
                    )
                        .setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.yellow
                            )
                        )
                    // Only states 1 to 5 set a label. For any other state the action text is not
                    // set here, so a recycled holder keeps its earlier text.
                    when (reward.state) {
                        // A state 1 reward whose time is "Finished" turns red as expired.
                        // Otherwise it keeps the yellow set just above.
                        1 -> if (reward.additionalData.timeLeft == "Finished") {
                            itemView.findViewById<TextView>(
                                ViewIds.rewardCardAction
                            ).setText(
                                R.string.reward_card_expired
                            )
                            itemView.findViewById<TextView>(
                                ViewIds.rewardCardAction
                            )
                                .setTextColor(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.red
                                    )
                                )
                        } else {
                            itemView.findViewById<TextView>(
                                ViewIds.rewardCardAction
                            ).setText(
                                R.string.reward_card_get_started
                            )
                        }
                        2 -> itemView.findViewById<TextView>(
                            ViewIds.rewardCardAction
                        ).setText(
                            R.string.reward_card_limited_image_posted
                        )
                        3 -> itemView.findViewById<TextView>(
                            ViewIds.rewardCardAction
                        ).setText(
                            R.string.reward_card_limited_image_accepted
                        )
                        4 -> itemView.findViewById<TextView>(
                            ViewIds.rewardCardAction
                        ).setText(
                            R.string.reward_card_winners_being_selected
                        )
                        5 -> itemView.findViewById<TextView>(
                            ViewIds.rewardCardAction
                        ).setText(R.string.reward_card_claim)
                    }
                }
            } else if (reward.type == 2) {
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setText(
                    R.string.reward_card_survey_reward
                )
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardType
                ).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.lightBlue
                    )
                )
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardAction
                ).setText(
                    R.string.reward_card_claim
                )
                itemView.findViewById<TextView>(
                    ViewIds.rewardCardAction
                )
                    .setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.lightBlue
                        )
                    )
                itemView.findViewById<ImageView>(ViewIds.rewardCardImage)
                    .setOnClickListener {
                        itemListener.onUseRewardById(
                            reward.rewardId, reward.isPublic,
                            reward.viewedReward
                        )
                    }
            }
        }
    }

    /**
     * Implemented inside the fragment by createItemListener. The adapter passes viewedReward
     * through so the fragment can decide whether to register a click.
     */
    interface RewardItemListener {
        fun onClaimReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            viewedReward: Boolean
        )

        fun onClaimRewardById(
            rewardId: Long,
            isPublic: Boolean,
            viewedReward: Boolean
        )

        fun onUseReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            viewedReward: Boolean
        )

        fun onOpenReward(
            rewardId: Long,
            brandId: Long,
            isPublic: Boolean,
            viewedReward: Boolean
        )

        fun onUseRewardById(
            rewardId: Long,
            isPublic: Boolean,
            viewedReward: Boolean
        )
    }
}
