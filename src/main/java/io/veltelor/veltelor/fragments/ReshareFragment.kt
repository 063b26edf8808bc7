/*
 * Lets the user re-post an image with a caption to social networks and upload it through the
 * presenter. onCreate reads the brand, reward, image URL, caption and targets from the arguments;
 * onViewCreated shows the image, pre-checks a toggle, starts a location lookup and wires clicks.
 * Each network toggle runs a login when that network is not connected, then recomputes whether
 * submit is enabled; Instagram logins return through onActivityResult, Facebook through the
 * callback manager, Twitter through an OAuth callback. Submit sends a flag string, location JSON
 * and the bitmap to uploadSubmission, and the success and error callbacks close the progress
 * dialog and report to the host.
 */
package io.veltelor.veltelor.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookDialogException
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.FacebookOperationCanceledException
import com.facebook.FacebookServiceException
import com.facebook.login.LoginResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.PhotoActivity
import io.veltelor.veltelor.contract.IdentifierContract
import io.veltelor.veltelor.custom.InviteCodeEditText
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.presenter.AccountLinkPresenter
import io.veltelor.veltelor.social.facebook.RecentPostsFetcher
import io.veltelor.veltelor.social.facebook.isAuthorized
import io.veltelor.veltelor.social.facebook.logIn
import io.veltelor.veltelor.social.facebook.setAccessToken
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity
import io.veltelor.veltelor.social.instagram.InstagramUser
import io.veltelor.veltelor.social.instagram.InstagramUtil
import io.veltelor.veltelor.social.twitter.TwitterManager
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.util.SocialPostTracker
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Acts as the click handler for every control wired in setupClickListeners and as the contract
 * view whose showUploadSuccess, showUploadError and displayError are the upload's result paths.
 */
class ReshareFragment : Fragment(), View.OnClickListener, IdentifierContract.View{

    /**
     * Created in onCreate from this view and a DataProcessor; it handles the upload and the
     * linking of Instagram and Facebook accounts.
     */
    private lateinit var presenter: AccountLinkPresenter

    /**
     * Bitmap passed in through setImage; it is shown only when ImageUrls.resolve returns null for
     * imageUrl, so setImage has to run before onViewCreated for it to appear.
     */
    private var image: Bitmap? = null
    private var imageUrl: String? = null
    private var imageCaption: String? = null
    private var brandId: Long = 0
    private var rewardId: Long? = null
    /**
     * onViewCreated only checks whether this text contains "instagram" or "facebook" to pre-check
     * one toggle.
     */
    private var sharedTo : String? = null

    private lateinit var listener: OnInteractionListener
    private lateinit var instagramDataProcessor: InstagramDataProcessor
    private lateinit var twitterManager: TwitterManager

    /**
     * Created with the fragment so that onActivityResult can forward every result other than the
     * Instagram one to it; the Facebook login reaches FacebookLoginCallback through it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private lateinit var socialShareHelper: RecentPostsFetcher

    /**
     * Indeterminate dialog shown on submit; it is dismissed in showUploadSuccess, showUploadError
     * or the catch in submitSubmission.
     */
    private var progressDialog: MaterialDialog? = null
    /**
     * Rebuilt from the flag string on each submission, then given the post id and per-network
     * indicators in showUploadSuccess before being handed to the host.
     */
    private var shareIndicators: SocialPostTracker? = null

