/*
 * Collects and checks a user's profile (name, email, birth date, gender, city) and optional
 * delivery details on a welcome screen, then hands them to a presenter to save. onCreate builds a
 * WelcomePresenter from the fragment arguments and a stored user id, and onViewCreated wires the
 * listeners and calls initialize. The presenter calls back through the
 * CheckoutAddressContract.View methods: showUser fills the form and asks for delivery info and
 * cities, which come back through showDeliveryInfo and showCities. Every field listener shows or
 * hides a warning view and then calls refreshEnterButton, so the visibility of those warnings is
 * the shared validation state that gates submission. submitForm builds a delivery model and a user
 * model and passes both to the presenter, which can answer with returnToBrand, returnToReward or
 * promptForBirthDate.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.vdurmont.emoji.EmojiManager
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.veltelor.veltelor.R
import io.veltelor.veltelor.adapter.CitySpinnerAdapter
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.CheckoutAddressContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.presenter.WelcomePresenter
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity
import io.veltelor.veltelor.social.instagram.InstagramUtil
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.ViewUtils
import io.veltelor.veltelor.util.CityListUtils
import io.veltelor.veltelor.util.PhoneNumberFormatter
import io.veltelor.veltelor.util.PostalCodeValidator

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_brand_welcome.*

import lib.kingja.switchbutton.SwitchMultiButton

/**
 * Implements DatePickerDialog.OnDateSetListener so that it can pass itself as the callback of the
 * birthday picker. The presenter drives it through the contract's view methods, and each of those
 * methods returns early when the fragment is no longer added.
 */
internal class BrandWelcomeFragment : Fragment(), DatePickerDialog.OnDateSetListener, CheckoutAddressContract.View {
    /**
     * Set in onCreate with Bundle.getLong, which gives 0 when the key is absent, so from then on
     * it holds a non-null value. It is passed to the presenter and to Listener.openBrand.
     */
    private var brandId: Long? = null
    /**
     * Assigned in onAttach, which runs before onCreate, so it is set before any presenter callback
     * can reach displayError.
     */
    private lateinit var mListener: Listener
    /**
     * Built in onCreate. It must exist before onViewCreated calls initialize and the click
     * handlers call into it.
     */
    private lateinit var mPresenter: CheckoutAddressContract.Presenter
    private var photoGuidelines: String? = ""
    /**
     * True unless the fragment was opened from BrandFragment. It decides whether onResume and
     * onPause change the status bar, and it is passed on to saveUserInfo.
     */
    private var manageAppBar: Boolean = false
    /**
     * Birth date in yyyy-MM-dd form, as sent in both request models. showUser sets it from
     * user.dob, and onDateSet and the prompt dialog set it from the user's choice. submitForm
     * reads it, so one of those must have run first.
     */
    private lateinit var pickedDate: String
    /**
     * Mirrors the decline checkbox, so that a tap on the "no address" text can flip the current
     * state.
     */
    private var declineDelivery: Boolean = false

    /**
     * The host activity must implement this interface, and onAttach enforces it. openBrand
     * receives a container view id, and displayError receives a string resource id.
     */
    internal interface Listener {
        fun openBrand(brandId: Long?, globalTask: Int)
        fun displayError(errorMessage: Int)
    }

    /**
     * Reads the fragment arguments and builds the presenter. requireArguments throws if the
     * fragment was created without a bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        brandId = requireArguments().getLong("brandId")
        photoGuidelines = requireArguments().getString("PhotoGuidelines")
        val viewInitiatedFrom = requireArguments().getString("viewInitiatedFrom")
        // The origin is compared with BrandFragment's class name. A null or missing origin
        // therefore counts as not from BrandFragment and sets the flag to true.
        manageAppBar = viewInitiatedFrom != BrandFragment::class.java.name
        val preferences = requireContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
        // The user id comes from private shared preferences and is -1 when none is stored.
        val userId = preferences.getLong("USER_ID", -1)
        val dataProcessor = DataProcessor(activity)
        val instagramDataProcessor = InstagramDataProcessor(requireActivity())
        mPresenter = WelcomePresenter(this, dataProcessor, instagramDataProcessor, userId, brandId, viewInitiatedFrom)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_brand_welcome, container, false)
    }

    /**
     * Wires the static listeners before calling mPresenter.initialize, because the presenter's
     * answer (showUser) touches the views and attaches more listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order of these labels fixes the tab indices: 0 is the first label and 1 the second.
        // showUser selects a tab from user.gender, and submitForm sends selectedTab back as the
        // gender.
        fragment_brand_welcome_switch_button.setText(getString(R.string.change_info_male), getString(R.string.change_info_female))
        val instagramButton = fragment_brand_welcome_connect_instagram
        ViewUtils.setOnClickAction(instagramButton) {
            val intent = Intent(requireActivity(), InstagramLoginActivity::class.java)
            // 123 is the request code checked in onActivityResult
            startActivityForResult(intent, 123)
        }
        // Keeps declineDelivery in step with the checkbox and greys or restores the four delivery
        // fields.
        fragment_brand_welcome_decline_delivery_info.setOnCheckedChangeListener { _, isChecked ->
            declineDelivery = isChecked
            toggleDeliveryFields(isChecked)
        }
        // Flips the stored flag and pushes it to the checkbox. Setting isChecked also fires the
        // checkbox listener above with the same value.
        fragment_brand_welcome_no_address_txt.setOnClickListener {
            declineDelivery = !declineDelivery
            fragment_brand_welcome_decline_delivery_info.isChecked = declineDelivery
            toggleDeliveryFields(declineDelivery)
        }
        fragment_brand_welcome_enter.setOnClickListener { submitForm() }
        // The presenter is started only after the click handlers are wired, so a fast response
        // finds the view fully set up.
        mPresenter.initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement Listener, so
     * mListener is always set once attach succeeds.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Makes the status bar transparent while the screen is visible, but only when manageAppBar is
     * set. The host is cast to AppActivity, so a different host activity would throw here.
     */
    override fun onResume() {
        super.onResume()
        if (manageAppBar) {
            (requireActivity() as AppActivity).setStatusBarTransparent(true)
        }
    }

