// Hand-written stand-in for the kotlin-android-extensions synthetic accessors of layout fragment_brand_welcome (the compiler plugin isn't used in this build).

package kotlinx.android.synthetic.main.fragment_brand_welcome

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.shimmer.ShimmerFrameLayout
import io.veltelor.veltelor.R
import lib.kingja.switchbutton.SwitchMultiButton

/**
 * Every accessor calls requireView(), which throws IllegalStateException before the view is
 * created or after it is destroyed. It then searches that view with findViewById on each read and
 * caches nothing.
 */
val Fragment.brand_welcome_layout_instagram_info: LinearLayout get() = requireView().findViewById(R.id.brand_welcome_layout_instagram_info)
/**
 * These are declared on Fragment itself, so any fragment that imports this package sees them. They
 * work only where the inflated view holds these ids, and a missing id makes the non-null read
 * throw NullPointerException.
 */
val Fragment.btn_lyr_city: TextView get() = requireView().findViewById(R.id.btn_lyr_city)
/**
 * An R.id reference compiles as long as the id exists anywhere in the app's resources, not
 * necessarily in this fragment's layout.
 */
val Fragment.change_info_dob_name_filled: TextView get() = requireView().findViewById(R.id.change_info_dob_name_filled)
/**
 * The declared type drives the cast inside findViewById, so a view of another class under this id
 * throws ClassCastException on read.
 */
val Fragment.change_info_first_name_filled: TextView get() = requireView().findViewById(R.id.change_info_first_name_filled)
val Fragment.change_info_last_name_filled: TextView get() = requireView().findViewById(R.id.change_info_last_name_filled)
/**
 * Reading any of these is a tree search, so a caller that uses one view many times can hold it in
 * a local and search once.
 */
val Fragment.delivery_address_title: TextView get() = requireView().findViewById(R.id.delivery_address_title)
val Fragment.fragment_brand_welcome_address_checkmark: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_address_checkmark)
/**
 * An EditText, whose text is an Editable, so getting a String value needs toString().
 */
val Fragment.fragment_brand_welcome_address_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_address_field)
/**
 * Typed as plain View, so only View members such as visibility and background are reachable
 * without a cast.
 */
val Fragment.fragment_brand_welcome_address_separator: View get() = requireView().findViewById(R.id.fragment_brand_welcome_address_separator)
val Fragment.fragment_brand_welcome_address_title_text: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_address_title_text)
/**
 * A TextView, not an EditText like the name, email and address fields.
 */
val Fragment.fragment_brand_welcome_birthday_field: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_birthday_field)
/**
 * A separate TextView from the birthday field, so the warning can be shown or hidden without
 * touching the field's text.
 */
val Fragment.fragment_brand_welcome_birthday_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_birthday_warning)
val Fragment.fragment_brand_welcome_brand_wrapper2: RelativeLayout get() = requireView().findViewById(R.id.fragment_brand_welcome_brand_wrapper2)
val Fragment.fragment_brand_welcome_chnge_btn: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_chnge_btn)
/**
 * A Spinner shows entries only once an adapter is set, and the choice is read back through
 * selectedItemPosition or selectedItem.
 */
val Fragment.fragment_brand_welcome_city_spinner: Spinner get() = requireView().findViewById(R.id.fragment_brand_welcome_city_spinner)
val Fragment.fragment_brand_welcome_connect_instagram: Button get() = requireView().findViewById(R.id.fragment_brand_welcome_connect_instagram)
/**
 * A CheckBox, where setting isChecked to a new value also fires any OnCheckedChangeListener.
 */
val Fragment.fragment_brand_welcome_decline_delivery_info: CheckBox get() = requireView().findViewById(R.id.fragment_brand_welcome_decline_delivery_info)
val Fragment.fragment_brand_welcome_delivery_city_checkmark: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_delivery_city_checkmark)
/**
 * An EditText, where setting its text from code fires any TextWatcher attached to it.
 */
val Fragment.fragment_brand_welcome_delivery_city_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_delivery_city_field)
val Fragment.fragment_brand_welcome_delivery_city_separator: View get() = requireView().findViewById(R.id.fragment_brand_welcome_delivery_city_separator)
val Fragment.fragment_brand_welcome_delivery_city_title_text: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_delivery_city_title_text)
val Fragment.fragment_brand_welcome_email_checkmark: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_email_checkmark)
val Fragment.fragment_brand_welcome_email_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_email_field)
val Fragment.fragment_brand_welcome_email_progress: ProgressBar get() = requireView().findViewById(R.id.fragment_brand_welcome_email_progress)
val Fragment.fragment_brand_welcome_email_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_email_warning)
/**
 * A Button, where setting isEnabled to false also stops its click listener from firing.
 */
