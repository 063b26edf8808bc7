/*
 * Shows the user's submitted images in a three-column grid that loads more items as the user
 * scrolls. The fragment owns a presenter and an adapter. It drives the presenter with an offset
 * and a random-order flag. The adapter's bind step asks for the next page through ItemListener.
 * The presenter answers through the ImageGridContract.View methods, chiefly showImages, which
 * merges each batch into the adapter. Loading starts from onResume and from swipe-to-refresh,
 * using a user id kept in private shared preferences, and clicks, the empty-state button and
 * errors go to the host, which must implement InteractionListener.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.ImageGridContract
import io.veltelor.veltelor.custom.SquareImageView
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Image
import io.veltelor.veltelor.presenter.UserImagesPresenter3
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils

class UserSubmissionsFragment : Fragment(), OnRefreshListener, ImageGridContract.View
{
    companion object

    private lateinit var itemListener:ItemListener
    // Copy of the id read in loadSubmissions; null until then, and -1 when nothing is stored under
    // USER_ID.
    private var userId:Long? = null
    private lateinit var listener:InteractionListener
    // Assigned in onViewCreated; loadSubmissions reads it and runs from onResume, which follows
    // view creation.
    private lateinit var sharedStorage:SharedPreferences
    private lateinit var presenter: UserImagesPresenter3
    private lateinit var adapter: SubmissionAdapter
    // Footer layout inflated without a parent; only setLoading and onViewCreated change its
    // visibility.
    private lateinit var progressBar: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        presenter = UserImagesPresenter3(this, DataProcessor(activity))
        // itemListener must exist before the adapter is built, because the adapter takes it as a
        // constructor argument.
        initItemListener()
        adapter = SubmissionAdapter(itemListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        progressBar = inflater.inflate(R.layout.footer_progress_bar, null) as LinearLayout

        return inflater.inflate(R.layout.fragment_user_submissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).isNestedScrollingEnabled = true

        sharedStorage = requireContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)

        progressBar.visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(ViewIds.fragment_user_submissions_swipe_refresh).setOnRefreshListener(this)

        setupRecyclerView()
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)

        // Fails at attach time with a RuntimeException when the host does not implement
        // InteractionListener, since every callback to the host goes through listener.
        listener = context as? InteractionListener ?: throw RuntimeException("$context must implement InteractionListener")
    }

    private fun initItemListener()
    {
        // The overrides read presenter and adapter only when called, so adapter may be assigned
        // after this object is created. onLoadRequested passes the current item count as the
        // offset: a grid holding 10 images asks for items from offset 10.
        itemListener = object:ItemListener
        {
            override fun onLoadRequested(randomOrder:Boolean) { presenter.loadUserImages(adapter.itemCount, randomOrder) }
            override fun onItemClick(index:Int) { listener.onProfileSubmissionClicked(index, presenter.userId) }
        }
    }

    private fun setupRecyclerView()
    {
        requireView().findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).adapter = adapter
        // Three columns per row.
        requireView().findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).layoutManager = GridLayoutManager(requireContext(), 3)

        requireView().findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).isNestedScrollingEnabled = true
    }

    fun setNoPostsVisible(visible:Boolean)
    {
        if (visible) showNoContentMessage()
        else
            requireView().findViewById<View>(ViewIds.fragment_user_submissions_no_posts).visibility = View.GONE
    }

    // Fills the shared no-content layout with the profile texts and camera icon, and routes its
    // button to the host's onNoItemsAction.
    private fun showNoContentMessage()
    {
        requireView().findViewById<View>(ViewIds.fragment_user_submissions_no_posts).visibility = View.VISIBLE //displays default error view

        val errorPrompt: View = requireView().findViewById(ViewIds.fragment_user_submissions_no_posts)
        val errorHeading: TextView = errorPrompt.findViewById(R.id.layout_no_content_error_heading)
        val errorMessage: TextView = errorPrompt.findViewById(R.id.layout_no_content_error_message)
        val actionButton: AppCompatButton = errorPrompt.findViewById(R.id.layout_no_content_button)
        val errorIcon: ImageView = errorPrompt.findViewById(R.id.layout_no_content_icon)

        errorHeading.text = getString(R.string.profile_no_photos_share)
        errorMessage.text = getString(R.string.profile_no_photos_shared_details)
        actionButton.text = getString(R.string.default_view_campaigns)
        errorIcon.setBackgroundResource(R.drawable.ic_camera)

        ViewUtils.setOnClickAction(actionButton) { listener.onNoItemsAction() }
    }

    fun loadSubmissions()
    {
        // Re-enables paging, which an earlier short batch may have switched off in showImages.
        with(adapter) { canLoadMore = true }

        // Any Throwable from reading preferences or starting the load is logged under ERROR_LOG
        // and not rethrown.
        try
        {
            userId = sharedStorage.getLong("USER_ID", -1L)

            with(presenter) {
                // Inside with(presenter), this.userId is the presenter's id and the labelled
                // reference is the fragment's field. The stored id is copied only when the
                // presenter's current id fails isUserIdValid, so an id the presenter already holds
                // is kept.
                if (!isUserIdValid()) this.userId = this@UserSubmissionsFragment.userId

                // The offset is the current item count, so a resume with 20 images already shown
                // asks from offset 20 rather than 0.
                loadUserImages(adapter.itemCount, true)
            }
        }
        catch(ProblemInfo: Throwable)
        { Log.e("ERROR_LOG", ProblemInfo.toString()) }
    }

    override fun setLoading(loading: Boolean)
    { if (loading) progressBar.visibility = View.VISIBLE
    else progressBar.visibility = View.GONE }

    // messageId is a string resource id passed straight to the host.
    override fun displayError(messageId: Int) { listener.displayError(messageId) }

    override fun showImages(images: MutableList<Image>, replace:Boolean)
    {
        val recentItemCount = images.size

        // A batch counts as full only when its size is a positive multiple of 10. Batches of 10 or
        // 20 leave paging on. Batches of 0 or 7 switch canLoadMore off, so bind stops requesting
        // more.
        if (recentItemCount == 0 || recentItemCount % 10 != 0)
            with(adapter) { canLoadMore = false }

        // Counts the incoming batch plus, when appending, the items already held, before they are
        // merged, to decide whether the empty-state view shows.
        setNoPostsVisible(recentItemCount + (if (replace) 0 else adapter.itemCount) == 0 )

        if (replace) adapter.replaceImages(images) else adapter.appendImages(images)

        // RecyclerView throws if notified while it is computing layout, so in that case the
        // notification is posted to run after the current pass on this thread's looper.
        if (requireView().findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).isComputingLayout) Handler().post { adapter.notifyDataSetChanged() }
        else adapter.notifyDataSetChanged()
    }

    // Does nothing while the fragment is not added, since requireView would throw.
    fun scrollToTop() { if (isAdded) requireView().findViewById<RecyclerView>(ViewIds.fragment_user_submissions_image_grid).smoothScrollToPosition(0) }

    override fun onResume()
    {
        super.onResume()
        // Runs a load on every resume, not only the first.
        loadSubmissions()
    }

    // The safe calls make this a no-op once the view is gone, for example when a load finishes
    // after onDestroyView.
    override fun setRefreshing(loading:Boolean)
    { view?.findViewById<SwipeRefreshLayout>(ViewIds.fragment_user_submissions_swipe_refresh)?.let { it.isRefreshing = loading } }

    override fun onRefresh()
    {
        with(adapter) { canLoadMore = true }

        // Starts again from offset 0 in random order, after re-enabling paging.
        presenter.loadUserImages(0, true)
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    interface InteractionListener
    {
        fun onProfileSubmissionClicked(position:Int, userId:Long?)
        fun onNoItemsAction()
        // Receives the string resource id that displayError forwards.
        fun displayError(pos:Int)
    }

    interface ItemListener
    {
        // Sent by the adapter's bind with false; the fragment itself loads with true.
        fun onLoadRequested(randomOrder:Boolean)
        fun onItemClick(index:Int)
    }

    // Holds the image list and the paging state that bind checks before it asks for the next page.
    private class SubmissionAdapter constructor(private val itemListener:ItemListener) : RecyclerView.Adapter<SubmissionAdapter.SubmissionViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubmissionViewHolder
        { return SubmissionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_submission_card, parent, false)) }

        override fun onBindViewHolder(holder: SubmissionViewHolder, position: Int)
        { holder.bind(images[position], position) }

        override fun getItemCount(): Int { return images.size }

        private val images = mutableListOf<Image>()
        var canLoadMore = true
        /**
         * -1 can never equal an item count, so the first request is always allowed.
         */
        private var requestedOffset = -1

        fun appendImages(newList:List<Image>) { images.addAll(newList) }

        fun replaceImages(newList:List<Image>)
        {
            // Resetting lets a replaced list of the same size trigger a new request at that count.
            requestedOffset = -1
            images.clear()
            images.addAll(newList)
        }

        inner class SubmissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            fun bind(image: Image, position: Int)
            {
                // Requests the next page when the fifth-from-last item is bound. With 10 items
                // that is position 5. Only that exact position triggers it, once per offset until
                // the images are replaced, and canLoadMore stops repeats once a short page arrives.
                if (position == itemCount -5 && canLoadMore && itemCount != requestedOffset)
                {
                    // Records the count already asked for, so rebinding the same position after
                    // scrolling back does not repeat the request.
                    requestedOffset = itemCount
                    itemListener.onLoadRequested(false)
                }

                // The position is captured at bind time and passed to the host as the item's
                // index.
                itemView.setOnClickListener { itemListener.onItemClick(position) }

                // The thumbnail path is resolved to a URL by ImageUrls; the grey placeholder shows
                // until the load ends, with no fade-in.
                Picasso.get().load(ImageUrls.resolve(image.image.thumbnail))
                        .placeholder(R.drawable.placeholder_lightgrey)
                        .noFade()
                        .into(itemView.findViewById<SquareImageView>(ViewIds.user_submission_card_image), object : Callback
                {
                    // On success the image is shown, and the shimmer overlay is stopped and
                    // hidden.
                    override fun onSuccess()
                    {
                        itemView.findViewById<SquareImageView>(ViewIds.user_submission_card_image).visibility = View.VISIBLE
                        itemView.findViewById<ShimmerFrameLayout>(ViewIds.user_submission_card_shimmer_layout).visibility = View.GONE
                        itemView.findViewById<ShimmerFrameLayout>(ViewIds.user_submission_card_shimmer_layout).stopShimmer()
                        itemView.findViewById<ShimmerFrameLayout>(ViewIds.user_submission_card_shimmer_layout).hideShimmer()
                    }

                    // On error only the shimmer is stopped and hidden, and the image view's
                    // visibility is left unchanged.
                    override fun onError(e:Exception)
                    {
                        itemView.findViewById<ShimmerFrameLayout>(ViewIds.user_submission_card_shimmer_layout).stopShimmer()
                        itemView.findViewById<ShimmerFrameLayout>(ViewIds.user_submission_card_shimmer_layout).hideShimmer()
                    } })
            }
        }
    }
}
