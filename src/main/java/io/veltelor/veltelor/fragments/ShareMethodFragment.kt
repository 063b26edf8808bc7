/*
 * Lets the user choose where the image for a reward share comes from: the share button, an
 * uploaded screenshot, or one highlighted post from Instagram or Facebook. onCreate builds the
 * reward loader and the Instagram and Facebook presenters from the rewardID and brandID arguments.
 * onViewCreated wires the buttons and fills in the brand cover and hashtag. Every final choice or
 * error goes to the host through OnInteractionListener, so the host must implement it and must
 * also be a PhotoActivity. Instagram sign-in returns through onActivityResult with request code
 * 123, and Facebook login returns through the CallbackManager, which is fed from the same method.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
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
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.veltelor.veltelor.Permissions
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.PhotoActivity
import io.veltelor.veltelor.contract.PlaceholderContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.RewardDetailLoader
import io.veltelor.veltelor.social.facebook.FacebookPost
import io.veltelor.veltelor.social.facebook.HighlightContract
import io.veltelor.veltelor.social.facebook.HighlightSelectionDialog
import io.veltelor.veltelor.social.facebook.HighlightStarter
import io.veltelor.veltelor.social.facebook.RecentPostsFetcher
import io.veltelor.veltelor.social.facebook.setAccessToken
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity
import io.veltelor.veltelor.social.instagram.InstagramPost
import io.veltelor.veltelor.social.instagram.InstagramSelectionDialogFragment
import io.veltelor.veltelor.social.instagram.InstagramUser
import io.veltelor.veltelor.social.instagram.InstagramUtil
import io.veltelor.veltelor.social.instagram.LinkedInstagramAccountContract
import io.veltelor.veltelor.social.instagram.LinkedInstagramAccountPresenter
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.util.ConfirmationToast

/**
 * One instance acts as the click listener, the Facebook login callback and the view or listener
 * for both presenters, since each of them is constructed with or registered to this.
 */
class ShareMethodFragment : Fragment(), View.OnClickListener, FacebookCallback<LoginResult>, PlaceholderContract.Callbacks, HighlightContract.HighlightListener, LinkedInstagramAccountContract.View {
    private lateinit var sharedStorage: SharedPreferences
    private lateinit var dataProcessor: DataProcessor
    private lateinit var presenter: RewardDetailLoader
    private lateinit var facebookDataProcessor: RecentPostsFetcher
    private lateinit var instagramDataProcessor: InstagramDataProcessor
    private lateinit var linkedInstagramPresenter: LinkedInstagramAccountPresenter
    private lateinit var linkedFacebookPresenter: HighlightStarter
    private lateinit var listener: OnInteractionListener
    /**
     * Stays null until onNotAuthorized runs, so the safe call in onActivityResult skips it for
     * results that arrive before any Facebook login attempt.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Assigned only in onNotAuthorized, so reading it before a Facebook login attempt would throw.
     */
    private lateinit var facebookLoginManager: LoginManager
    /**
     * This value and facebookSource are passed as the last argument of onShareSelected to tell the
     * host where the chosen image came from.
     */
    private val instagramSource = "instagram"
    private val facebookSource = "facebook"

