/*
 * Runs the one-time-code screen. It fills in the email from the presenter, starts a 180-second
 * countdown and sends any six-character entry to the presenter for verification. The presenter
 * reports back through the AccountContract.View methods: a rejected code clears the input, shows
 * an error and vibrates, and a resent code restarts the countdown. The resend link goes to the
 * host's Listener, while the submit button goes to the presenter and only gets a click listener
 * once the countdown ends. Views are fetched through an id cache that onDestroyView empties, so a
 * recreated view never gets old references.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.AuthActivity
import io.veltelor.veltelor.contract.AccountContract
import io.veltelor.veltelor.custom.InviteCodeEditText
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.presenter.OtpVerifyPresenter
import io.veltelor.veltelor.session.SessionManager
import io.veltelor.veltelor.util.DateUtils

class EnterOtpFragment : Fragment(), View.OnClickListener, AccountContract.View {
    private lateinit var mListener: Listener
    private lateinit var mPresenter: AccountContract.Presenter

    // Views looked up once by id; cleared when the view is destroyed.
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Only one timer exists at a time: startCountdown cancels the previous one before replacing
     * it, and onDestroyView cancels and drops it.
     */
    private var countdownTimer: CountDownTimer? = null

    interface Listener {
        fun onResendClicked()
        fun displayError(messageId: Int)
    }
    companion object{
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement Listener, so a wrong host fails at attach time instead
        // of on a later click.
        if (context is Listener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the "emailAddress" argument; this is null when no arguments were set, and it
        // is passed to the presenter as it is.
        val email = arguments?.getString("emailAddress")

        mPresenter = OtpVerifyPresenter(
            this, DataProcessor(activity),
            email, SessionManager(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (findCachedViewById(ViewIds.Id.otpEmailText) as TextView?)?.text = mPresenter.getEmail()
        (findCachedViewById(ViewIds.Id.otpLinkText) as TextView?)?.setOnClickListener(this)

        // Both steps need getView(), which is available here; findCachedViewById returns null
        // before the view exists.
        addOtpTextWatcher()
        startCountdown()

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Hides the progress bar shown on submission, clears the entry and shows a fixed string, so
     * message is not used. The device then vibrates for 400 ms.
     */
    override fun showInvalidCode(message: String?) {
        (findCachedViewById(ViewIds.Id.otpProgress) as ProgressBar?)?.visibility = View.GONE
        (findCachedViewById(ViewIds.Id.otpCodeInput) as InviteCodeEditText?)?.setText("")
        (findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.text = getString(R.string.enter_otp_invalid_code)

        val vibrator = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(400)
        }
    }

    override fun logEvent() {
        (requireActivity() as AuthActivity).trackViewClick("EnterOTP","OTP Login","login")
    }

    override fun showCodeResent() {
        // Restarting the countdown disables the submit button again, so each further resend needs
        // the full wait.
        startCountdown()
        (findCachedViewById(ViewIds.Id.otpNoticeText) as TextView?)?.visibility = View.VISIBLE
    }

    override fun showResendError(message: String) {
        // The presenter's message is ignored and the host shows a general error.
        mListener.displayError(R.string.error_message_general)
    }

    override fun onClick(view: View?) {
        // Matches by equality against the cached instances, so the clicked view must be the same
        // object the cache returns for that id.
        when (view) {
            findCachedViewById(ViewIds.Id.otpLinkText) as TextView? -> {
                mListener.onResendClicked()
            }
            findCachedViewById(ViewIds.Id.submitButton) as Button? -> {
                // Clearing the text fires afterTextChanged with length 0, which only hides the
                // error text.
                mPresenter.resendCode()
                (findCachedViewById(ViewIds.Id.otpCodeInput) as InviteCodeEditText?)?.setText("")
            }
        }
    }

    private fun addOtpTextWatcher() {
        (findCachedViewById(ViewIds.Id.otpCodeInput) as InviteCodeEditText?)?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if ((findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.visibility == View.VISIBLE) {
                        (findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.visibility =
                            View.GONE
                    }
                    // Verification runs only at exactly six characters, so a pasted
                    // seven-character value never triggers it. Deleting a character and typing it
                    // again triggers it again.
                    if (s.toString().length == 6) {
                        InviteCodeEditText.onCodeEntered(findCachedViewById(ViewIds.Id.otpCodeInput) as InviteCodeEditText?)
                        mPresenter.verifyCode(s.toString())
                        (findCachedViewById(ViewIds.Id.otpProgress) as ProgressBar?)?.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * Shows "180" straight away; the first tick then replaces it with the formatted remaining
     * time.
     */
    private fun startCountdown() {
        updateSubmitButton(false)
        (findCachedViewById(ViewIds.Id.timerLabelText) as TextView?)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.Id.timerText) as TextView?)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.Id.timerText) as TextView?)?.text = "180"

        countdownTimer?.cancel()
        // 180000 ms in total with 1000 ms ticks; a tick at 179000 ms remaining passes that value
        // to DateUtils.formatMinutesSeconds.
        countdownTimer = object : CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                (findCachedViewById(ViewIds.Id.timerText) as TextView?)?.text = DateUtils.formatMinutesSeconds(millisUntilFinished)
            }

            // On expiry, the submit button becomes clickable and the error text says the code
            // expired.
            override fun onFinish() {
                updateSubmitButton(true)
                (findCachedViewById(ViewIds.Id.timerLabelText) as TextView?)?.visibility = View.GONE
                (findCachedViewById(ViewIds.Id.timerText) as TextView?)?.visibility = View.GONE
                (findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.visibility = View.VISIBLE
                (findCachedViewById(ViewIds.Id.otpErrorText) as TextView?)?.text = getString(R.string.enter_otp_expired)
            }

        }.start()

    }

    private fun updateSubmitButton(enabled: Boolean) {
        (findCachedViewById(ViewIds.Id.submitButton) as Button?)?.isEnabled = enabled
        // The listener is removed while the button is disabled, so onClick gets no submit clicks
        // during the countdown.
        if (enabled) {
            (findCachedViewById(ViewIds.Id.submitButton) as Button?)?.setOnClickListener(this)
        } else {
            (findCachedViewById(ViewIds.Id.submitButton) as Button?)?.setOnClickListener(null)
        }
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    /**
     * Creates the map on first use. A stored null counts as a miss, so an id that was not found is
     * searched again on each call.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onDestroyView() {
        // Cancelling first stops onTick and onFinish from touching views after they are gone. The
        // cache is then cleared so the next view is looked up fresh.
        countdownTimer?.cancel()
        countdownTimer = null
        super.onDestroyView()
        clearFindViewByIdCache()
    }
}
