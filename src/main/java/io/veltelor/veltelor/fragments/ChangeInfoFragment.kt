/*
 * Runs the profile edit screen, with personal fields (names, email, birth date, gender, city) and
 * optional delivery fields (address, delivery city, postal number, phone). onCreate builds a
 * ProfileEditPresenter for the stored user id, and onViewCreated wires the listeners before
 * calling presenter.initialize. The DeliveryAddressContract.View overrides then fill the screen,
 * and showUser itself asks the presenter for delivery info and cities. Text watchers only recolour
 * checkmarks and warnings. Saves happen on IME DONE, on a date pick, on a tab switch or on a
 * spinner choice. Each save merges the one changed value into the presenter's current user or
 * delivery info and sends the whole model back through the presenter.
 */
package io.veltelor.veltelor.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.vdurmont.emoji.EmojiManager
import io.veltelor.veltelor.R
import io.veltelor.veltelor.adapter.CitySpinnerAdapter
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel
import io.veltelor.veltelor.contract.DeliveryAddressContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.dataclasses.City
import io.veltelor.veltelor.pojo.DeliveryInfo
import io.veltelor.veltelor.pojo.User
import io.veltelor.veltelor.presenter.ProfileEditPresenter
import io.veltelor.veltelor.util.CityListUtils
import io.veltelor.veltelor.util.PhoneNumberFormatter
import io.veltelor.veltelor.util.PostalCodeValidator
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import lib.kingja.switchbutton.SwitchMultiButton

/**
 * Acts as its own date-set, click and contract-view listener, so every callback arrives here. The
 * host activity must implement OnInteractionListener, and it must be an AppActivity on API 28 and
 * above.
 */
class ChangeInfoFragment : Fragment(), DatePickerDialog.OnDateSetListener, View.OnClickListener, DeliveryAddressContract.View {

