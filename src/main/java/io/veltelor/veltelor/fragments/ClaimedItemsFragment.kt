/*
 * Shows the user's claimed items in a two-column grid with paging, pull-to-refresh and an
 * empty-state layout, and passes card taps on to the hosting activity. onAttach requires the host
 * to implement OnInteractionListener. onCreate builds a DataProcessor, a ClaimedItemsPresenter
 * that gets this fragment as its view, and the private adapter, whose ItemListener sends load-more
 * requests to the presenter and card taps to the host. onViewCreated asks the presenter for offset
 * 0 with replace set to true. The contract's view methods showClaimedItems and setRefreshing then
 * update the adapter, the paging flag, the empty layout and the refresh spinner, while the adapter
 * itself asks for the next page when it binds a card near the end of the list.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.ClaimedItemListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils
import io.veltelor.veltelor.poko.ClaimedItem
import io.veltelor.veltelor.presenter.ClaimedItemsPresenter
import io.veltelor.veltelor.util.DateUtils

class ClaimedItemsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
    ClaimedItemListContract.View {

    /**
     * Nullable because it is set in onCreateView and cleared in onDestroyView, so every use goes
     * through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Set in onAttach. Being lateinit, any call before onAttach throws.
     */
    private lateinit var listener: OnInteractionListener

    /**
     * The host activity must implement this interface, or onAttach throws.
     */
    interface OnInteractionListener {
        fun navigateToItem(itemId: Long, storeItem: Boolean, containerId: Int, enterAnim: Int, exitAnim: Int, popEnterAnim: Int, popExitAnim: Int)
        fun claimReward(id: Long, campaignId: Long, claimed: Boolean, containerId: Int)
        fun onNoItemsAction()
    }

    private lateinit var presenter: ClaimedItemsPresenter
    private lateinit var dataProcessor: DataProcessor
    private lateinit var adapter: ClaimedItemsAdapter

    /**
     * Callbacks from the adapter to the fragment. The only implementation is the anonymous object
     * built in onCreate.
     */
    interface ItemListener {
        fun onLoadMore(offset: Int)
        fun onOpenItem(itemId: Long)
        fun onOpenCampaign(itemId: Long, brandId: Long)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context is rejected at once, so a later listener call can rely on the field
        // being set.
        if (context is OnInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() +
                    " must implement OnInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if the fragment is not attached. onCreate runs after onAttach, so the
        // activity is normally present here.
        dataProcessor = DataProcessor(activity!!)
        presenter = ClaimedItemsPresenter(this, dataProcessor)
        // The adapter is created once per fragment, not per view, so its items survive the view
        // being destroyed. It is attached to the grid again in onViewCreated.
        adapter = ClaimedItemsAdapter(object : ItemListener {
            override fun onLoadMore(offset: Int) {
                presenter.loadClaimedItems(offset, false)
            }

            override fun onOpenItem(itemId: Long) {
                // Opens the item with storeItem set to false in the fullscreen frame, sliding up
                // on enter and pop-enter and down on exit and pop-exit.
                listener.navigateToItem(itemId, false, R.id.main_frame_fullscreen,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down)
            }

            override fun onOpenCampaign(itemId: Long, brandId: Long) {
                // itemId and brandId are passed as claimReward's id and campaignId, with claimed
                // set to true.
                listener.claimReward(itemId, brandId, true, R.id.main_frame_fullscreen)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_claimed_items, container, false)
        // Kept in a field so onViewCreated, onDestroyView and scrollToTop can reach the grid
        // without looking it up again.
        recyclerView = v.findViewById(R.id.fragment_claimed_items_grid)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The load starts before the layout manager and adapter are set. Results go to the adapter
        // object, which already exists from onCreate.
        presenter.loadClaimedItems(0, true)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener(this)
        // Two columns per row.
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView?.adapter = adapter
    }

    override fun onDestroyView() {
        // Detaching the adapter before the field is nulled lets the RecyclerView let go of it. The
        // adapter itself stays in its field for the next view.
        recyclerView?.adapter = null
        recyclerView = null
        super.onDestroyView()
    }

    private class ClaimedItemsAdapter(
        private val itemListener: ItemListener
    ) : RecyclerView.Adapter<ClaimedItemsAdapter.ClaimedItemViewHolder>() {

        /**
         * items holds every card shown. hasMore says whether another page may exist.
         * requestedOffset is the last offset asked for, and -1 means none has been asked for since
         * the last replace.
         */
        private var items: MutableList<ClaimedItem> = ArrayList()
        private var hasMore = true
        private var requestedOffset = -1

        /**
         * Unlike replaceItems, this keeps requestedOffset, so an offset already requested is not
         * requested again.
         */
        fun appendItems(newItems: List<ClaimedItem>) {
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * Resetting requestedOffset lets a fresh list ask for its offsets again. After a refresh
         * that returns 20 items, binding position 15 can request offset 20 once more.
         */
        fun replaceItems(newItems: List<ClaimedItem>) {
            requestedOffset = -1
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * Only stores the flag and does not notify the view. It is read the next time a card is
         * bound.
         */
        fun setHasMore(hasMore: Boolean) {
            this.hasMore = hasMore
        }

        inner class ClaimedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Runs for every bind, including recycled holders, so each branch sets every view it
             * uses and does not rely on the holder's earlier state.
             */
            fun bind(item: ClaimedItem, position: Int) {
                val context = itemView.context

                // Request the next page shortly before the end of the list is reached
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    // The offset is the number of items already held. With 20 items, binding
                    // position 15 requests offset 20. The match is exact, so a list of fewer than
                    // 5 items never triggers a load from here. Each offset is requested once
                    // until the items are replaced.
                    requestedOffset = itemCount
                    itemListener.onLoadMore(itemCount)
                }

                itemView.apply {

                    findViewById<AppCompatTextView>(ViewIds.claimedItemCardInfo).apply {
                        text = item.itemName
                    }

                    findViewById<TextView>(ViewIds.claimedItemCardBrandName).apply {
                        text = item.brandName
                    }

                    // The logo is loaded with no placeholder, so a recycled holder shows its old
                    // logo until the new one arrives.
                    Picasso
                        .get()
                        .load(ImageUrls.resolve(item.logoUrl))
                        .noFade()
                        .into(findViewById<ImageView>(ViewIds.claimedItemCardLogo))

                    // Reset to full opacity because a holder may be reused from an expired item
                    // that was dimmed to 0.5.
                    findViewById<MaterialCardView>(ViewIds.claimedItemCardView).alpha = 1f

                    // Type 0 takes the first branch, which shows reward type, action text and
                    // expiry date and opens the campaign on tap. Any other type takes the else
                    // branch, which shows receipt text and opens the item.
                    if (item.type == 0) {
                        val actionTextResId = if (item.expired) R.string.reward_voucher_expired else R.string.reward_view_voucher
                        val expirationTextResId = if (item.expired) R.string.reward_voucher_expired_date else R.string.reward_voucher_valid_to
                        // rewardType 0 gives the instant label in green, and any other value gives
                        // the limited label in yellow. The same colour is used again for the
                        // action text when the item has not expired.
                        val rewardTypeTextResId = if (item.rewardType == 0) R.string.reward_type_instant else R.string.reward_type_limited
                        val rewardTypeColorResId = if (item.rewardType == 0) R.color.green else R.color.yellow

                        findViewById<AppCompatTextView>(ViewIds.claimedItemCardType).apply {
                            setText(rewardTypeTextResId)
                            setTextColor(ContextCompat.getColor(context, rewardTypeColorResId))
                            visibility = View.VISIBLE
                        }

                        findViewById<TextView>(ViewIds.claimedItemCardAction).apply {
                            setText(actionTextResId)
                            visibility = View.VISIBLE
                        }

                        findViewById<AppCompatTextView>(ViewIds.claimedItemCardTimeLeft).apply {
                            // The chosen string is used as a format pattern, with the short form
                            // of expiresAt as its argument.
                            text = String.format(context.getString(expirationTextResId), DateUtils.formatShortDate(item.expiresAt))
                            visibility = View.VISIBLE
                        }

                        // Expired cards are dimmed to half opacity and get red action text.
                        // Otherwise the action text takes the reward-type colour.
                        if (item.expired) {
                            findViewById<MaterialCardView>(ViewIds.claimedItemCardView).apply {
                                alpha = 0.5f
                            }

                            findViewById<TextView>(ViewIds.claimedItemCardAction).apply {
                                setTextColor(ContextCompat.getColor(context, R.color.red))
                            }
                        } else {
                            findViewById<TextView>(ViewIds.claimedItemCardAction).apply {
                                setTextColor(ContextCompat.getColor(context, rewardTypeColorResId))
                            }
                        }

                        findViewById<RelativeLayout>(ViewIds.claimedItemCardTextview).apply {
                            visibility = View.VISIBLE
                        }

                        // Hidden in both branches, so no card in this list ever shows the locked
                        // layout.
                        findViewById<RelativeLayout>(ViewIds.claimedItemCardLockedLayout).apply {
                            visibility = View.GONE
                        }

                        findViewById<MaterialCardView>(ViewIds.claimedItemCardView).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                itemListener.onOpenCampaign(item.id, item.brandId)
                            }
                        })

                        // images may be null or empty, and firstOrNull then passes null to
                        // ImageUrls.resolve.
                        Picasso
                            .get()
                            .load(ImageUrls.resolve(item.images?.firstOrNull()))
                            .noFade()
                            .placeholder(R.drawable.placeholder_lightgrey)
                            .into(findViewById<ImageView>(ViewIds.claimedItemCardImage), object : Callback {
                                // On success the image is shown and the shimmer is stopped and
                                // hidden. On error only the shimmer is stopped and hidden, and the
                                // image's visibility is left as it was.
                                override fun onSuccess() {
                                    findViewById<ImageView>(ViewIds.claimedItemCardImage).visibility = View.VISIBLE
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).stopShimmer()
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).visibility = View.GONE
                                }

                                override fun onError(e: Exception) {
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).stopShimmer()
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).visibility = View.GONE
                                }
                            })

                    } else {
                        // Non-voucher cards use purple for both the action and the type text.
                        findViewById<TextView>(ViewIds.claimedItemCardAction).apply {
                            setText(R.string.store_item_card_receipt)
                            setTextColor(ContextCompat.getColor(context, R.color.purple))
                            visibility = View.VISIBLE
                        }

                        findViewById<AppCompatTextView>(ViewIds.claimedItemCardType).apply {
                            setText(R.string.store_item_card_type)
                            setTextColor(ContextCompat.getColor(context, R.color.purple))
                            visibility = View.VISIBLE
                        }

                        findViewById<RelativeLayout>(ViewIds.claimedItemCardTextview).apply {
                            visibility = View.VISIBLE
                        }

                        findViewById<RelativeLayout>(ViewIds.claimedItemCardLockedLayout).apply {
                            visibility = View.GONE
                        }

                        // Hidden here because only type 0 shows an expiry date. Without this, a
                        // holder recycled from a voucher would keep the old date.
                        findViewById<AppCompatTextView>(ViewIds.claimedItemCardTimeLeft).apply {
                            visibility = View.GONE
                        }

                        findViewById<MaterialCardView>(ViewIds.claimedItemCardView).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                itemListener.onOpenItem(item.id)
                            }
                        })

                        // Same image loading as the voucher branch: the first image or null, with
                        // a placeholder and the shimmer removed when loading finishes.
                        Picasso
                            .get()
                            .load(ImageUrls.resolve(item.images?.firstOrNull()))
                            .noFade()
                            .placeholder(R.drawable.placeholder_lightgrey)
                            .into(findViewById<ImageView>(ViewIds.claimedItemCardImage), object : Callback {
                                override fun onSuccess() {
                                    findViewById<ImageView>(ViewIds.claimedItemCardImage).visibility = View.VISIBLE
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).stopShimmer()
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).visibility = View.GONE
                                }

                                override fun onError(e: Exception) {
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).stopShimmer()
                                    findViewById<ShimmerFrameLayout>(ViewIds.claimedItemCardShimmer).visibility = View.GONE
                                }
                            })

                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClaimedItemsAdapter.ClaimedItemViewHolder {
            // attachToRoot is false because the RecyclerView adds the view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.claimed_item_card, parent, false)
            return ClaimedItemViewHolder(view)
        }

        override fun getItemCount() = items.count()

        /**
         * The position is passed on so bind can run its load-more check against itemCount.
         */
        override fun onBindViewHolder(holder: ClaimedItemViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item, position)
        }
    }

    /**
     * A page of 10, 20 or 30 items keeps paging open. A page of 7 or 0 items closes it. hasMore is
     * only set back to true in onRefresh.
     */
    override fun showClaimedItems(items: List<ClaimedItem>, replace: Boolean) {
        if (items.isEmpty() || items.count() % 10 != 0) {
            // All items have been loaded, end the pager
            adapter.setHasMore(false)
        }

        // This runs before the adapter is updated, so when appending it adds the new items to
        // those already shown. The empty layout appears only when the resulting list is empty.
        updateEmptyState(items.count() + (if (replace) 0 else adapter.itemCount) == 0)

        // replace is true for the first load and for refreshes, which both use offset 0. It is
        // false for load-more pages.
        if (replace) {
            adapter.replaceItems(items)
        } else {
            adapter.appendItems(items)
        }
    }

    /**
     * Passing false only hides the no-content layout and leaves its texts as they were.
     */
    fun updateEmptyState(show: Boolean) {
        if (show) {
            showEmptyState()
        } else {
            view?.findViewById<View>(ViewIds.noContentLayout)?.visibility = View.GONE
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        // The safe call makes this do nothing when the fragment has no view, for example after
        // onDestroyView.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = refreshing
    }

    override fun onRefresh() {
        // Paging is reopened before reloading, because a short page may have closed it.
        // replaceItems then clears requestedOffset.
        adapter.setHasMore(true)
        presenter.loadClaimedItems(0, true)
    }

    fun scrollToTop() {
        // Does nothing when the view has been destroyed.
        recyclerView?.smoothScrollToPosition(0)
    }

    /**
     * Makes the no-content layout visible and fills its heading, message, button label and icon
     * with the no-vouchers texts. Each lookup is null-safe, so missing views are skipped.
     */
    private fun showEmptyState() {
        view?.findViewById<View>(ViewIds.noContentLayout)?.visibility = View.VISIBLE

        val heading = view?.findViewById<View>(ViewIds.noContentLayout)
            ?.findViewById<TextView>(R.id.layout_no_content_error_heading)

        val message = view?.findViewById<View>(ViewIds.noContentLayout)
            ?.findViewById<TextView>(R.id.layout_no_content_error_message)

        val icon = view?.findViewById<View>(ViewIds.noContentLayout)
            ?.findViewById<ImageView>(R.id.layout_no_content_icon)

        val button = view?.findViewById<View>(ViewIds.noContentLayout)
            ?.findViewById<AppCompatButton>(R.id.layout_no_content_button)

        heading?.text = getString(R.string.brand_view_no_vouchers_claimed)

        message?.text = getString(R.string.reward_participate_to_earn_voucher)

        button?.text = getString(R.string.default_view_campaigns)

        icon?.setBackgroundResource(R.drawable.ic_voucher)

        // The button, when present, calls the host's onNoItemsAction through
        // ViewUtils.setOnClickAction.
        button?.let {
            ViewUtils.setOnClickAction(it) {
                listener.onNoItemsAction()
            }
        }
    }
}
