/*
 * Shows one purchase receipt, whose order id comes in the fragment arguments, in a
 * presenter-driven screen. onCreate builds a ReceiptPresenter with that id and onViewCreated asks
 * it for the receipt; the presenter answers through the ReceiptContract.View methods showReceipt,
 * displayError and close. showReceipt fills the inflated layout: a square image pager with dot
 * indicators, prices, order data, optional redeem instructions and the delivery fields. Errors are
 * passed up to the hosting activity, which onAttach requires to implement OnInteractionListener.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds.addressLabel
import io.veltelor.veltelor.ViewIds.backButton
import io.veltelor.veltelor.ViewIds.birthdayLabel
import io.veltelor.veltelor.ViewIds.cityLabel
import io.veltelor.veltelor.ViewIds.emailLabel
import io.veltelor.veltelor.ViewIds.firstNameLabel
import io.veltelor.veltelor.ViewIds.fragmentReceiptAddressField
import io.veltelor.veltelor.ViewIds.fragmentReceiptBirthdayField
import io.veltelor.veltelor.ViewIds.fragmentReceiptCityField
import io.veltelor.veltelor.ViewIds.fragmentReceiptDateOfPurchaseValue
import io.veltelor.veltelor.ViewIds.fragmentReceiptDescription
import io.veltelor.veltelor.ViewIds.fragmentReceiptEmailField
import io.veltelor.veltelor.ViewIds.fragmentReceiptFirstNameField
import io.veltelor.veltelor.ViewIds.fragmentReceiptItemName
import io.veltelor.veltelor.ViewIds.fragmentReceiptLastNameField
import io.veltelor.veltelor.ViewIds.fragmentReceiptOrderIdValue
import io.veltelor.veltelor.ViewIds.fragmentReceiptOriginalPriceValue
import io.veltelor.veltelor.ViewIds.fragmentReceiptPhoneNumberField
import io.veltelor.veltelor.ViewIds.fragmentReceiptPostalNumberField
import io.veltelor.veltelor.ViewIds.fragmentReceiptPricePaidValue
import io.veltelor.veltelor.ViewIds.fragmentReceiptRedeemInstructions
import io.veltelor.veltelor.ViewIds.fragmentReceiptRedeemInstructionsText
import io.veltelor.veltelor.ViewIds.fragmentReceiptTacText
import io.veltelor.veltelor.ViewIds.fragmentReceiptViewPager
import io.veltelor.veltelor.ViewIds.lastNameLabel
import io.veltelor.veltelor.ViewIds.phoneNumberLabel
import io.veltelor.veltelor.ViewIds.postalNumberLabel
import io.veltelor.veltelor.ViewIds.receiptIndicator
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.ReceiptContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Receipt
import io.veltelor.veltelor.presenter.ReceiptPresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.util.DateUtils
import me.relex.circleindicator.CircleIndicator
import java.util.Locale

/**
 * Acts as the view half of the receipt contract. Every widget is looked up with requireView on
 * each use, so no view references are kept between calls.
 */
class ReceiptFragment : Fragment(), ReceiptContract.View {
    /**
     * Created in onCreate. It must exist before onViewCreated calls requestReceipt on it.
     */
    private lateinit var presenter: ReceiptContract.Presenter
    private lateinit var imageAdapter: ImagePagerAdapter
    /**
     * Set to the hosting activity in onAttach and used only to forward presenter errors.
     */
    private lateinit var listener: OnInteractionListener

    /**
     * Fails fast with a RuntimeException when the host is not an OnInteractionListener, so
     * displayError can later call the listener without a check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment has no arguments. A Bundle without the key yields 0 from getLong.
        val requestOrderId = arguments?.getLong(REQUEST_ORDER_ID)
        presenter = ReceiptPresenter(this, DataProcessor(activity), requestOrderId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_receipt, container, false)
    }

    /**
     * Steps run in order. The root view is padded down by the status bar height, back is wired up,
     * and the receipt is requested last, once the view exists, because showReceipt reads every
     * widget through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // add top padding equal to the status bar height
        val statusBarHeight = (requireActivity() as AppActivity).getStatusBarHeight()
        view.setPadding(0, statusBarHeight, 0, 0)

        requireView().findViewById<TextView>(backButton).setOnClickListener {
            // Guards against a click arriving after the fragment is detached, when requireActivity
            // would throw.
            if (isAdded) {
                requireActivity().onBackPressed()
            }
        }

        presenter.requestReceipt()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as AppActivity).setStatusBarTransparent(false)
    }

    override fun onPause() {
        super.onPause()
        (requireActivity() as AppActivity).setStatusBarTransparent(false)
    }

    /**
     * A null image list leaves the pager untouched, with no adapter and no indicator.
     */
    private fun setupImages(images: ArrayList<String>?) {
        images?.let {
            // The activity is null if the fragment is detached. size then stays at 0,0 and the
            // pager gets zero size.
            val display = activity?.windowManager?.defaultDisplay
            val size = Point()
            display?.getSize(size)
            val width = size.x
            // Using the width for both sides gives a square. On a screen 1080 px wide the pager
            // becomes 1080 × 1080.
            val height = size.x

            // square pager, as wide as the screen
            requireView().findViewById<ViewPager>(fragmentReceiptViewPager).layoutParams =
                    RelativeLayout.LayoutParams(width, height)

            imageAdapter = ImagePagerAdapter(it, context)
            requireView().findViewById<ViewPager>(fragmentReceiptViewPager).adapter = imageAdapter

            // Dots are attached only for two or more images, so a single image shows no indicator.
            if (it.size > 1) {
                requireView().findViewById<CircleIndicator>(receiptIndicator).setViewPager(requireView().findViewById(
                    fragmentReceiptViewPager))
            }
        }
    }

