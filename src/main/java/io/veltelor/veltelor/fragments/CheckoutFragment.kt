/*
 * Shows a checkout screen for one store item, where the user fills in delivery details and
 * confirms the order. onCreate builds a CheckoutPresenter from three ids in the arguments, and
 * onViewCreated wires the two buttons and then calls initialize. The presenter answers through
 * showCheckout, which fills in the item details, asks for saved delivery info and attaches the
 * field watchers; showDeliveryInfo prefills the fields. Every field change updates the shared
 * validity array, and the confirm button is enabled only when all seven entries are true.
 * Confirming builds a DeliveryInfo for checkoutItem, and the presenter then calls openReceipt,
 * close or showErrorDialog. The host must be an AppActivity that also implements
 * OnInteractionListener.
 */
package io.veltelor.veltelor.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.contract.CheckoutContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.StoreItem
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.presenter.CheckoutPresenter
import io.veltelor.veltelor.url.ImageUrls
import me.relex.circleindicator.CircleIndicator
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 *
 */
class CheckoutFragment : Fragment(), CheckoutContract.View {

    /**
     * Host callbacks for navigation, captured in onAttach; openReceipt and close use it, so it is
     * set before any of them can run.
     */
    private lateinit var mListener: OnInteractionListener
    /**
     * Created in onCreate, before the view exists, so onViewCreated can call initialize and the
     * watchers can read the user at submit time.
     */
    private lateinit var mPresenter: CheckoutContract.Presenter

    // Implement ViewPager
    private lateinit var mAdapter: ImagePagerAdapter


    // Check if the user has entered all required fields
    private val validity = BooleanArray(7)