val Fragment.fragment_brand_welcome_enter: Button get() = requireView().findViewById(R.id.fragment_brand_welcome_enter)
val Fragment.fragment_brand_welcome_first_name_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_first_name_field)
val Fragment.fragment_brand_welcome_first_name_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_first_name_warning)
/**
 * An ImageView, so Picasso's into() accepts it as a load target.
 */
val Fragment.fragment_brand_welcome_img: ImageView get() = requireView().findViewById(R.id.fragment_brand_welcome_img)
val Fragment.fragment_brand_welcome_instagram_layout: LinearLayout get() = requireView().findViewById(R.id.fragment_brand_welcome_instagram_layout)
val Fragment.fragment_brand_welcome_last_name_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_last_name_field)
val Fragment.fragment_brand_welcome_last_name_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_last_name_warning)
val Fragment.fragment_brand_welcome_name: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_name)
val Fragment.fragment_brand_welcome_no_address_txt: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_no_address_txt)
val Fragment.fragment_brand_welcome_phone_number_checkmark: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_phone_number_checkmark)
/**
 * Any caller must read this EditText's text before the view is destroyed, since requireView()
 * throws after that.
 */
val Fragment.fragment_brand_welcome_phone_number_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_phone_number_field)
val Fragment.fragment_brand_welcome_phone_number_separator: View get() = requireView().findViewById(R.id.fragment_brand_welcome_phone_number_separator)
val Fragment.fragment_brand_welcome_phone_number_title_text: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_phone_number_title_text)
val Fragment.fragment_brand_welcome_phone_number_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_phone_number_warning)
val Fragment.fragment_brand_welcome_postal_number_checkmark: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_postal_number_checkmark)
val Fragment.fragment_brand_welcome_postal_number_field: EditText get() = requireView().findViewById(R.id.fragment_brand_welcome_postal_number_field)
val Fragment.fragment_brand_welcome_postal_number_separator: View get() = requireView().findViewById(R.id.fragment_brand_welcome_postal_number_separator)
val Fragment.fragment_brand_welcome_postal_number_title_text: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_postal_number_title_text)
val Fragment.fragment_brand_welcome_postal_number_warning: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_postal_number_warning)
/**
 * A TextView, not a Button, and setting a click listener on it also makes it clickable.
 */
val Fragment.fragment_brand_welcome_save_btn: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_save_btn)
/**
 * From the Facebook shimmer library, where startShimmer and stopShimmer control its animation.
 */
val Fragment.fragment_brand_welcome_shimmer: ShimmerFrameLayout get() = requireView().findViewById(R.id.fragment_brand_welcome_shimmer)
/**
 * From the lib.kingja.switchbutton library, not the framework, so its API is that library's.
 */
val Fragment.fragment_brand_welcome_switch_button: SwitchMultiButton get() = requireView().findViewById(R.id.fragment_brand_welcome_switch_button)
/**
 * Plain TextViews, which accept setText with either a string resource id or a CharSequence.
 */
val Fragment.fragment_brand_welcome_txt_info: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_txt_info)
val Fragment.fragment_brand_welcome_txt_message: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_txt_message)
val Fragment.fragment_brand_welcome_txt_name: TextView get() = requireView().findViewById(R.id.fragment_brand_welcome_txt_name)
/**
 * Like every accessor here, this is resolved against this fragment's view, whatever prefix the id
 * carries.
 */
val Fragment.fragment_welcome_btn_instagram: TextView get() = requireView().findViewById(R.id.fragment_welcome_btn_instagram)
val Fragment.fragment_welcome_btn_instagram2: TextView get() = requireView().findViewById(R.id.fragment_welcome_btn_instagram2)
val Fragment.fragment_welcome_btn_instagram4: TextView get() = requireView().findViewById(R.id.fragment_welcome_btn_instagram4)
val Fragment.fragment_welcome_lnk_instagram: TextView get() = requireView().findViewById(R.id.fragment_welcome_lnk_instagram)