    /**
     * Holds the birth date in the form sent to the server. showUser copies the server string
     * unchanged, while onDateSet and promptForBirthDate write a "yyyy-MM-dd" value. Each read
     * comes right after one of these writes, so the lateinit is always set before use.
     */
    private lateinit var pickedDate: String
    /**
     * Assigned in onAttach, which throws if the host does not qualify, so onClick and displayError
     * can use it without a check.
     */
    private lateinit var listener: OnInteractionListener
    /**
     * Copy of the phone field text, updated by the phone watcher while the fragment is added. The
     * phone IME action reads this copy, not the field.
     */
    private var phoneNumber = ""
    /**
     * Built in onCreate, which runs before onViewCreated, so initialize and every later presenter
     * call find it set.
     */
    private lateinit var presenter: DeliveryAddressContract.Presenter

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * OnInteractionListener, so later calls cannot reach an unset lateinit.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnInteractionListener) listener = context
        else throw RuntimeException("$context must implement OnInteractionListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the user id from the app's private preferences. When no USER_ID is stored, the
        // default of -1 is passed to the presenter unchanged.
        val userId = requireContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)
            .getLong("USER_ID", -1)
        // DataProcessor receives the hosting activity, which is attached by the time onCreate
        // runs.
        presenter = ProfileEditPresenter(this, userId, DataProcessor(activity))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On API 28 and above the root view is pushed down by AppActivity's statusBarHeight. The
        // cast throws if the host is any other activity type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setPadding(0, (requireActivity() as AppActivity).statusBarHeight, 0, 0)
        }
        // The back button, the dob field and the save button all share onClick, which tells them
        // apart by comparing the clicked view.
        val backButton = requireView().findViewById<TextView>(R.id.fragment_change_info_back_button)
        backButton.setOnClickListener(this)
        requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.fragment_change_info_save_button).setOnClickListener(this)
        // Tab index doubles as the gender value: showUser selects tab user.gender, and the switch
        // listener saves the tapped position as the new gender.
        requireView().findViewById<SwitchMultiButton>(R.id.fragment_change_info_switch_button)
            .setText(
                getString(R.string.change_info_male),
                getString(R.string.change_info_female)
            )
        // Registered before presenter.initialize so that the toggle in showDeliveryInfo also runs
        // refreshFieldStates and greys out the delivery fields.
        requireView().findViewById<CheckBox>(R.id.fragment_change_info_delivery_checkbox).setOnCheckedChangeListener { buttonView, isChecked ->
            refreshFieldStates(isChecked, buttonView)
        }
        // Called only after all listeners above are attached, so any view callback the presenter
        // makes finds them in place.
        presenter.initialize()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * A null user leaves the screen untouched. In that case no watchers are installed and neither
     * delivery info nor cities are requested.
     */
    override fun showUser(user: User?) {
        if (user != null) {
            requireView().findViewById<EditText>(R.id.fragment_change_info_first_name_field).setText(user.firstName)
            requireView().findViewById<EditText>(R.id.fragment_change_info_last_name_field).setText(user.lastName)
            // The email checkmark turns green only when an email is stored. No format check is
            // made here; the watcher does that on later edits.
            if (user.email != null) {
                requireView().findViewById<EditText>(R.id.fragment_change_info_email_field).setText(user.email)
                requireView().findViewById<ImageView>(R.id.fragment_change_info_email_checkmark)
                    .setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.green),
                        PorterDuff.Mode.SRC_IN
                    )
            }
            if (user.dob != null) {
                val format = DateFormat.getDateInstance(DateFormat.LONG)
                val serverDate = user.dob
                // The server value must split on "-" into year, month and day, all numeric. A
                // month part of "03" becomes Calendar month index 2 through the minus one. A
                // non-numeric part throws NumberFormatException, and fewer than three parts throw
                // an index error.
                val dateParts = serverDate.split("-")
                // Only year, month and day are replaced below, so the calendar keeps the current
                // time of day. That does not matter because only the date is formatted.
                val dob = Calendar.getInstance()
                dob[dateParts[0].toInt(), dateParts[1].toInt() - 1] = dateParts[2].toInt()
                // The server string is kept as-is, with no re-formatting, so a later save resends
                // it in the same form.
                pickedDate = serverDate
                requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field)
                    .setText(format.format(dob.time))
                requireView().findViewById<ImageView>(R.id.fragment_change_info_dob_checkmark)
                    .setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.green),
                        PorterDuff.Mode.SRC_IN
                    )
            }
            // The stored tab is restored before the switch listener is attached, so on the first
            // call this restore cannot trigger a save.
            requireView().findViewById<SwitchMultiButton>(R.id.fragment_change_info_switch_button)
                .setSelectedTab(user.gender)
            requireView().findViewById<SwitchMultiButton>(R.id.fragment_change_info_switch_button)
                .setOnSwitchListener(object : SwitchMultiButton.OnSwitchListener {
                    override fun onSwitch(position: Int, tabText: String?) {
                        // Only the gender changes. Null names and city, and empty email and dob,
                        // tell saveUserInfo to keep the stored values.
                        saveUserInfo(null, null, "", "", position, null)
                    }
                })
            // The watchers are added after the personal fields are filled, so those setText calls
            // skip watcher logic and rely on the manual checkmark tints above. Delivery info is
            // requested afterwards, so text it sets does pass through the watchers.
            setupTextWatchers()
            presenter.loadDeliveryInfo()
            presenter.loadCities()
        }
    }

    /**
     * Replaces the spinner adapter and selection listener on every call. The listener closes over
     * this call's dataList and lastCityId.
     */
    override fun showCities(cities: List<City>, selectedCity: City?) {
        // Spinner rows are: a blank entry at index 0, the "Top cities" header, the cities, an "All
        // cities" header, and "Other". The "All cities" header is inserted after the highlighted
        // count plus the two leading rows. Example: with 3 highlighted cities it lands at index 5,
        // after the third highlighted city. It separates the groups only when the highlighted
        // cities come first in cities.
        val dataList = ArrayList<Any>()
        dataList.add("")
        dataList.add("Top cities")
        dataList.addAll(cities)
        // With no highlighted cities the header goes at index 2, directly after "Top cities". The
        // index can never exceed the list size, because the list already holds two rows plus all
        // cities.
        dataList.add(CityListUtils.countHighlighted(cities) + 2, "All cities")
        // "Other" is a real City with id -1, so choosing it passes the City check below and is
        // saved like any listed city.
        dataList.add(City(-1, "Other", null, false))
        // If the fragment has no view at this point, the whole block is skipped and the spinner
        // keeps its old state.
        view?.findViewById<Spinner>(R.id.fragment_change_info_city_spinner)?.apply {
            adapter = CitySpinnerAdapter(dataList, this@ChangeInfoFragment.context)
            var lastCityId = selectedCity?.id
            requireView().findViewById<Spinner>(R.id.fragment_change_info_city_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position indexes dataList directly, so the adapter must show the rows in
                    // this exact order. The blank row and the two header strings are not City
                    // values and are ignored.
                    val city = dataList[position]
                    if (city is City) {
                        (view as ViewGroup).getChildAt(0).apply {
                            setPadding(0, 0, 0, 0)
                            (this as TextView).setTextColor(this@ChangeInfoFragment.resources.getColor(R.color.green))
                        }
                        requireView().findViewById<Spinner>(R.id.fragment_change_info_city_spinner).setSelection(position)
                        requireView().findViewById<ImageView>(R.id.fragment_change_info_city_checkmark)
                            .setColorFilter(
                                ContextCompat.getColor(requireContext(), R.color.green),
                                PorterDuff.Mode.SRC_IN
                            )
                        // lastCityId tracks the last stored city, so restoring the stored city
                        // below does not send it back to the server.
                        if (lastCityId != city.id) {
                            lastCityId = city.id
                            saveUserInfo(null, null, "", "", -1, city)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // indexOfCity maps the stored city's id to its position in dataList. The selection
            // event this causes finds lastCityId equal to that id, so nothing is saved.
            if (selectedCity != null) {
                requireView().findViewById<Spinner>(R.id.fragment_change_info_city_spinner).setSelection(
                    CityListUtils.indexOfCity(dataList, selectedCity.id))
            }
        }
    }

    /**
     * Each delivery value counts as present when it is non-empty, so whitespace alone still fills
     * its field and turns its checkmark green. The all-empty test further down uses isNullOrBlank,
     * so such a value still counts as missing there.
     */
    override fun showDeliveryInfo(deliveryInfo: DeliveryInfo) {
        if (deliveryInfo.address != null && deliveryInfo.address!!.length > 0) {
            requireView().findViewById<EditText>(R.id.fragment_change_info_address_field).setText(deliveryInfo.address)
            val addressCheckmark = requireView().findViewById<ImageView>(R.id.fragment_change_info_address_checkmark)
            setCheckmarkTint(true, addressCheckmark)
        }
        if (deliveryInfo.city != null && deliveryInfo.city!!.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.fragment_change_info_delivery_city_field)
                .setText(deliveryInfo.city)
            val cityCheckmark =
                requireView().findViewById<ImageView>(R.id.fragment_change_info_delivery_city_checkmark)
            setCheckmarkTint(true, cityCheckmark)
        }
        if (deliveryInfo.postalNumber != null && deliveryInfo.postalNumber!!.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
                .setText(deliveryInfo.postalNumber)
            val postalCheckmark =
                requireView().findViewById<ImageView>(R.id.fragment_change_info_postal_number_checkmark)
            setCheckmarkTint(true, postalCheckmark)
        }
        if (deliveryInfo.phoneNumber != null && deliveryInfo.phoneNumber!!.isNotEmpty()) {
            var phoneNumber = deliveryInfo.phoneNumber
            // When the number contains "+91", its first three characters are dropped. A value of
            // "+91" followed by ten digits therefore shows just the ten digits, which fits the
            // ten-character checks in the phone watcher and the IME action.
            if (phoneNumber!!.contains("+91")) {
                phoneNumber = phoneNumber.substring(3)
            }
            requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field).setText(phoneNumber)
            val phoneCheckmark =
                requireView().findViewById<ImageView>(R.id.fragment_change_info_phone_number_checkmark)
            setCheckmarkTint(true, phoneCheckmark)
        }
        // Toggle the delivery checkbox when no delivery info is stored
        if (deliveryInfo.address.isNullOrBlank() &&
            deliveryInfo.city.isNullOrBlank() &&
            deliveryInfo.postalNumber.isNullOrBlank() &&
            deliveryInfo.phoneNumber.isNullOrBlank()) {
            // toggle flips the current state, and the checkbox listener runs refreshFieldStates.
            // Because this is not a user press, isPressed is false there and no empty delivery
            // save is sent.
            requireView()
                .findViewById<CheckBox>(R.id.fragment_change_info_delivery_checkbox)
                .toggle()
            requireView().findViewById<TextView>(R.id.fragment_change_info_country_code).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.very_very_light_grey))
        }
    }

    /**
     * Clearing the field first makes the email watcher show its "required" text. The next line
     * then overwrites that text, so the taken-email message is the one left visible.
     */
    override fun showEmailTaken() {
        requireView().findViewById<EditText>(R.id.fragment_change_info_email_field).setText("")
        requireView().findViewById<TextView>(R.id.fragment_change_info_email_warning).text = getString(R.string.change_email_taken)
    }

    /**
     * Gives each field up to two hooks. A TextWatcher recolours its checkmark and warning on every
     * edit, and an IME action listener saves the value only on DONE. Every action listener returns
     * false, so the keyboard's default DONE handling still runs.
     */
    private fun setupTextWatchers() {
        requireView().findViewById<EditText>(R.id.fragment_change_info_first_name_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Trimming makes a spaces-only name count as empty and shows the required
                    // warning.
                    val trimmed = s.toString().trim()
                    if (trimmed.isEmpty()) {
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_first_name_warning
                        ).text =
                            getString(R.string.change_info_warning)
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_first_name_warning
                        ).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_first_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else if (EmojiManager.containsEmoji(trimmed)) {
                        requireView()
                            .findViewById<TextView>(R.id.fragment_change_info_first_name_warning).text =
                            getString(
                                R.string.change_info_name_emoji
                            )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_first_name_warning
                        ).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_first_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_first_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_first_name_warning
                        ).visibility =
                            View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        // Save is gated on the watcher's verdict: a hidden warning means the last edit was neither
        // empty nor emoji. The non-empty check also covers a field that has not been edited since
        // it was filled.
        requireView().findViewById<EditText>(R.id.fragment_change_info_first_name_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<TextView>(R.id.fragment_change_info_first_name_warning)
                            .visibility != View.VISIBLE
                    ) {
                        val s = requireView().findViewById<EditText>(R.id.fragment_change_info_first_name_field).text.toString().trim()
                        if (s.isNotEmpty()) {
                            // Only the first name changes; every other argument is a keep-stored
                            // sentinel for saveUserInfo.
                            saveUserInfo(s, null, "", "", -1, null)
                            requireView().findViewById<EditText>(R.id.fragment_change_info_first_name_field).clearFocus()
                        }
                    }
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_last_name_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val trimmed = s.toString().trim()
                    if (trimmed.isEmpty()) {
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_last_name_warning
                        ).text =
                            getString(R.string.change_info_warning)
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_last_name_warning
                        ).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_last_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else if (EmojiManager.containsEmoji(trimmed)) {
                        requireView()
                            .findViewById<TextView>(R.id.fragment_change_info_last_name_warning).text =
                            getString(
                                R.string.change_info_name_emoji
                            )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_last_name_warning
                        ).visibility =
                            View.VISIBLE
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_last_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_last_name_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_last_name_warning
                        ).visibility =
                            View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        // Here save depends only on the warning being hidden, and the trimmed text is sent as the
        // new last name.
        requireView().findViewById<EditText>(R.id.fragment_change_info_last_name_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<TextView>(R.id.fragment_change_info_last_name_warning)
                            .visibility != View.VISIBLE
                    ) {
                        val s = requireView().findViewById<EditText>(R.id.fragment_change_info_last_name_field)
                            .text.toString().trim()
                        saveUserInfo(null, s, "", "", -1, null)
                        requireView().findViewById<EditText>(R.id.fragment_change_info_last_name_field).clearFocus()
                    }
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_email_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The text is not trimmed, so a trailing space fails the EMAIL_ADDRESS match
                    // and nothing is saved.
                    val s =
                        requireView().findViewById<EditText>(R.id.fragment_change_info_email_field).text.toString()
                    if (s.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                        saveUserInfo(null, null, s, "", -1, null)
                        requireView().findViewById<EditText>(R.id.fragment_change_info_email_field).clearFocus()
                    }
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_email_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Null, empty or non-matching text greys the checkmark and shows a warning.
                    // Empty text shows the required message, and anything else shows the
                    // invalid-email message.
                    if (s == null || s.isEmpty() ||
                        !Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches()) {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_email_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_email_warning
                        ).visibility =
                            View.VISIBLE
                        if (s != null && s.isEmpty()) {
                            // Show the required field warning.
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_email_warning
                            ).text =
                                getString(R.string.change_info_warning)
                        } else {
                            // Just show the invalid email warning.
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_email_warning
                            ).text =
                                getString(R.string.change_info_invalid_email)
                        }
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_email_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_email_warning
                        ).visibility =
                            View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        requireView().findViewById<EditText>(R.id.fragment_change_info_address_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Any text is saved, including empty text. An empty string is not null, so
                    // saveDeliveryInfo sends it in place of the stored address, clearing it.
                    val s =
                        requireView().findViewById<EditText>(R.id.fragment_change_info_address_field).text.toString()
                    saveDeliveryInfo(s, null, null, null)
                    requireView().findViewById<EditText>(R.id.fragment_change_info_address_field).clearFocus()
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_address_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The address watcher only recolours its checkmark and shows no warning. Null
                    // text falls into the green branch.
                    if (s != null && s.isEmpty()) {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_address_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_address_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        requireView().findViewById<EditText>(R.id.fragment_change_info_delivery_city_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Like the address, the delivery city is saved on DONE without validation, and
                    // empty text clears the stored value.
                    val s =
                        requireView().findViewById<EditText>(R.id.fragment_change_info_delivery_city_field).text.toString()
                    saveDeliveryInfo(null, s, null, null)
                    requireView().findViewById<EditText>(R.id.fragment_change_info_delivery_city_field).clearFocus()
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_delivery_city_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null && s.isEmpty()) {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_delivery_city_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_delivery_city_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val s = requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
                        .text.toString()
                    // The postal number is saved only when PostalCodeValidator accepts it.
                    // Otherwise the field keeps focus and nothing is sent.
                    if (PostalCodeValidator.isValid(s)) {
                        saveDeliveryInfo(null, null, s,
                            null
                        )
                        requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
                            .clearFocus()
                    }
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // && binds tighter than ||, so this reads as (non-null and empty) or not
                    // valid. If the validator accepts an empty string, an empty field still turns
                    // grey, but the inner test below leaves the warning hidden.
                    if (s != null && s.isEmpty() ||
                        !PostalCodeValidator.isValid(s.toString())) {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_postal_number_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.very_very_light_grey
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
                            .setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.grey))
                        // The warning is shown only for a value the validator rejects, so it
                        // separates invalid input from an accepted empty field in the grey branch.
                        if (!PostalCodeValidator.isValid(s.toString())) {
                            // Warn about an invalid postal number.
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_postal_number_warning
                            ).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_postal_number_warning
                            ).visibility =
                                View.GONE
                        }
                    } else {
                        requireView().findViewById<ImageView>(
                            R.id.fragment_change_info_postal_number_checkmark
                        ).setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.green
                            ), PorterDuff.Mode.SRC_IN
                        )
                        requireView().findViewById<EditText>(R.id.fragment_change_info_postal_number_field)
                            .setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.green))
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_postal_number_warning
                        ).visibility =
                            View.GONE
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Runs on the cached phoneNumber. A non-empty value whose trimmed length is
                    // not exactly ten shows the warning and drops focus. The watcher hides the
                    // warning again but never shows it, so this is the only place it appears.
                    if (!(phoneNumber.trim().length == 10) &&
                        phoneNumber.trim().isNotEmpty()) {
                        requireView().findViewById<TextView>(
                            R.id.fragment_change_info_phone_number_warning
                        ).visibility =
                            View.VISIBLE
                        requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                            .clearFocus()
                    }
                    // Exactly ten trimmed characters are formatted by PhoneNumberFormatter and
                    // trimmed again before saving. The nine-character value "123456789" matches
                    // neither this branch nor the empty one below, so nothing is saved for it.
                    if (phoneNumber.trim().length == 10) {
                        saveDeliveryInfo(
                            null,
                            null,
                            null,
                            PhoneNumberFormatter.formatPhone(phoneNumber).trim())
                        requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                            .clearFocus()
                    } else if (phoneNumber.trim().isEmpty()) {
                        // An empty phone field sends "" rather than null, which clears the stored
                        // number instead of keeping it.
                        saveDeliveryInfo(null, null, null, "")
                        requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                            .clearFocus()
                    }
                }
                false
            }
        requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    // Skips the update when the fragment is not added, so requireView and
                    // requireContext are not reached then, and phoneNumber keeps its last value.
                    if (isAdded) {
                        phoneNumber = s.toString()
                        // Empty shows a light grey country code with a faint checkmark. Ten
                        // trimmed characters turn the code, checkmark and text green. Any other
                        // length shows a black code with grey text and a faint checkmark, and
                        // leaves the warning as it was.
                        if (phoneNumber.trim().isEmpty()) {
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_country_code
                            ).setTextColor(ContextCompat.getColor(
                                requireContext(), R.color.lightGrey))
                            requireView().findViewById<ImageView>(
                                R.id.fragment_change_info_phone_number_checkmark
                            ).setColorFilter(ContextCompat.getColor(
                                requireContext(), R.color.very_very_light_grey), PorterDuff.Mode.SRC_IN)
                            requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                                .setTextColor(ContextCompat.getColor(
                                    requireContext(), R.color.grey))
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_phone_number_warning
                            ).visibility =
                                View.GONE
                        } else if (phoneNumber.trim().length == 10) {
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_country_code
                            ).setTextColor(ContextCompat.getColor(
                                requireContext(), R.color.green))
                            requireView().findViewById<ImageView>(
                                R.id.fragment_change_info_phone_number_checkmark
                            ).setColorFilter(ContextCompat.getColor(
                                requireContext(), R.color.green), PorterDuff.Mode.SRC_IN)
                            requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                                .setTextColor(ContextCompat.getColor(
                                    requireContext(), R.color.green))
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_phone_number_warning
                            ).visibility =
                                View.GONE
                        } else {
                            requireView().findViewById<TextView>(
                                R.id.fragment_change_info_country_code
                            ).setTextColor(ContextCompat.getColor(
                                requireContext(), R.color.black))
                            requireView().findViewById<ImageView>(
                                R.id.fragment_change_info_phone_number_checkmark
                            ).setColorFilter(ContextCompat.getColor(
                                requireContext(), R.color.very_very_light_grey), PorterDuff.Mode.SRC_IN)
                            requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field)
                                .setTextColor(ContextCompat.getColor(
                                    requireContext(), R.color.grey))
                        }
                    }
                }
            })
    }

    /**
     * A checked box means no delivery info: the four delivery rows are greyed out and disabled. An
     * unchecked box re-enables them and colours the country code from the current phone text,
     * using the same three cases as the phone watcher.
     */
    private fun refreshFieldStates(isChecked: Boolean, toggledButton: CompoundButton) {

        if (isChecked) {
            requireView().findViewById<TextView>(R.id.fragment_change_info_country_code).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.very_very_light_grey)
            )
        } else {
            val currentText = requireView().findViewById<EditText>(R.id.fragment_change_info_phone_number_field).text.toString()
            // This test uses the untrimmed length, whereas the phone watcher trims first. Ten
            // characters with surrounding spaces can therefore be coloured differently here.
            if (currentText.length == 10) {
                requireView().findViewById<TextView>(R.id.fragment_change_info_country_code).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.green)
                )
            } else if (requireView().findViewById<EditText>(
                    R.id.fragment_change_info_phone_number_field
                ).text.toString().trim().isNotEmpty()
            ) {
                requireView().findViewById<TextView>(R.id.fragment_change_info_country_code).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.black)
                )
            } else {
                requireView().findViewById<TextView>(R.id.fragment_change_info_country_code).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.lightGrey)
                )
            }
        }
        // Order matters when unchecked, because setFieldState requests focus on each field in
        // turn. The phone field comes last, so it ends up holding focus.
        setFieldState(
            isChecked,
            requireView().findViewById(R.id.fragment_change_info_address_field),
            requireView().findViewById(R.id.fragment_change_info_address_title),
            requireView().findViewById(R.id.fragment_change_info_address_checkmark),
            requireView().findViewById(R.id.fragment_change_info_address_separator)
        )
        setFieldState(
            isChecked,
            requireView().findViewById(R.id.fragment_change_info_delivery_city_field),
            requireView().findViewById(R.id.fragment_change_info_delivery_city_title),
            requireView().findViewById(R.id.fragment_change_info_delivery_city_checkmark),
            requireView().findViewById(R.id.fragment_change_info_delivery_city_separator)
        )
        setFieldState(
            isChecked,
            requireView().findViewById(R.id.fragment_change_info_postal_number_field),
            requireView().findViewById(R.id.fragment_change_info_postal_number_title),
            requireView().findViewById(R.id.fragment_change_info_postal_number_checkmark),
            requireView().findViewById(R.id.fragment_change_info_postal_number_separator)
        )
        setFieldState(
            isChecked,
            requireView().findViewById(R.id.fragment_change_info_phone_number_field),
            requireView().findViewById(R.id.fragment_change_info_phone_number_title),
            requireView().findViewById(R.id.fragment_change_info_phone_number_checkmark),
            requireView().findViewById(R.id.fragment_change_info_phone_number_separator)
        )
        if (isChecked) {
            // isPressed is true only for a real tap, so the programmatic toggle in
            // showDeliveryInfo does not clear the server data. A user tap that checks the box
            // saves empty strings for all four fields, and they replace the stored values.
            if (toggledButton.isPressed) {
                saveDeliveryInfo("", "", "", "")
            }
        }
    }

    override fun onClick(v: View?) {
        // when compares the clicked view by equality with each view looked up again here. A view
        // not listed falls through and does nothing.
        when(v) {
            requireView().findViewById<TextView>(R.id.fragment_change_info_back_button) -> {
                activity?.onBackPressed()
            }
            requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field) -> {
                // The picker opens on today's date, not on the stored birth date. The result
                // arrives in onDateSet because this fragment is passed as the listener.
                val calendar = Calendar.getInstance()
                val currentYear = calendar[Calendar.YEAR]
                val currentMonth = calendar[Calendar.MONTH]
                val currentDay = calendar[Calendar.DAY_OF_MONTH]
                DatePickerDialog(
                    requireContext(),
                    R.style.DatePickerTheme,
                    this@ChangeInfoFragment,
                    currentYear,
                    currentMonth,
                    currentDay
                ).show()
            }
            requireView().findViewById<AppCompatButton>(R.id.fragment_change_info_save_button) -> {
                listener.onSaveClicked()
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // Display an error if the newly selected date is less than 14 or more than 100 years ago.
        val calendar = Calendar.getInstance() // Gets the current system time in the default time zone
        val currentYear = calendar[Calendar.YEAR]
        val currentMonth = calendar[Calendar.MONTH]
        val currentDay = calendar[Calendar.DAY_OF_MONTH]
        // The year difference is reduced by one when this year's birthday is still ahead. The
        // picked month is zero-based, like Calendar.MONTH. Picking the current year minus 14, one
        // month after the current month, gives 14 - 1 = 13, so the too-young message shows.
        var age = currentYear - year
        // The calendar now holds the picked date, set only after today's fields were read, and it
        // is reused below for formatting.
        calendar[year, month] = dayOfMonth
        if (month > currentMonth) {
            age--
        }
        if (month == currentMonth && dayOfMonth > currentDay) {
            age--
        }
        // Both bounds are inclusive, so ages of exactly 14 and exactly 100 are accepted.
        if (14 > age || 100 < age) {
            if (age < 14) {
                requireView().findViewById<TextView>(R.id.fragment_change_info_dob_warning)
                    .setText(R.string.change_info_dob_too_young)
            } else {
                requireView().findViewById<TextView>(R.id.fragment_change_info_dob_warning)
                    .setText(R.string.change_info_dob_too_old)
            }
            // A rejected date clears the field and greys the checkmark, but pickedDate keeps its
            // previous value. The error is shown inline and again through the host's displayError.
            requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field).setText("")
            requireView().findViewById<TextView>(R.id.fragment_change_info_dob_warning).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.fragment_change_info_dob_checkmark)
                .setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.very_very_light_grey),
                    PorterDuff.Mode.SRC_IN
                )
            displayError(if (age < 14) R.string.change_info_dob_too_young else R.string.change_info_dob_too_old)
        } else {
            // store the database friendly date
            val databaseProperFormat =
                SimpleDateFormat("yyyy-MM-dd")
            // The display pattern "dd MMMM yyyy" uses the default locale. It differs from the LONG
            // format that showUser uses, so the same date can read differently after a new pick.
            val dobFormat: DateFormat = SimpleDateFormat("dd MMMM yyyy")
            pickedDate = databaseProperFormat.format(calendar.time)
            requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field)
                .setText(dobFormat.format(calendar.time))
            requireView().findViewById<TextView>(R.id.fragment_change_info_dob_warning).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.fragment_change_info_dob_checkmark)
                .setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green
                    ), PorterDuff.Mode.SRC_IN
                )
            // Only the birth date changes; the other arguments keep the stored values.
            saveUserInfo(null, null, "", pickedDate, -1, null)
        }
    }

    /**
     * Merges one change into the presenter's current user and sends the full AdditionalUserInfo. A
     * null name or city keeps the stored value, an empty email or dob keeps it, and a gender of -1
     * keeps it. A null gender is passed through as null. For example, (null, null, "", "", 1,
     * null) changes only the gender, to 1.
     */
    private fun saveUserInfo(newFirstName: String?, newLastName: String?, newEmail: String, newDob: String, newGender: Int?, newCity: City?) {
        val user = presenter.getUser()
        val firstName = newFirstName ?: user.firstName
        val lastName = newLastName ?: user.lastName
        val email = if (newEmail != "") newEmail else user.email
        val dob = if (newDob != "") newDob else user.dob
        // Only -1 means "keep". Any other number, including tab positions 0 and 1, replaces the
        // stored gender.
        val gender = if (newGender != null && newGender == -1) user.gender else newGender
        val city = newCity ?: user.city
        val newInfoModel = AdditionalUserInfo(
            firstName,
            lastName,
            email,
            dob,
            gender,
            city
        )
        presenter.saveUserInfo(newInfoModel)
    }

    /**
     * The shared alert layout is reused as a date prompt. The typed text must parse as
     * "yyyy-MM-dd", as the prompt asks. On success the dob field shows it as "dd MMMM yyyy", and
     * pickedDate, re-formatted as "yyyy-MM-dd", is saved.
     */
    override fun promptForBirthDate() {
        val inflater = layoutInflater
        val alertLayout =
            inflater.inflate(R.layout.alert_dialog_layout, null)
        val alert =
            AlertDialog.Builder(context).create()
        alert.setView(alertLayout)
        val title = alertLayout.findViewById<TextView>(R.id.alert_dialog_title)
        val message = alertLayout.findViewById<TextView>(R.id.alert_dialog_message)
        val errorMessage =
            alertLayout.findViewById<TextView>(R.id.alert_dialog_error_message)
        val inputField =
            alertLayout.findViewById<EditText>(R.id.alert_dialog_input_field)
        val save =
            alertLayout.findViewById<Button>(R.id.alert_dialog_positive_button)
        val cancel =
            alertLayout.findViewById<Button>(R.id.alert_dialog_negative_button)
        title.setText(R.string.brand_welcome_alert_title)
        message.setText(R.string.brand_welcome_alert_message)
        inputField.setHint(R.string.brand_welcome_alert_hint)
        // Sets a phone-style keyboard on the input, which offers digits and common separators
        // suitable for typing a dash-separated date.
        inputField.inputType = InputType.TYPE_CLASS_PHONE
        save.setOnClickListener {
            val typedDate = inputField.text.toString()
            val databaseFriendlyFormat =
                SimpleDateFormat("yyyy-MM-dd")
            val dobFormat =
                SimpleDateFormat("dd MMMM yyyy")
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls into
            // the next period instead of failing. Text after a valid leading date is ignored. Only
            // input whose start cannot be parsed raises ParseException.
            try {
                val date = databaseFriendlyFormat.parse(
                    typedDate
                )
                // Formatting the parsed date again stores the normalized "yyyy-MM-dd" form, not
                // the raw typed text.
                pickedDate = databaseFriendlyFormat.format(date)
                requireView().findViewById<EditText>(R.id.fragment_change_info_dob_field)
                    .setText(dobFormat.format(date))
                errorMessage.visibility = View.VISIBLE
                alert.dismiss()
                saveUserInfo(null, null, "", pickedDate, -1, null)
            } catch (e: ParseException) {
                e.printStackTrace()
                errorMessage.visibility = View.VISIBLE
                displayError(R.string.brand_welcome_invalid_date)
            }
        }
        // Cancel is handled by a DialogCancelListener that receives this alert.
        cancel.setOnClickListener(DialogCancelListener(alert))
        alert.show()
    }

    /**
     * Builds a full DeliveryInfoRequestModel from the user's current names, dob (empty when null)
     * and email. For each delivery value, null keeps the stored value (or null when no delivery
     * info exists), while any string, even "", replaces it. For example, (null, null, null, "")
     * keeps address, city and postal number but clears the phone.
     */
    private fun saveDeliveryInfo(newAddress: String?, newCity: String?, newPostalNumber: String?, newPhoneNumber: String?) {
        val user = presenter.getUser()
        val deliveryInfo = presenter.getDeliveryInfo()
        val deliveryInfoModel = DeliveryInfoRequestModel(
            user.firstName,
            user.lastName,
            user.dob ?: "",
            user.email,
            newAddress ?: deliveryInfo?.address,
            newCity ?: deliveryInfo?.city,
            newPostalNumber ?: deliveryInfo?.postalNumber,
            newPhoneNumber ?: deliveryInfo?.phoneNumber
        )
        presenter.saveDeliveryInfo(deliveryInfoModel)
    }

    /**
     * True tints the checkmark green and false tints it white.
     */
    private fun setCheckmarkTint(emphasize: Boolean, checkmark: ImageView) {
        if (emphasize) {
            checkmark.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.green),
                PorterDuff.Mode.SRC_IN
            )
        } else {
            checkmark.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.
                white),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Checked greys out the checkmark, divider and title, and hides and disables the input.
     * Unchecked restores the divider and title colours, shows and enables the input, and moves
     * focus to it. The checkmark is not recoloured on re-enable and keeps its grey tint until the
     * field's watcher next runs.
     */
    private fun setFieldState(
        isChecked: Boolean,
        editableField: EditText,
        textField: TextView,
        checkmark: ImageView,
        divider: View
    ) {
        if (isChecked) {
            checkmark.setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.very_very_light_grey),
                PorterDuff.Mode.SRC_IN
            )
            divider.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.very_very_light_grey)
            )
            textField.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.very_very_light_grey)
            )
            // INVISIBLE, unlike GONE, keeps the field's space in the layout, so the rows do not
            // shift when delivery is toggled.
            editableField.visibility = View.INVISIBLE
            editableField.isEnabled = false
        } else {
            divider.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.darker_grey)
            )
            textField.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey))
            editableField.visibility = View.VISIBLE
            editableField.isEnabled = true
            editableField.requestFocus()
        }
    }

    /**
     * Errors are shown by the host; this only forwards the resource id.
     */
    override fun displayError(messageResId: Int) {
        listener.displayError(messageResId)
    }

    /**
     * Must be implemented by the host activity, which onAttach checks. onSaveClicked fires when
     * the save button is tapped, and displayError receives every error raised from this fragment.
     */
    interface OnInteractionListener {
        fun onSaveClicked()
        fun displayError(messageResId: Int)
    }
}
