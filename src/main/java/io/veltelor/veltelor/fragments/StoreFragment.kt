/*
 * Shows a two-column grid of store items for one brand, with pull-to-refresh, incremental loading
 * and an empty state. The fragment builds a presenter from the brandId argument and passes the
 * presenter's callbacks (showItems, setEmptyVisible, setLoading, setRefreshing, displayError) on
 * to the grid adapter and views. The nested adapter binds each card and, when the card five from
 * the end is bound, asks for more through StoreItemListener, which the fragment turns into
 * presenter calls. Card taps take the same route and end in the host's OnInteractionListener,
 * which the host must implement or attaching throws. Paging state lives in the adapter as hasMore
 * and requestedOffset, and only showItems and onRefresh change hasMore.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.StoreItemListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.StoreItem
import io.veltelor.veltelor.presenter.StoreListPresenter
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.util.NumberFormatUtil

class StoreFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, StoreItemListContract.View {

    companion object {}

    /**
     * Read from the "brandId" argument in onCreate. getLong gives 0 when the key is missing, and
     * the whole expression is null when the fragment has no arguments. The value goes both to the
     * presenter and to the branding action of the empty state.
     */
    private var brandId: Long? = 0
    private lateinit var mPresenter: StoreItemListContract.Presenter
    private lateinit var mAdapter: StoreItemAdapter
    private lateinit var mListener: OnInteractionListener
    private lateinit var mStoreItemListener: StoreItemListener
    private lateinit var mProgressBar: LinearLayout

    /**
     * Every navigation and error display goes through mListener, so attaching to a host that is
     * not an OnInteractionListener fails at once instead of later on the first tap.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnInteractionListener")
        }
    }

    /**
     * The order matters: mStoreItemListener must exist before the adapter is built, and the
     * listener's methods use mPresenter, so the presenter is created first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        brandId = arguments?.getLong("brandId")
        mPresenter = StoreListPresenter(this, DataProcessor(activity), brandId)
        createStoreItemListener()
        mAdapter = StoreItemAdapter(mStoreItemListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with no parent, so its layout params are not resolved against a container.
        // setLoading only toggles its visibility.
        mProgressBar = inflater.inflate(R.layout.footer_progress_bar, null) as LinearLayout
        return inflater.inflate(
            R.layout.fragment_store,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<RecyclerView>(ViewIds.fragmentStoreGrid).isNestedScrollingEnabled = true
        }
        mProgressBar.visibility = View.GONE
        // Two columns, so positions 0 and 1 form the first row, 2 and 3 the second, and so on.
        requireView().findViewById<RecyclerView>(ViewIds.fragmentStoreGrid).layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(ViewIds.fragmentStoreGrid).isNestedScrollingEnabled = true
        requireView().findViewById<RecyclerView>(ViewIds.fragmentStoreGrid).adapter = mAdapter
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener(this)
        // The first load starts as soon as the view exists. Offset 0 with refreshing true asks for
        // the list from the start.
        mPresenter.loadItems(0, true)
    }

    /**
     * Builds the bridge the adapter uses to reach the fragment. The adapter holds only this
     * interface, never the fragment itself.
     */
    private fun createStoreItemListener() {
        mStoreItemListener = object : StoreItemListener {
            override fun openProduct(productId: Long, viewedProduct: Boolean) {
                // The view is registered only for products not yet marked as viewed. Navigation
                // happens either way.
                if (!viewedProduct) {
                    mPresenter.registerItemView(productId)
                }
                mListener.onProductSelected(productId)
            }

            override fun openReceipt(orderId: Long) {
                // The call passes false for addToBackStack, along with the store item container
                // and the four slide animations in enter, exit, pop-enter, pop-exit order.
                mListener.navigateToItem(orderId, false, R.id.fragment_brand_store_item_container,
                    R.anim.slide_from_right, R.anim.slide_to_left,
                    R.anim.slide_from_left, R.anim.slide_to_right)
            }

            override fun loadPage(page: Int, refreshing: Boolean) {
                // The page argument comes from the adapter as the current item count, so it
                // reaches the presenter as an offset.
                mPresenter.loadItems(page, refreshing)
            }

            override fun showOutOfStock() {
                // context!! throws if the fragment is detached, so this must only run while
                // attached, which holds for taps on visible cards.
                MaterialDialog.Builder(context!!)
                    .title(R.string.store_item_OOS_title)
                    .titleColor(ContextCompat.getColor(context!!, R.color.red))
                    .titleGravity(GravityEnum.CENTER)
                    .content(R.string.store_item_OOS_message)
                    .contentGravity(GravityEnum.CENTER)
                    .contentLineSpacing(1f)
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                    .positiveText("Ok")
                    .show()
            }
        }
    }

    /**
     * The isAdded guard lets the presenter call this after the fragment has left its activity
     * without touching getString or requireView.
     */
    override fun setEmptyVisible(visible: Boolean) {
        if (isAdded) {
            if (visible) {
                // In the empty state the grid is hidden and both the error panel and the extra
                // action panel are shown. The else branch undoes exactly these three visibilities.
                view?.findViewById<RecyclerView>(ViewIds.fragmentStoreGrid)?.visibility = View.GONE
                showNoContentError()
                showNoContentExtraAction()
            } else {
                view?.findViewById<View>(ViewIds.noContentErrorLayout)?.visibility = View.GONE
                view?.findViewById<View>(ViewIds.noContentExtraLayout)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(ViewIds.fragmentStoreGrid)?.visibility = View.VISIBLE
            }
        }
    }

    override fun displayError(message: Int) {
        mListener.displayError(message)
    }

    /**
     * The adapter's setItems is used when append is true and appendItems when append is false, so
     * append=true replaces the list and append=false adds to it. Paging assumes pages of 10: a
     * page of 7 turns hasMore off, while a page of 10 or 20 keeps it. A full page with
     * append=false leaves hasMore unchanged.
     */
    override fun showItems(items: MutableList<StoreItem>, append: Boolean) {
        // A short or empty page means there is nothing more to load
        if (items.isEmpty() || items.size % 10 != 0) {
            mAdapter.setHasMore(false)
        } else if (append) {
            // A full first page replaces the list, so paging starts again (after a reload too)
            mAdapter.setHasMore(true)
        }
        if (append) {
            mAdapter.setItems(items)
        } else {
            mAdapter.appendItems(items)
        }
    }

    /**
     * Only the visibility of the footer view changes here. The presenter decides when loading
     * starts and ends.
     */
    override fun setLoading(show: Boolean) {
        if (show) {
            mProgressBar.visibility = View.VISIBLE
        } else {
            mProgressBar.visibility = View.GONE
        }
    }

    override fun setRefreshing(show: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh)?.isRefreshing = show
    }

    /**
     * Requests a fresh first page and redraws the current items right away. The replacement list
     * arrives later through showItems.
     */
    override fun reloadItems() {
        mPresenter.loadItems(0, true)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * hasMore is reset before the reload so that a list which ran out of pages earlier can page
     * again after a pull-to-refresh.
     */
    override fun onRefresh() {
        if (isAdded) {
            mAdapter.setHasMore(true)
            mPresenter.loadItems(0, true)
        }
    }

    /**
     * Uses requireView, so it throws if the view is gone. It is only reached from setEmptyVisible
     * after the isAdded check.
     */
    private fun showNoContentExtraAction() {
        val extraActionLayout = requireView().findViewById<View>(ViewIds.noContentExtraLayout)
        extraActionLayout.visibility = View.VISIBLE
        val heading = extraActionLayout.findViewById<TextView>(R.id.brand_no_content_extra_heading)
        val actionButton = extraActionLayout.findViewById<AppCompatButton>(R.id.layout_no_content_extra_action_button)
        heading.text = getString(R.string.brand_view_brand_earn_coin_increase_rank)
        actionButton.text = getString(R.string.brand_view_add_new_photo)
        actionButton.setOnClickAction {
            // Only brandId and a null receipt item are passed, so the message parameter keeps its
            // default value.
            mListener.startBrandingActivity(brandId, null)
        }
    }

    /**
     * Fills the shared no-content layout with store-specific text and icon. Its own button is
     * hidden because the extra action panel supplies the action.
     */
    private fun showNoContentError() {
        val errorLayout = view?.findViewById<View>(ViewIds.noContentErrorLayout)
        errorLayout?.visibility = View.VISIBLE
        val heading = errorLayout?.findViewById<TextView>(R.id.layout_no_content_error_heading)
        val message = errorLayout?.findViewById<TextView>(R.id.layout_no_content_error_message)
        val icon = errorLayout?.findViewById<ImageView>(R.id.layout_no_content_icon)
        val actionButton = errorLayout?.findViewById<AppCompatButton>(R.id.layout_no_content_button)
        actionButton?.visibility = View.GONE
        heading?.text = getString(R.string.store_no_items)
        // Two string resources joined with a newline, so the message shows on two lines.
        message?.text = getString(R.string.store_more_listing_will_be_coming_soon) + "\n" + getString(R.string.store_check_back)
        icon?.setBackgroundResource(R.drawable.ic_store)
    }

    /**
     * Holds the item list and the paging flags. Each bind may trigger the next page, so the list
     * and its count must only change through setItems and appendItems.
     */
    private class StoreItemAdapter(private val mListener: StoreItemListener) :
        RecyclerView.Adapter<StoreItemAdapter.StoreItemViewHolder>() {
        private var items: MutableList<StoreItem>
        /**
         * Cleared when a short or empty page arrives. While false, no further page is requested
         * from bind.
         */
        private var hasMore = true
        /**
         * The item count for which a next page was last requested. -1 matches no count, so the
         * first request is never blocked.
         */
        private var requestedOffset = -1

        init {
            items = mutableListOf()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreItemViewHolder {
            return StoreItemViewHolder(
                LayoutInflater
                    .from(parent.context).inflate(R.layout.store_item_card, parent, false)
            )
        }

        override fun onBindViewHolder(holder: StoreItemViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Adds to whatever list setItems last stored, which is the caller's own list object, then
         * redraws everything.
         */
        fun appendItems(items: List<StoreItem>) {
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        fun setHasMore(hasMore: Boolean) {
            this.hasMore = hasMore
        }

        fun setItems(items: MutableList<StoreItem>) {
            // Reset so that after the list is replaced the same offset can be requested again. For
            // example, after a refresh back to 10 items, binding position 5 may ask for offset 10
            // even if 10 was requested before.
            requestedOffset = -1
            // Keeps the caller's list reference rather than a copy, so later appendItems calls
            // change that same list.
            this.items = items
            notifyDataSetChanged()
        }


        inner class StoreItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Each bind sets every view it touches, including listeners and visibilities, because
             * recycled holders keep whatever the previous item left on them.
             */
            fun bind(reward: StoreItem, position: Int) {
                val item = items[position]

                // Request the next page when the list is close to its end
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    // Worked example: with 20 items, binding position 15 calls loadPage(20,
                    // false). The value passed is the current item count, used as an offset, not a
                    // page index. The hasMore check keeps the load from repeating after a short
                    // page, and requestedOffset keeps one offset from being requested twice.
                    requestedOffset = itemCount
                    mListener.loadPage(itemCount, false)
                }

                itemView.findViewById<AppCompatTextView>(ViewIds.storeItemCardBrandName).apply {
                    text = item.brandName
                }
                Picasso.get().load(ImageUrls.resolve(item.logoUrl)).noFade()
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(itemView.findViewById<ImageView>(ViewIds.storeItemCardLogo))
                itemView.findViewById<AppCompatTextView>(ViewIds.storeItemCardTitle).apply {
                    text = item.name
                    this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }
                itemView.findViewById<AppCompatTextView>(ViewIds.storeItemCardDiscount).apply {
                    // An exact match on this one discount string is shown with the localized free
                    // label. Any other discount text is shown as it comes.
                    if (item.discount == "Free with Points") {
                        text = itemView.context.getText(R.string.store_item_card_free)
                    } else {
                        text = item.discount
                    }
                }
                itemView.findViewById<TextView>(ViewIds.storeItemCardOldPrice).apply {
                    // Assignment replaces every paint flag with strike-through alone rather than
                    // adding it to the existing flags.
                    paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    text = String.format(
                        itemView.context.getString(R.string.store_item_card_price),
                        NumberFormatUtil.formatNumber(item.originalPrice)
                    )
                }
                itemView.findViewById<LinearLayout>(ViewIds.storeItemCardPriceLayout).apply {
                    visibility = View.VISIBLE
                }
                itemView.findViewById<TextView>(ViewIds.storeItemCardNewPrice).apply {
                    // Items paid with "points" show pointsRequired in the points format. Every
                    // other payment method shows discountedPrice in the price format.
                    if (item.paymentMethod == "points")
                        text = String.format(
                            itemView.context.getString(R.string.store_item_card_points),
                            NumberFormatUtil.formatNumber(item.pointsRequired)
                        )
                    else
                        text = String.format(
                            itemView.context.getString(R.string.store_item_card_price),
                            NumberFormatUtil.formatNumber(item.discountedPrice)
                        )
                }
                // The shimmer runs until the Picasso callback below stops it, on success or on
                // error.
                itemView.findViewById<ShimmerFrameLayout>(ViewIds.storeItemCardPlaceholderShimmer).apply {
                    this.visibility = View.VISIBLE
                    startShimmer()
                }
                // images[0] requires each item to have at least one image. An empty list throws
                // during bind.
                Picasso.get().load(ImageUrls.resolve(item.images[0])).noFade()
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(
                        itemView.findViewById<ImageView>(ViewIds.storeItemCardImage),
                        object : Callback {
                            override fun onSuccess() {
                                itemView.findViewById<ImageView>(ViewIds.storeItemCardImage).apply {
                                    visibility = View.VISIBLE
                                }
                                itemView.findViewById<ShimmerFrameLayout>(ViewIds.storeItemCardPlaceholderShimmer).apply {
                                    visibility = View.GONE
                                    stopShimmer()
                                }
                            }

                            override fun onError(e: Exception) {
                                itemView.findViewById<ShimmerFrameLayout>(ViewIds.storeItemCardPlaceholderShimmer).apply {
                                    visibility = View.GONE
                                    stopShimmer()
                                }
                            }
                        })
                itemView.findViewById<LinearLayout>(ViewIds.storeItemCardPriceLayout).apply {
                    visibility = View.VISIBLE
                }
                // The listener is cleared because only the out-of-stock branch sets one on this
                // view, and a recycled holder would otherwise keep it.
                itemView.findViewById<TextView>(ViewIds.storeItemCardAction).apply {
                    setOnClickListener(null)
                    isClickable = false
                }
                when {
                    // Cases are checked in order. Without a receipt and with stock differing from
                    // purchases, the card opens the product. With a receipt, it opens the receipt.
                    // Otherwise the item is out of stock: with 5 available, 5 purchased and no
                    // receipt, the action text shows the dialog while a tap on the card still
                    // opens the product.
                    !item.receiptAvailable && item.itemsAvailable != item.itemsPurchased -> {
                        itemView.findViewById<TextView>(ViewIds.storeItemCardAction).apply {
                            setText(R.string.store_item_card_view_item)
                            setTextColor(resources.getColor(R.color.purple))
                        }
                        itemView.findViewById<MaterialCardView>(ViewIds.storeItemCard).apply {
                            setOnClickListener {
                                mListener.openProduct(item.productId, item.viewedProduct)
                            }
                        }
                    }
                    item.receiptAvailable -> {
                        itemView.findViewById<TextView>(ViewIds.storeItemCardAction).apply {
                            setText(R.string.store_item_card_receipt)
                            setTextColor(resources.getColor(R.color.purple))
                        }
                        // Receipt cards hide the price row that was made visible above, and so do
                        // out-of-stock cards below.
                        itemView.findViewById<LinearLayout>(ViewIds.storeItemCardPriceLayout).apply {
                            visibility = View.GONE
                        }
                        itemView.findViewById<MaterialCardView>(ViewIds.storeItemCard).apply {
                            setOnClickListener {
                                mListener.openReceipt(item.orderId)
                            }
                        }
                    }
                    else -> {
                        itemView.findViewById<TextView>(ViewIds.storeItemCardAction).apply {
                            setText(R.string.store_item_card_out_of_stock)
                            setTextColor(resources.getColor(R.color.red))
                            setOnClickListener {
                                mListener.showOutOfStock()
                            }
                        }
                        itemView.findViewById<LinearLayout>(ViewIds.storeItemCardPriceLayout).apply {
                            visibility = View.GONE
                        }
                        itemView.findViewById<MaterialCardView>(ViewIds.storeItemCard).apply {
                            setOnClickListener {
                                mListener.openProduct(item.productId, item.viewedProduct)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter's only link to the fragment. loadPage's page receives an item count, not a page
     * number.
     */
    interface StoreItemListener {
        fun openProduct(productId: Long, viewedProduct: Boolean)
        fun openReceipt(orderId: Long)
        fun loadPage(page: Int, refreshing: Boolean)
        fun showOutOfStock()
    }

    /**
     * Implemented by the host activity and checked in onAttach. The fragment uses it for
     * navigation, error display and starting the branding flow.
     */
    interface OnInteractionListener {
        fun navigateToItem(
            id: Long,
            addToBackStack: Boolean,
            containerId: Int,
            animIn: Int,
            animOut: Int,
            popIn: Int,
            popOut: Int,
        )

        fun startBrandingActivity(brandId: Long?, receiptItemId: Long? = null, message: String = "")
        fun onProductSelected(itemId: Long)
        fun displayError(message: Int)
    }
}