    /**
     * Fails fast with a RuntimeException when the host does not implement OnInteractionListener,
     * so mListener never stays uninitialised after a successful attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment has no arguments bundle; a missing key still
        // yields 0 from getLong, which then reaches the presenter as an id.
        val storeItemId = requireArguments().getLong("storeItemId")
        val userId = requireArguments().getLong("userId")
        val brandId = requireArguments().getLong("brandId")
        // The presenter gets this view, the three ids and a DataProcessor built from the current
        // activity.
        mPresenter = CheckoutPresenter(this, userId, brandId, storeItemId, DataProcessor(activity))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_checkout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast assumes the host is an AppActivity and throws ClassCastException otherwise. Its
        // status bar height becomes top padding so the content is not drawn under the status bar.
        val appActivity = requireActivity() as AppActivity
        val statusBarHeight = appActivity.getStatusBarHeight()
        view.setPadding(0, statusBarHeight, 0, 0)

        // VIEW Confirm
        requireView().findViewById<Button>(R.id.fragment_checkout_confirm_button).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(buttonView: View?) {
                // The button's enabled state is driven by updateConfirmButton, so by the time this
                // click arrives every field has passed its check.
                submitDeliveryInfo()
            }

        })

        requireView().findViewById<TextView>(R.id.fragment_checkout_back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Guards against a late click after the fragment has been detached, when
                // requireActivity would throw.
                if (isAdded) {
                    requireActivity().onBackPressed()
                }
            }
        })

        // Called only after both listeners are set, because the presenter can respond by calling
        // back into showCheckout, which needs the inflated view.
        mPresenter.initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as AppActivity).setStatusBarTransparent(false)
    }

    override fun onPause() {
        super.onPause()
        (requireActivity() as AppActivity).setStatusBarTransparent(true)
    }

    @SuppressLint("SetTextI18n")
    override fun showCheckout(user: User, brand: Brand, storeItem: StoreItem?) {
        // Presenter callbacks can arrive after the fragment is detached, and requireView or
        // getString would then throw, so everything is skipped unless the fragment is added.
        if (isAdded) {
            // VIEW Image pager
            setupImagePager(storeItem?.images as ArrayList<String>)

            // VIEW Item Name
            requireView().findViewById<AppCompatTextView>(R.id.fragment_checkout_title).text = storeItem?.name

            // VIEW Original item price
            requireView().findViewById<AppCompatTextView>(R.id.fragment_checkout_original_price_value).paintFlags += Paint.STRIKE_THRU_TEXT_FLAG
            // The number is formatted with Locale.US, and then any comma the format produces
            // becomes a space. With a grouping pattern, 12500 would show as 12,500 and end up as
            // 12 500. The same treatment is applied to the points and owned-points values below.
            requireView().findViewById<AppCompatTextView>(R.id.fragment_checkout_original_price_value).text = String.format(Locale.US, getString(R.string.checkout_item_price), storeItem?.originalPrice).replace(",", " ")

            // VIEW Item points
            requireView().findViewById<AppCompatTextView>(R.id.fragment_checkout_your_price_value).text = String.format(Locale.US, getString(R.string.checkout_points), storeItem?.pointsRequired).replace(",", " ")

            // VIEW Total points
            requireView().findViewById<TextView>(R.id.fragment_checkout_points_cost).text = String.format(Locale.US, getString(R.string.checkout_points), storeItem?.pointsRequired).replace(",", " ")

            // VIEW Brand points owned
            requireView().findViewById<TextView>(R.id.fragment_checkout_total_points).text = String.format(Locale.US, getString(R.string.checkout_total_points_owned), brand.points).replace(",", " ")

            // VIEW Brand logo
            Picasso
                .get()
                .load(ImageUrls.resolve(brand.logoUrl))
                .placeholder(R.drawable.placeholder_lightgrey)
                .into(requireView().findViewById<RoundedImageView>(R.id.fragment_checkout_brand_logo))

            // Saved delivery info is requested only after the item is shown. If the presenter
            // answers after the watchers below are attached, each prefilling setText also runs the
            // matching watcher.
            mPresenter.loadDeliveryInfo()
            // Watchers are attached once per showCheckout call; calling it again would add a
            // second watcher to each field.
            attachTextWatchers()
        }
    }

    override fun showDeliveryInfo(info: DeliveryInfo?) {
        // A null info leaves every field empty and every validity flag unchanged, so the button
        // stays as updateConfirmButton last set it.
        if (isAdded && info != null) {
            // VIEW First name
            if (!info.firstName.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_first_name_field).setText(info.firstName)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_first_name_checkmark))
                validity[0] = true
            }

            // VIEW Last name
            if (!info.lastName.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_last_name_field).setText(info.lastName)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_last_name_checkmark))
                validity[1] = true
            }

            // VIEW Email
            if (!info.email.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_email_field).setText(info.email)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_email_checkmark))
                validity[2] = true
            }
            if (!info.address.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_address_field).setText(info.address)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_address_checkmark))
                validity[3] = true
            }
            if (!info.city.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_city_field).setText(info.city)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_city_checkmark))
                validity[4] = true
            }
            // Only non-emptiness is checked here; the postal watcher's six-character rule applies
            // only when that watcher runs.
            if (!info.postalNumber.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_postal_number_field).setText(info.postalNumber)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_postal_number_checkmark))
                validity[5] = true
            }
            if (!info.phoneNumber.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_checkout_phone_number_field).setText(info.phoneNumber)
                setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_checkmark))
                validity[6] = true
            }
            // Recomputed once after all seven fields, so the button is enabled here only if every
            // field was prefilled or had already passed its check.
            updateConfirmButton()
        }
    }

    /**
     * Every watcher follows the same pattern: it recolours its checkmark, shows or hides its
     * warning, writes its validity slot and then refreshes the confirm button. The work happens in
     * afterTextChanged only.
     */
    private fun attachTextWatchers() {
        // First name
        requireView().findViewById<EditText>(R.id.fragment_checkout_first_name_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable takes the valid branch, so only an empty name is rejected.
                if (s != null && s.isEmpty()) {
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_first_name_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_first_name_warning).visibility = View.VISIBLE
                    validity[0] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_first_name_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_first_name_warning).visibility = View.GONE
                    validity[0] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        })

        // Last name
        requireView().findViewById<EditText>(R.id.fragment_checkout_last_name_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isEmpty()) {
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_last_name_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_last_name_warning).visibility = View.VISIBLE
                    validity[1] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_last_name_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_last_name_warning).visibility = View.GONE
                    validity[1] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Email
        requireView().findViewById<EditText>(R.id.fragment_checkout_email_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Rejects both empty text and text that does not match the platform email pattern.
                // The warning text is chosen first so one warning view can show two messages: the
                // generic empty warning or the invalid-email message.
                if ((s != null && s.isEmpty()) || !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    if (s != null && s.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.fragment_checkout_email_warning).text = getString(R.string.change_info_warning)
                    } else {
                        requireView().findViewById<TextView>(R.id.fragment_checkout_email_warning).text = getString(R.string.change_info_invalid_email)
                    }
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_email_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_email_warning).visibility = View.VISIBLE
                    validity[2] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_email_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_email_warning).visibility = View.GONE
                    validity[2] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Address
        requireView().findViewById<EditText>(R.id.fragment_checkout_address_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isEmpty()) {
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_address_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_address_warning).visibility = View.VISIBLE
                    validity[3] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_address_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_address_warning).visibility = View.GONE
                    validity[3] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // City
        requireView().findViewById<EditText>(R.id.fragment_checkout_city_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isEmpty()) {
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_city_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_city_warning).visibility = View.VISIBLE
                    validity[4] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_city_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_city_warning).visibility = View.GONE
                    validity[4] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Postal number
        requireView().findViewById<EditText>(R.id.fragment_checkout_postal_number_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The postal number is valid only at exactly 6 characters
                if (s != null && s.length == 6) {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_postal_number_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_postal_number_warning).visibility = View.GONE
                    validity[5] = true
                } else {
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_postal_number_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_postal_number_warning).visibility = View.VISIBLE
                    validity[5] = false
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Phone number
        requireView().findViewById<EditText>(R.id.fragment_checkout_phone_number_field).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text gets the generic warning. Non-empty text that isGlobalPhoneNumber
                // rejects gets the phone-specific error, and only text it accepts marks slot 6
                // valid.
                if ((s != null && s.isEmpty()) || !PhoneNumberUtils.isGlobalPhoneNumber(s.toString())) {
                    if (s != null && s.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_warning).text = getString(R.string.change_info_warning)
                    } else {
                        requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_warning).text = getString(R.string.checkout_phone_number_error)
                    }
                    setCheckmarkColor(false, requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_warning).visibility = View.VISIBLE
                    validity[6] = false
                } else {
                    setCheckmarkColor(true, requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_checkmark))
                    requireView().findViewById<TextView>(R.id.fragment_checkout_phone_number_warning).visibility = View.GONE
                    validity[6] = true
                }
                updateConfirmButton()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    /**
     * Green marks a field as accepted and pale grey as not yet accepted. The color is resolved
     * against the current context, so this assumes the fragment is attached.
     */
    private fun setCheckmarkColor(valid: Boolean, checkmark: TextView) {
        if (valid) {
            checkmark.setTextColor(
                ContextCompat.getColor(
                    context as Context,
                    R.color.green
                )
            )
        } else {
            checkmark.setTextColor(
                ContextCompat.getColor(
                    context as Context,
                    R.color.paleGrey
                )
            )
        }
    }

    // Update the confirm button depending on if the user has entered required fields
    private fun updateConfirmButton() {
        val confirmButton = requireView().findViewById<Button>(R.id.fragment_checkout_confirm_button)
        // all returns true only if each of the seven flags is true. For example, six valid fields
        // and an invalid email keep the button disabled.
        val isValid = validity.all { it }
        confirmButton.isEnabled = isValid
    }

    private fun submitDeliveryInfo() {
        // Date of birth and user id come from the presenter's user rather than from the form. The
        // other contact fields are read as the text currently shown.
        val user = mPresenter.getUser()
        // Arguments are positional: the first and the two before the user id are passed as null,
        // and the rest follow DeliveryInfo's constructor order.
        val info = DeliveryInfo(
            null,
            requireView().findViewById<EditText>(R.id.fragment_checkout_first_name_field).text.toString(),
            requireView().findViewById<EditText>(R.id.fragment_checkout_last_name_field).text.toString(),
            user.dob,
            requireView().findViewById<EditText>(R.id.fragment_checkout_email_field).text.toString(),
            requireView().findViewById<EditText>(R.id.fragment_checkout_address_field).text.toString(),
            requireView().findViewById<EditText>(R.id.fragment_checkout_city_field).text.toString(),
            requireView().findViewById<EditText>(R.id.fragment_checkout_postal_number_field).text.toString(),
            requireView().findViewById<EditText>(R.id.fragment_checkout_phone_number_field).text.toString(),
            null,
            null,
            user.userId
        )

        mPresenter.checkoutItem(info)
    }

    override fun openReceipt(orderId: Long) {
        // Forwards the order id in the storeItemId position, with displayCartButton true, together
        // with the container id and the four slide animations for enter, exit, pop enter and pop
        // exit.
        mListener.navigateToItem(
            orderId,
            true,
            R.id.fragment_brand_store_item_container,
            R.anim.slide_from_right,
            R.anim.slide_to_left,
            R.anim.slide_from_left,
            R.anim.slide_to_right
        )
    }

    override fun close() {
        mListener.navigateBack()
    }

    override fun showErrorDialog(titleResource: Int, bodyResource: Int) {
        // Skipped when detached, because requireContext would throw. Otherwise it shows a centred
        // dialog with a red title, both strings taken from resources, and a single Ok button.
        if (isAdded) {
            com.afollestad.materialdialogs.MaterialDialog.Builder(requireContext())
                .title(titleResource)
                .titleColor(ContextCompat.getColor(requireContext(), R.color.red))
                .titleGravity(com.afollestad.materialdialogs.GravityEnum.CENTER)
                .content(bodyResource)
                .contentGravity(com.afollestad.materialdialogs.GravityEnum.CENTER)
                .contentLineSpacing(1.0f)
                .typeface(
                    "Poppins/Poppins-Bold.ttf",
                    "Poppins/Poppins-Medium.ttf"
                )
                .positiveText("Ok")
                .show()
        }
    }

    private fun setupImagePager(imageUrls: java.util.ArrayList<String>) {
        // The pager is made square at the full display width: on a display 1080 pixels wide it
        // becomes 1080 by 1080. If there is no activity or display, size stays 0 by 0.
        val display = activity?.windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)
        val width = size.x

        val pager = requireView().findViewById<ViewPager>(R.id.fragment_checkout_item_view_pager)
        // RelativeLayout.LayoutParams replaces the pager's existing layout params, so any rules
        // those params held are dropped.
        val params = RelativeLayout.LayoutParams(width, width)
        pager.layoutParams = params

        // A new adapter is created on each call and replaces the previous one on the pager.
        mAdapter = ImagePagerAdapter(imageUrls)
        pager.adapter = mAdapter
        // With one image or none there is nothing to page through, so the dot indicator is
        // attached only for two or more.
        if (imageUrls.size > 1) {
            val indicator = requireView().findViewById<CircleIndicator>(R.id.fragment_checkout_item_indicator)
            indicator.setViewPager(requireView().findViewById<ViewPager>(R.id.fragment_checkout_item_view_pager))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity and checked in onAttach. navigateToItem opens a screen by
     * id into the given container with the given animations, and navigateBack leaves checkout.
     */
    interface OnInteractionListener {
        fun navigateToItem(
            storeItemId: Long,
            displayCartButton: Boolean,
            container: Int,
            enterAnim: Int,
            exitAnim: Int,
            popEnterAnim: Int,
            popExitAnim: Int
        )

        fun navigateBack()
    }

    // Get the images and create an image pager adapter
    private class ImagePagerAdapter(private val imageUrls: java.util.ArrayList<String>?) :
        PagerAdapter() {

        /**
         * Inflates the item layout without a parent, loads the URL at this position through
         * ImageUrls.resolve with a grey placeholder, and adds the found ImageView to the pager.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(container.context)
            val imageView = inflater.inflate(R.layout.store_image_item, null)
            val image = imageView.findViewById<ImageView>(R.id.store_image_item)
            Picasso
                .get()
                .load(ImageUrls.resolve(imageUrls?.get(position)))
                .placeholder(R.drawable.placeholder_lightgrey)
                .into(image)
            container.addView(image)
            // The inflated root is returned as the page key; destroyItem and isViewFromObject both
            // work with this returned object.
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Identity check between the page view and the key returned by instantiateItem.
            return `object` == view
        }

        override fun getCount(): Int {
            // The page count equals the number of image URLs passed to the adapter.
            return imageUrls?.size as Int
        }
    }

    companion object {

    }

}