    /**
     * A null receipt still runs every step. Plain text fields get null text, the redeem card is
     * hidden, and no delivery field is touched.
     */
    override fun showReceipt(receipt: Receipt?) {
        setupImages(receipt?.images)
        requireView().findViewById<TextView>(fragmentReceiptItemName).text = receipt?.productName
        // Locale.US fixes the number formatting regardless of the device locale. Any comma in the
        // result, such as a thousands separator, becomes a space, so "1,500" would show as "1
        // 500".
        requireView().findViewById<AppCompatTextView>(fragmentReceiptPricePaidValue).text =
                String.format(Locale.US, getString(R.string.receipt_price_paid_points), receipt?.pricePaid?.points).replace(",", " ")

        // strike through the original price
        requireView().findViewById<AppCompatTextView>(fragmentReceiptOriginalPriceValue).paintFlags =
                requireView().findViewById<AppCompatTextView>(fragmentReceiptOriginalPriceValue).paintFlags + STRIKE_THRU_TEXT_FLAG
        // The currency sign is a separate string resource filled into the format, and commas are
        // swapped for spaces as with the paid price.
        requireView().findViewById<AppCompatTextView>(fragmentReceiptOriginalPriceValue).text =
                String.format(Locale.US, getString(R.string.receipt_original_price_points), getString(R.string.currency_sign), receipt?.originalPrice).replace(",", " ")

        requireView().findViewById<TextView>(fragmentReceiptOrderIdValue).text = receipt?.orderNumber

        // The instructions card is shown only when the receipt carries instructions, and hidden
        // otherwise so it takes no space.
        if (receipt?.redeemInstructions != null) {
            requireView().findViewById<MaterialCardView>(fragmentReceiptRedeemInstructions).visibility = VISIBLE
            requireView().findViewById<TextView>(fragmentReceiptRedeemInstructionsText).text = receipt.redeemInstructions
        } else {
            requireView().findViewById<MaterialCardView>(fragmentReceiptRedeemInstructions).visibility = GONE
        }

        // Each delivery field is written only when its value is non-null, and its label then turns
        // green. Missing values leave both the field and the label in whatever state they already
        // had, which is not reset on a later call.
        receipt?.deliveryInfo?.firstName?.let {
            requireView().findViewById<TextView>(fragmentReceiptFirstNameField).text = it
            requireView().findViewById<TextView>(firstNameLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.lastName?.let {
            requireView().findViewById<TextView>(fragmentReceiptLastNameField).text = it
            requireView().findViewById<TextView>(lastNameLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.birthday?.let {
            requireView().findViewById<TextView>(fragmentReceiptBirthdayField).text = it
            requireView().findViewById<TextView>(birthdayLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.email?.let {
            requireView().findViewById<TextView>(fragmentReceiptEmailField).text = it
            requireView().findViewById<TextView>(emailLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.address?.let {
            requireView().findViewById<TextView>(fragmentReceiptAddressField).text = it
            requireView().findViewById<TextView>(addressLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.city?.let {
            requireView().findViewById<TextView>(fragmentReceiptCityField).text = it
            requireView().findViewById<TextView>(cityLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.postalNumber?.let {
            requireView().findViewById<TextView>(fragmentReceiptPostalNumberField).text = it
            requireView().findViewById<TextView>(postalNumberLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        receipt?.deliveryInfo?.phoneNumber?.let {
            requireView().findViewById<TextView>(fragmentReceiptPhoneNumberField).text = it
            requireView().findViewById<TextView>(phoneNumberLabel).setTextColor(ContextCompat.getColor(context as Context, R.color.green))
        }

        requireView().findViewById<TextView>(fragmentReceiptDescription).text = receipt?.description

        requireView().findViewById<TextView>(fragmentReceiptDateOfPurchaseValue).text = DateUtils.formatIsoDate(receipt?.purchaseDate)

        requireView().findViewById<TextView>(fragmentReceiptTacText).text = receipt?.terms
    }

    /**
     * Errors are not shown here. The code goes to the host activity, which must handle it.
     */
    override fun displayError(errorCode: Int) {
        listener.displayError(errorCode)
    }

    /**
     * Leaves the screen through the activity's back handling. This does nothing if the fragment is
     * no longer attached.
     */
    override fun close() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Argument key that onCreate reads the order id from. Callers must store it as a Long for
         * getLong to find it.
         */
        const val REQUEST_ORDER_ID = "orderId"
    }

    /**
     * Shows one page per image string in the list. Each page inflates the store image layout, and
     * Picasso loads into its ImageView asynchronously, showing a light grey placeholder until the
     * load finishes.
     */
    private class ImagePagerAdapter(private val images: ArrayList<String>?, private val mContext: Context?) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(mContext).inflate(R.layout.store_image_item, null)
            val imageView: ImageView = view.findViewById(R.id.store_image_item)
            // Each stored string goes through ImageUrls.resolve before Picasso loads it.
            Picasso.get().load(ImageUrls.resolve(images?.get(position))).placeholder(R.drawable.placeholder_lightgrey).into(imageView)
            container.addView(imageView)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Compares by identity with the object returned from instantiateItem, which is the
            // inflated page view.
            return `object` == view
        }

        override fun getCount(): Int {
            return images?.size as Int
        }
    }

    /**
     * Contract the hosting activity must implement. onAttach enforces it.
     */
    interface OnInteractionListener {
        fun displayError(errorCode: Int)
    }
}