    /**
     * Undoes the onResume change when the screen leaves the foreground, under the same
     * manageAppBar condition.
     */
    override fun onPause() {
        super.onPause()
        if (manageAppBar) {
            (requireActivity() as AppActivity).setStatusBarTransparent(false)
        }
    }

    override fun displayError(errorMessage: Int) {
        mListener.displayError(errorMessage)
    }

    /**
     * Called by the presenter with the loaded user. The isAdded guard drops late callbacks, and
     * safe calls on the views skip any view that is missing. Fields that already have a value turn
     * their checkmark green. Fields without one show their warning, which keeps the enter button
     * disabled until a watcher clears it.
     */
    override fun showUser(user: User) {
        if (!isAdded) {
            return
        }
        // Uses the same origin test as manageAppBar. When the screen is opened from somewhere
        // other than BrandFragment, it shows a brand header with a name, a cover image and buttons
        // to go back or open the brand.
        if (requireArguments().getString("viewInitiatedFrom") != BrandFragment::class.java.name) {
            val brand = mPresenter.getBrand()
            fragment_brand_welcome_brand_wrapper2?.visibility = View.VISIBLE
            fragment_brand_welcome_chnge_btn?.setOnClickListener { requireActivity().onBackPressed() }
            fragment_brand_welcome_save_btn?.setOnClickListener {
                // Opens the brand into the fragment_brand_welcome_framelayout container, whose id
                // is passed as the second argument.
                mListener.openBrand(brandId, R.id.fragment_brand_welcome_framelayout)
            }
            fragment_brand_welcome_txt_name?.text = brand?.name
            fragment_brand_welcome_shimmer?.startShimmer()
            // The shimmer runs while Picasso loads the cover, and both callbacks stop it, so a
            // failed load also ends the placeholder animation.
            Picasso.get().load(ImageUrls.resolve(brand?.coverUrl)).noFade().into(fragment_brand_welcome_img, object : Callback {
                override fun onSuccess() {
                    fragment_brand_welcome_shimmer?.stopShimmer()
                }

                override fun onError(e: Exception?) {
                    fragment_brand_welcome_shimmer?.stopShimmer()
                }
            })
        } else {
            fragment_brand_welcome_brand_wrapper2?.visibility = View.GONE
        }
        fragment_brand_welcome_name?.text = getString(R.string.brand_welcome) + " " + user.firstName
        // Because brandId is set in onCreate, this branch shows the acceptance message built from
        // the presenter's brand name. If getBrand returns null, the message ends in the text
        // "null".
        if (brandId != null) {
            fragment_brand_welcome_txt_message?.text = "You have been accepted to become a social ambassador for " + mPresenter.getBrand()?.name
        } else {
            fragment_brand_welcome_txt_info.setText(R.string.brand_welcome_info)
        }
        if (user.firstName != null) {
            fragment_brand_welcome_first_name_field?.setText(user.firstName)
            change_info_first_name_filled?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        } else {
            fragment_brand_welcome_first_name_warning?.visibility = View.VISIBLE
        }
        if (user.lastName != null) {
            fragment_brand_welcome_last_name_field?.setText(user.lastName)
            change_info_last_name_filled?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        } else {
            fragment_brand_welcome_last_name_warning?.visibility = View.VISIBLE
        }
        if (user.email != null) {
            fragment_brand_welcome_email_field?.setText(user.email)
            fragment_brand_welcome_email_checkmark?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        } else {
            fragment_brand_welcome_email_warning?.visibility = View.VISIBLE
        }
        // When Instagram is already authorized, it shows the linked handle in green and hides the
        // connect controls. It also removes the info row's click action so it cannot start another
        // login.
        if (InstagramUtil.isAuthorized()) {
            fragment_welcome_lnk_instagram?.text = user.social.instagram
            fragment_welcome_btn_instagram?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            fragment_welcome_btn_instagram2?.visibility = View.GONE
            fragment_welcome_btn_instagram4?.visibility = View.GONE
            fragment_brand_welcome_connect_instagram?.visibility = View.GONE
            brand_welcome_layout_instagram_info?.setOnClickListener(null)
        } else {
            fragment_welcome_btn_instagram2?.visibility = View.VISIBLE
            fragment_welcome_btn_instagram4?.visibility = View.VISIBLE
            fragment_brand_welcome_connect_instagram?.visibility = View.VISIBLE
            // When not authorized, the info row starts the same login activity with request code
            // 123, and onActivityResult handles the result.
            brand_welcome_layout_instagram_info?.setOnClickListener {
                val intent = Intent(requireActivity(), InstagramLoginActivity::class.java)
                startActivityForResult(intent, 123)
            }
        }
        // Expects dob as yyyy-MM-dd split on "-". Month 07, for example, becomes Calendar index 6,
        // because Calendar months start at 0. The display uses "dd MMMM yyyy" with the default
        // locale's month name. A value that does not have three numeric parts throws here.
        val dob = user.dob
        if (dob != null) {
            val newDateFormat = SimpleDateFormat("dd MMMM yyyy")
            val dateValues = dob.split("-".toRegex()).toTypedArray()
            val cal = Calendar.getInstance()
            cal[dateValues[0].toInt(), dateValues[1].toInt() - 1] = dateValues[2].toInt()
            // Keeps the raw dob string, so submitting without picking a new date sends the value
            // unchanged.
            pickedDate = dob
            fragment_brand_welcome_birthday_field?.text = newDateFormat.format(cal.time)
            change_info_dob_name_filled?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        }
        // Restores the saved gender index. A change of tab re-runs the enter-button check, which
        // needs selectedTab other than -1.
        fragment_brand_welcome_switch_button?.setSelectedTab(user.gender)
        fragment_brand_welcome_switch_button?.setOnSwitchListener(object : SwitchMultiButton.OnSwitchListener {
            override fun onSwitch(position: Int, tabText: String?) {
                refreshEnterButton()
            }
        })
        // The watchers are bound only after the prefills above, so those setText calls do not
        // trigger them. The delivery values loaded afterwards do trigger the delivery watchers.
        bindTextWatchers()
        // Opens the date picker at today's date, and the result arrives in onDateSet.
        fragment_brand_welcome_birthday_field?.setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(requireContext(), R.style.DatePickerTheme, this@BrandWelcomeFragment, mYear, mMonth, mDay)
            datePickerDialog.show()
        }
        // Both loads are requested after the watchers are in place. Their results arrive
        // asynchronously through showDeliveryInfo and showCities.
        mPresenter.loadDeliveryInfo()
        mPresenter.loadCities()
        // Sets the initial enabled state from the warnings shown or hidden above.
        refreshEnterButton()
    }

    /**
     * Builds a mixed list of String headers and City items. With three cities and a highlighted
     * count of 2 from CityListUtils.countHighlighted, the list ["Top cities", A, B, C] becomes
     * ["Top cities", A, B, "All cities", C], and then a City with id -1 named "Other" is appended.
     * When cities is null, the spinner is left untouched.
     */
    override fun showCities(cities: List<City>?, deliverCity: City?) {
        val spinnerList = ArrayList<Any>()
        spinnerList.add("Top cities")
        if (cities != null) {
            spinnerList.addAll(cities)
            spinnerList.add(CityListUtils.countHighlighted(cities) + 1, "All cities")
            spinnerList.add(City(-1, "Other", null, false))
            // Returns before building the adapter if the spinner view is gone, for example after
            // the view was destroyed.
            if (fragment_brand_welcome_city_spinner == null) return
            fragment_brand_welcome_city_spinner?.adapter = CitySpinnerAdapter(spinnerList, requireContext())
            fragment_brand_welcome_city_spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p1: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Only City entries are styled and counted, so choosing a header string leaves
                    // the enter button state unchanged. refreshEnterButton in any case requires a
                    // City selection.
                    if (spinnerList[position] is City && isAdded && view != null) {
                        val mainTextView = (view as ViewGroup).getChildAt(0) as TextView
                        mainTextView.setPadding(0, 0, 0, 0)
                        // The font asset is loaded again from assets on every City selection.
                        val typeFace = Typeface.createFromAsset(requireActivity().assets, "fonts/Poppins/Poppins-Bold.ttf")
                        mainTextView.typeface = typeFace
                        mainTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_city_spinner?.setSelection(position)
                        btn_lyr_city?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        refreshEnterButton()
                    }
                }

                override fun onNothingSelected(p1: AdapterView<*>?) {}
            }
            // Preselects the saved delivery city by id. The position comes from
            // CityListUtils.indexOfCity over the mixed list, so the header strings are included in
            // the index.
            if (deliverCity != null) {
                fragment_brand_welcome_city_spinner?.setSelection(CityListUtils.indexOfCity(spinnerList, deliverCity.id))
            }
        }
    }

    /**
     * Attaches validation watchers to the form fields. Each watcher that affects submission ends
     * by calling refreshEnterButton, so the enter button follows every edit.
     */
    private fun bindTextWatchers() {
        fragment_brand_welcome_first_name_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // The trim predicate removes spaces and control characters, so a name of only
                // whitespace counts as empty.
                val name = editable.toString().trim { it <= ' ' }
                if (isAdded) {
                    // An empty name or a name with emoji shows the matching warning and greys the
                    // checkmark. refreshEnterButton treats a visible warning as invalid.
                    if (name.isEmpty()) {
                        fragment_brand_welcome_first_name_warning.setText(R.string.change_info_warning)
                        fragment_brand_welcome_first_name_warning.visibility = View.VISIBLE
                        change_info_first_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    } else if (EmojiManager.containsEmoji(name)) {
                        fragment_brand_welcome_first_name_warning.setText(R.string.change_info_name_emoji)
                        fragment_brand_welcome_first_name_warning.visibility = View.VISIBLE
                        change_info_first_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    } else {
                        change_info_first_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_first_name_warning.visibility = View.GONE
                    }
                    refreshEnterButton()
                }
            }
        })
        fragment_brand_welcome_last_name_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                val lastName = editable.toString().trim { it <= ' ' }
                if (isAdded) {
                    // Same rules as the first name: empty or emoji shows the warning, which blocks
                    // submission.
                    if (lastName.isEmpty()) {
                        fragment_brand_welcome_last_name_warning.setText(R.string.change_info_warning)
                        fragment_brand_welcome_last_name_warning.visibility = View.VISIBLE
                        change_info_last_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    } else if (EmojiManager.containsEmoji(lastName)) {
                        fragment_brand_welcome_last_name_warning.setText(R.string.change_info_name_emoji)
                        fragment_brand_welcome_last_name_warning.visibility = View.VISIBLE
                        change_info_last_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    } else {
                        change_info_last_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_last_name_warning.visibility = View.GONE
                    }
                    refreshEnterButton()
                }
            }
        })
        // On the Next or Done action, an address that matches Patterns.EMAIL_ADDRESS is sent to
        // the presenter for an availability check, and a progress indicator replaces the
        // checkmark. The answer comes through showEmailAvailable, showEmailTaken or
        // showEmailCheckFailed. Returning false lets the keyboard's default action still run.
        fragment_brand_welcome_email_field.setOnEditorActionListener { _: TextView, i: Int, _: KeyEvent? ->
            if (i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                val target = fragment_brand_welcome_email_field.text.toString()
                if (target.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
                    mPresenter.checkEmail(fragment_brand_welcome_email_field.text.toString())
                    fragment_brand_welcome_email_checkmark.visibility = View.GONE
                    fragment_brand_welcome_email_progress.visibility = View.VISIBLE
                    mPresenter.checkEmail(fragment_brand_welcome_email_field.text.toString())
                }
            }
            false
        }
        fragment_brand_welcome_email_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // A non-empty address that matches the pattern only hides the warning. Otherwise
                // the checkmark greys, the warning explains whether the field is empty or invalid,
                // and the enter button is re-checked.
                if (editable.isNotEmpty() && (Patterns.EMAIL_ADDRESS.matcher(editable.toString()).matches() || !isAdded)) {
                    fragment_brand_welcome_email_warning.visibility = View.GONE
                } else {
                    fragment_brand_welcome_email_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                    if (editable.isEmpty()) {
                        fragment_brand_welcome_email_warning.text = getString(R.string.change_info_warning)
                        fragment_brand_welcome_email_warning.visibility = View.VISIBLE
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(editable.toString()).matches()) {
                        fragment_brand_welcome_email_warning.text = getString(R.string.change_info_invalid_email)
                        fragment_brand_welcome_email_warning.visibility = View.VISIBLE
                    }
                    refreshEnterButton()
                }
            }
        })
        // Only recolours the checkmark. The address text is not part of the enter-button rule, so
        // an empty address does not block submission.
        fragment_brand_welcome_address_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, i3: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty() && isAdded) {
                    fragment_brand_welcome_address_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else {
                    fragment_brand_welcome_address_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                }
            }
        })
        // Like the address watcher, it only colours the checkmark and does not affect submission.
        fragment_brand_welcome_delivery_city_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, i3: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty() && isAdded) {
                    fragment_brand_welcome_delivery_city_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                } else {
                    fragment_brand_welcome_delivery_city_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                }
            }
        })
        // The postal number is optional: empty hides the warning. A value that PostalCodeValidator
        // rejects shows the warning, which blocks submission unless delivery is declined.
        fragment_brand_welcome_postal_number_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, i3: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (isAdded) {
                    if (s.isEmpty()) {
                        fragment_brand_welcome_postal_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        fragment_brand_welcome_postal_number_warning.visibility = View.GONE
                    } else if (PostalCodeValidator.isValid(s.toString())) {
                        fragment_brand_welcome_postal_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_postal_number_field.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_postal_number_warning.visibility = View.GONE
                    } else {
                        fragment_brand_welcome_postal_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                        fragment_brand_welcome_postal_number_warning.visibility = View.VISIBLE
                        fragment_brand_welcome_postal_number_field.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                    }
                    refreshEnterButton()
                }
            }
        })
        // A trimmed length of exactly 10 counts as complete. For example, "9876543210" turns the
        // title, checkmark and text green. Other non-empty lengths turn grey without a warning,
        // and submitForm shows that warning on submit. An empty value hides the warning, but
        // refreshEnterButton still needs a phone number unless delivery is declined.
        fragment_brand_welcome_phone_number_field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, i3: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (isAdded) {
                    if (s.toString().trim().isEmpty()) {
                        delivery_address_title.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGrey))
                        fragment_brand_welcome_phone_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        fragment_brand_welcome_phone_number_warning.visibility = View.GONE
                    } else if (s.toString().trim().length == 10) {
                        delivery_address_title.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_phone_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_phone_number_field.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
                        fragment_brand_welcome_phone_number_warning.visibility = View.GONE
                    } else {
                        delivery_address_title.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                        fragment_brand_welcome_phone_number_checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
                        fragment_brand_welcome_phone_number_field.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
                    }
                    refreshEnterButton()
                }
            }
        })
    }

    /**
     * Prefills each non-null delivery value. Because the watchers are already bound, each setText
     * recolours its checkmark and may re-check the enter button.
     */
    override fun showDeliveryInfo(deliveryInfo: DeliveryInfo?) {
        if (deliveryInfo?.address != null) fragment_brand_welcome_address_field?.setText(deliveryInfo.address)
        if (deliveryInfo?.city != null) fragment_brand_welcome_delivery_city_field?.setText(deliveryInfo.city)
        if (deliveryInfo?.postalNumber != null) fragment_brand_welcome_postal_number_field?.setText(deliveryInfo.postalNumber)
        if (deliveryInfo?.phoneNumber != null) {
            val phoneNumber = deliveryInfo.phoneNumber
            // A number that contains "+91" loses its first three characters. For example,
            // "+919876543210" becomes "9876543210", which is the 10-character form the phone
            // watcher accepts.
            if (phoneNumber.contains("+91")) {
                fragment_brand_welcome_phone_number_field?.setText(phoneNumber.substring(3))
            } else {
                fragment_brand_welcome_phone_number_field?.setText(deliveryInfo.phoneNumber)
            }
        }
    }

    /**
     * Answer to a successful email check: it shows a green checkmark in place of the progress
     * indicator and re-checks the enter button.
     */
    override fun showEmailAvailable() {
        if (isAdded) {
            fragment_brand_welcome_email_checkmark?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            fragment_brand_welcome_email_checkmark?.visibility = View.VISIBLE
            fragment_brand_welcome_email_progress?.visibility = View.GONE
            refreshEnterButton()
        }
    }

    /**
     * Answer when the email is already in use. The visible warning counts as invalid the next time
     * refreshEnterButton runs.
     */
    override fun showEmailTaken() {
        if (isAdded) {
            fragment_brand_welcome_email_progress?.visibility = View.GONE
            fragment_brand_welcome_email_checkmark?.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            fragment_brand_welcome_email_checkmark?.visibility = View.VISIBLE
            fragment_brand_welcome_email_warning?.visibility = View.VISIBLE
            fragment_brand_welcome_email_warning?.text = getString(R.string.change_email_taken)
        }
    }

    /**
     * Answer when the check itself fails. It shows a separate error text with the same grey
     * checkmark and visible warning as a taken address.
     */
    override fun showEmailCheckFailed() {
        if (isAdded) {
            fragment_brand_welcome_email_progress?.visibility = View.GONE
            fragment_brand_welcome_email_checkmark?.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            fragment_brand_welcome_email_checkmark?.visibility = View.VISIBLE
            fragment_brand_welcome_email_warning?.visibility = View.VISIBLE
            fragment_brand_welcome_email_warning?.setText(R.string.brand_welcome_email_error)
        }
    }

    /**
     * Runs when the enter button is pressed and again after a date is accepted in
     * promptForBirthDate. It rejects a partial phone number, hides the keyboard, builds both
     * request models, and asks the presenter to save delivery info and then user info.
     */
    private fun submitForm() {
        if (!isAdded) return
        // When delivery is not declined, a non-empty phone number whose untrimmed length is not 10
        // stops submission and shows the phone warning. For example, "98765" is rejected here.
        if (!fragment_brand_welcome_decline_delivery_info.isChecked &&
            fragment_brand_welcome_phone_number_field.text.toString().isNotEmpty() &&
            fragment_brand_welcome_phone_number_field.text.toString().length != 10) {
            fragment_brand_welcome_phone_number_warning.visibility = View.VISIBLE
            return
        }
        // Only a phone number that is present and not declined goes through PhoneNumberFormatter.
        // Otherwise the delivery model gets an empty string.
        val phoneNumber = if (!fragment_brand_welcome_decline_delivery_info.isChecked &&
            fragment_brand_welcome_phone_number_field.text.toString().isNotEmpty()) {
            PhoneNumberFormatter.formatPhone(fragment_brand_welcome_phone_number_field.text.toString())
        } else {
            ""
        }

        // Hides the keyboard using the focused view's window token. A newly created View is used
        // when nothing has focus, so there is always a view to call with.
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = requireActivity().currentFocus
        if (view == null) {
            view = View(requireActivity())
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        // The spinner mixes String headers with City items. A header selection makes the cast
        // throw ClassCastException, which is caught and leaves city null.
        var city: City? = null
        try {
            val spinnerObject = fragment_brand_welcome_city_spinner.selectedItem
            city = spinnerObject as City
        } catch (e: ClassCastException) {
        }

        val firstName = fragment_brand_welcome_first_name_field.text.toString()
        val lastName = fragment_brand_welcome_last_name_field.text.toString()
        val email = fragment_brand_welcome_email_field.text.toString()
        val gender = fragment_brand_welcome_switch_button.selectedTab

        // The user model is built before the delivery fields are cleared, and it holds only
        // personal fields and the city.
        val additionalUserInfo = AdditionalUserInfo(firstName, lastName, email, pickedDate, gender, city)
        // When delivery is declined, the four delivery fields are emptied so that the delivery
        // model below carries empty strings. These setText calls also fire the delivery watchers.
        if (fragment_brand_welcome_decline_delivery_info.isChecked) {
            fragment_brand_welcome_address_field.setText("")
            fragment_brand_welcome_delivery_city_field.setText("")
            fragment_brand_welcome_postal_number_field.setText("")
            fragment_brand_welcome_phone_number_field.setText("")
        }
        // Reads the fields again after any clearing, so a declined submission sends the names,
        // date and email with empty address, city and postal values.
        val deliveryInfoRequestModel = DeliveryInfoRequestModel(
            fragment_brand_welcome_first_name_field.text.toString(),
            fragment_brand_welcome_last_name_field.text.toString(),
            pickedDate,
            fragment_brand_welcome_email_field.text.toString(),
            fragment_brand_welcome_address_field.text.toString(),
            fragment_brand_welcome_delivery_city_field.text.toString(),
            fragment_brand_welcome_postal_number_field.text.toString(),
            phoneNumber
        )
        // Delivery info is requested before user info. saveUserInfo also receives manageAppBar.
        mPresenter.saveDeliveryInfo(deliveryInfoRequestModel)
        mPresenter.saveUserInfo(additionalUserInfo, manageAppBar)
    }

    /**
     * Callback from the birthday DatePickerDialog. The month argument is zero-based, like
     * Calendar's. It computes the age in whole years and accepts only ages 14 to 100.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        if (!isAdded) {
            return
        }
        val thisYear = Calendar.getInstance()[Calendar.YEAR]
        val thisMonth = Calendar.getInstance()[Calendar.MONTH]
        val thisDay = Calendar.getInstance()[Calendar.DAY_OF_MONTH]
        val cal = Calendar.getInstance()
        // Sets only year, month and day on a calendar taken from now, so the time of day stays at
        // the current time.
        cal[year, month] = dayOfMonth
        // Subtracts one year if this year's birthday has not yet come. For example, a date exactly
        // 14 years back but one day after today's month and day gives age 13, which is rejected as
        // too young.
        var age = thisYear - year
        if (month > thisMonth || month == thisMonth && dayOfMonth > thisDay) {
            age--
        }
        if (age < 14 || age > 100) {
            if (age < 14) {
                fragment_brand_welcome_birthday_warning.setText(R.string.change_info_dob_too_young)
            } else {
                fragment_brand_welcome_birthday_warning.setText(R.string.change_info_dob_too_old)
            }
            // Clearing the displayed date makes refreshEnterButton's non-empty check fail, so a
            // rejected date blocks submission. pickedDate keeps whatever value it held before.
            fragment_brand_welcome_birthday_field.text = ""
            fragment_brand_welcome_birthday_warning.visibility = View.VISIBLE
            change_info_dob_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
        } else {
            // The accepted date is stored as yyyy-MM-dd for the request models and shown as "dd
            // MMMM yyyy".
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            pickedDate = dateFormat.format(cal.time)
            val newDateFormat = SimpleDateFormat("dd MMMM yyyy")
            fragment_brand_welcome_birthday_field.text = newDateFormat.format(cal.time)
            fragment_brand_welcome_birthday_warning.visibility = View.GONE
            change_info_dob_name_filled.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
        }
        refreshEnterButton()
    }

    // Enabled when the personal fields are valid and either delivery is declined
    // or a phone number is given and the postal number is not flagged.
    private fun refreshEnterButton() {
        if (!isAdded) return
        // Because && binds tighter than ||, the delivery part passes either when the box is
        // checked, or when it is unchecked with a non-empty phone number and a hidden postal
        // warning. A selectedTab of -1 means no gender is selected. Address and delivery city text
        // are not tested.
        fragment_brand_welcome_enter.isEnabled = fragment_brand_welcome_first_name_warning.visibility == View.GONE &&
                fragment_brand_welcome_last_name_warning.visibility == View.GONE &&
                fragment_brand_welcome_email_warning.visibility == View.GONE &&
                fragment_brand_welcome_birthday_warning.visibility == View.GONE &&
                fragment_brand_welcome_birthday_field.text.isNotEmpty() &&
                fragment_brand_welcome_city_spinner.selectedItem is City &&
                fragment_brand_welcome_switch_button.selectedTab != -1 &&
                (!fragment_brand_welcome_decline_delivery_info.isChecked &&
                        !fragment_brand_welcome_phone_number_field.text.isNullOrEmpty() &&
                        fragment_brand_welcome_postal_number_warning.visibility == View.GONE ||
                        fragment_brand_welcome_decline_delivery_info.isChecked)
    }

    /**
     * Applies an Instagram validation result. A valid result shows the username and removes the
     * row's click action. An invalid result shows the connect layout and makes the info row start
     * login again with request code 123.
     */
    override fun showValidation(valid: Boolean, username: String) {
        if (!isAdded) {
            return
        }
        if (valid) {
            fragment_welcome_lnk_instagram?.text = username
            fragment_welcome_btn_instagram?.setTextColor(ContextCompat.getColor(requireContext(), R.color.green))
            fragment_welcome_btn_instagram2?.visibility = View.GONE
            fragment_brand_welcome_instagram_layout?.visibility = View.GONE
            brand_welcome_layout_instagram_info?.setOnClickListener(null)
        } else {
            fragment_welcome_btn_instagram?.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            fragment_welcome_btn_instagram2?.visibility = View.VISIBLE
            fragment_brand_welcome_instagram_layout?.visibility = View.VISIBLE
            brand_welcome_layout_instagram_info?.setOnClickListener {
                if (isAdded) {
                    val intent = Intent(requireActivity(), InstagramLoginActivity::class.java)
                    startActivityForResult(intent, 123)
                }
            }
        }
    }

    /**
     * Looks up BrandFragment by its class-name tag and asks it to show its guide overlay before
     * going back. If no such fragment exists, it only goes back.
     */
    override fun returnToBrand() {
        if (isAdded) {
            val frgBrandFragment = requireActivity().supportFragmentManager.findFragmentByTag(BrandFragment::class.java.name)
            if (frgBrandFragment != null) {
                val brandFragment = frgBrandFragment as BrandFragment
                brandFragment.showGuideOverlay()
            }
            requireActivity().onBackPressed()
        }
    }

    /**
     * Lets a LimitedRewardFragment request its share first. Failing that, it lets an
     * InstantRewardFragment finish its submission. It then pops the back stack up to and including
     * the entry named after this class, which only works if the fragment was added under that
     * name.
     */
    override fun returnToReward() {
        if (isAdded) {
            val frgLimitedReward = requireActivity().supportFragmentManager.findFragmentByTag(LimitedRewardFragment::class.java.name)
            if (frgLimitedReward != null) {
                val limitedRewardFragment = frgLimitedReward as LimitedRewardFragment
                limitedRewardFragment.requestShare()
            } else {
                val instantRewardFragment = requireActivity().supportFragmentManager.findFragmentByTag(InstantRewardFragment::class.java.name) as InstantRewardFragment?
                instantRewardFragment?.finishSubmission()
            }
            requireActivity().supportFragmentManager.popBackStackImmediate(BrandWelcomeFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Asks for a typed birth date in yyyy-MM-dd form. The phone input type gives a keypad with
     * digits and separators. On a successful parse it stores the date, updates the field, closes
     * the dialog and calls submitForm again. SimpleDateFormat is lenient by default, so an
     * out-of-range month or day rolls over instead of failing.
     */
    override fun promptForBirthDate() {
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.alert_dialog_layout, null)
        val alertDialog: AlertDialog = AlertDialog.Builder(requireContext()).create()
        alertDialog.setView(dialogLayout)
        val alertDialogTitle = dialogLayout.findViewById<TextView>(R.id.alert_dialog_title)
        val alertDialogMessage = dialogLayout.findViewById<TextView>(R.id.alert_dialog_message)
        val alertDialogErrorMessage = dialogLayout.findViewById<TextView>(R.id.alert_dialog_error_message)
        val alertDialogInputField = dialogLayout.findViewById<EditText>(R.id.alert_dialog_input_field)
        val alertDialogPositiveButton = dialogLayout.findViewById<Button>(R.id.alert_dialog_positive_button)
        val alertDialogNegativeButton = dialogLayout.findViewById<Button>(R.id.alert_dialog_negative_button)
        alertDialogTitle.setText(R.string.brand_welcome_alert_title)
        alertDialogMessage.setText(R.string.brand_welcome_alert_message)
        alertDialogInputField.setHint(R.string.brand_welcome_alert_hint)
        alertDialogInputField.inputType = InputType.TYPE_CLASS_PHONE
        alertDialogPositiveButton.setOnClickListener { v: View? ->
            val enteredDate = alertDialogInputField.text.toString()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            val newDateFormat = SimpleDateFormat("dd MMMM yyyy")
            try {
                val date = dateFormat.parse(enteredDate)
                pickedDate = dateFormat.format(date)
                fragment_brand_welcome_birthday_field.text = newDateFormat.format(date)
                alertDialogErrorMessage.visibility = View.VISIBLE
                alertDialog.dismiss()
                submitForm()
            } catch (e: ParseException) {
                e.printStackTrace()
                alertDialogErrorMessage.visibility = View.VISIBLE
                displayError(R.string.brand_welcome_invalid_date)
            }
        }
        // The negative button only cancels the dialog, leaving pickedDate and the form unchanged.
        alertDialogNegativeButton.setOnClickListener(DialogCancelListener(alertDialog))
        alertDialog.show()
    }

    /**
     * Greys out one delivery row and hides and disables its field, or restores the colours and
     * makes the field editable again.
     */
    private fun styleDeliveryField(nameTitle: TextView, field: TextView, checkmark: TextView, separator: View, disabled: Boolean) {
        if (disabled) {
            nameTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            field.visibility = View.INVISIBLE
            field.isEnabled = false
            checkmark.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
            separator.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
        } else {
            nameTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
            field.isEnabled = true
            field.visibility = View.VISIBLE
            // Setting the text to itself fires the field's TextWatcher. That recolours the
            // checkmark, which this branch does not set directly.
            field.text = field.text
            separator.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.darker_grey))
        }
    }

    /**
     * Applies the decline state to the section title and all four delivery rows, then re-checks
     * the enter button, whose rule depends on the decline checkbox.
     */
    private fun toggleDeliveryFields(disabled: Boolean) {
        if (disabled) {
            delivery_address_title.setTextColor(ContextCompat.getColor(requireContext(), R.color.paleGrey))
        } else {
            delivery_address_title.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGrey))
        }
        styleDeliveryField(fragment_brand_welcome_address_title_text, fragment_brand_welcome_address_field, fragment_brand_welcome_address_checkmark, fragment_brand_welcome_address_separator, disabled)
        styleDeliveryField(fragment_brand_welcome_delivery_city_title_text, fragment_brand_welcome_delivery_city_field, fragment_brand_welcome_delivery_city_checkmark, fragment_brand_welcome_delivery_city_separator, disabled)
        styleDeliveryField(fragment_brand_welcome_postal_number_title_text, fragment_brand_welcome_postal_number_field, fragment_brand_welcome_postal_number_checkmark, fragment_brand_welcome_postal_number_separator, disabled)
        styleDeliveryField(fragment_brand_welcome_phone_number_title_text, fragment_brand_welcome_phone_number_field, fragment_brand_welcome_phone_number_checkmark, fragment_brand_welcome_phone_number_separator, disabled)
        refreshEnterButton()
    }

    /**
     * Handles only request code 123, the Instagram login. If InstagramUtil reports authorization,
     * the stored access token is passed to the presenter to link the account. Otherwise a toast is
     * shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123) {
            if (InstagramUtil.isAuthorized()) {
                val accessToken = InstagramUtil.getAccessToken()
                mPresenter.linkInstagram(accessToken)
            } else {
                Toast.makeText(activity, "Instagram not authorized!", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
    }
}
