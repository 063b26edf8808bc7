/*
 * Shows one reward and, when the reward allows it, checks and submits the user's delivery details
 * through a presenter. onCreate builds a RedeemRewardPresenter from the "rewardID" and "userId"
 * arguments. onViewCreated loads the saved region, attaches the field validators and only then
 * calls presenter.initialize, which answers through the View callbacks such as showRewardBrand and
 * showDeliveryInfo. Each field's validation result is held in the visibility of its warning
 * TextView, and refreshConfirmButton reads those warnings to decide whether the confirm button is
 * enabled. The phone watcher writes phoneInfo, and submitDeliveryInfo later reads it, so the two
 * share that state.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.vdurmont.emoji.EmojiManager
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.DeliveryCheckoutContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RedeemRewardPresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.util.ConfirmationToast
import io.veltelor.veltelor.util.DateUtils
import io.veltelor.veltelor.util.PhoneNumberFormatter
import io.veltelor.veltelor.util.PhoneNumberInfo
import io.veltelor.veltelor.util.PhoneNumberInput
import io.veltelor.veltelor.util.PostalCodeValidator

/**
 * Shows one reward and, depending on its redeemOption, a read-only view, an editable delivery form
 * or a redeem-code button. The presenter reports back through the View callbacks below.
 */
class SingleRewardFragment : Fragment(), DeliveryCheckoutContract.View {

    /**
     * The host activity must implement this. onAttach throws if it does not. It carries errors to
     * the host and asks the host to open a brand inside a given container view.
     */
    interface Listener {
        fun displayError(messageId: Int)
        fun openBrand(brandId: Long?, containerViewId: Int)
    }

    /**
     * Assigned in onAttach before any view exists, so displayError and the open-brand click can
     * use it without a null check.
     */
    private lateinit var listener: Listener
    /**
     * Created in onCreate. It must exist before onViewCreated calls initialize and before any
     * watcher or dialog calls it.
     */
    private lateinit var presenter: DeliveryCheckoutContract.Presenter
    /**
     * Starts as "" but is overwritten in onViewCreated. It can become null there when no activity
     * is attached, because sharedPref is then null. The phone watcher turns null back into ""
     * before using it.
     */
    private var selectedRegion: String? = ""

    /**
     * Rebuilt from the current text on every phone edit and read only straight after each rebuild,
     * so no older value is ever used.
     */
    private lateinit var phoneNumberUtil: PhoneNumberInput
    /**
     * Stays null until the phone watcher first runs. submitDeliveryInfo sends
     * phoneInfo?.phoneNumber, so a phone number that never went through the watcher is sent as
     * null. A number filled in by showDeliveryInfo does go through the watcher, because setText
     * fires the watchers.
     */
    private var phoneInfo: PhoneNumberInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws if the fragment was created without a Bundle. getLong returns 0
        // when a key is missing.
        val rewardId = requireArguments().getLong("rewardID")
        val userId = requireArguments().getLong("userId")
        val dataProcessor = DataProcessor(activity)
        presenter = RedeemRewardPresenter(this, userId, rewardId, dataProcessor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_single_reward, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Mode 0 is Context.MODE_PRIVATE. A missing "SELECTED_REGION" key gives "", which the
        // phone formatter then receives as the region.
        val sharedPref = activity?.getSharedPreferences("VeltelorKeyValStore", 0)
        selectedRegion = sharedPref?.getString("SELECTED_REGION", "")
        // The watchers must be attached before initialize. Otherwise text that showDeliveryInfo
        // fills in would not be validated, and the warnings and the confirm button would not match
        // the fields.
        addTextWatchers()

        presenter.initialize()
    }

