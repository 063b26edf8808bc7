/*
 * Collects an email address, checks its format while the user types, and passes it to an
 * EmailContract presenter, which answers through showEmailSent or showEmailError. Two text
 * watchers on the same field keep the status text, the icon tint and the send button in step with
 * the input. A click on send swaps the button for a progress bar until the presenter answers. The
 * host context must implement OnInteractionListener, which receives the accepted address.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.contract.EmailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.presenter.OtpRequestPresenter

class GetOtpFragment : Fragment(), View.OnClickListener, EmailContract.View {

    private lateinit var mPresenter: EmailContract.Presenter

    private lateinit var mListener: OnInteractionListener

    /**
     * Throws when the host does not implement OnInteractionListener, so an attached fragment
     * always has mListener set before showEmailSent can use it.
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

        // The activity is already available here because onAttach runs before onCreate.
        mPresenter = OtpRequestPresenter(this, DataProcessor(activity))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_get_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<TextView>(ViewIds.back).setOnClickListener(this)

        setupEmailWatchers()

        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupEmailWatchers() {
        requireView().findViewById<EditText>(ViewIds.email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int, p2: Int,
                p3: Int
            ) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (requireView().findViewById<TextView>(ViewIds.actionInfo).visibility == View.VISIBLE) {
                    requireView().findViewById<TextView>(ViewIds.actionInfo).visibility = View.GONE
                }
            }
        })


        requireView().findViewById<EditText>(ViewIds.email).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val email = p0.toString()
                if (email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // With no context, the tint is skipped but the text and button are still
                    // updated.
                    context?.let {
                        requireView().findViewById<ImageView>(ViewIds.emailIcon).setColorFilter(
                            ContextCompat.getColor(
                                it, R.color.green
                            ), android.graphics.PorterDuff.Mode.SRC_IN
                        )
                    }

                    requireView().findViewById<TextView>(ViewIds.actionInfo).visibility =
                        View.GONE

                    setButtonState(true)
                } else {
                    showActionInfo(R.string.get_otp_invalid_email, false)
                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int, p2: Int,
                p3: Int
            ) {
                context?.let {
                    requireView().findViewById<ImageView>(ViewIds.emailIcon).setColorFilter(
                        ContextCompat.getColor(
                            it, R.color.very_very_light_grey
                        ), android.graphics.PorterDuff.Mode.SRC_IN
                    )
                }
                showActionInfo(R.string.get_otp_invalid_email, false)

                setButtonState(false)
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })
    }

    /**
     * The listener is registered only while the button is enabled, so a disabled button never
     * reaches onClick's send branch.
     */
    private fun setButtonState(enabled: Boolean) {
        requireView().findViewById<Button>(ViewIds.sendButton).isEnabled = enabled
        if (enabled) {
            requireView().findViewById<Button>(ViewIds.sendButton).setOnClickListener(this)
        } else {
            requireView().findViewById<Button>(ViewIds.sendButton).setOnClickListener(null)
        }
    }

    override fun showEmailSent() {
        // The address comes back from the presenter rather than from the field.
        mListener.onEmailSubmitted(mPresenter.getEmail())
    }

    /**
     * setText("") fires both watchers, which leave a disabled button and the invalid-email text;
     * showActionInfo then replaces that text with the not-found message. The button is made
     * visible again, so a retry needs a valid address.
     */
    override fun showEmailError(message: String) {
        requireView().findViewById<EditText>(ViewIds.email).setText("")
        showActionInfo(R.string.get_otp_email_not_found, false)
        requireView().findViewById<ProgressBar>(ViewIds.progress).visibility = View.GONE
        requireView().findViewById<Button>(ViewIds.sendButton).visibility = View.VISIBLE

        setButtonState(false)
        requireView().findViewById<ImageView>(ViewIds.emailIcon).setColorFilter(
            ContextCompat.getColor(
                context as Context, R.color.very_very_light_grey
            ), android.graphics.PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Views are matched by comparing them with the views found by id. Hiding the send button
     * before calling the presenter stops a second send until showEmailError restores it.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<TextView>(ViewIds.back)) {
            val back = activity
            back?.onBackPressed()
        } else if (view == requireView().findViewById<Button>(ViewIds.sendButton)) {
            showActionInfo(R.string.get_otp_sending_otp, true)
            requireView().findViewById<ProgressBar>(ViewIds.progress).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIds.sendButton).visibility = View.GONE

            mPresenter.sendEmail(requireView().findViewById<EditText>(ViewIds.email).text.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    interface OnInteractionListener {
        fun onEmailSubmitted(email: String)
    }

    /**
     * The text is always made visible; status true gives green text, as for the sending notice,
     * and false gives red, as for errors.
     */
    private fun showActionInfo(resource: Int, status: Boolean) {
        requireView().findViewById<TextView>(ViewIds.actionInfo).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.actionInfo).setText(resource)
        if (status) {
            requireView().findViewById<TextView>(ViewIds.actionInfo).setTextColor(
                resources.getColor(
                    R.color.green
                )
            )
        } else {
            requireView().findViewById<TextView>(ViewIds.actionInfo).setTextColor(
                resources.getColor(
                    R.color.red
                )
            )
        }
    }

}
