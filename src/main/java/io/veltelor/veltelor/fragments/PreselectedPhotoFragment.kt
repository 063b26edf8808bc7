/*
 * Lets the user pick one of a reward's preselected photos from a grid, previews it, and passes its
 * bitmap to the hosting PhotoActivity. onCreate builds a RewardPhotoPickerAdapter presenter from
 * the "rewardId" argument. onViewCreated wires the buttons and calls presenter.initialize(). The
 * presenter then drives the screen through the RewardImageContract.View callbacks
 * attachGridAdapter, showImage, setLoading and displayError. Each showImage disables Next, and
 * only a successful thumbnail load enables it again.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.PhotoActivity
import io.veltelor.veltelor.contract.RewardImageContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.RewardImage
import io.veltelor.veltelor.presenter.RewardPhotoPickerAdapter
import org.apache.commons.lang3.StringUtils

class PreselectedPhotoFragment(
): Fragment(), View.OnClickListener, RewardImageContract.View {
    /**
     * Assigned in onCreate; touching it earlier throws because it is lateinit.
     */
    private lateinit var presenter: RewardImageContract.Presenter
    private var listener: InteractionListener? = null

    /**
     * Set from each showImage call before its load finishes, so it can name an image that is still
     * loading or failed to load.
     */
    var photoId: Int? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when no arguments bundle was supplied; a bundle without the key yields 0.
        val rewardId = arguments?.getLong("rewardId")
        val dataProcessor = DataProcessor(activity)
        presenter = RewardPhotoPickerAdapter(this, dataProcessor, rewardId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement InteractionListener, otherwise attaching fails with a
        // RuntimeException.
        if (context is InteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                requireContext().toString() + " Must implement Interaction listener"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_preselected_photo_picker, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as PhotoActivity
        // Top padding equal to the status bar height keeps the content below the status bar.
        view.setPadding(0, activity.getStatusBarHeight(), 0, 0)

        view.findViewById<TextView>(ViewIds.fragment_preselected_picker_back)!!.setOnClickListener(this)
        view.findViewById<TextView>(ViewIds.fragment_preselected_picker_next)!!.setOnClickListener(this)
        // Next starts disabled after initialization and stays so until a selected photo's
        // thumbnail loads.
        presenter.initialize()
        updateNextButton(false)
    }

    // The presenter also serves as the grid's click listener and adapter
    override fun attachGridAdapter() {
        // Both casts throw ClassCastException if the presenter lacks either interface; with no
        // view yet, both lines do nothing.
        view?.findViewById<GridView>(ViewIds.frag_catt_gridview)?.onItemClickListener = (presenter as AdapterView.OnItemClickListener)
        view?.findViewById<GridView>(ViewIds.frag_catt_gridview)?.adapter = (presenter as ListAdapter)
    }

    override fun showImage(photo: RewardImage) {
        if (isAdded) {
            val previousImage = view?.findViewById<ImageView>(ViewIds.preselected_photo_picker_image)
            // The progress overlay appears only when an image is already shown; a first load
            // relies on the placeholder and shimmer instead.
            if (previousImage?.drawable != null) {
                setLoading(true)
            }

            photoId = photo.imageId
            // Disabling Next here stops the previous picture from being submitted while the new
            // one loads.
            updateNextButton(false)

            val imageUrl = if (!StringUtils.isEmpty(photo.image?.original)) photo.image?.original else null
            // Empty thumbnail strings become null so the null check below can detect them.
            val imageThumbnailUrl = if (!StringUtils.isEmpty(photo.image?.thumbnail)) photo.image?.thumbnail else null

            Picasso.get().load(imageThumbnailUrl).placeholder(R.drawable.placeholder_lightgrey).into(view?.findViewById<ImageView>(ViewIds.preselected_photo_picker_image), object: Callback {

                override fun onSuccess() {
                    view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.stopShimmer()
                    view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.hideShimmer()
                    setLoading(false)
                    // The callback may arrive after the view is destroyed, and updateNextButton
                    // would throw then because it uses requireView.
                    if (view != null) updateNextButton(true)
                }

                override fun onError(exception: Exception) {
                    view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.stopShimmer()
                    view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.hideShimmer()
                    setLoading(false)
                    if (view != null) updateNextButton(false)
                }
            })

            // With no thumbnail URL the shimmer and overlay are cleared here, and Next stays
            // disabled.
            if (imageThumbnailUrl == null) {
                view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.stopShimmer()
                view?.findViewById<ShimmerFrameLayout>(ViewIds.fragment_preselected_shimmer_container)?.hideShimmer()
                setLoading(false)
            }

            // The description label and text appear only for a non-empty description; INVISIBLE
            // keeps their layout space.
            if (!StringUtils.isEmpty(photo.description)) {
                requireView().findViewById<TextView>(ViewIds.preselected_photo_picker_description)!!.visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.preselected_photo_picker_text)!!.visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.preselected_photo_picker_text)!!.setText(photo.description)
            } else {
                view?.findViewById<TextView>(ViewIds.preselected_photo_picker_description)?.visibility = View.INVISIBLE
                view?.findViewById<TextView>(ViewIds.preselected_photo_picker_text)?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Reads whatever the preview ImageView currently holds. It relies on Next being enabled only
     * after a successful load, so that the drawable is the loaded image.
     */
    fun submitSelectedPhoto() {
        val view = requireView().findViewById<ImageView>(ViewIds.preselected_photo_picker_image)!!

        // Throws ClassCastException if the drawable is not a BitmapDrawable.
        val drawable = view.drawable as BitmapDrawable

        val bitmap = drawable.bitmap
        val activity = activity as PhotoActivity
        activity.showCapturedImage(bitmap, null, false)
    }

    override fun displayError(messageRes: Int) {
        if (isAdded) {
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The overlay is brought to the front so it draws above the preview image.
     */
    override fun setLoading(setLoading: Boolean) {
        if (setLoading) {
            view?.findViewById<RelativeLayout>(ViewIds.fragment_preselected_progress)?.visibility = View.VISIBLE
            view?.findViewById<RelativeLayout>(ViewIds.fragment_preselected_progress)?.bringToFront()
        } else {
            view?.findViewById<RelativeLayout>(ViewIds.fragment_preselected_progress)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Dispatches on the clicked view's id; Back is ignored once the fragment is detached.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fragment_preselected_picker_back -> {
                if (isAdded) {
                    requireActivity().onBackPressed()
                }
            }
            R.id.fragment_preselected_picker_next -> submitSelectedPhoto()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface InteractionListener {
    }

    companion object

    /**
     * Enabled shows green text and disabled shows grey. It uses requireView, so async callers
     * check view first.
     */
    private fun updateNextButton(enabled: Boolean) {
        requireView().findViewById<TextView>(ViewIds.fragment_preselected_picker_next)!!.isEnabled = enabled

        if (!enabled) {
            requireView().findViewById<TextView>(ViewIds.fragment_preselected_picker_next)!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
        } else {
            requireView().findViewById<TextView>(ViewIds.fragment_preselected_picker_next)!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        }
    }

}
