/*
 * Shows a preview of one image with its brand, its owner and its rank. onCreate reads the image
 * URL, rank and owner id from the arguments, and onViewCreated fills the views from them, loading
 * the owner through DataProcessor and each image through Picasso. The rank picks the label, its
 * color and the shimmer tint. onAttach runs first and throws unless the host activity implements
 * FragmentInteractionListener.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.facebook.shimmer.Shimmer
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.url.ImageUrls
import kotlinx.android.synthetic.main.fragment_photo_popup.*

/**
 * Class [PhotoPopupFragment]: Shows the preview of a selected image together with its brand,
 * its author and its rank.
 */
class PhotoPopupFragment : Fragment() {

    private var listener: FragmentInteractionListener? = null
    private var imageUrl: String? = null
    // Starts at -1, the value that hides the rank card; onCreate overwrites it, and Bundle.getInt
    // gives 0 for a missing key, which shows as not approved.
    private var imageRank: Int? = -1
    private var userId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only these three values are kept in fields; brandName and brandLogoUrl are read from the
        // arguments again when the view is built.
        imageUrl = arguments?.getString("imageUrl")
        imageRank = arguments?.getInt("imageRank")
        userId = arguments?.getLong("userId")
        arguments?.getLong("imageWidth")?.let {
            it
        }
        arguments?.getLong("imageHeight")?.let {
            it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dataProcessor = DataProcessor(requireActivity())
        // The owner is looked up by the id from the arguments, and the shown name joins first and
        // last name with one space.
        val u = dataProcessor.getUser(userId)
        fragment_photo_popup_brand_name.setText(arguments?.getString("brandName"))
        val name = String.format("%s %s", u.firstName, u.lastName)
        fragment_photo_popup_username.setText(name)

        // Each URL goes through ImageUrls.resolve before Picasso loads it, and noFade shows the
        // image without a fade-in.
        Picasso.get().load(ImageUrls.resolve(imageUrl)).noFade().into(fragment_photo_popup_photo_view)
        Picasso.get().load(ImageUrls.resolve(arguments?.getString("brandLogoUrl"))).noFade().into(fragment_photo_popup_brand_logo)
        val userPictureUrl = ImageUrls.resolve(u.profilePictureUrl)
        Picasso.get().load(userPictureUrl).noFade().into(fragment_photo_popup_user_picture)

        fragment_photo_popup_back.setOnClickListener {
            // Exit the current fragment by popping it from the fragment back stack
            activity?.onBackPressed()
        }

        // Show the rank of the image, or hide the rank card when the image has no rank
        if (imageRank != -1 && isAdded) {
            // The highlight is white at full base alpha; each colored rank adds its own base
            // color, so bronze shimmers from bronze to white.
            val builder = Shimmer.ColorHighlightBuilder()
                .setHighlightColor(requireActivity().resources.getColor(R.color.white))
                .setBaseAlpha(1f)

            // Ranks 0 and 1 show not approved, 2 and 3 bronze, 4 silver, 5 gold and 6 approved;
            // only bronze, silver and gold change the shimmer, and any other rank matches no
            // branch.
            when (imageRank) {
                0, 1 -> {
                    fragment_photo_popup_rank_text?.setText(R.string.not_approved)
                    val color = ContextCompat.getColor(requireActivity(), R.color.black)
                    fragment_photo_popup_rank_text?.setTextColor(color)
                }
                2, 3 -> {
                    fragment_photo_popup_rank_text?.setText(R.string.rank_bronze)
                    val color = ContextCompat.getColor(requireActivity(), R.color.bronze)
                    fragment_photo_popup_rank_text?.setTextColor(color)
                    fragment_photo_popup_rank_shimmer?.setShimmer(builder.setBaseColor(color).build())
                }
                4 -> {
                    fragment_photo_popup_rank_text?.setText(R.string.rank_silver)
                    val color = ContextCompat.getColor(requireActivity(), R.color.silver)
                    fragment_photo_popup_rank_text?.setTextColor(color)
                    fragment_photo_popup_rank_shimmer?.setShimmer(builder.setBaseColor(color).build())
                }
                5 -> {
                    fragment_photo_popup_rank_text?.setText(R.string.rank_gold)
                    val color = ContextCompat.getColor(requireActivity(), R.color.gold)
                    fragment_photo_popup_rank_text?.setTextColor(color)
                    fragment_photo_popup_rank_shimmer?.setShimmer(builder.setBaseColor(color).build())
                }
                6 -> {
                    fragment_photo_popup_rank_text?.setText(R.string.rank_approved)
                    val color = ContextCompat.getColor(requireActivity(), R.color.black)
                    fragment_photo_popup_rank_text?.setTextColor(color)
                }
            }
        } else {
            // INVISIBLE keeps the card's space in the layout, unlike GONE.
            fragment_photo_popup_photo_rank_layout.visibility = View.INVISIBLE
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host that lacks the interface fails here, before any view is created.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    interface FragmentInteractionListener

    companion object
}
