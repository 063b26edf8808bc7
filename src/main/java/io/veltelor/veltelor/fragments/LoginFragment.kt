/*
 * Runs the login screen: Facebook sign-in, a hand-off of OTP login to the host activity, and two
 * tappable phrases in the terms text that open web pages. onCreate builds the presenter and
 * registers a Facebook callback with a CallbackManager. A tap on the Facebook button starts the
 * LoginManager flow, onActivityResult feeds the outcome back through the CallbackManager, and the
 * callback reports success, cancel or error to the presenter. The presenter then drives the screen
 * through setLoading, displayError, showMessage and showAlreadyRegistered. View fields stay null
 * until onViewCreated, so every use of them is a safe call.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookDialogException
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.FacebookOperationCanceledException
import com.facebook.FacebookServiceException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.veltelor.veltelor.Permissions
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AuthActivity
import io.veltelor.veltelor.api.ApiClient
import io.veltelor.veltelor.api.VeltelorApi
import io.veltelor.veltelor.api.poko.req.FbToken
import io.veltelor.veltelor.contract.SettingsContract
import io.veltelor.veltelor.presenter.LoginPresenter
import io.veltelor.veltelor.session.SessionManager
import io.veltelor.veltelor.util.activity.MessageDisplay
import io.veltelor.veltelor.util.activity.SnackbarMessenger

/**
 * Login screen: Facebook login, the entry to OTP login and links to the
 * terms and privacy pages.
 */
class LoginFragment : Fragment(), View.OnClickListener, SettingsContract.View {

    /**
     * Set in onAttach from the host context and used only to pass on OTP requests.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var presenter: LoginPresenter? = null
    /**
     * Created in onCreate. onActivityResult must forward results here, or the login outcome never
     * reaches FacebookLoginCallback.
     */
    private var callbackManager: CallbackManager? = null
    private var facebookLoginButton: View? = null
    private var otpTextView: TextView? = null
    private var loginManager: LoginManager? = null
    private var termsTextView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var messageDisplay: MessageDisplay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val api = ApiClient(activity).getApi(VeltelorApi::class.java)
        val sessionManager = SessionManager(requireActivity())
        // The presenter gets this fragment as its view, so its calls come back to the
        // SettingsContract.View methods below.
        presenter = LoginPresenter(this, api, sessionManager)

