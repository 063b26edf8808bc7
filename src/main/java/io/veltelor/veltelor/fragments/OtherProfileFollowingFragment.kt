/*
 * Shows a pull-to-refresh, paged list of cells for the user whose id is passed in the fragment
 * arguments. onCreate builds a HomeCellsPresenter2 for that id and a BrandAdapter. onViewCreated
 * wires the RecyclerView and asks for the first page. Results come back through the
 * HomeListContract.View methods, and showFeed either replaces or appends rows. The adapter asks
 * for more pages through ItemListener.loadMore as the user nears the end of the list. Row taps go
 * to the attaching context, which must implement InteractionListener, and the fragment and adapter
 * share the canLoadMore flag that stops paging.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.HomeListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.HomeCell
import io.veltelor.veltelor.presenter.HomeCellsPresenter2
import io.veltelor.veltelor.url.ImageUrls

class OtherProfileFollowingFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, HomeListContract.View {

    /**
     * Assigned in onAttach; it is lateinit, so any use before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: InteractionListener

    private lateinit var presenter: HomeCellsPresenter2
    private lateinit var itemListener: ItemListener

    /**
     * Created once per fragment instance in onCreate, so each new view in onViewCreated reuses the
     * same adapter and its paging state.
     */
    private lateinit var adapter: BrandAdapter

    interface InteractionListener {
        fun onBrandOpen(cell: HomeCell, transition: Boolean)
        fun displayError(messageId: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val processor = DataProcessor(activity as Activity)

        // requireArguments throws IllegalStateException when the fragment has no arguments; a
        // missing id key makes getLong return 0.
        presenter = HomeCellsPresenter2(this, processor, requireArguments().getLong(KEY_USER_ID))

        // Must run before the adapter is built, because BrandAdapter takes the lateinit
        // itemListener; swapping the two calls would throw.
        createItemListener()

        adapter = BrandAdapter(itemListener)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_other_profile_following, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SwipeRefreshLayout>(ViewIds.fragment_other_profile_following_swiperefresh).setOnRefreshListener(this)
        view.findViewById<RecyclerView>(ViewIds.fragment_other_profile_following_brand_list).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(ViewIds.fragment_other_profile_following_brand_list).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        view.findViewById<RecyclerView>(ViewIds.fragment_other_profile_following_brand_list).isNestedScrollingEnabled = true

        view.findViewById<RecyclerView>(ViewIds.fragment_other_profile_following_brand_list).adapter = adapter

        // Offset 0 with reset true, so every new view replaces any rows kept in the adapter with a
        // fresh first page.
        presenter.loadHomeCells(0, true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time rather than on the first tap or error.
        listener = if (context is InteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement InteractionListener")
        }
    }

    private fun createItemListener() {
        this.itemListener = object: ItemListener {
            override fun onItemClick(cell: HomeCell) {
                listener.onBrandOpen(cell, false)
            }

            // The offset is the adapter's current row count, and reset is false, so the page is
            // appended.
            override fun loadMore(offset: Int, reset: Boolean) {
                presenter.loadHomeCells(offset, reset)
            }

            override fun isRefreshing(): Boolean {
                // The row click handler uses this to drop taps while a refresh is running.
                return view!!.findViewById<SwipeRefreshLayout>(ViewIds.fragment_other_profile_following_swiperefresh).isRefreshing
            }
        }
    }

    override fun onRefresh() {
        setRefreshing(true)
        // A short page may have turned paging off, and a refresh must allow it again.
        adapter.canLoadMore = true
        // Reset true makes showFeed call replaceCells, which also clears the adapter's
        // requestedOffset.
        presenter.loadHomeCells(0, true)
    }

    override fun setRefreshing(refreshing: Boolean) {
        // The safe calls make this a no-op once the view is gone, for example when a result
        // arrives after onDestroyView.
        view?.findViewById<SwipeRefreshLayout>(ViewIds.fragment_other_profile_following_swiperefresh)?.isRefreshing = refreshing
    }

    fun setEmptyVisible(visible: Boolean) {
        if (visible) {
            view?.findViewById<TextView>(ViewIds.fragment_other_profile_following_empty)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<TextView>(ViewIds.fragment_other_profile_following_empty)?.visibility = View.GONE
        }
    }

    override fun displayError(messageId: Int) {
        listener.displayError(messageId)
    }

    override fun showFeed(homeCells: List<HomeCell>, replace: Boolean) {
        // A page that is empty or not a full multiple of 10 means there is nothing more to load
        if (homeCells.isEmpty() || homeCells.size % 10 != 0) {
            // Paging stays off until onRefresh: a page of 20 keeps it on, a page of 17 turns it
            // off, and a full last page of 10 costs one more request that returns empty.
            adapter.canLoadMore = false
        }

        // adapter.itemCount is still the count from before this page is applied, so the empty
        // label shows when the page is empty and either replaces the rows or none are listed.
        setEmptyVisible(homeCells.isEmpty() && (replace || adapter.itemCount == 0))

        // The reset flag passed to the presenter decides whether the page replaces or extends the
        // list.
        if (replace) {
            adapter.replaceCells(homeCells)
        } else {
            adapter.appendCells(homeCells)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class BrandAdapter(private val itemListener: ItemListener) : RecyclerView.Adapter<BrandAdapter.BrandViewHolder>() {
        private val items: MutableList<HomeCell> = mutableListOf()

        /**
         * Written by the fragment, and read in bind before each loadMore request.
         */
        var canLoadMore = true

        /**
         * Row count at the last loadMore request, or -1 if none has been made, so rebinding the
         * trigger row cannot ask for the same offset twice.
         */
        private var requestedOffset = -1

        fun appendCells(newList: List<HomeCell>) {
            items.addAll(newList)

            // Rebinds every visible row, which reruns the paging check in bind against the new
            // count.
            notifyDataSetChanged()
        }

        fun replaceCells(newList: List<HomeCell>) {
            // A fresh list may reach the same row counts again, so earlier requests must not block
            // them.
            requestedOffset = -1
            items.clear()
            items.addAll(newList)

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.brand_item, parent, false)

            return BrandViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
            holder.bind(items[position], position)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Hides and stops the shimmer whether Picasso succeeds or fails, so the pulse never
         * outlasts the load.
         */
        private inner class CoverCallback(private val view: View) : Callback {
            override fun onSuccess() {
                view.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).visibility = View.GONE

                view.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).stopShimmer()
            }

            override fun onError(e: Exception) {
                view.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).visibility = View.GONE

                view.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).stopShimmer()
            }
        }

        inner class BrandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(cell: HomeCell, position: Int) {
                // Holders are recycled and a finished load hid the shimmer, so each bind shows and
                // restarts it for the new image.
                itemView.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).visibility = View.VISIBLE
                itemView.findViewById<ShimmerFrameLayout>(ViewIds.brand_item_cover_shimmer_layout).startShimmer()

                // Paging starts when the row five from the end is bound, using the current row
                // count as the next offset: with 30 rows, binding position 25 requests offset 30.
                // It fires only on that exact position, once per offset until the rows are
                // replaced, and never after canLoadMore turns false.
                if (position == itemCount - 5 && canLoadMore && itemCount != requestedOffset) {
                    requestedOffset = itemCount
                    itemListener.loadMore(itemCount, false)
                }

                itemView.findViewById<AppCompatTextView>(ViewIds.brand_item_name).text = cell.name

                // The grey placeholder shows until the image arrives, and the callback gets the
                // row view to find its shimmer.
                Picasso.get()
                        .load(ImageUrls.resolve(cell.coverUrl))
                        .placeholder(R.drawable.placeholder_lightgrey)
                        .into(itemView.findViewById<ImageView>(ViewIds.brand_item_cover), CoverCallback(itemView))

                // The listener is set again on every bind and captures this row's cell, so a
                // recycled holder opens the cell it now shows.
                itemView.findViewById<RelativeLayout>(ViewIds.brand_item_layout).setOnClickListener(
                        object: View.OnClickListener {
                            override fun onClick(view: View) {
                                if (!itemListener.isRefreshing()) {
                                    itemListener.onItemClick(cell)
                                }
                            }
                        }
                )

                // This label is always hidden in this list.
                itemView.findViewById<TextView>(ViewIds.brand_item_view_brands).visibility = View.GONE

                // rank -1: request pending, rank >= 0: member, otherwise membership can be requested
                if (cell.rank == -1) {
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).setText(R.string.icofont_lock)
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).visibility = View.VISIBLE

                    itemView.findViewById<TextView>(ViewIds.brand_item_request).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.brand_item_pending).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.brand_item_view_membership).visibility = View.GONE
                } else if (cell.rank >= 0) {
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).setText(R.string.icofont_check_circled)
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).visibility = View.VISIBLE

                    itemView.findViewById<TextView>(ViewIds.brand_item_request).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.brand_item_pending).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.brand_item_view_membership).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).setText(R.string.icofont_lock)
                    itemView.findViewById<TextView>(ViewIds.brand_item_lock_imageview).visibility = View.VISIBLE

                    itemView.findViewById<TextView>(ViewIds.brand_item_request).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(ViewIds.brand_item_pending).visibility = View.GONE
                    itemView.findViewById<TextView>(ViewIds.brand_item_view_membership).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Lets the adapter page, open cells and check the refresh state without holding a reference to
     * the fragment.
     */
    interface ItemListener {
        fun onItemClick(cell: HomeCell)
        fun loadMore(offset: Int, reset: Boolean)
        fun isRefreshing(): Boolean
    }

    companion object {
        /**
         * Key of the Long user id that onCreate reads from the arguments.
         */
        private const val KEY_USER_ID = "ID"
    }
}
