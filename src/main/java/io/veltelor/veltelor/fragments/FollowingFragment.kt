/*
 * Shows the brands the user follows as a paged, pull-to-refresh list with an empty-state panel.
 * The fragment builds a HomeCellsPresenter when it is created and asks it for offset 0 with
 * replace once the view exists. Results arrive through showHomeCells, which either replaces or
 * appends the adapter's rows. The adapter asks for further pages through ItemListener as rows near
 * the end are bound. Clicks and errors go to the host activity, which must implement
 * FragmentListener. A refresh turns paging back on and reloads from offset 0.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.HomeCellListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.HomeCell
import io.veltelor.veltelor.presenter.HomeCellsPresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.setOnClickAction
import kotlinx.android.synthetic.main.brand_item.view.*
import kotlinx.android.synthetic.main.fragment_following.*

class FollowingFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, HomeCellListContract.View {

    // Host activity, set in onAttach; every host call (open a brand, open the brand list, show an
    // error) goes through it.
    private lateinit var mListener: FragmentListener
    private lateinit var mPresenter: HomeCellsPresenter
    private lateinit var mAdapter: BrandListAdapter
    private lateinit var mItemListener: ItemListener

    // mItemListener must be created before the adapter, because the adapter constructor reads it
    // and an unset lateinit would throw.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPresenter = HomeCellsPresenter(this, DataProcessor(activity))
        createItemListener()
        mAdapter = BrandListAdapter(mItemListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_following, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragment_profile_following_swipe_refresh.setOnRefreshListener(this)
        fragment_profile_following_brand_list.layoutManager = LinearLayoutManager(requireContext())
        fragment_profile_following_brand_list.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        fragment_profile_following_brand_list.isNestedScrollingEnabled = true
        fragment_profile_following_brand_list.adapter = mAdapter
        // The first page replaces whatever the adapter holds.
        mPresenter.loadHomeCells(0, true)
    }

    // A host that does not implement FragmentListener fails here with a RuntimeException instead
    // of at its first click or error.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    interface ItemListener {
        fun onBrandClick(cell: HomeCell)

        fun loadMore(offset: Int, replace: Boolean)

        fun isRefreshing(): Boolean
    }

    interface FragmentListener {
        fun onBrandOpen(cell: HomeCell, flag: Boolean)

        fun openBrands()

        fun displayError(errorCode: Int)
    }

    // Bridges adapter events to the presenter and host; isRefreshing reads the swipe layout so
    // rows can ignore taps during a refresh.
    fun createItemListener() {
        mItemListener = object: ItemListener {
            override fun onBrandClick(cell: HomeCell) = mListener.onBrandOpen(cell, false)

            override fun loadMore(offset: Int, replace: Boolean) = mPresenter.loadHomeCells(offset, replace)

            override fun isRefreshing(): Boolean = fragment_profile_following_swipe_refresh.isRefreshing
        }
    }

    // The ?. skips the hide when the synthetic lookup finds no view, as before onViewCreated or
    // after onDestroyView.
    fun showEmptyState(show: Boolean) {
        if (show) {
            showNoFollowingsState()
        } else {
            fragment_profile_no_followings?.visibility = View.GONE
        }
    }

    // The message id is passed on to the host unchanged.
    override fun displayError(messageId: Int) = mListener.displayError(messageId)

    override fun setRefreshing(refreshing: Boolean) {
        fragment_profile_following_swipe_refresh?.isRefreshing = refreshing
    }

    // Paging is turned back on before the reload, since an earlier short page may have turned it
    // off; the replace result then also resets the adapter's requestedOffset.
    override fun onRefresh() {
        setRefreshing(true)
        mAdapter.setHasMore(true)
        mPresenter.loadHomeCells(0, true)
    }

    fun scrollToTop() {
        fragment_profile_following_brand_list?.smoothScrollToPosition(0)
    }

    // Receives a page of cells for the list. Example: a 15-row page gives 15 % 10 = 5 and stops
    // paging, a 20-row page keeps it on, and an empty replace shows the no-followings panel.
    override fun showHomeCells(homeCells: List<HomeCell>, replace: Boolean) {
        // A page with fewer than 10 rows means there is nothing more to load
        if (homeCells.isEmpty() || homeCells.size % 10 != 0) mAdapter.setHasMore(false)
        // itemCount is read before the list changes, so an append counts the old rows plus the
        // new page, while a replace counts only the new page.
        showEmptyState(homeCells.isEmpty() && (replace || mAdapter.itemCount == 0))
        if (replace) {
            mAdapter.replaceItems(homeCells)
        } else {
            mAdapter.appendItems(homeCells)
        }
    }

    // Fills the shared no-content layout with the no-brands heading, details, icon and a button
    // that asks the host to open the brand list; it returns early when the layout view isn't
    // there.
    private fun showNoFollowingsState() {
        if (fragment_profile_no_followings == null) return
        fragment_profile_no_followings.visibility = View.VISIBLE
        val noContentLayoutHeading = fragment_profile_no_followings.findViewById<TextView>(R.id.layout_no_content_error_heading)
        val noContentErrorMessage = fragment_profile_no_followings.findViewById<TextView>(R.id.layout_no_content_error_message)
        val noContentImage = fragment_profile_no_followings.findViewById<ImageView>(R.id.layout_no_content_icon)
        val noContentLayoutButton = fragment_profile_no_followings.findViewById<AppCompatButton>(R.id.layout_no_content_button)
        noContentLayoutHeading.text = getString(R.string.profile_no_brands)
        noContentErrorMessage.text = getString(R.string.profile_no_brands_details)
        noContentLayoutButton.text = getString(R.string.default_view_brands)
        noContentImage.setBackgroundResource(R.drawable.ic_brand)
        noContentLayoutButton.setOnClickAction { mListener.openBrands() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Holds the followed brands and drives paging itself: a bind near the end may call loadMore
    // with the current row count as the offset.
    private class BrandListAdapter(private val mListener: ItemListener) : RecyclerView.Adapter<BrandListAdapter.BrandViewHolder>() {

        private var items = mutableListOf<HomeCell>()
        /**
         * Cleared by a page whose size isn't a multiple of 10 and set again only by onRefresh;
         * while false, no more pages are requested.
         */
        private var hasMore = true
        /**
         * Row count last sent to loadMore, or -1 when none, so rebinding the same row cannot
         * request one offset twice. Example: with 10 rows, binding position 5 sends offset 10;
         * binding it again is skipped until the list grows to 20, when position 15 sends offset
         * 20.
         */
        private var requestedOffset = -1

        /**
         * Appends a page; notifyDataSetChanged rebinds all visible rows.
         */
        fun appendItems(newList: List<HomeCell>) {
            items.addAll(newList)
            notifyDataSetChanged()
        }

        /**
         * Resetting requestedOffset lets the same offsets be requested again after a refresh
         * starts the list over.
         */
        fun replaceItems(newList: List<HomeCell>) {
            requestedOffset = -1
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) = holder.bind(items[position], position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val context = parent.context
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.brand_item, parent, false)
            return BrandViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        fun setHasMore(hasMore: Boolean) {
            this.hasMore = hasMore
        }

        inner class BrandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Every bind sets each status view explicitly, because holders are recycled and would
             * otherwise keep the previous brand's state; the shimmer runs until BrandImageCallback
             * ends it.
             */
            fun bind(item: HomeCell, position: Int) {
                itemView.brand_item_cover_shimmer_layout.visibility = View.VISIBLE
                itemView.brand_item_cover_shimmer_layout.startShimmer()
                // Request the next page once the fifth item from the end is bound
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    requestedOffset = itemCount
                    mListener.loadMore(itemCount, false)
                }
                itemView.brand_item_name.text = item.name
                Picasso.get().load(ImageUrls.resolve(item.coverUrl)).placeholder(R.drawable.placeholder_lightgrey).into(itemView.brand_item_cover, BrandImageCallback(itemView))
                // Taps are ignored while the list is being reloaded.
                itemView.brand_item_layout.setOnClickListener { if (!mListener.isRefreshing()) mListener.onBrandClick(item) }
                itemView.brand_item_view_brands.visibility = View.GONE

                // Rank picks the status: -1 is pending, 0 or above is a member, and anything below
                // -1 (for example -2) falls to the apply case, which shows the request view.
                when {
                    item.rank == -1 -> { // Pending
                        itemView.brand_item_lock_imageview.setText(R.string.icofont_lock)
                        itemView.brand_item_lock_imageview.visibility = View.VISIBLE
                        itemView.brand_item_request.visibility = View.GONE
                        itemView.brand_item_pending.visibility = View.VISIBLE
                        itemView.brand_item_view_membership.visibility = View.GONE
                    }
                    item.rank >= 0 -> { // Member
                        itemView.brand_item_lock_imageview.setText(R.string.icofont_check_circled)
                        itemView.brand_item_lock_imageview.visibility = View.VISIBLE
                        itemView.brand_item_request.visibility = View.GONE
                        itemView.brand_item_pending.visibility = View.GONE
                        itemView.brand_item_view_membership.visibility = View.VISIBLE
                    }
                    else -> { // Apply
                        itemView.brand_item_lock_imageview.setText(R.string.icofont_lock)
                        itemView.brand_item_lock_imageview.visibility = View.VISIBLE
                        itemView.brand_item_request.visibility = View.VISIBLE
                        itemView.brand_item_pending.visibility = View.GONE
                        itemView.brand_item_view_membership.visibility = View.GONE
                    }
                }
            }
        }
    }
}