    override fun onSuccess(result: LoginResult) {
        handleLoginResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong returns 0 when the key is missing, while requireArguments throws if the fragment
        // has no arguments bundle at all.
        val rewardId = requireArguments().getLong("rewardID")
        val brandId = requireArguments().getLong("brandID")

        // Mode 0 is MODE_PRIVATE; this store supplies USER_ID when the Instagram username is saved
        // locally.
        sharedStorage = requireActivity().getSharedPreferences("VeltelorKeyValStore", 0)

        // The fragment is already attached in onCreate because onAttach runs first, so activity is
        // non-null here.
        dataProcessor = DataProcessor(activity as Activity)
        presenter = RewardDetailLoader(this, dataProcessor, rewardId, brandId)

        facebookDataProcessor = RecentPostsFetcher(requireActivity() as Activity)
        instagramDataProcessor = InstagramDataProcessor(requireActivity() as Activity)
        linkedInstagramPresenter = LinkedInstagramAccountPresenter(this, instagramDataProcessor)
        linkedFacebookPresenter = HighlightStarter(this, facebookDataProcessor)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_share_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The plain share button tells the host not to use a screenshot, and the upload tile below
        // sends true.
        requireView().findViewById<AppCompatButton>(R.id.fragment_share_method_share_button).setOnClickAction {
            listener.setUseScreenshot(false)
        }

        requireView().findViewById<TextView>(R.id.fragment_share_method_back).setOnClickListener {
            // The isAdded check guards against a click arriving after the fragment is detached,
            // when requireActivity would throw.
            if (isAdded) requireActivity().onBackPressed()
        }

        requireView().findViewById<MaterialCardView>(R.id.fragment_share_method_hashtags).setOnClickListener(this)

        requireView().findViewById<ConstraintLayout>(R.id.fragment_share_method_highlight_instagram).setOnClickAction {
            // An existing Instagram authorization goes straight to post selection; otherwise the
            // login activity is started and selection resumes in onActivityResult.
            if (InstagramUtil.isAuthorized())
                linkedInstagramPresenter.startHighlightSelection()
            else
                signInToInstagram()
        }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_share_method_highlight_facebook).setOnClickAction {
            // No authorization check is made here, and the Facebook login path is in
            // onNotAuthorized.
            linkedFacebookPresenter.startHighlightSelection()
        }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_share_method_upload_screenshot).setOnClickAction {
            listener.setUseScreenshot(true)
        }

        // Reads reward and brand synchronously from the presenter, so whatever it holds at this
        // moment is what gets shown.
        bindBrandCover()
    }

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // listener is lateinit and is used by every selection and error path, so a host without
        // the interface fails here at attach time rather than later.
        if (context is OnInteractionListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnInteractionListener")
    }

    override fun onResume() {
        super.onResume()
        (activity as PhotoActivity).setFullscreenStatusBar(true)
    }

    override fun onPause() {
        // Undoes the onResume setting so the host leaves fullscreen when this fragment is paused.
        super.onPause()
        (activity as PhotoActivity).setFullscreenStatusBar(false)
    }

    private fun bindBrandCover() {
        if (!isAdded)
            return

        // Either value may be null; a null brand leaves the title empty and passes a null cover
        // URL to ImageUrls.resolve.
        val reward: Reward? = presenter.getReward()
        val brand: Brand? = presenter.getBrand()
        // bind cover picture and brand name
        val title = requireView().findViewById<AppCompatTextView>(R.id.fragment_share_method_brand_cover_brand_name)
        title.text = brand?.name

        // The shimmer runs while Picasso loads and is stopped in both callbacks, so a failed load
        // does not leave it animating.
        requireView().findViewById<ShimmerFrameLayout>(R.id.fragment_share_method_brand_cover_shimmer).startShimmer()

        Picasso.get().load(ImageUrls.resolve(brand?.coverUrl)).noFade().into(
            requireView().findViewById<ImageView>(R.id.fragment_share_method_brand_cover),
            object : Callback {
                override fun onSuccess() {
                    // view? is used because the load can finish after the view is destroyed, and
                    // then the stop is skipped instead of throwing.
                    view?.findViewById<ShimmerFrameLayout>(R.id.fragment_share_method_brand_cover_shimmer)?.stopShimmer()
                }

                override fun onError(e: Exception) {
                    view?.findViewById<ShimmerFrameLayout>(R.id.fragment_share_method_brand_cover_shimmer)?.stopShimmer()
                }
            })

        val hashtag = reward?.hashtag
        // Without a hashtag the whole card is hidden, so its copy-to-clipboard click cannot be
        // triggered.
        if (hashtag != null) {
            val hashtags = requireView().findViewById<TextView>(R.id.fragment_share_method_hashtags_text)
            hashtags.text = hashtag
        } else {
            requireView().findViewById<MaterialCardView>(R.id.fragment_share_method_hashtags).visibility = View.GONE
        }
    }

    override fun signInToInstagram() {
        if (isAdded) {
            val instagramLoginIntent = Intent(requireActivity(), InstagramLoginActivity::class.java)
            // Request code 123 is the value onActivityResult checks to resume the Instagram flow.
            startActivityForResult(instagramLoginIntent, 123)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook login started from this fragment reports back here, and forwarding the result
        // lets LoginManager call onSuccess, onCancel or onError.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123) {
            // The outcome is judged by checking authorization again, not by resultCode.
            if (InstagramUtil.isAuthorized()) {
                // Post selection starts first, and the user info sync below does not gate it.
                linkedInstagramPresenter.startHighlightSelection()
                val instagramToken = InstagramUtil.getAccessToken()

                instagramDataProcessor.getInstagramUserInfo(instagramToken,
                    object : InstagramDataProcessor.UserInfoRequestCompleteCallback {
                        override fun onSuccess(user: InstagramUser) {
                            // Only after the Instagram user info loads is the token sent to the
                            // backend, and only after that succeeds is the username stored
                            // locally.
                            dataProcessor.updateInstagramToken(instagramToken, object : DataProcessor.LoadingCompleteCallback {
                                override fun onSuccess() {
                                    Log.i("VELTELOR_LOG", "Update Instagram user info on Backend success.")
                                    // -1 is the default used when no USER_ID is stored, and in
                                    // that case the local update is skipped.
                                    val userId = sharedStorage.getLong("USER_ID", -1)
                                    if (userId != -1L) {
                                        dataProcessor.updateLocalInstagramInfo(userId, user.username)
                                    }
                                }

                                override fun onError(message: String) {
                                    Log.e("ERROR_LOG", "Update Instagram user info on Backend failure.")
                                }
                            })
                        }

                        override fun onError(message: String) {
                            Log.e("ERROR_LOG", "Fetching Instagram user info failure.")
                        }
                    })
            } else {
                Toast.makeText(activity, "Instagram not authorized!", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onInstagramPhotosHighlighted(highlightedPosts: java.util.ArrayList<String>) {
        // Only the first highlighted URL is used, matching numPhotos = 1; there is no image bitmap
        // and no caption for Instagram.
        listener.onShareSelected(null, highlightedPosts[0], null, instagramSource)
    }

    override fun showInstagramHighlightDialog(recentPosts: java.util.ArrayList<InstagramPost>) {
        val selectionDialog = InstagramSelectionDialogFragment.newInstance(this, recentPosts)
        val args = Bundle()
        // Limits the dialog to a single photo, which is why only index 0 is read on confirmation.
        args.putInt("numPhotos", 1)
        selectionDialog.arguments = args
        if (isAdded) {
            // commitAllowingStateLoss lets the dialog be added even after the host state is saved,
            // at the cost of the addition not surviving a restore.
            childFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(selectionDialog, selectionDialog.javaClass.name)
                .addToBackStack(null)
                .commitAllowingStateLoss()
        } else {
            Log.e("ERROR_LOG", "Fragment not added, cannot start InstagramSelectionDialogFragment")
            displayError(R.string.error_message_application)
        }
    }

    override fun onSelectionConfirmed(highlightedPosts: ArrayList<FacebookPost>) {
        // Uses the first image of the first selected post, and that post's caption goes to the
        // host along with it.
        val source = highlightedPosts[0].getFirstImageSource()

        listener.onShareSelected(null, source, highlightedPosts[0].caption, facebookSource)
    }

    override fun onPostsLoaded(recentPosts: ArrayList<FacebookPost>) {
        val selectionDialog = HighlightSelectionDialog(this, recentPosts)
        val args = Bundle()
        args.putInt("numPhotos", 1)
        // The posts are also put into the arguments as a Serializable list, on top of being passed
        // to the constructor.
        args.putSerializable("posts", recentPosts)
        selectionDialog.arguments = args
        if (isAdded) {
            childFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(selectionDialog, selectionDialog.javaClass.name)
                .addToBackStack(null)
                .commit()
        } else {
            Log.e("ERROR_LOG", "Fragment not added, cannot start FacebookSelectionDialogFragment")
            displayError(R.string.error_message_application)
        }
    }

    private fun showDialog(messageId: Int) {
        // Shows a short confirmation, used here after the hashtag is copied.
        val confirmationToast = ConfirmationToast().createConfirmationToast(requireActivity(), messageId)
        confirmationToast.show()
    }

    override fun displayError(messageId: Int) {
        // Errors from the presenters and from Facebook login are all shown by the host, not by
        // this fragment.
        listener.displayError(messageId)
    }

    override fun onNotAuthorized() {
        if (isAdded) {
            // A new CallbackManager is created on each attempt and registered with the
            // LoginManager singleton, with this fragment as the callback.
            callbackManager = CallbackManager.Factory.create()
            facebookLoginManager = LoginManager.getInstance()
            facebookLoginManager.registerCallback(callbackManager, this)
            // Passing the fragment routes the login result to this fragment's onActivityResult,
            // where it reaches callbackManager.
            facebookLoginManager.logInWithReadPermissions(this, Permissions.readPermissions)
        }
    }

    override fun onClick(view: View?) {
        // Only the hashtag card registers this listener, so other view ids are ignored.
        if (view?.id == R.id.fragment_share_method_hashtags) {
            // share hashtag to system clipboard
            val clipboardManager: ClipboardManager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the text shown in the hashtag card, which bindBrandCover set from
            // reward.hashtag.
            val clip = ClipData.newPlainText("shareString", requireView().findViewById<TextView>(R.id.fragment_share_method_hashtags_text).text as String)
            clipboardManager.setPrimaryClip(clip)
            showDialog(R.string.hashtag_copied)
        }
    }

    /**
     * Stores the raw token through setAccessToken when it is present, then installs it as the
     * current SDK AccessToken and restarts Facebook highlight selection.
     */
    fun handleLoginResult(loginResult: LoginResult?) {
        val accessToken = loginResult?.accessToken?.token
        val applicationId = loginResult?.accessToken?.applicationId
        val userId = loginResult?.accessToken?.userId
        if (accessToken != null) {
            setAccessToken(accessToken)
        }
        // The new token copies all fields from the login result except permissions, which are
        // replaced by the recently granted and recently denied sets.
        AccessToken.setCurrentAccessToken(AccessToken(accessToken, applicationId, userId, loginResult?.recentlyGrantedPermissions, loginResult?.recentlyDeniedPermissions, loginResult?.accessToken?.expiredPermissions,
                loginResult?.accessToken?.source, loginResult?.accessToken?.expires, loginResult?.accessToken?.lastRefresh, loginResult?.accessToken?.dataAccessExpirationTime, loginResult?.accessToken?.graphDomain))
        linkedFacebookPresenter.startHighlightSelection()
    }

    override fun onCancel() {
        // Cancelling the login shows the general Facebook error, not facebook_login_cancel.
        displayError(R.string.facebook_general_error)
    }

    override fun onError(error: FacebookException) {
        val messageId: Int
        // Each Facebook exception type picks its own message; for example, a
        // FacebookServiceException shows facebook_service_exception, and any type not listed falls
        // back to the network error message.
        messageId = when (error) {
            is FacebookAuthorizationException -> R.string.facebook_login_network_error
            is FacebookDialogException -> R.string.facebook_dialog_error
            is FacebookGraphResponseException -> R.string.facebook_graph_response_error
            is FacebookOperationCanceledException -> R.string.facebook_login_cancel
            is FacebookServiceException -> R.string.facebook_service_exception
            else -> R.string.facebook_login_network_error
        }

        displayError(messageId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnInteractionListener {
        /**
         * This fragment always passes null for image; url is the selected post image, caption is
         * set only for Facebook, and source is instagram or facebook.
         */
        fun onShareSelected(image: Bitmap?, url: String, caption: String?, source: String)
        /**
         * true means the user chose to upload a screenshot, and false comes from the plain share
         * button.
         */
        fun setUseScreenshot(useScreenshot: Boolean)
        fun displayError(messageId: Int)
    }

    companion object
}