    /**
     * Filled asynchronously by fetchLastLocation; it stays null until a last known location
     * arrives, and buildMetadataJson reads whatever is present at submit time.
     */
    private var location: Location? = null
    /**
     * -1 when the preferences hold no USER_ID; passed to updateInstagramAccount after an Instagram
     * login.
     */
    private var userId: Long = -1
    private lateinit var sharedStorage: SharedPreferences

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnInteractionListener, otherwise attaching throws, so later
        // listener calls can rely on it being set.
        this.listener = if (context is OnInteractionListener)
            context
        else
            throw RuntimeException("$context must implement OnInteractionListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mode 0 is Context.MODE_PRIVATE.
        sharedStorage = requireActivity().getSharedPreferences("VeltelorKeyValStore",
                                                    0)
        userId = sharedStorage.getLong("USER_ID", -1)
        // A missing brandID argument reads as 0.
        brandId = requireArguments().getLong("brandID")
        rewardId = requireArguments().getLong("rewardID")
        imageUrl = requireArguments().getString("imageUrl")
        imageCaption = requireArguments().getString("imageCaption")
        sharedTo = requireArguments().getString("sharedTo")

        presenter = AccountLinkPresenter(this, DataProcessor(requireActivity()))

        socialShareHelper = RecentPostsFetcher(requireActivity())

        instagramDataProcessor = InstagramDataProcessor(requireActivity())

        // Controller for the Twitter OAuth web flow: JavaScript enabled, cache and previous
        // cookies kept, and a fixed redirect URI handed to the flow.
        val authHelper = object : com.wuman.android.auth.DialogFragmentController(requireActivity().fragmentManager, true) {
            override fun isJavascriptEnabledForWebView(): Boolean {
                return true
            }

            override fun disableWebViewCache(): Boolean {
                return false
            }

            override fun removePreviousCookie(): Boolean {
                return false
            }

            override fun getRedirectUri(): String {
                return "https://api.app.example/api/twitter"
            }
        }
        // connectTwitter loads credentials through this manager, and its restoreSession decides
        // whether the Twitter toggle needs a login.
        twitterManager = TwitterManager(requireActivity(), authHelper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reshare, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equals the status bar height; the cast throws unless the host activity is a
        // PhotoActivity.
        view.setPadding(0, (requireActivity() as PhotoActivity).getStatusBarHeight(), 0, 0)
        // A non-null resolved path is loaded with Picasso, and a load failure is reported through
        // the host; on null the bitmap from setImage is shown, which may itself be null.
        val path: String? = ImageUrls.resolve(imageUrl)
        if(path != null)
        {
            Picasso.get()
                    .load(path)
                    .noFade()
                    .into(requireView().findViewById<View>(R.id.fragment_reshare_image) as ImageView,
                            object : Callback {
                                override fun onSuccess() {

                                }

                                override fun onError(e: Exception?) {
                                    displayError(R.string.error_message_content)
                                }
                            })
        }
        else
            requireView().findViewById<ImageView>(R.id.fragment_reshare_image).setImageBitmap(image)

        // toggle() flips the toggle from its layout state; when sharedTo mentions both networks
        // only the Instagram feed is flipped. These pre-checks do not call updateSubmitButton, so
        // the submit button keeps its layout state until a toggle is clicked.
        if(sharedTo?.contains("instagram") == true)
            requireView().findViewById<ToggleButton>(R.id.fragment_reshare_instagram_feed).toggle()
        else if(sharedTo?.contains("facebook") == true)
            requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook).toggle()
        if(imageCaption != null)
            requireView().findViewById<EditText>(R.id.fragment_reshare_caption).setText(imageCaption)

        // The location lookup starts as soon as the view exists; its result is used only if it
        // arrives before submit.
        requestLocationPermission()
        setupClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Every toggle and the submit and back controls route through onClick, which branches on the
     * view id.
     */
    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.fragment_reshare_back).setOnClickListener(this)
        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_instagram_stories).setOnClickListener(this)
        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_instagram_feed).setOnClickListener(this)
        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook).setOnClickListener(this)
        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_twitter).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.fragment_reshare_submit_button).setOnClickListener(this)
    }

    /**
     * Takes effect only if called before onViewCreated, and only when the image URL does not
     * resolve.
     */
    fun setImage(image: Bitmap) {
        this.image = image
    }

    /**
     * Builds an eight-character flag string: index 0 Facebook, 1 Instagram feed, 2 Twitter, 3 to 6
     * always 0, 7 Instagram stories. For example, Facebook and stories checked gives "10000001".
     * If reading any toggle throws, such as when the view is gone, the result is "00000000", so
     * callers always get eight characters.
     */
    private fun buildSharedTo(): String {
        var s2: StringBuilder
        try{

            val s : StringBuilder = StringBuilder()

            //indicates facebook
            s.append(if (requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook).isChecked) "1" else "0")
            //indicates instagram feed
            s.append(if (requireView().findViewById<ToggleButton>(R.id.fragment_reshare_instagram_feed).isChecked) "1" else "0")
            //indicates twitter
            s.append(if (requireView().findViewById<ToggleButton>(R.id.fragment_reshare_twitter).isChecked) "1" else "0")
            // Four fixed zero positions keep the stories flag at index 7.
            s.append("0000")
            //indicates instagram story
            s.append(if (requireView().findViewById<ToggleButton>(R.id.fragment_reshare_instagram_stories).isChecked) "1" else "0")
            s2 = s
        }
        catch (e: Exception){
            e.printStackTrace()
            s2 = StringBuilder()
            s2.append("00000000")
        }

        return s2.toString()
    }

    /**
     * Requires the image view to hold a BitmapDrawable. Otherwise this throws, and
     * submitSubmission's catch logs it and ends the loading state.
     */
    private fun getImageBitmap() : Bitmap{
        return (requireView().findViewById<View>(R.id.fragment_reshare_image) as ImageView).drawable.let { (it as BitmapDrawable).bitmap }
    }

    /**
     * Builds the share payload from the caption, location JSON, optional reward id and flags, then
     * hands it to the presenter with the image bitmap and referral code. Any throwable, including
     * an image view that does not hold a BitmapDrawable, is logged and ends the loading state so
     * the user can submit again.
     */
    private fun submitSubmission() {
        try {
            val requestBuilder: ShareFragment.SharePayload = ShareFragment.SharePayload()
            // The tracker gets the flag string as the toggles stand at this moment.
            shareIndicators = SocialPostTracker(buildSharedTo())
            requestBuilder.setCaption(requireView()
                    .findViewById<EditText>(R.id.fragment_reshare_caption)
                    .text.toString())
            requestBuilder.setGeoJson(buildMetadataJson())

            rewardId?.let {requestBuilder.setRewardId(it)}
            val refCode : String? = requireView().findViewById<InviteCodeEditText>(R.id.fragment_reshare_referral_code).text.toString()
            // A blank referral code, including one of only spaces, is sent as null.
            presenter.uploadSubmission(brandId, requestBuilder, getImageBitmap(), buildSharedTo(), if (refCode!!.isBlank()) null else refCode)

        } catch (e: Throwable) {
            Log.e("ERROR_LOG", e.toString())
            progressDialog?.dismiss()
            setLoading(false)
        }

    }

    /**
     * Closes the dialog, stores the post id on the tracker and marks each network whose flag is
     * set, then hands the tracker to the host. The flags are rebuilt from the toggles, so they
     * reflect their state now, not at submit, and a single INSTAGRAM indicator covers both
     * Instagram checks. If the view is gone, buildSharedTo returns all zeros and no indicator is
     * set, yet the host still receives the tracker.
     */
    override fun showUploadSuccess(postId: Long?) {
        progressDialog?.dismiss()
        shareIndicators?.postId = postId
        val s = buildSharedTo()
        try {
            if (s.get(0).toString() == "1")
                shareIndicators?.onIndicatorUpdate("INDICATOR_FACEBOOK", true)

            if (s.get(1).toString() == "1" || s.get(6).toString() == "1") {
                shareIndicators?.onIndicatorUpdate("INDICATOR_INSTAGRAM", true)
            }

            if (s.get(2).toString() == "1")
                shareIndicators?.onIndicatorUpdate("INDICATOR_TWITTER", true)

        }
        catch (e: Exception){
            e.printStackTrace()
        }

        // Runs even when no indicator was set or the tracker is null.
        listener.onShareSuccess(shareIndicators)
        Log.i("APP_LOG", "onSuccess: Success")

    }

    /**
     * Closes the progress dialog, shows the message in a dialog when attached, and always
     * re-enables submit; a NullPointerException while building the dialog falls back to the host's
     * generic application error.
     */
    override fun showUploadError(message: String) {
        progressDialog?.dismiss()
        try {
            if (isAdded) {
                MaterialDialog.Builder(requireContext())
                        .title("Something went wrong!")
                        .titleGravity(GravityEnum.CENTER).contentGravity(GravityEnum.CENTER)
                        .content("Your submission was not successful.\n" + message)
                        .positiveText("OK")
                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which -> })
                        .show()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Log.e("ERROR_LOG", "Error display MaterialDialog")
            displayError(R.string.error_message_application)
        }

        setLoading(false)
        Log.e("ERROR_LOG", "Error uploading submission: $message")
    }



    /**
     * Skipped when detached, in which case progressDialog is left as it was.
     */
    private fun showProgressDialog() {
        if (isAdded) {
            progressDialog = MaterialDialog.Builder(requireContext())

                    .title(resources.getString(R.string.reviewing_photo))
                    .content(resources.getString(R.string.please_wait))
                    .progress(true, 0)
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .show()
        }
    }

    /**
     * Only changes the submit button's enabled state; with no view, such as after the view is
     * destroyed, it does nothing.
     */
    private fun setLoading(loading: Boolean) {


        val button : Button? = view?.findViewById(R.id.fragment_reshare_submit_button)
        button?.let {
            button.isEnabled = !loading
        }


    }

    private fun requestLocationPermission() {
        // The request goes out only when neither fine nor coarse location is granted; if either is
        // already granted the last location is read at once. Only fine location is requested, with
        // code 4, which onRequestPermissionsResult matches.
        if (isAdded && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 4)
        else
            fetchLastLocation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked since one permission was requested; a denial
        // leaves location null and the metadata carries nulls.
        if (requestCode == 4 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            fetchLastLocation()
    }

    /**
     * The lint suppression relies on both callers reaching this only after a permission check or a
     * grant.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLastLocation() {
        if(isAdded) {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            fusedLocationProviderClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
                // The last known location can be null, in which case the field is set to null.
                override fun onSuccess(location: Location?) {
                    this@ReshareFragment.location = location
                }
            })
        }
    }

    /**
     * Builds {"image":{"lat":null,"long":null},"user":{...}}: the image coordinates are always
     * JSON null and only the user entry carries the device location. With a location at 48.1, 11.5
     * the user part is {"lat":48.1,"long":11.5}; without one both values are null. On a
     * JSONException the partly filled object is still returned as text.
     */
    private fun buildMetadataJson(): String {
        val jsonObject = JSONObject()
        val jsonObject2 = JSONObject()
        val buildJSON = JSONObject()
        try {
            buildJSON.put("lat", JSONObject.NULL)
            buildJSON.put("long", JSONObject.NULL)
            if (location == null) {
                jsonObject2.put("lat", JSONObject.NULL)
                jsonObject2.put("long", JSONObject.NULL)
            } else {
                jsonObject2.put("lat", location!!.latitude)
                jsonObject2.put("long", location!!.longitude)
            }
            jsonObject.put("image", buildJSON)
            jsonObject.put("user", jsonObject2)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Toggle clicks arrive after the toggle has flipped its own checked state, so isChecked here
     * is already the new value.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.fragment_reshare_back -> {
                if (isAdded)
                    requireActivity().onBackPressed()

            }

            // Checking feed unchecks stories (feed is checked in this branch, so the negation is
            // false), keeping the two Instagram options exclusive; then either the Instagram login
            // starts or the button state is recomputed.
            R.id.fragment_reshare_instagram_feed -> {
                val instagramFeed : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_feed)
                if (!instagramFeed.isChecked) {
                    instagramFeed.isChecked = false
                } else {
                    val instagramStories : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_stories)
                    instagramStories.isChecked = (instagramFeed.isChecked.not())
                }

                if (!InstagramUtil.isAuthorized()) {
                    signInToInstagram()
                } else {
                    updateSubmitButton()
                }
            }
            // Same exclusivity from the stories side: checking stories unchecks feed.
            R.id.fragment_reshare_instagram_stories -> {
                val stories : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_stories)
                if (!stories.isChecked) {
                    stories.isChecked = false
                } else {
                    val feed : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_feed)
                    feed.isChecked = false
                }

                if (!InstagramUtil.isAuthorized()) {
                    signInToInstagram()
                } else {
                    updateSubmitButton()
                }
            }
            // Without a Facebook authorization the login runs and FacebookLoginCallback later sets
            // the toggle; otherwise only the button state is recomputed.
            R.id.fragment_reshare_facebook -> {
                if (!isAuthorized())
                    connectFacebook()
                else
                    updateSubmitButton()

            }
            // A false restoreSession means no usable Twitter session, so the OAuth flow runs and
            // its callback recomputes the button.
            R.id.fragment_reshare_twitter -> {
                if (!twitterManager!!.restoreSession())
                    connectTwitter()
                else
                    updateSubmitButton()

            }
            R.id.fragment_reshare_submit_button -> {
                // A caption of only whitespace counts as empty and shows the host's warning
                // without uploading.
                if (requireView().findViewById<EditText>(R.id.fragment_reshare_caption).text.toString().trim().isEmpty()) {
                    listener.showWarning(getString(R.string.reshare_insufficient_info_warning))
                } else {
                    // The submit button is disabled before the upload starts. It is re-enabled
                    // on the failure path in showUploadError or when the submission cannot be
                    // built.
                    showProgressDialog()
                    setLoading(true)
                    submitSubmission()
                }
            }
        }
    }

    /**
     * The result returns to onActivityResult under INSTAGRAM_AUTH_REQUEST_CODE.
     */
    private fun signInToInstagram() {
        if (isAdded)
            startActivityForResult(Intent(requireActivity(), InstagramLoginActivity::class.java),
                    INSTAGRAM_AUTH_REQUEST_CODE)

    }

    /**
     * The login result reaches FacebookLoginCallback only because onActivityResult forwards
     * non-Instagram codes to callbackManager.
     */
    private fun connectFacebook() {
        if (isAdded)
            logIn(callbackManager!!, this, FacebookLoginCallback())

    }

    /**
     * Loads a credential through the OAuth controller; the callback stores and verifies it.
     * Cancellation offers a retry dialog whose cancel unchecks Twitter, and an IOException
     * unchecks Twitter at once. updateSubmitButton runs after success or either handled failure;
     * other exceptions leave run early and skip it.
     */
    private fun connectTwitter() {
        if (isAdded) {
            val callback = object : com.wuman.android.auth.OAuthManager.OAuthCallback<com.google.api.client.auth.oauth2.Credential> {
                override fun run(future: com.wuman.android.auth.OAuthManager.OAuthFuture<com.google.api.client.auth.oauth2.Credential>) {
                    try {
                        twitterManager.setCredential(future!!.result)
                        twitterManager!!.verifyAccount()
                    } catch (e: CancellationException) {
                        showConnectDialog({ connectTwitter() },
                                {
                                    requireView().findViewById<ToggleButton>(R.id.fragment_reshare_twitter)
                                            .isChecked = false
                                })
                    } catch (e: IOException) {
                        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_twitter)
                                .isChecked = false
                        e.printStackTrace()
                    }

                    updateSubmitButton()
                }
            }
            twitterManager!!.loadCredential(callback)
        }
    }

    /**
     * onCancel runs both for the neutral button and when the dialog is cancelled by back or an
     * outside touch, so every exit except Connect runs the caller's undo.
     */
    private fun showConnectDialog(onConnect: () -> Unit, onCancel: () -> Unit) {
        if (isAdded) {
            MaterialDialog.Builder(requireContext())
                    .title(R.string.warning)
                    .titleGravity(GravityEnum.CENTER).contentGravity(GravityEnum.CENTER)
                    .content(R.string.warning_social_media_not_connected)
                    .buttonsGravity(GravityEnum.CENTER).positiveText(R.string.connect)
                    .neutralText(R.string.cancel)
                    .neutralColor(ContextCompat.getColor(requireContext(), R.color.grey))
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ -> onConnect() })
                    .onNeutral(MaterialDialog.SingleButtonCallback { _, _ -> onCancel() })
                    .cancelListener(DialogInterface.OnCancelListener { onCancel() })
                    .show()
        }
    }

    /**
     * On code 123, an authorized Instagram login fetches the user info and links it to userId
     * through the presenter, and the button updates without waiting for that fetch. An
     * unauthorized result shows a toast and a retry dialog whose cancel unchecks both Instagram
     * toggles. Every other request code goes to the Facebook callback manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTAGRAM_AUTH_REQUEST_CODE) {
            if (InstagramUtil.isAuthorized()) {
                val accessToken : String = InstagramUtil.getAccessToken()
                instagramDataProcessor.getInstagramUserInfo(accessToken, object : InstagramDataProcessor.UserInfoRequestCompleteCallback {
                    override fun onSuccess(user: InstagramUser) {
                        presenter.updateInstagramAccount(accessToken, user, userId)
                    }

                    // A failure is only logged; the toggles stay as they are since authorization
                    // already succeeded.
                    override fun onError(message: String) {
                        Log.e("ERROR_LOG", "Fetching Instagram user info failure.")

                    }
                })
                updateSubmitButton()
            } else {
                Toast.makeText(requireActivity(), R.string.instagram_not_authorized, Toast.LENGTH_LONG).show()
                showConnectDialog({ signInToInstagram() },
                        {
                            val instagramFeed : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_feed)
                            instagramFeed.isChecked = false
                            val instagramStories : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_stories)
                            instagramStories.isChecked = false
                        })
            }
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Enabled only when at least one network is checked and every checked network is connected.
     * For example, Facebook checked and authorized plus Twitter checked with no restorable session
     * gives disabled; Instagram stories alone with Instagram authorized gives enabled.
     */
    private fun updateSubmitButton() {

        val button : Button = requireView().findViewById(R.id.fragment_reshare_submit_button)
        val instagramFeed : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_feed)
        val instagramStories : ToggleButton = requireView().findViewById(R.id.fragment_reshare_instagram_stories)
        val facebook : ToggleButton = requireView().findViewById(R.id.fragment_reshare_facebook)
        val twitter : ToggleButton = requireView().findViewById(R.id.fragment_reshare_twitter)

        if (!instagramFeed.isChecked && !instagramStories.isChecked && !facebook.isChecked && !twitter.isChecked)
            button.isEnabled = false
        else if ((instagramFeed.isChecked || instagramStories.isChecked) && !InstagramUtil.isAuthorized())
            button.isEnabled = false
        else if (!facebook.isChecked || isAuthorized()) {
            if (!twitter.isChecked || twitterManager!!.restoreSession())
                button.isEnabled = true
            else
                button.isEnabled = false
        } else
            button.isEnabled = false

    }

    /**
     * Forwards to the host, so presenter errors and image load failures appear the same way.
     */
    override fun displayError(message: Int) {
        listener.displayError(message)
    }

    inner class FacebookLoginCallback : FacebookCallback<LoginResult> {
        /**
         * The token is stored locally and sent to the presenter to link the account, and the
         * toggle is set checked before the button state is recomputed.
         */
        override fun onSuccess(loginResult: LoginResult) {
            val token = loginResult.accessToken.getToken()
            setAccessToken(token)
            presenter.connectFacebookAccount(token)
            requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook).isChecked = true
            updateSubmitButton()
        }

        override fun onCancel() {
            Log.i("APP_LOG", "Facebook login cancelled")
            displayError(R.string.facebook_login_cancel)
            showConnectDialog({ connectFacebook() },
                    {
                        requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook)
                                .isChecked = false
                    })
        }

        /**
         * Unchecks Facebook, then picks a message by exception type; the first matching branch
         * wins, and FacebookAuthorizationException or any unlisted type keeps the network error
         * message. A FacebookDialogException, for instance, shows facebook_dialog_error.
         */
        override fun onError(exception: FacebookException) {
            requireView().findViewById<ToggleButton>(R.id.fragment_reshare_facebook).isChecked = false
            Log.e("ERROR_LOG", "Error logging in to Facebook: $exception")
            var error = R.string.facebook_login_network_error
            if (exception is FacebookAuthorizationException) {

            } else if (exception is FacebookDialogException) {
                error = R.string.facebook_dialog_error
            } else if (exception is FacebookGraphResponseException) {
                error = R.string.facebook_graph_response_error
            } else if (exception is FacebookOperationCanceledException) {
                error = R.string.facebook_login_cancel
            } else if (exception is FacebookServiceException) {
                error = R.string.facebook_service_exception
            }

            displayError(error)
        }

    }

    /**
     * Callbacks the host activity provides. onShareSuccess receives the tracker filled in by
     * showUploadSuccess.
     */
    interface OnInteractionListener {
        fun displayError(resId: Int)
        fun onShareSuccess(shareIndicators: SocialPostTracker?)
        fun showWarning(message: String)
    }

    companion object {
        /**
         * Separates the Instagram login result from the other results that onActivityResult
         * forwards to the Facebook callback manager.
         */
        private const val INSTAGRAM_AUTH_REQUEST_CODE = 123
    }
}