    /**
     * Fails fast with a RuntimeException when the host is not a Listener, because listener is
     * lateinit and is used without checks later on.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * For public rewards the status bar is made transparent only while this fragment is resumed.
     * The host must be an AppActivity, or the cast throws.
     */
    override fun onResume() {
        super.onResume()
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(true)
        }
    }

    /**
     * Undoes the onResume change, so that other screens of the same activity get their normal
     * status bar back.
     */
    override fun onPause() {
        super.onPause()
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(false)
        }
    }

    /**
     * Configures the screen from the presenter's data. The reward's redeemOption selects the
     * interaction mode, the common reward texts are filled in, the brand cover is shown when
     * "isPublic" is set, and the reward type picks one of the two type badges. It returns early if
     * the fragment is detached, because every lookup uses requireView.
     */
    override fun showRewardBrand(reward: Reward, brand: Brand) {
        if (!isAdded) return

        // 0 gives a read-only form with no action. 1 gives an editable form with a confirm button.
        // 2 gives a read-only form plus the redeem-code button. Any other value matches no branch,
        // so focusability and visibility stay as the layout defines them.
        if (reward.redeemOption == 0) {
            setFieldsFocusable(false)
            requireView().findViewById<LinearLayout>(R.id.fragment_single_reward_redeem_container)?.visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.visibility = View.GONE
        } else if (reward.redeemOption == 1) {
            setFieldsFocusable(true)
            requireView().findViewById<LinearLayout>(R.id.fragment_single_reward_redeem_container)?.visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.visibility = View.VISIBLE
            // Once the delivery info has been confirmed, a second tap first asks for confirmation
            // in showAlreadyConfirmedDialog, and only "yes" resubmits.
            if (reward.confirmedDeliveryInfo) {
                requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.setText(R.string.single_reward_delivery_info_confirmed)
                requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.setOnClickAction {
                    showAlreadyConfirmedDialog()
                }
            } else {
                requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.setText(R.string.single_reward_confirm_delivery_info)
                requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.setOnClickAction {
                    submitDeliveryInfo()
                }
            }
        } else if (reward.redeemOption == 2) {
            setFieldsFocusable(false)
            requireView().findViewById<LinearLayout>(R.id.fragment_single_reward_redeem_container)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.visibility = View.GONE
            // This lookup is not null-safe. The layout must contain the redeem button, or the
            // setOnClickAction call below throws.
            val codeInfoBtn = requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_redeem_button)
            codeInfoBtn.setOnClickAction {
                showCodeInfoDialog()
            }
        }

        val titleTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_name)
        titleTV.text = reward.name
        val terms = requireView().findViewById<TextView>(R.id.fragment_single_reward_terms)
        terms.text = reward.additionalData.terms
        val instructions = requireView().findViewById<TextView>(R.id.fragment_single_reward_description)
        instructions.text = reward.description
        val receivedOnTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_received_on)
        // Both dates go through the same DateUtils.formatShortDate, so they share one display
        // format.
        receivedOnTV.text = DateUtils.formatShortDate(reward.voucherReceivedOn)
        val expirationDateTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_expiration)
        expirationDateTV.text = DateUtils.formatShortDate(reward.expiresAt)
        val codeTV = requireView().findViewById<AppCompatTextView>(R.id.fragment_single_reward_code)
        codeTV.text = reward.rewardCode
        codeTV.visibility = View.VISIBLE
        val howToRedeem = reward.howToRedeem
        // StringUtils.isEmpty is true for null or "". A text of only spaces counts as not empty,
        // so the instructions card stays visible and shows those blanks.
        if (org.apache.commons.lang3.StringUtils.isEmpty(howToRedeem)) {
            requireView().findViewById<MaterialCardView>(R.id.fragment_single_reward_redeem_instructions)?.visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.fragment_single_reward_redeem_instructions_text)?.text = howToRedeem
        }

        // Public entry: the brand cover header appears with its own back control, which triggers
        // the activity's back handling, and a link that hands the brand id to the host.
        if (requireArguments().getBoolean("isPublic")) {
            requireView().findViewById<RelativeLayout>(R.id.fragment_single_reward_brand_cover_layout)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fragment_single_reward_brand_cover_back)?.setOnClickListener {
                requireActivity().onBackPressed()
            }

            requireView().findViewById<TextView>(R.id.fragment_single_reward_brand_cover_open_brand)?.setOnClickListener {
                listener.openBrand(brand.brandId, R.id.fragment_single_reward_framelayout)
            }

            requireView().findViewById<AppCompatTextView>(R.id.fragment_single_reward_brand_cover_brand_name)?.text = brand.name
            // The shimmer runs until Picasso reports success or failure. Both callbacks stop it
            // and use view? because the load can finish after the view has been destroyed.
            requireView().findViewById<ShimmerFrameLayout>(R.id.fragment_single_reward_cover_shimmer).startShimmer()
            val squareImageView = requireView().findViewById<ImageView>(R.id.fragment_single_reward_brand_cover_background)
            val url = brand.coverUrl
            Picasso.get().load(ImageUrls.resolve(url)).noFade().into(squareImageView,
                object : Callback {
                    override fun onSuccess() {
                        view?.findViewById<ShimmerFrameLayout>(R.id.fragment_single_reward_cover_shimmer)?.stopShimmer()
                    }

                    override fun onError(e: Exception) {
                        view?.findViewById<ShimmerFrameLayout>(R.id.fragment_single_reward_cover_shimmer)?.stopShimmer()
                    }
                })
        } else {
            requireView().findViewById<RelativeLayout>(R.id.fragment_single_reward_brand_cover_layout)?.visibility = View.GONE
        }

        // Only type 1 shows the "limited" badge. Every other value, including 0, shows the
        // "instant" badge. One of the two is always hidden.
        if (reward.type == 1) {
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_type_limited)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_type_instant)?.visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_type_instant)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_type_limited)?.visibility = View.GONE
        }
    }

    /**
     * Enables confirm only when the first name, last name, email, phone and postal warnings are
     * all GONE and the phone field is not empty. The address and city warnings are not part of
     * this check. If a lookup returns null, that comparison is false and the button is disabled.
     * Example: valid names, email and postal code with an empty phone field leave the button
     * disabled.
     */
    private fun refreshConfirmButton() {
        if (!isAdded) return

        requireView().findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.isEnabled =
            requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning)?.visibility == View.GONE
                    && requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning)?.visibility == View.GONE
                    && requireView().findViewById<TextView>(R.id.fragment_single_reward_email_warning)?.visibility == View.GONE
                    && requireView().findViewById<EditText>(R.id.fragment_single_reward_phone_number_field)?.text?.isEmpty() == false
                    && requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning)?.visibility == View.GONE
                    && requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning)?.visibility == View.GONE
    }

    /**
     * Builds the request from the raw, untrimmed field text and hands it to the presenter. It is
     * reached either from the confirm button or from "yes" in showAlreadyConfirmedDialog.
     */
    private fun submitDeliveryInfo() {
        if (!isAdded) return

        val firstname = requireView().findViewById<EditText>(R.id.fragment_single_reward_first_name_field).text.toString()
        val lastname = requireView().findViewById<EditText>(R.id.fragment_single_reward_last_name_field).text.toString()
        val email = requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field).text.toString()
        val streetAddr = requireView().findViewById<EditText>(R.id.fragment_single_reward_address_field).text.toString()
        val houseNumber: String? = null
        val region = requireView().findViewById<EditText>(R.id.fragment_single_reward_city_field).text.toString()
        val postalCode = requireView().findViewById<EditText>(R.id.fragment_single_reward_postal_number_field).text.toString()
        // Uses the formatter's result, not the raw field text, so the number sent is whatever
        // PhoneNumberFormatter produced for the saved region.
        val phone = phoneInfo?.phoneNumber

        // The arguments are positional, so their order must follow the DeliveryInfoRequestModel
        // constructor. houseNumber is third and is always null here.
        val requestModel = DeliveryInfoRequestModel(
                firstname,
                lastname,
                houseNumber,
                email,
                streetAddr,
                region,
                postalCode,
                phone,
        )
        presenter.saveDeliveryInfo(requestModel)

    }

    /**
     * Prefills each field whose stored value is not null or empty and turns its checkmark green.
     * Each setText also fires that field's watcher, so warnings are recomputed from the new text.
     * With null info, or when detached, it only reaches refreshConfirmButton.
     */
    override fun showDeliveryInfo(info: DeliveryInfo?) {
        if (info != null && isAdded) {
            if (!info.firstName.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_first_name_field).setText(info.firstName)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.lastName.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_last_name_field).setText(info.lastName)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.email.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field).setText(info.email)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.address.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_address_field).setText(info.address)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_address_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.city.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_city_field).setText(info.city)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_city_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.postalNumber.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_postal_number_field).setText(info.postalNumber)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
            if (!info.phoneNumber.isNullOrEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_single_reward_phone_number_field).setText(info.phoneNumber)
                requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_checkmark)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            }
        }
        // This runs even for null info, so the button matches whatever warnings are currently
        // visible. It returns on its own when the fragment is detached.
        refreshConfirmButton()
    }

    /**
     * Attaches one validator per field, each writing its result into that field's checkmark colour
     * and warning visibility. It uses requireView, so it can only run once the view exists, as it
     * does from onViewCreated.
     */
    private fun addTextWatchers() {
        val firstname = requireView().findViewById<EditText>(R.id.fragment_single_reward_first_name_field)
        firstname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The trim predicate drops every character up to a space, which covers control
                // characters too. A name of "  " therefore becomes empty and shows the empty-field
                // warning.
                val firstName = s.toString().trim { it <= ' ' }
                if (!isAdded) return
                // There are three outcomes. An empty name gets the empty-field warning, a name
                // containing an emoji such as "Ann😀" gets the emoji warning, and anything else
                // turns the checkmark green and hides the warning.
                if (firstName.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning).setText(R.string.change_info_warning)
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else if (EmojiManager.containsEmoji(firstName)) {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning).setText(R.string.change_info_name_emoji)
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_first_name_warning).visibility = View.GONE
                }
                refreshConfirmButton()
            }
        })

        // The last name uses the same trim, the same emoji check and the same three outcomes as
        // the first name, with its own warning and checkmark.
        val lastname = requireView().findViewById<EditText>(R.id.fragment_single_reward_last_name_field)
        lastname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val lastName = s.toString().trim { it <= ' ' }
                if (!isAdded) return
                if (lastName.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning).setText(R.string.change_info_warning)
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else if (EmojiManager.containsEmoji(lastName)) {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning).setText(R.string.change_info_name_emoji)
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_checkmark)
                        .setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_last_name_warning).visibility = View.GONE
                }
                refreshConfirmButton()
            }
        })

        // These views are looked up once and captured by the listeners below, so the listeners
        // reuse these references instead of searching the view tree on every keystroke.
        val email = requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field)
        val emailTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)
        val emailWarningTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_email_warning)

        // On Done or Next, a non-empty address that matches the pattern starts the server-side
        // check and swaps the checkmark for a spinner. Returning false leaves the action
        // unconsumed, so the keyboard's default handling still runs.
        email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                    val emailStr = requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field).text.toString()
                    if (emailStr.isNotEmpty()) {
                        if (Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                            presenter.checkEmail(requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field).text.toString())
                            // The checkmark is swapped for a spinner. showEmailAvailable,
                            // showEmailTaken and showEmailCheckFailed each hide the spinner again
                            // and show the checkmark.
                            requireView().findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.visibility = View.GONE
                            requireView().findViewById<ProgressBar>(R.id.fragment_single_reward_email_progress)?.visibility = View.VISIBLE
                            presenter.checkEmail(requireView().findViewById<EditText>(R.id.fragment_single_reward_email_field).text.toString())
                        }
                    }
                }
                return false
            }
        })

        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty() && (Patterns.EMAIL_ADDRESS.matcher(s.toString())
                        .matches() || !isAdded)
                ) {
                    emailWarningTV.visibility = View.GONE
                    refreshConfirmButton()
                } else {
                    emailTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    if (s.isEmpty()) {
                        emailWarningTV.text = getString(R.string.change_info_warning)
                        emailWarningTV.visibility = View.VISIBLE
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
                        emailWarningTV.text = getString(R.string.change_info_invalid_email)
                        emailWarningTV.visibility = View.VISIBLE
                    }
                    refreshConfirmButton()
                }
            }
        })

        // Address is only checked for emptiness. This watcher never calls refreshConfirmButton, so
        // the address does not affect whether confirm is enabled.
        val streetAddressTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_address_checkmark)
        val streetAddress = requireView().findViewById<EditText>(R.id.fragment_single_reward_address_field)
        streetAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty() && isAdded) {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_address_warning).visibility = View.VISIBLE
                    streetAddressTV.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.paleGrey
                        )
                    )
                } else {
                    requireView().findViewById<TextView>(R.id.fragment_single_reward_address_warning).visibility = View.GONE
                    streetAddressTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                }
            }
        })

        // City is checked for emptiness only, using view? lookups. Like the address, it never
        // refreshes the confirm button.
        val region = requireView().findViewById<EditText>(R.id.fragment_single_reward_city_field)
        region.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    view?.findViewById<TextView>(R.id.fragment_single_reward_city_warning)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.fragment_single_reward_city_checkmark)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.paleGrey
                        )
                    )
                } else {
                    view?.findViewById<TextView>(R.id.fragment_single_reward_city_warning)?.visibility = View.GONE
                    view?.findViewById<TextView>(R.id.fragment_single_reward_city_checkmark)?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.green
                        )
                    )
                }
            }
        })

        // Postal code has three states. Empty greys the checkmark and shows the empty-field text.
        // Text that PostalCodeValidator accepts turns both the checkmark and the field text green.
        // Anything else turns the checkmark white, the field text grey and shows the
        // invalid-postal text. Each state refreshes confirm.
        val postalCode = requireView().findViewById<EditText>(R.id.fragment_single_reward_postal_number_field)
        val postalCodeTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_checkmark)
        postalCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (isAdded) {
                    if (s.isEmpty()) {
                        postalCodeTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning).setText(R.string.brand_welcome_field_empty)
                    }
                    else if (PostalCodeValidator.isValid(s.toString())) {
                        postalCodeTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        requireView().findViewById<EditText>(R.id.fragment_single_reward_postal_number_field).setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning).visibility = View.GONE
                    } else {
                        postalCodeTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_postal_number_warning).setText(R.string.brand_welcome_invalid_postal_input)
                        requireView().findViewById<EditText>(R.id.fragment_single_reward_postal_number_field).setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                    }
                    refreshConfirmButton()
                }
            }
        })

        // beforeTextChanged formats the old text and afterTextChanged formats the new text, so
        // once an edit completes while attached, phoneInfo describes the current number. A null
        // phoneInfo counts as invalid, which shows the invalid-phone warning.
        val phoneNumberTV = requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_checkmark)
        val phoneNumber = requireView().findViewById<EditText>(R.id.fragment_single_reward_phone_number_field)
        phoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                phoneNumberUtil = PhoneNumberInput(s.toString(), selectedRegion?: "")
                phoneInfo = PhoneNumberFormatter.format(phoneNumberUtil)
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (isAdded) {
                    phoneNumberUtil = PhoneNumberInput(s.toString(), selectedRegion?: "")
                    phoneInfo = PhoneNumberFormatter.format(phoneNumberUtil)
                    if (s.isEmpty()) {
                        phoneNumberTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning).setText(R.string.brand_welcome_field_empty)
                    }
                    else if (phoneInfo?.isValid == true) {
                        phoneNumberTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        requireView().findViewById<EditText>(R.id.fragment_single_reward_phone_number_field).setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning).visibility = View.GONE
                    } else {
                        phoneNumberTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        requireView().findViewById<EditText>(R.id.fragment_single_reward_phone_number_field).setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.fragment_single_reward_phone_number_warning).setText(R.string.brand_welcome_invalid_phone_input)
                    }
                    refreshConfirmButton()
                }
            }
        })
    }

    /**
     * Turns focusability of all seven form fields on or off together. showRewardBrand passes false
     * for redeem options 0 and 2 to make the form read-only. Lookups use view?, so a missing view
     * is ignored.
     */
    private fun setFieldsFocusable(isFocusable: Boolean) {
        view?.findViewById<EditText>(R.id.fragment_single_reward_first_name_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_last_name_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_email_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_address_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_city_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_postal_number_field)?.isFocusable = isFocusable
        view?.findViewById<EditText>(R.id.fragment_single_reward_phone_number_field)?.isFocusable = isFocusable
    }

    /**
     * Shows the confirm button disabled at half opacity, then re-enables it at full opacity once
     * the one-minute timer ends. The ticks do nothing, and the lookups use view? because the timer
     * can outlive the view.
     */
    override fun lockConfirmButton() {
        view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.isEnabled = false
        view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.alpha = 0.5f
        // Keep the confirm button disabled for one minute
        object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(p0: Long) {}
            override fun onFinish() {
                view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.isEnabled = true
                view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_confirm_delivery_info_button)?.alpha = 1f
            }
        }.start()

    }

    /**
     * Replaces the redeem button with the countdown layout. The countdown text shows whole
     * seconds, using integer division, so 45500 ms left appears as "45".
     */
    override fun showRedeemedCountdown() {
        view?.findViewById<LinearLayout>(R.id.fragment_single_reward_redeem_container)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatButton>(R.id.fragment_single_reward_redeem_button)?.visibility = View.GONE

        val submittedDlg = view?.findViewById<LinearLayout>(R.id.fragment_single_reward_countdown_layout)
        submittedDlg?.visibility = View.VISIBLE
        // Show a one minute countdown, then leave the screen
        val timer = object: CountDownTimer((1000 * 60).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view?.findViewById<TextView>(R.id.fragment_single_reward_countdown)?.text = (millisUntilFinished / 1000).toString()
            }

            // The isAdded check keeps requireActivity from throwing if the fragment was removed
            // during the minute. In that case nothing happens.
            override fun onFinish() {
                if (isAdded) {
                    view?.findViewById<LinearLayout>(R.id.fragment_single_reward_countdown_layout)?.visibility = View.GONE
                    requireActivity().onBackPressed()
                }
            }
        }
        timer.start()
    }

    /**
     * A positive server answer makes the checkmark green and visible, hides the spinner and
     * re-runs the enable rule. It does not change the email warning.
     */
    override fun showEmailAvailable() {
        if (isAdded) {
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar>(R.id.fragment_single_reward_email_progress)?.visibility = View.GONE
            refreshConfirmButton()
        }
    }

    /**
     * A taken address hides the spinner, shows a grey checkmark and shows the "taken" warning. It
     * does not call refreshConfirmButton itself.
     */
    override fun showEmailTaken() {
        if (isAdded) {
            view?.findViewById<ProgressBar>(R.id.fragment_single_reward_email_progress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_warning)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_warning)?.text = getString(R.string.change_email_taken)
        }
    }

    /**
     * The email check failed: it shows the same grey checkmark as showEmailTaken, but with the
     * generic email error text.
     */
    override fun showEmailCheckFailed() {
        if (isAdded) {
            view?.findViewById<ProgressBar>(R.id.fragment_single_reward_email_progress)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_checkmark)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_warning)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.fragment_single_reward_email_warning)?.setText(R.string.brand_welcome_email_error)
        }
    }

    /**
     * This contract callback only forwards to the host Listener, so the host decides how errors
     * are shown.
     */
    override fun displayError(messageId: Int) {
        listener.displayError(messageId)
    }

    public companion object {
    }

    /**
     * The input accepts exactly 4 characters (inputRange(4, 4)), using red to flag lengths outside
     * that range. The entered text goes to presenter.redeemReward. Any Throwable raised while
     * building or showing the dialog is logged and dropped, and in that case no dialog appears.
     */
    private fun showCodeInfoDialog() {
        try {
            val mDialog: MaterialDialog = MaterialDialog.Builder(requireContext())
                .title(R.string.attention)
                .titleColor(ContextCompat.getColor(requireContext(), R.color.red))
                .titleGravity(GravityEnum.CENTER)
                .content(R.string.single_reward_code_info)
                .contentGravity(GravityEnum.CENTER)
                .contentLineSpacing(1f)
                .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                .inputType(18)
                .inputRange(4, 4, R.color.red)
                .positiveText(R.string.ok)
                .input(R.string.empty_string, R.string.empty_string
                ) { _, input ->
                    Log.d("DEBUG_LOG", "Got input: $input")
                    // Runs when the input is confirmed. The dialog's length limit is 4, and the
                    // text is forwarded to the presenter as a plain String.
                    presenter.redeemReward(input.toString())
                }.build()

            // These adjustments apply to the views of the built dialog, so they come after build()
            // and before show(). The safe calls skip either view if it is absent.
            mDialog.titleView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            mDialog.inputEditText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f)
            mDialog.inputEditText?.gravity = Gravity.CENTER
            mDialog.show()
        } catch (e: Throwable) {
            Log.e("ERROR_LOG", e.toString())
        }
    }

    /**
     * Asks before resubmitting delivery info that is already confirmed. Only "yes" calls
     * submitDeliveryInfo, and "no" has no handler. As with the code dialog, any Throwable is
     * logged and no dialog is shown.
     */
    private fun showAlreadyConfirmedDialog() {
        try {
            val mDialog: MaterialDialog = MaterialDialog.Builder(requireContext())
                .title(R.string.attention)
                .titleColor(ContextCompat.getColor(requireContext(), R.color.darkRed))
                .titleGravity(GravityEnum.START)
                .content(R.string.single_reward_delivery_info_already_confirmed)
                .contentGravity(GravityEnum.START)
                .contentLineSpacing(1f)
                .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                .negativeText(R.string.no)
                .negativeColor(ContextCompat.getColor(requireContext(), R.color.darkRed))
                .positiveText(R.string.yes)
                .onPositive { dialog: MaterialDialog?, which: DialogAction? ->
                    submitDeliveryInfo()
                }
                .build()
            mDialog.show()
        } catch (e: Throwable) {
            Log.e("ERROR_LOG", e.toString())
        }
    }

    /**
     * requireActivity throws if the fragment is detached, so the presenter should call this only
     * while the fragment is attached.
     */
    override fun showMessage(messageId: Int) {
        ConfirmationToast().createConfirmationToast(requireActivity(), messageId)
            .show()
    }

    /**
     * Adds nothing to the base teardown. The timers started in lockConfirmButton and
     * showRedeemedCountdown keep running, and they rely on their own view? lookups and isAdded
     * checks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