        //Facebook integration
        callbackManager = CallbackManager.Factory.create()
        loginManager = LoginManager.getInstance()
        // The callback is registered in onCreate, before any view exists, so it is in place before
        // the first button tap.
        loginManager?.registerCallback(callbackManager, FacebookLoginCallback())
    }




    /**
     * Turns the three Facebook outcomes into presenter calls. The first argument is 0 on success
     * and 1 on cancel or error.
     */
    private inner class FacebookLoginCallback: FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
            handleLoginResult(result)
        }

        fun handleLoginResult(loginResult: LoginResult) {
            (requireActivity() as io.veltelor.veltelor.activities.AuthActivity).trackViewClick("LoginFragment", "Facebook Login", "login")

            // The raw token string is handed to the app's own facebook helper before the SDK's
            // current token is replaced.
            io.veltelor.veltelor.social.facebook.setAccessToken(loginResult.accessToken.token)
            // Rebuilds the token with the result's recently granted and denied permission sets in
            // place of the token's own, then makes it the SDK's current token.
            AccessToken.setCurrentAccessToken(
                AccessToken(
                    loginResult.accessToken.token,
                    loginResult.accessToken.applicationId,
                    loginResult.accessToken.userId,
                    loginResult.recentlyGrantedPermissions,
                    loginResult.recentlyDeniedPermissions,
                    loginResult.accessToken.expiredPermissions,
                    loginResult.accessToken.source,
                    loginResult.accessToken.expires,
                    loginResult.accessToken.lastRefresh,
                    loginResult.accessToken.dataAccessExpirationTime,
                    loginResult.accessToken.graphDomain
                )
            )

            presenter?.onFacebookResult(
                0,
                FbToken(loginResult.accessToken.token),
                R.string.facebook_login_successful
            )
        }

        override fun onCancel() {
            // Cancel sends an empty token string and the general error message, while the error
            // path sends a null token.
            presenter?.onFacebookResult(1, FbToken(""), R.string.facebook_general_error)
        }

        override fun onError(error: FacebookException) {
            // An authorization error with a token still present is treated as a stale token and
            // triggers a fresh login. An authorization error with no current token falls through
            // to the message branch.
            val invalidTokenError = error is FacebookAuthorizationException
            if(invalidTokenError && AccessToken.getCurrentAccessToken() != null) {
                //The token is invalid, so log the user out and start a fresh login
                LoginManager.getInstance().logOut()
                // After logOut the current token is null. A second authorization error therefore
                // takes the else branch instead of looping.
                logInWithFacebook()
            }
            else {
                // This default message stays for authorization errors without a token and for any
                // exception type not matched below.
                var message = io.veltelor.veltelor.R.string.facebook_login_network_error
                if(!invalidTokenError) {
                    when (error) {
                        is FacebookDialogException -> {
                            message = io.veltelor.veltelor.R.string.facebook_dialog_error
                        }
                        is FacebookGraphResponseException -> {
                            message = io.veltelor.veltelor.R.string.facebook_graph_response_error
                        }
                        //User clicked the 'cancel' button at some point
                        is FacebookOperationCanceledException -> {
                            message = io.veltelor.veltelor.R.string.facebook_login_cancel
                        }
                        is FacebookServiceException -> {
                            message = io.veltelor.veltelor.R.string.facebook_service_exception
                        }
                    }
                }

                presenter?.onFacebookResult(
                    1,
                    null,
                    message
                )
            }
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageDisplay = SnackbarMessenger(activity, view)
        progressBar = view.findViewById(R.id.login_progress)
        facebookLoginButton = view.findViewById(R.id.facebook_login_button)
        otpTextView = view.findViewById(R.id.login_otp_text_view)
        termsTextView = view.findViewById(R.id.login_TOC)

        // The font is loaded from assets every time the view is created and is shared by both link
        // spans.
        val typeface = Typeface.createFromAsset(requireContext().assets, "fonts/Poppins/Poppins-Bold.ttf")
        val termsClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Open terms of service page
                openTermsPage()
            }
            // Does not call super, so the default link colour and underline are replaced by white
            // text in the bold font.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.white) 
                ds.typeface = typeface
            }
        }

        val privacyPolicyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openPrivacyPage()
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.white)
                ds.typeface = typeface
            }
        }
        // Both phrases must appear verbatim in this string resource. They are paired by position
        // with the spans in the next argument.
        val termsOfService = getString(R.string.register_terms_text)
        setClickableSpans(
            termsOfService,
            termsTextView,
            arrayOf("Terms of Service", "Privacy Policy"),
            arrayOf(termsClick, privacyPolicyClick)
        )

        facebookLoginButton?.setOnClickListener(this)
        otpTextView?.setOnClickListener(this)
    }

    /**
     * Attaches spans[i] to the first occurrence of ss[i] in s, so spans needs at least as many
     * entries as ss. For example, in "Read Terms of Service" the phrase starts at 5 and is 16
     * characters long, so its span covers 5 to 21.
     */
    private fun setClickableSpans(s: String, view: TextView?, ss: Array<String>, spans: Array<ClickableSpan>) {
        val string = SpannableString(s)
        ss.forEachIndexed { i, span ->
            val span1 = spans[i]
            val startIndexOfLink = string.toString().indexOf(span)

            string.setSpan(
                span1,
                startIndexOfLink,
                startIndexOfLink + span.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Stops the view from drawing a highlight over a link while it is pressed.
        view?.highlightColor = Color.TRANSPARENT

        // Without LinkMovementMethod, taps are not routed to the ClickableSpans.
        view?.movementMethod = LinkMovementMethod.getInstance()

        view?.setText(string, TextView.BufferType.SPANNABLE)
    }



    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnFragmentInteractionListener, so listener is non-null after attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The CallbackManager checks whether the request belongs to the Facebook login and, if so,
        // calls FacebookLoginCallback.
        callbackManager?.onActivityResult(requestCode,resultCode,data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While loading, the Facebook button is hidden and the spinner shown. Afterwards the spinner
     * hides, and the button comes back only if visible is true. The OTP text is left as it is.
     */
    override fun setLoading(loading: Boolean, visible: Boolean) {
        if(loading) {
            facebookLoginButton?.visibility = View.GONE

            progressBar?.visibility = View.VISIBLE
        }
        else {
            progressBar?.visibility = View.GONE

            if(visible) {
                facebookLoginButton?.visibility = View.VISIBLE
            }
        }
    }

    override fun displayError(errorRes: Int) {
        messageDisplay?.displayError(errorRes)
    }

    override fun showMessage(message: String?) {
        messageDisplay?.showMessage(message)
    }

    /**
     * The dialog has only a positive button with no handler, so tapping it just closes the dialog.
     */
    override fun showAlreadyRegistered() {
        MaterialDialog.Builder(requireContext())
            .title(R.string.login_already_registered_title)
            .content(R.string.login_already_registered_desc)
            .positiveText(R.string.login_already_registered_action)
            .positiveColor(requireActivity().resources.getColor(R.color.green))
            .typeface("Poppins/Poppins-Bold.ttf",
                "Poppins/Poppins-Regular.ttf"
            )
            .show()
    }

    /**
     * Hands the page to whatever app handles ACTION_VIEW for a web URI. The privacy page below
     * works the same way.
     */
    private fun openTermsPage() {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/home/terms"))
        startActivity(browserIntent)
    }

    private fun openPrivacyPage() {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/home/privacy"))
        startActivity(browserIntent)
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onOtpRequested()
    }

    /**
     * Both clickable views use this fragment as their listener, and they are told apart by view
     * id.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.facebook_login_button -> {
                //Start the Facebook login flow
                logInWithFacebook()
            }
            R.id.login_otp_text_view -> {
                listener?.onOtpRequested()
            }
            else -> {
                //Do nothing
            }
        }
    }

    private fun logInWithFacebook() {
        // The fragment itself is passed as the caller, so the login result comes back through this
        // fragment's onActivityResult.
        loginManager?.logInWithReadPermissions(this, Permissions.readPermissions)
    }
}
