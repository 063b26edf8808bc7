package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.HomeFeedContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.pojo.HomeCell
import io.veltelor.veltelor.presenter.HomePresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.util.ConfirmationToast
import kotlinx.android.synthetic.main.brand_item.view.*

/**
 * Home "Brands" tab: brands and buckets, paged and searchable. A bucket opens into its own cells;
 * the title tap or back closes it again.
 */
class FeedFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, HomeFeedContract.View {

    private lateinit var listener: InteractionListener
    private lateinit var presenter: HomeFeedContract.Presenter
    private lateinit var adapter: CellAdapter

    // Opened buckets, innermost last. Empty means the top-level list.
    private val buckets = mutableListOf<HomeCell>()
    // "" means no search; DataProcessor.fetchHomeCells needs a non-null query.
    private var query = ""
    private var loaded = false

    private val swipeRefresh get() = view?.findViewById<SwipeRefreshLayout>(R.id.fragment_feed_swipe_refresh)
    private val list get() = view?.findViewById<RecyclerView>(R.id.fragment_feed_list)
    private val search get() = view?.findViewById<EditText>(R.id.fragment_feed_search)
    private val bucketName get() = view?.findViewById<TextView>(R.id.fragment_feed_bucket_name)

    interface InteractionListener {
        fun onBrandOpen(cell: HomeCell, isCampaign: Boolean)
        fun displayError(messageId: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement InteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = HomePresenter(this, DataProcessor(activity))
        adapter = CellAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_feed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefresh?.setOnRefreshListener(this)
        list?.layoutManager = LinearLayoutManager(requireContext())
        list?.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        list?.adapter = adapter
        search?.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                query = v.text.toString().trim()
                hideKeyboard()
                refresh()
            }
            false
        }
        view.findViewById<View>(R.id.fragment_feed_suggest).setOnClickAction { presenter.suggestBrand(query) }
        bucketName?.setOnClickAction { closeOverlay() }
        showBucketName()
        refresh()
    }

    override fun onRefresh() = refresh()

    /** Reloads the open list (top level or innermost bucket) from its first page. */
    fun refresh() {
        adapter.hasMore = true
        presenter.loadFeed(bucketId(), 0, true, query)
    }

    fun isLoaded(): Boolean = loaded

    /** Opens a bucket: its cells replace the list on the following [refresh]. */
    fun addCell(cell: HomeCell) {
        buckets.add(cell)
        loaded = false
        adapter.replaceCells(emptyList())
        showBucketName()
    }

    fun isExpanded(): Boolean = buckets.isNotEmpty()

    /** Closes every open bucket and reloads the top-level list. */
    fun collapse() {
        buckets.clear()
        showBucketName()
        refresh()
    }

    fun canCloseOverlay(): Boolean = isExpanded()

    /** Closes the innermost bucket and reloads the list around it. */
    fun closeOverlay() {
        buckets.removeAt(buckets.size - 1)
        showBucketName()
        refresh()
    }

    /** Back on this list after a screen opened from it closed: the keyboard does not come back. */
    fun onBackFromChild() {
        search?.clearFocus()
        hideKeyboard()
    }

    fun scrollToTop() {
        list?.smoothScrollToPosition(0)
    }

    override fun showFeed(cells: List<HomeCell>, replace: Boolean) {
        loaded = true
        // A page with fewer than 10 rows means there is nothing more to load
        if (cells.isEmpty() || cells.size % 10 != 0) adapter.hasMore = false
        if (replace) adapter.replaceCells(cells) else adapter.appendCells(cells)
    }

    // HomePresenter calls this after every refresh, so the placeholder shows only for an empty
    // list, with the suggest button when a search found nothing.
    override fun showEmpty() {
        val empty = adapter.itemCount == 0
        view?.findViewById<LinearLayout>(R.id.fragment_feed_empty)?.visibility = if (empty) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.fragment_feed_suggest)?.visibility = if (empty && query.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefresh?.isRefreshing = refreshing
    }

    override fun showDialog(dialogId: Int) {
        if (isAdded) {
            ConfirmationToast().createConfirmationToast(requireActivity(), dialogId).show()
        }
    }

    override fun displayError(messageId: Int) = listener.displayError(messageId)

    // -1 asks DataProcessor.fetchHomeCells for the top-level list.
    private fun bucketId(): Long = if (buckets.isEmpty()) -1L else buckets[buckets.size - 1].getId()

    private fun showBucketName() {
        bucketName?.text = buckets.lastOrNull()?.name
        bucketName?.visibility = if (buckets.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private inner class CellAdapter : RecyclerView.Adapter<CellAdapter.CellViewHolder>() {

        private val items = mutableListOf<HomeCell>()
        var hasMore = true
        private var requestedOffset = -1

        fun appendCells(newList: List<HomeCell>) {
            items.addAll(newList)
            notifyDataSetChanged()
        }

        fun replaceCells(newList: List<HomeCell>) {
            requestedOffset = -1
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder =
            CellViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.brand_item, parent, false))

        override fun onBindViewHolder(holder: CellViewHolder, position: Int) = holder.bind(items[position], position)

        override fun getItemCount(): Int = items.size

        inner class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(item: HomeCell, position: Int) {
                itemView.brand_item_cover_shimmer_layout.visibility = View.VISIBLE
                itemView.brand_item_cover_shimmer_layout.startShimmer()
                // Request the next page once the fifth item from the end is bound
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    requestedOffset = itemCount
                    presenter.loadFeed(bucketId(), itemCount, false, query)
                }
                itemView.brand_item_name.text = item.name
                Picasso.get().load(ImageUrls.resolve(item.coverUrl)).placeholder(R.drawable.placeholder_lightgrey).into(itemView.brand_item_cover, BrandImageCallback(itemView))
                // Clicks are ignored while a refresh is running. AppActivity.onBrandOpen opens a
                // brand, or for a bucket calls addCell and refresh.
                itemView.brand_item_layout.setOnClickListener { if (swipeRefresh?.isRefreshing != true) listener.onBrandOpen(item, false) }

                // A bucket shows "View brands"; a brand shows its state: rank -1 pending, 0 or
                // more member, any other negative value apply.
                val bucket = item.cellType == HomeCell.TYPE_BUCKET
                itemView.brand_item_view_brands.visibility = if (bucket) View.VISIBLE else View.GONE
                itemView.brand_item_lock_imageview.visibility = if (bucket) View.GONE else View.VISIBLE
                itemView.brand_item_lock_imageview.setText(if (item.rank >= 0) R.string.icofont_check_circled else R.string.icofont_lock)
                itemView.brand_item_pending.visibility = if (!bucket && item.rank == -1) View.VISIBLE else View.GONE
                itemView.brand_item_view_membership.visibility = if (!bucket && item.rank >= 0) View.VISIBLE else View.GONE
                itemView.brand_item_request.visibility = if (!bucket && item.rank < -1) View.VISIBLE else View.GONE
            }
        }
    }
}
