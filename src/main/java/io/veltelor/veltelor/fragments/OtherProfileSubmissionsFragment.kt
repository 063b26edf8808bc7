package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.ImageListContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Image
import io.veltelor.veltelor.presenter.UserImagesPresenter
import io.veltelor.veltelor.url.ImageUrls
import kotlinx.android.synthetic.main.fragment_other_profile_submissions.*
import kotlinx.android.synthetic.main.user_submission_card.view.*

class OtherProfileSubmissionsFragment :
    Fragment(), SwipeRefreshLayout.OnRefreshListener, ImageListContract.View {

    private lateinit var adapter: SubmissionAdapter
    private lateinit var listener: InteractionListener
    private lateinit var presenter: UserImagesPresenter
    private lateinit var itemListener: SubmissionItemListener

    /**
     * A customized RecyclerViewAdapter which displays the viewed user's submissions and requests
     * the next page when the end of the list comes near.
     */
    private class SubmissionAdapter(private val listener: SubmissionItemListener) :
        RecyclerView.Adapter<SubmissionAdapter.ViewHolder>() {

        private val submissions = mutableListOf<Image>()
        /**
         * Starts true so the first pages can ask for more. showImages clears it after a short or
         * empty page, and onRefresh sets it again.
         */
        private var hasMore = true
        private var requestedOffset = -1

        fun addSubmissions(list: List<Image>) {
            submissions.addAll(list)
            notifyDataSetChanged()
        }

        fun setHasMore(hasMore: Boolean) {
            this.hasMore = hasMore
        }

        fun replaceSubmissions(list: List<Image>) {
            requestedOffset = -1
            submissions.clear()
            submissions.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.user_submission_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(submissions[position], position)
        }

        override fun getItemCount(): Int {
            return submissions.size
        }

        // Customized ViewHolder used by the adapter
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(submission: Image, position: Int) {
                // Prefetch: binding the fifth item from the end asks for the next page, with the
                // current count as the offset. With 30 items, binding position 25 calls
                // onLoadMore(30, false). Each offset is requested once until the list is
                // replaced, and nothing is requested once hasMore is false.
                if (position == itemCount - 5 && hasMore && itemCount != requestedOffset) {
                    requestedOffset = itemCount
                    listener.onLoadMore(itemCount, false)
                }

                // A click reports the adapter position together with the submission's user id.
                itemView.setOnClickListener { listener.onSubmissionClick(position, submission.userId) }
                Picasso.get()
                    .load(ImageUrls.resolve(submission.image.thumbnail))
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .noFade()
                    .into(itemView.user_submission_card_image, object : Callback {
                        override fun onSuccess() {
                            itemView.user_submission_card_image.visibility = View.VISIBLE

                            with(itemView.user_submission_card_shimmer_layout) {
                                visibility = View.GONE
                                stopShimmer()
                                hideShimmer()
                            }
                        }

                        // On failure the shimmer stops, but the shimmer layout stays visible and
                        // the image's visibility is left as it was.
                        override fun onError(e: Exception) {
                            itemView.user_submission_card_shimmer_layout.stopShimmer()
                            itemView.user_submission_card_shimmer_layout.hideShimmer()
                        }
                    })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data
        val dataProcessor = DataProcessor(activity as Activity)

        // Initialize presenter
        presenter = UserImagesPresenter(this, dataProcessor, requireArguments().getLong("ID"))

        // Initialize adapter
        initItemListener()

        // itemListener must be assigned before this line, because reading an uninitialized
        // lateinit property throws UninitializedPropertyAccessException.
        adapter = SubmissionAdapter(itemListener)
    }

    /**
     * Create the listener that forwards thumbnail clicks to the host and page requests to the
     * presenter.
     */
    private fun initItemListener() {
        itemListener = object : SubmissionItemListener {
            override fun onSubmissionClick(position: Int, userId: Long) {
                // listener is set in onAttach, which runs before onCreate, so it exists by the
                // time a click arrives.
                listener.onSubmissionSelected(position, userId)
            }

            override fun onLoadMore(position: Int, isRefresh: Boolean) {
                presenter.loadUserImages(position, isRefresh)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_other_profile_submissions, container, false)
    }

    /**
     * When the view is created, initialize [RecyclerView] and its components.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize the refresh view
        fragment_other_profile_submissions_refresh_layout.setOnRefreshListener(this)

        // Initialize the submission display
        fragment_other_profile_submissions_image_grid.layoutManager = GridLayoutManager(requireContext(), 3)
        fragment_other_profile_submissions_image_grid.isNestedScrollingEnabled = true
        // The adapter is created in onCreate, so the same instance and its items are reattached
        // whenever the view is recreated. The first page, loaded at offset 0 with replace, then
        // supersedes them.
        fragment_other_profile_submissions_image_grid.adapter = adapter
        adapter.setHasMore(true)
        presenter.loadUserImages(0, true)
    }

    /**
     * Before attaching the fragment to the host [Activity], check if it implements the interface and
     * cast it to the local field. If it doesn't implement the interface, throw a
     * [RuntimeException] to indicate that the host [Activity] doesn't follow the interface contract.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InteractionListener) {
            listener = context
        } else {
            // This fails at attach time, so clicks never reach a host that lacks
            // onSubmissionSelected.
            throw RuntimeException("$context must implement InteractionListener")
        }
    }

    /**
     * When the fragment is refreshed, show the refreshing state, allow further pages again and
     * reload the first page of thumbnails.
     */
    override fun onRefresh() {
        // hasMore is set again so paging resumes after an earlier short page. The list is then
        // reloaded from offset 0, replacing what is shown.
        setRefreshing(true)
        adapter.setHasMore(true)
        presenter.loadUserImages(0, true)
    }

    /**
     * An interface that allows itself to be implemented by a caller to fire methods, data, and
     * objects to this fragment.
     */
    interface InteractionListener {
        fun onSubmissionSelected(position: Int, userId: Long)
    }

    /**
     * An interface that allows itself to be implemented by a caller to fire methods, data, and
     * objects associated with the image thumbnails from the adapter to this fragment.
     */
    interface SubmissionItemListener {
        fun onSubmissionClick(position: Int, userId: Long)
        fun onLoadMore(position: Int, isRefresh: Boolean)
    }

    /**
     * Show or hide the TextView that indicates that no images have been submitted yet for the
     * viewed profile.
     */
    fun showEmptyState(shouldShow: Boolean) {
        fragment_other_profile_submissions_no_posts.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Set the refreshing state of the fragment by using setRefreshing.
     */
    override fun setRefreshing(refreshing: Boolean) {
        // With the safe call, the update is skipped when the fragment has no view and the
        // synthetic lookup gives null. That happens, for example, when a load finishes after the
        // view is destroyed.
        fragment_other_profile_submissions_refresh_layout?.isRefreshing = refreshing
    }

    override fun showImages(images: List<Image>, replace: Boolean) {
        // A page whose size is not a multiple of 10 is taken as the last one. Pages of 10 or 20
        // images keep paging on, while 7 or 0 stop it.
        if (images.isEmpty() || images.size % 10 != 0) {
            adapter.setHasMore(false)
        }

        // The empty message shows only when the list will hold no item after the update. On
        // replace only the incoming images count, otherwise the current list counts too.
        // The current count is read before the list is updated.
        showEmptyState(images.size + (if (replace) 0 else adapter.itemCount) == 0)

        if (replace) {
            adapter.replaceSubmissions(images)
        } else {
            adapter.addSubmissions(images)
        }
    }

    companion object
}
