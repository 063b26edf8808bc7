package io.veltelor.veltelor.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.PhotoActivity;
import io.veltelor.veltelor.contract.ShareContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.presenter.BrandSubmissionPresenter;
import io.veltelor.veltelor.session.ActivityPermissionGate;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor;
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity;
import io.veltelor.veltelor.social.instagram.InstagramUser;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.social.twitter.TwitterManager;
import io.veltelor.veltelor.util.ConfirmationToast;
import io.veltelor.veltelor.util.SocialPostTracker;
import io.veltelor.veltelor.util.SocialSessions;
import io.veltelor.veltelor.util.activity.MessageDisplay;
import io.veltelor.veltelor.util.activity.SnackbarMessenger;

import com.oauth.twitter.login.TwitterAuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShareFragment is fragment that handles sharing of a submission
 * to the backend and to social channels (Facebook, Instagram stories/feed and Twitter).
 *
 * On creating new instance of this fragment, use {@link ShareFragment#newInstance}
 * passing required parameters:
 * <ul>
 * <li>Caption for the photo</li>
 * <li>Toggle value - bit 1 shows the location, bit 2 shows the hashtag</li>
 * <li>ID of the brand to share</li>
 * <li>ID of a reward if such exists</li>
 * <li>Latitude and longitude of photo location, if known</li>
 * <li>Preselected image and stickers, if any</li>
 * </ul>
 *
 * This fragment allows user to:
 * <ul>
 * <li> Choose which channels to share to - Facebook, Instagram or Twitter. </li>
 * <li> Enter a referral code.</li>
 * </ul>
 *
 * The flow after the submission is uploaded is:
 * <ol>
 * <li>Tweet the photo in the background if the Twitter toggle is set;</li>
 * <li>Share to Facebook if the Facebook toggle is set;</li>
 * <li>Share to Instagram if one of the Instagram toggles is set
 * (also after Facebook sharing failed or was cancelled);</li>
 * <li>Signal the share listener that sharing is complete.</li>
 * </ol>
 *
 * <strong>Problem:</strong><br>
 * Because implicit intents are used for Instagram, it's impossible to know
 * if we returned from Instagram because of successful sharing or because the
 * attempt was cancelled.
 *
 * For this reason, after the Instagram intent is fired, a countdown is started:
 * 5 seconds when sharing to stories, 10 seconds when sharing to the feed.
 * If the activity result arrives while the countdown is still active,
 * the Instagram sharing is considered cancelled, otherwise posted.
 *
 * On completion, it will call {@link ShareFragment.ShareListener#onShareSuccess}
 */
public class ShareFragment extends Fragment
        implements View.OnClickListener, ShareContract.ShareView {

    /**
     * This key is shared by newInstance and onCreate.
     */
    private static final String BRAND_ID = "brandId";

    // request codes for permission results
    private static final int STORAGE_WRITE_PERMISSION_REQUEST = 3;
    /**
     * These codes go through onRequestPermissionsResult and are separate from the activity request
     * codes 1 and 123.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 4;

    /**********************************************/
    /******* Views ******/
    /**********************************************/

    private TextView backButton;

    /* Text fields */
    private TextView locationText;
    private TextView hashtagText;
    private TextView captionText;

    // show when location and hashtag are visible
    private TextView plusSign;

    // channel toggles
    private ToggleButton instagramStoriesToggle;
    private ToggleButton instagramFeedToggle;
    private ToggleButton facebookToggle;
    private ToggleButton twitterToggle;
    private EditText referralCodeEdit;

    // preview of uploaded image
    private ImageView brandingImage;

    private Button shareButton;

    //progress dialog to suggest user to wait
    private MaterialDialog progressDialog;

    /**********************************************/
    /******* Variables and Data ******/
    /**********************************************/

    // shared preferences holding the user id
    private SharedPreferences prefs;

    //caption to be posted to social
    private String caption;

    // last location if activated
    private Location location;

    private List<ToggleButton> toggleButtons;
    private ShareListener listener;

    // photo location from the arguments
    private Float latitude;
    private Float longitude;

    // used to determine if toggles should display
    private boolean showLocation;
    private boolean showHashtag;
    private long brandId;
    private Long rewardId;

    // used to determine which image is selected
    private boolean preSelectedImage;
    private Integer selectedImageId;
    private ArrayList<Integer> stickers;

    /* Presenter handling the data exchange */
    private BrandSubmissionPresenter sharePresenter;

    /* Helper for handling of requesting permissions */
    private ActivityPermissionGate permissionHelper;

    /**
     * This is true from the Instagram launch until its countdown finishes.
     */
    private boolean instagramCountdownActive;
    /**
     * 0 means stories; any other value means feed.
     */
    private int instagramMode;

    // Photo to share and the image prepared for Instagram
    private Bitmap photo;
    private Bitmap mergedPhoto;

    // for displaying error
    private MessageDisplay errorDisplay;

    // Facebook login and share callback managers
    private CallbackManager facebookCallbackManager;
    private CallbackManager twitterCallbackManager;

    private TwitterManager twitterShare;

    private SocialPostTracker shareStatus;

    /**
     * Class that helps with building of payload data, for ease of exchanging it between
     * presenter and view
     */
    public static class SharePayload {

        private String caption;
        private String location;
        private String hashtag;
        private Long rewardId;
        private String geoJson;

        // preselected image
        private boolean preSelectedImage = false;
        private Integer selectedImageId;

        //hold stickers
        private ArrayList<Integer> stickers;

        SharePayload() {
        }

        public String getCaption() {
            return caption;
        }

        void setCaption(String caption) {
            this.caption = caption;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getHashtag() {
            return hashtag;
        }

        public void setHashtag(String hashtag) {
            this.hashtag = hashtag;
        }

        public Long getRewardId() {
            return rewardId;
        }

        /**
         * Sets reward id
         */
        public void setRewardId(Long rewardId) {
            this.rewardId = rewardId;
        }

        void setGeoJson(String geoJson) {
            this.geoJson = geoJson;
        }

        public String getGeoJson() {
            return this.geoJson;
        }

        void setPreSelectedImage(boolean preSelectedImage) {
            this.preSelectedImage = preSelectedImage;
        }

        public boolean isPreSelectedImage() {
            return preSelectedImage;
        }

        public Integer getSelectedImageId() {
            return selectedImageId;
        }

        void setSelectedImageId(Integer selectedImageId) {
            this.selectedImageId = selectedImageId;
        }

        public ArrayList<Integer> getStickers() {
            return stickers;
        }

        public void setStickers(ArrayList<Integer> stickers) {
            this.stickers = stickers;
        }
    }

    public interface ShareListener {
        // called once sharing is complete
        void onShareSuccess(SocialPostTracker socialPostTracker);
    }

    /**
     * Instantiates a new ShareFragment.
     */
    public static ShareFragment newInstance(String caption, int toggleValue, long brandId, Long rewardId, Float latitude, Float longitude, boolean preSelectedImage, Integer selectedImageId, ArrayList<Integer> stickers) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString("caption", caption);
        args.putInt("toggleStatus", toggleValue);
        args.putLong(ShareFragment.BRAND_ID, brandId);

        //determine and pass if preselected image and its ID
        args.putBoolean("preSelectedImage", preSelectedImage);
        // The id is stored only when the flag is set, and it is read back under the same condition
        // in onCreate.
        if (preSelectedImage) {
            args.putInt("selectedImageId", selectedImageId);
        }

        //check if stickers exist and add them to the arguments
        if (stickers != null) {
            args.putIntegerArrayList("stickers", stickers);
        }

        if (rewardId != null) {
            args.putLong("rewardId", rewardId);
        }

        //check if location was given
        if (latitude != null && longitude != null) {
            args.putFloat("latitude", latitude);
            args.putFloat("longitude", longitude);
        }

        fragment.setArguments(args);
        return fragment;
    }

    public ShareFragment() {
        // Required empty public constructor
    }

    /**
     * Gets arguments, assigns brandId,
     * caption, showLocation and showHashtag
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharePresenter = new BrandSubmissionPresenter(this, new DataProcessor(getActivity()));

        // rewardId is reset so that a missing argument leaves it null.
        rewardId = null;

        if (getArguments() != null) {
            // The caption is trimmed, so the later length checks ignore surrounding whitespace.
            caption = getArguments().getString("caption").trim();
            int toggleValues = getArguments().getInt("toggleStatus");

            // Bit 1 shows the location and bit 2 shows the hashtag. For example, 3 shows both and
            // 2 shows only the hashtag.
            showLocation = (toggleValues & 0b01) != 0;
            showHashtag = (toggleValues & 0b10) != 0;

            brandId = getArguments().getLong(ShareFragment.BRAND_ID);

            //load preSelectedImage and its ID
            preSelectedImage = getArguments().getBoolean("preSelectedImage", false);
            if (preSelectedImage) {
                selectedImageId = getArguments().getInt("selectedImageId");
            }

            //load stickers
            if (getArguments().containsKey("stickers"))
                stickers = getArguments().getIntegerArrayList("stickers");

            // get reward ID if given
            if (getArguments().containsKey("rewardId"))
                rewardId = getArguments().getLong("rewardId");

            // get photo location, otherwise request the user's location
            if (getArguments().containsKey("latitude") && getArguments().containsKey("longitude")) {
                latitude = getArguments().getFloat("latitude");
                longitude = getArguments().getFloat("longitude");
            } else
                requestLocationPermission();
        }

        // helper for checking permissions
        permissionHelper = new ActivityPermissionGate(getActivity());

        //prepare shared preferences for flow
        prefs = getActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
    }

    /**
     * Initializes the view and handles the view data
     * (see {@link Fragment#onCreateView}).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_share, container, false);

        //interactive element for displaying sample image
        brandingImage = (ImageView) view.findViewById(R.id.share_branding_image);

        // setup button for returning back
        backButton = view.findViewById(R.id.fragment_share_back);
        backButton.setOnClickListener(this);

        // getting all text fields
        locationText = (TextView) view.findViewById(R.id.share_location_text);
        hashtagText = (TextView) view.findViewById(R.id.share_hashtag_text);
        plusSign = (TextView) view.findViewById(R.id.share_plus_sign);
        captionText = (TextView) view.findViewById(R.id.share_caption_text);
        shareButton = (Button) view.findViewById(R.id.share_button);
        // The share button stays disabled until a toggle handler enables it.
        shareButton.setEnabled(false);

        // show location only if enabled by the toggle value
        locationText.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        if (!showLocation) {
            locationText.setHeight(0);
        }
        // The plus sign appears only when the location is shown and something follows it, either
        // the hashtag or a non-empty caption.
        plusSign.setVisibility(showLocation && (showHashtag || caption.length() > 0) ? View.VISIBLE : View.GONE);

        // get entered referral code
        referralCodeEdit = view.findViewById(R.id.fragment_share_referral_code_edit_text);

        /* set caption TextView on scrolling mode */
        captionText.setMovementMethod(new ScrollingMovementMethod());
        captionText.setText(caption);

        // display incoming photo
        showBrandingImage(photo);

        /* load brand data and display it */
        sharePresenter.loadBrand(brandId, rewardId);

        // Toggles are added in the order Facebook, stories, feed, Twitter, and
        // setShareButtonEnabled scans this list.
        toggleButtons = new ArrayList<>();

        facebookToggle = (ToggleButton) view.findViewById(R.id.share_facebook_toggle);
        setToggleChecked(facebookToggle, false);
        toggleButtons.add(facebookToggle);
        setupFacebookToggle();

        // set up toggles for sharing to instagram stories and feed
        instagramStoriesToggle = (ToggleButton) view.findViewById(R.id.share_instagram_stories_toggle);
        instagramFeedToggle = (ToggleButton) view.findViewById(R.id.share_instagram_feed_toggle);
        setToggleChecked(instagramStoriesToggle, false);
        setToggleChecked(instagramFeedToggle, false);

        // Toggles are checked mutually by toggle listeners
        toggleButtons.add(instagramStoriesToggle);
        toggleButtons.add(instagramFeedToggle);
        setupInstagramToggles();

        twitterToggle = (ToggleButton) view.findViewById(R.id.share_twitter_toggle);
        setToggleChecked(twitterToggle, false);
        toggleButtons.add(twitterToggle);
        setupTwitterToggle();

        return view;
    }

    /**
     * Sets a listener for the Facebook {@link ToggleButton} that shows a dialog
     * for connecting to Facebook when needed
     * (see: {@link ShareFragment#onFacebookToggled(CompoundButton, boolean)}).
     */
    private void setupFacebookToggle() {
        facebookToggle.setOnCheckedChangeListener((facebookButton, checked) -> onFacebookToggled(facebookButton, checked));
    }

    private void onFacebookToggled(CompoundButton facebookButton, boolean checked) {
        if (!checked) {
            setShareButtonEnabled(false);
            setToggleChecked(facebookButton, false);
        } else {
            setToggleChecked(facebookButton, true);

            // ask to connect if neither the account nor the local session has Facebook
            boolean connectionFlowOn = !sharePresenter.hasFacebookAccount(prefs.getLong("USER_ID", -1)) && !FacebookAuthKt.isAuthorized();
            if (connectionFlowOn) {
                String facebookName = getString(R.string.facebook);

                String title = String.format(getString(R.string.share_connect_title), facebookName);
                String content = String.format(getString(R.string.share_connect_content), facebookName);
                String positive = String.format(getString(R.string.share_connect_positive), facebookName);

                new MaterialDialog.Builder(requireContext())
                        .title(title)
                        .content(content)
                        .positiveText(positive)
                        .onPositive((dialog, which) -> onFacebookConnectConfirmed(dialog, which))
                        .negativeText(R.string.share_connect_negative)
                        .onNegative((dialog, which) -> onFacebookConnectDeclined(dialog, which))
                        .negativeColor(requireActivity().getResources().getColor(R.color.grey))
                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                        .dismissListener(dialog -> onFacebookConnectDismissed(dialog))
                        .show();
            } else {
                setShareButtonEnabled(true);
            }
        }
    }

    /**
     * The manager has to exist before the login result arrives, because onActivityResult only
     * forwards to non-null managers.
     */
    private void onFacebookConnectConfirmed(MaterialDialog dialog, DialogAction which) {
        //initialize CallbackManager for handling login
        facebookCallbackManager = CallbackManager.Factory.create();

        //prompt for login
        FacebookAuthKt.logIn(facebookCallbackManager, this, new FacebookLoginCallback());
    }

    private void onFacebookConnectDeclined(MaterialDialog dialog, DialogAction which) {
        setShareButtonEnabled(true);
    }

    private void onFacebookConnectDismissed(DialogInterface dialog) {
        setShareButtonEnabled(true);
    }

    /**
     * Sets listeners for the Instagram {@link ToggleButton}s that check if Instagram is
     * installed and connected (see: {@link ShareFragment#selectInstagramMode(int)}).
     */
    private void setupInstagramToggles() {
        instagramStoriesToggle.setOnCheckedChangeListener((storiesButton, checked) -> onInstagramStoriesToggled(storiesButton, checked));
        instagramFeedToggle.setOnCheckedChangeListener((feedButton, checked) -> onInstagramFeedToggled(feedButton, checked));
    }

    /**
     * The pressed toggle is set before the other one is unchecked. The other toggle's listener
     * then calls setShareButtonEnabled(false), which still finds this toggle checked and keeps the
     * button enabled.
     */
    private void onInstagramStoriesToggled(CompoundButton storiesButton, boolean checked) {
        setToggleChecked(storiesButton, checked);
        // The ids are 0 for stories and 1 for feed, the same values used by instagramMode and
        // selectInstagramMode.
        uncheckOtherInstagramToggle(0, checked);

        if (!checked) {
            setShareButtonEnabled(false);
        } else {
            selectInstagramMode(0);
        }
    }

    private void onInstagramFeedToggled(CompoundButton feedButton, boolean checked) {
        setToggleChecked(feedButton, checked);
        uncheckOtherInstagramToggle(1, checked);
        if (!checked) {
            setShareButtonEnabled(false);
        } else {
            selectInstagramMode(1);
        }
    }

    /**
     * Sets a listener for the Twitter {@link ToggleButton} that starts the Twitter login
     * when needed (see: {@link ShareFragment#enableTwitterShare(CompoundButton, boolean)}).
     */
    private void setupTwitterToggle() {
        twitterToggle.setOnCheckedChangeListener((button, checked) -> onTwitterToggled(button, checked));
    }

    private void onTwitterToggled(CompoundButton button, boolean checked) {
        if (checked) {
            enableTwitterShare(button, true);
        } else {
            setShareButtonEnabled(false);
            setToggleChecked(button, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the Instagram share started by startShareIntent, and 123 is
        // InstagramLoginActivity. Every other code goes to the callback managers, which cover
        // Facebook login and the Facebook ShareDialog.
        if (requestCode == 1) {
            // Check if we canceled Instagram posting early.
            if (instagramCountdownActive) {
                uncheckInstagramToggles();
                Toast.makeText(getContext(), "Instagram sharing cancelled", Toast.LENGTH_SHORT).show();

                // unpost based on networks selected
                if (shareStatus != null) {
                    // When Instagram was the only network, the post is unposted and the tracker is
                    // dropped. The method returns before the listener, so the user stays on this
                    // screen and a new press starts over.
                    if (shareStatus.getNetworkCount() == 1) {
                        shareStatus.disableIndicator("INDICATOR_INSTAGRAM");
                        sharePresenter.unpostPhoto(shareStatus.getPostId());
                        shareStatus = null;
                        uncheckInstagramToggles();
                        setShareButtonEnabled(false);
                        return;
                    } else {
                        // Other networks remain, so Instagram is only marked as failed on the
                        // backend. Its listeners are removed so later toggle changes no longer run
                        // the mode selection or the login dialogs.
                        shareStatus.onIndicatorUpdate("INDICATOR_INSTAGRAM", false);
                        sharePresenter.updateSharedTo(shareStatus.getPostId(), shareStatus.buildFailedIndicators());

                        instagramStoriesToggle.setOnCheckedChangeListener(null);
                        instagramFeedToggle.setOnCheckedChangeListener(null);
                    }
                }
            } else {
                // The countdown already finished before the result came back, so the Instagram
                // share is counted as posted.
                if (shareStatus != null) {
                    shareStatus.onIndicatorUpdate("INDICATOR_INSTAGRAM", true);
                }
            }

            // Complete the sharing process.
            if (listener != null)
                listener.onShareSuccess(shareStatus);
        } else if (requestCode == 123) {
            // update view for new authorization status
            if (InstagramUtil.isAuthorized()) {
                fetchInstagramUserInfo();
                // Mode 0 re-checks stories, and any other value re-checks feed.
                if (instagramMode == 0) {
                    instagramStoriesToggle.setChecked(true);
                } else {
                    instagramFeedToggle.setChecked(true);
                }
                setShareButtonEnabled(true);
            } else {
                Toast.makeText(getActivity(), "Instagram not authorized!", Toast.LENGTH_LONG).show();
                uncheckInstagramToggles();
            }
        } else {
            // pass the result to the Facebook callback managers (if any exist)
            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }

            if (twitterCallbackManager != null) {
                twitterCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Handles these request codes:
     * <ul>
     * <li>STORAGE_WRITE_PERMISSION_REQUEST - Instagram toggles are unchecked if denied,
     * otherwise sharing to Instagram proceeds.</li>
     * <li>LOCATION_PERMISSION_REQUEST - last location is fetched if granted.</li>
     * </ul>
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied result stops the flow and unchecks Instagram. An empty result array passes
        // the loop, and shareImage then checks the permission again itself.
        if (requestCode == STORAGE_WRITE_PERMISSION_REQUEST) {
            // check every result and return if any given is not granted
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // permission denied, uncheck Instagram and show error
                    uncheckInstagramToggles();
                    displayError(R.string.storage_no_permission);
                    return;
                }
            }

            // permission was granted and we can proceed on share
            // if one of Instagram toggles is still checked
            if (isInstagramChecked()) {
                shareImage();
            }
        } else if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Only fine location is requested, so only the first result matters.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchLastLocation();
            }
        }
    }

    /**
     * Fetches the user information from Instagram
     * and upon success updates the Instagram token on the backend.
     */
    private void fetchInstagramUserInfo() {
        if (InstagramUtil.isAuthorized()) {
            InstagramDataProcessor dataProcessor = new InstagramDataProcessor(getActivity());
            DataProcessor mainProcessor = new DataProcessor(getActivity());

            String instaToken = InstagramUtil.getAccessToken();
            dataProcessor.getInstagramUserInfo(instaToken, new InstagramDataProcessor.UserInfoRequestCompleteCallback() {
                @Override
                public void onSuccess(InstagramUser user) {
                    // success getting user info, update to backend
                    mainProcessor.updateInstagramToken(instaToken, new DataProcessor.LoadingCompleteCallback() {
                        @Override
                        public void onSuccess() {
                            Log.i("PICSTORY_LOG", "Update Instagram user info on Backend success.");

                            // updating local user info
                            long userId = prefs.getLong("USER_ID", -1);
                            // -1 means no user id is stored, and in that case the local update is
                            // skipped.
                            if (userId != -1) {
                                mainProcessor.updateLocalInstagramInfo(userId, user.getUsername());
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Log.e("ERROR_LOG", "Update Instagram user info on Backend failure.");
                        }
                    });
                }

                @Override
                public void onError(String errorMsg) {
                    // fetching user info
                    Log.e("ERROR_LOG", "Fetching Instagram user info failure.");
                }
            });
        } else {
            Log.i("PICSTORY_LOG", "Tried to update Instagram user info without being authorized.");
        }
    }

    /**
     * Handles Instagram feed/story sharing.
     * For stories: draws the photo on a gradient background.
     * For feed: uses the photo as it is.
     * Saves the image, gets a Uri for it and shares to either:
     * - Instagram story, or
     * - Instagram feed
     */
    private void shareImage() {
        if (!isAdded())
            return;

        // Read permission is requested together with write permission. The permission result
        // resumes shareImage only if an Instagram toggle is still checked.
        if (permissionHelper.isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] permArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permArray, STORAGE_WRITE_PERMISSION_REQUEST);
        } else {
            // create background image if instagramStories is checked
            if (instagramStoriesToggle.isChecked())
                createBlurredBackground();
            else
                mergedPhoto = photo;

            File pngFile = savePngToPictures();
            if (pngFile == null) {
                // The image could not be saved: Instagram counts as failed and the share completes
                // with the other networks, as after a cancelled Instagram share.
                displayError(R.string.error_message_application);
                if (shareStatus != null) {
                    shareStatus.onIndicatorUpdate("INDICATOR_INSTAGRAM", false);
                    sharePresenter.updateSharedTo(shareStatus.getPostId(), shareStatus.buildFailedIndicators());
                }
                if (listener != null)
                    listener.onShareSuccess(shareStatus);
                return;
            }

            // FileProvider resolves the file only if a provider with this authority is declared
            // and its paths cover the saved file's folder.
            Uri localUri = FileProvider.getUriForFile(requireContext(),
                    "io.veltelor.veltelor.provider",
                    pngFile);

            if (instagramStoriesToggle.isChecked()) {
                // share to Instagram story
                Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");
                storiesIntent.setDataAndType(localUri, "image/*");
                // setFlags replaces all flags, so read access to the Uri is the only flag this
                // intent carries.
                storiesIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startShareIntent(storiesIntent, false);
            } else if (instagramFeedToggle.isChecked()) {
                // share to Instagram feed
                shareToInstagramFeed(localUri);
            } else {
                Log.e("ERROR_LOG", "Neither Instagram buttons are checked on Instagram sharing");
                displayError(R.string.error_message_application);
            }
        }
    }

    /**
     * Handles Instagram feed sharing
     */
    private void shareToInstagramFeed(Uri localUri) {
        Intent feedIntent = new Intent(Intent.ACTION_SEND);
        feedIntent.setType("image/*");
        feedIntent.putExtra(Intent.EXTRA_STREAM, localUri);
        feedIntent.setPackage("com.instagram.android");

        // The handler activity is looked up by its class name among the resolvers. When it is
        // found, it is launched explicitly through a chooser; otherwise the intent goes to the
        // Instagram package directly.
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> resolverList = packageManager.queryIntentActivities(feedIntent, 0);

        // looking for ShareHandlerActivity in resolvers
        ResolveInfo shareHandler = null;
        for (ResolveInfo info : resolverList) {
            if (info.activityInfo.name.equals("com.instagram.share.handleractivity.ShareHandlerActivity")) {
                shareHandler = info;
                break;
            }
        }

        if (shareHandler != null) {
            ActivityInfo activityInfo = shareHandler.activityInfo;
            ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName,
                    activityInfo.name);

            feedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            feedIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            feedIntent.setComponent(componentName);

            startShareIntent(feedIntent, true);
        } else {
            // share handler not found, send directly to the Instagram package
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, localUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("com.instagram.android");

            startShareIntent(intent, false);
        }
    }

    /**
     * Fires Instagram Intent for result;
     * opens the Play Store if no app can handle it
     */
    private void startShareIntent(Intent intent, boolean shouldChooser) {
        try {
            // check if the intent can be handled
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                if (shouldChooser) {
                    // show chooser
                    startActivityForResult(Intent.createChooser(intent, "Share with"), 1);
                } else {
                    // start directly
                    startActivityForResult(intent, 1);
                }

                // activating countdown
                startInstagramCountdown();
            } else {
                // open PlayStore for Instagram
                Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                playStoreIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
                startActivity(playStoreIntent);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("ERROR_LOG", "Error when getting packageManager: " + e.toString());
            displayError(R.string.error_message_application);
        }
    }

    /**
     * Shares image to Facebook after posting the submission is done
     */
    private void shareToFacebook() {
        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(photo)
                .build();

        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        ShareDialog shareDialog = new ShareDialog(this);
        // The manager created here is stored in twitterCallbackManager. onActivityResult forwards
        // other request codes to it, which delivers this Facebook share result.
        shareDialog.registerCallback(
                twitterCallbackManager = CallbackManager.Factory.create(),
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // completes the Facebook posting
                        handleShareResult(result);
                    }

                    private void handleShareResult(Sharer.Result result) {
                        // The listener is removed before re-checking the toggle, so the connect
                        // dialog in onFacebookToggled does not open again.
                        facebookToggle.setOnCheckedChangeListener(null);
                        facebookToggle.setChecked(true);
                        shareStatus.onIndicatorUpdate("INDICATOR_FACEBOOK", true);
                        if (isInstagramChecked()) {
                            shareImage();
                        } else if (listener != null) {
                            listener.onShareSuccess(shareStatus);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // user cancelled Facebook posting
                        displayError(R.string.facebook_posting_cancel);
                        setToggleChecked(facebookToggle, false);

                        // this indicator failed
                        shareStatus.disableIndicator("INDICATOR_FACEBOOK");

                        // The Facebook indicator is disabled first. If that leaves no network in
                        // the tracker, the post is unposted and the share flow stops here.
                        if (shareStatus.hasNoNetworks()) {
                            // no other network left, unpost the photo
                            sharePresenter.unpostPhoto(shareStatus.getPostId());
                            shareStatus = null;
                            setShareButtonEnabled(false);
                            return;
                        } else {
                            sharePresenter.updateSharedTo(shareStatus.getPostId(), shareStatus.buildFailedIndicators());
                        }

                        // continue with the remaining networks
                        facebookToggle.setOnCheckedChangeListener(null);
                        if (isInstagramChecked()) {
                            shareImage();
                        } else if (listener != null) {
                            listener.onShareSuccess(shareStatus);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e("ERROR_LOG", error.toString());

                        // Only an error whose message equals this string resets the whole share.
                        // The toggle is unchecked and the tracker dropped without unposting, so
                        // the next press builds a new submission. Any other error marks Facebook
                        // as failed and continues.
                        if (error.getMessage().equals(getString(R.string.facebook_share_error))) {
                            Toast.makeText(getContext(), R.string.facebook_share_instructions, Toast.LENGTH_LONG).show();
                            setToggleChecked(facebookToggle, false);

                            // set this share object to null, so pressing share button starts over
                            shareStatus = null;
                            setShareButtonEnabled(false);
                        } else {
                            displayError(R.string.facebook_posting_error);

                            // continue with the remaining networks
                            facebookToggle.setOnCheckedChangeListener(null);
                            shareStatus.onIndicatorUpdate("INDICATOR_FACEBOOK", false);
                            if (isInstagramChecked()) {
                                shareImage();
                            } else if (listener != null) {
                                listener.onShareSuccess(shareStatus);
                            }
                        }
                    }
                });

        shareDialog.show(sharePhotoContent);
    }

    /**
     * Creates an image to be used for Instagram Stories
     * (size is the screen's resolution). The photo is drawn centered
     * on a gradient background made from the photo's average colours.
     */
    private void createBlurredBackground() {
        /* getting device resolution */
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = getActivity();

        if (activity == null) {
            Log.e("ERROR_LOG", "Attached activity is null, return from method.");
            displayError(R.string.error_message_application);
            return;
        }
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        /* background has the size of the display */
        Bitmap background = Bitmap.createBitmap(width, height, photo.getConfig());

        /* create an array variable to be used in pixel analysis */
        int photoWidth = photo.getWidth();
        int photoHeight = photo.getHeight();
        // This holds one int per pixel. A 1080x1080 photo needs 1,166,400 ints, about 4.7 MB.
        int[] photoPixels = new int[photoWidth * photoHeight];

        photo.getPixels(photoPixels, 0, photoWidth, 0, 0, photoWidth, photoHeight);

        /* the gradient goes from the average colour of the first half of the pixels
         * to the average colour of the second half */
        Paint topPaint = new Paint();

        // The gradient runs diagonally from the top-left to the bottom-right corner, and MIRROR
        // repeats it in reverse beyond those points.
        LinearGradient linearGradient = new LinearGradient(0, 0, width, height,
                firstHalfAverageColor(photoPixels), secondHalfAverageColor(photoPixels),
                Shader.TileMode.MIRROR);
        topPaint.setShader(linearGradient);

        Canvas blurBackground = new Canvas(background);
        blurBackground.drawPaint(topPaint);
        int leftPosition = (blurBackground.getWidth() - photo.getWidth()) / 2;
        int topPosition = (blurBackground.getHeight() - photo.getHeight()) / 2;
        blurBackground.drawBitmap(photo, leftPosition, topPosition, null);

        mergedPhoto = background;
    }

    /*
    Returns the average colour of every 10th pixel of the first half of the image.
     */
    private int firstHalfAverageColor(int[] pixels) {
        int sumRed = 0;
        int sumGreen = 0;
        int sumBlue = 0;
        int count = 0;

        // getPixels uses the photo width as the stride, so the first half of the array is the top
        // half of the photo. Every 10th pixel is sampled: for 1080x1080 that is indices 0, 10, …,
        // below 583200, which gives 58320 samples. Integer division truncates each channel
        // average.
        for (int i = 0; i < pixels.length / 2; i += 10) {
            count++;
            sumRed = sumRed + Color.red(pixels[i]);
            sumGreen = sumGreen + Color.green(pixels[i]);
            sumBlue = sumBlue + Color.blue(pixels[i]);
        }
        int rAverage = sumRed / count;
        int gAverage = sumGreen / count;
        int bAverage = sumBlue / count;
        return Color.rgb(rAverage, gAverage, bAverage);
    }

    /*
    Returns the average colour of every 10th pixel of the second half of the image.
     */
    private int secondHalfAverageColor(int[] pixels) {
        int sumRed = 0;
        int sumGreen = 0;
        int sumBlue = 0;
        int count = 0;

        // The sampling starts at length / 2, so for an odd pixel count the middle pixel belongs to
        // the second half.
        for (int i = pixels.length / 2; i < pixels.length; i += 10) {
            count++;
            sumRed = sumRed + Color.red(pixels[i]);
            sumGreen = sumGreen + Color.green(pixels[i]);
            sumBlue = sumBlue + Color.blue(pixels[i]);
        }
        int rAverage = sumRed / count;
        int gAverage = sumGreen / count;
        int bAverage = sumBlue / count;
        return Color.rgb(rAverage, gAverage, bAverage);
    }

    /**
     * Returns a file that is the png of the mergedPhoto, so that it can be shared to Instagram
     */
    private File savePngToPictures() {
        // this part handles file saving to file system
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Picstory");
        if (!pictures.exists()) {
            pictures.mkdir();
        }

        File file = null;
        try {
            file = new File(pictures, "PicstoryPNG.png");
            OutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            boolean saved = mergedPhoto.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            if (!saved) {
                file = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // add padding for translucent status bar
        view.setPadding(0, ((PhotoActivity) requireActivity()).getStatusBarHeight(), 0, 0);

        // initializing snackbar view
        errorDisplay = new SnackbarMessenger(getActivity(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ShareListener, otherwise attaching throws.
        if (context instanceof ShareListener) {
            listener = (ShareListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // re-enable share button clicks
        enableShareButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed so it does not outlive the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_share_back:
                if (isAdded()) {
                    requireActivity().onBackPressed();
                }
                break;
            case R.id.share_button:
                // The click listener is removed first, so repeated taps cannot start a second
                // upload while this one is pending. The outcome arrives in showUploadSuccess or
                // showUploadError, or in shareBrand's catch when the submission cannot be built.
                disableShareButton();

                setLoading(true);
                showProgressDialog();
                shareBrand(sharePresenter.getBrand(), photo, caption);
                break;
        }
    }

    public void setPhoto(Bitmap bitmap) {
        // A mutable copy is kept, so later changes to the caller's bitmap do not affect what gets
        // shared.
        photo = bitmap.copy(bitmap.getConfig(), true);
    }

    public void showBrandingImage(Bitmap bitmap) {
        brandingImage.setImageBitmap(bitmap);
    }

    @Override
    public void showLocationAndHashtag(String location, String hashtag) {
        locationText.setText(location);
        hashtagText.setText(hashtag);

        // copy to clipboard only if caption exists
        if (caption.length() != 0) {
            if (isAdded()) {
                ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                String clipText = caption;
                if (showHashtag) {
                    if (clipText.equals(hashtag)) {
                        showDialog(R.string.hashtag_copied);
                    } else {
                        showDialog(R.string.hashtag_and_caption_copied);
                    }
                } else {
                    showDialog(R.string.caption_copied);
                }

                ClipData clip = ClipData.newPlainText("shareString", clipText);
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    private void showDialog(int string) {
        if (!isAdded()) {
            return;
        }

        // create a toast for showing the message
        new ConfirmationToast().createConfirmationToast(requireActivity(), string).show();
    }

    public void enableShareButton() {
        shareButton.setOnClickListener(this);
    }

    public void disableShareButton() {
        shareButton.setOnClickListener(null);
    }

    @Override
    public void displayError(int textID) {
        errorDisplay.displayError(textID);
    }

    @Override
    public void showErrorMessage(String link) {
        errorDisplay.showMessage(link);
    }

    private void showProgressDialog() {
        if (isAdded()) {
            progressDialog = new MaterialDialog.Builder(requireContext())
                    .title(getResources().getString(R.string.reviewing_photo))
                    .content(getResources().getString(R.string.please_wait))
                    .progress(true, 0)
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .show();
        }
    }

    private void setToggleChecked(CompoundButton toggleButton, boolean checked) {
        if (toggleButton != null)
            toggleButton.setChecked(checked);
    }

    /**
     * Enabling is unconditional. Disabling takes effect only when no toggle in toggleButtons is
     * checked. With an empty list, the button is left unchanged.
     */
    private void setShareButtonEnabled(boolean enabled) {
        if (enabled) {
            shareButton.setEnabled(true);
            return;
        }

        // still need to check if toggles are enabled
        // in order to know if we should set button as disabled
        for (ToggleButton btn : toggleButtons) {
            // Each unchecked toggle disables the button until a checked one re-enables it and
            // stops the loop. The final state is therefore enabled exactly when any toggle is
            // checked.
            if (btn.isChecked()) {
                // cancel disabling and enable button
                shareButton.setEnabled(true);
                break;
            }

            // disabling button if toggles aren't checked
            shareButton.setEnabled(false);
        }
    }

    public void setLoading(boolean enabled) {
        shareButton.setEnabled(!enabled);
    }

    public void shareBrand(Brand brand, Bitmap mergedPhoto, String shareId) {
        try {
            SharePayload payload = new SharePayload();

            // tracker for the networks selected by the toggles
            shareStatus = new SocialPostTracker(buildShareCode());

            // register the tracker with the Twitter share
            if (twitterShare != null) {
                twitterShare.setListener(shareStatus);

                // register Twitter in the social sessions
                SocialSessions.setSocialMedia(twitterShare);
            }

            // Location and hashtag go into the payload only when the toggle bits enabled them;
            // otherwise they stay null.
            if (showLocation) payload.setLocation(locationText.getText().toString());

            if (showHashtag) payload.setHashtag(hashtagText.getText().toString());
            // The caption is read from the displayed caption view, not from the caption argument.
            payload.setCaption(captionText.getText().toString());

            /*
             * Build the location JSON: photo location if known,
             * otherwise the user's last location
             */
            payload.setGeoJson(buildLocationJson());

            //set reward id
            if (rewardId != null)
                payload.setRewardId(rewardId);

            //load preselected image if any and its id
            payload.setPreSelectedImage(preSelectedImage);
            if (preSelectedImage)
                payload.setSelectedImageId(selectedImageId);

            //load all stickers that were chosen
            payload.setStickers(stickers);

            //referral code, null if empty
            String referralCode = (!referralCodeEdit.getText().toString().isEmpty()) ?
                    referralCodeEdit.getText().toString() : null;

            //upload the submission
            sharePresenter.uploadSubmission(payload, photo, buildShareCode(), referralCode);

        } catch (Throwable e) {
            Log.e("ERROR_LOG", e.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            setLoading(false);
            enableShareButton();
        }
    }

    /**
     * Builds the location JSON.
     * Uses the photo location if known, otherwise the user's last location.
     *
     * @return JSONObject in string form
     */
    private String buildLocationJson() {
        JSONObject jsonLocation = new JSONObject();
        JSONObject jsonCoordinates = new JSONObject();

        JSONObject jsonFinalLocation = new JSONObject();

        try {
            if (latitude != null && longitude != null) {
                jsonCoordinates.put("lat", latitude);
                jsonCoordinates.put("long", longitude);

                jsonLocation.put("lat", JSONObject.NULL);
                jsonLocation.put("long", JSONObject.NULL);
            } else {
                jsonCoordinates.put("lat", JSONObject.NULL);
                jsonCoordinates.put("long", JSONObject.NULL);

                if (location == null) {
                    jsonLocation.put("lat", JSONObject.NULL);
                    jsonLocation.put("long", JSONObject.NULL);
                } else {
                    jsonLocation.put("lat", location.getLatitude());
                    jsonLocation.put("long", location.getLongitude());
                }
            }

            jsonFinalLocation.put("image", jsonCoordinates);
            jsonFinalLocation.put("user", jsonLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonFinalLocation.toString();
    }

    /**
     * Requests location permission if missing, otherwise gets last location of our current user
     */
    private void requestLocationPermission() {
        // Called from onCreate, where the fragment has its host but is not yet counted as added.
        if (getHost() == null)
            return;

        // A request is made only when neither fine nor coarse location is granted. Coarse alone is
        // enough to fetch the last location.
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        } else {
            fetchLastLocation();
        }
    }

    /**
     * Fetches last location of our current user
     */
    private void fetchLastLocation() {
        if (getHost() == null) {
            return;
        }

        //retrieve last location from the fused location client
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        // The fetch is asynchronous and may succeed with null. Until it returns, location stays
        // null, and buildLocationJson then sends null user coordinates.
        fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location lastLocation) {
                ShareFragment.this.location = lastLocation;
            }
        });

    }

    /**
     * The post id is stored before any network is shared to, so a later cancel on Facebook or
     * Instagram can unpost or update this exact post.
     */
    @Override
    public void showUploadSuccess(Long postId) {
        progressDialog.dismiss();

        // keep the post id so the post can be unposted if sharing is cancelled
        if (shareStatus != null)
            shareStatus.setPostId(postId);

        shareToSelectedNetworks(photo, caption);
        Log.i("PICSTORY_LOG", "onSuccess: Success");
    }

    @Override
    public void showUploadError(String error) {
        String errorMessage = error;
        progressDialog.dismiss();

        try {
            if (isAdded()) {
                new MaterialDialog.Builder(requireContext())
                        .title("Something went wrong!")
                        .titleGravity(GravityEnum.CENTER)
                        .contentGravity(GravityEnum.CENTER)
                        .content("Your submission was not successful.\n" + errorMessage)
                        .positiveText("OK")
                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                        .onPositive((dialog, which) -> doNothingOnDialogConfirm(dialog, which))
                        .show();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("ERROR_LOG", "Error display MaterialDialog");
            displayError(R.string.error_message_application);
        }

        setLoading(false);

        // re-enabling share button clicks
        enableShareButton();

        Log.e("ERROR_LOG", "Error uploading submission: " + error);

        // After a failed upload, the social sessions are cleared and the tracker is detached from
        // Twitter, so the tracker is no longer updated.
        SocialSessions.clearSessions();
        if (twitterShare != null) {
            twitterShare.setListener(null);
        }
    }

    @Override
    public void showFacebookConnected() {
        setShareButtonEnabled(true);
    }

    /**
     * Shares to the selected networks after the submission was uploaded:
     * Twitter in the background, then Facebook; Instagram follows Facebook
     * from its callback, otherwise it is shared here.
     *
     * @param originalImage  image to be shared (not used)
     *
     * @param caption  Caption (not used)
     */
    private void shareToSelectedNetworks(Bitmap originalImage, String caption) {
        // completes the Twitter posting if selected
        if (twitterToggle.isChecked()) {
            shareToTwitterAsync();
        }

        // completes the Facebook posting if selected
        if (facebookToggle.isChecked() && isAdded()) {
            shareToFacebook();
            return;
        }

        // otherwise check sharing for Instagram
        if (isInstagramChecked()) {
            shareImage();
        } else if (listener != null) {
            // if both toggles are not checked, complete the process
            listener.onShareSuccess(shareStatus);
        }

    }

    /**
     * Starts new thread to share the image to Twitter
     */
    private void shareToTwitterAsync() {
        new Thread(() -> uploadTwitterImage())
        .start();
    }

    /**
     * Shares image via {@link TwitterManager}
     */
    private void uploadTwitterImage() {
        // The image is encoded on the background thread. Base64 output is about 4/3 of the PNG
        // size, so a 3 MB PNG becomes roughly a 4 MB string.
        twitterShare.uploadPhoto(encodeImageBase64());
    }

    /**
     * Handles login flow for sharing to Twitter.
     */
    private void enableTwitterShare(CompoundButton toggleButton, boolean checked) {
        if (isAdded()) {
            TwitterAuthHelper authHelper = new TwitterAuthHelper(
                    Objects.requireNonNull(getActivity()).getFragmentManager(), true) {
                @Override
                public boolean isLoginRequired() {
                    return true;
                }

                @Override
                public boolean isDebugMode() {
                    return false;
                }

                @Override
                public boolean isForceLogin() {
                    return false;
                }

                @Override
                public String getAuthUrl() throws IOException {
                    return "https://api.backend.example/api/twitter";
                }
            };

            twitterShare = new TwitterManager(requireActivity(), authHelper);
            // A new TwitterManager is created on every check. When the user is not logged in, the
            // toggle is unchecked and a credential load begins, so the user has to check the
            // toggle again after logging in.
            if (!twitterShare.isLoggedIn()) {
                setToggleChecked(twitterToggle, false);
                twitterShare.loadCredential(twitterShare.getCredential());
            } else {
                // Here checked is always true, because onTwitterToggled only calls this method for
                // a checked toggle.
                setShareButtonEnabled(checked);
                setToggleChecked(toggleButton, checked);
            }
        }
    }

    public String encodeImageBase64() {
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
        byte[] imageData = imageStream.toByteArray();

        // NO_WRAP keeps the Base64 string on a single line.
        return Base64.encodeToString(imageData, Base64.NO_WRAP);
    }

    /**
     * Starts the countdown checked when the activity result from Instagram arrives.
     *
     * If the result arrives before the countdown finishes, the Instagram sharing
     * is considered cancelled.
     */
    private void startInstagramCountdown() {
        // setting countdown according to the mode
        int millis;
        // Mode 0 (stories) waits 5000 ms. Any other mode (feed) waits 10000 ms.
        if (instagramMode == 0) {
            millis = 5000;
        } else {
            millis = 10000;
        }

        // The flag is set in the same call that launches the share activity, before the result for
        // request code 1 can be handled.
        instagramCountdownActive = true;

        new CountDownTimer(millis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i("PICSTORY_LOG", "Instagram countdown has finished");

                instagramCountdownActive = false;
            }
        }.start();
    }

    private boolean isInstagramChecked() {
        return (instagramFeedToggle.isChecked() || instagramStoriesToggle.isChecked());
    }

    private void uncheckInstagramToggles() {
        setToggleChecked(instagramStoriesToggle, false);
        setToggleChecked(instagramFeedToggle, false);
    }

    private void uncheckOtherInstagramToggle(int toggleId, boolean checked) {
        // 0 - Stories; 1 - Feed
        if (!checked) return;

        if (toggleId == 0)
            setToggleChecked(instagramFeedToggle, false);
        else
            setToggleChecked(instagramStoriesToggle, false);
    }

    /**
     * Checks if user does have Instagram installed; then
     * expects the Instagram authorization and sets mode
     * based on the provided integer:
     *
     * 0 - Sharing to Instagram Stories
     * 1 - Sharing to Instagram Feed
     */
    private void selectInstagramMode(int sharingTo) {
        boolean instagramNotInstalled = isAdded()
                && !InstagramUtil.isInstalled(requireActivity().getPackageManager());

        if (instagramNotInstalled) {
            // disabling both toggles as Instagram isn't installed
            uncheckInstagramToggles();

            new MaterialDialog.Builder(requireContext())
                    .title("Instagram not installed")
                    .titleGravity(GravityEnum.CENTER)
                    .content("You need to install Instagram app in order to post photos there")
                    .positiveText("Install")
                    .negativeText("Cancel")
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .onPositive((dialog, which) -> onInstagramInstallConfirmed(dialog, which))
                    .onNegative((dialog, which) -> doNothingOnDialog(dialog, which))
                    .show();

        } else {
            // The mode is stored before authorization is checked, so the login result (code 123)
            // re-checks the toggle the user chose.
            instagramMode = sharingTo;

            // check if it's authorized to perform posting
            if (InstagramUtil.isAuthorized()) {
                setShareButtonEnabled(true);
            } else {
                String instagramName = getString(R.string.instagram);

                String title = String.format(getString(R.string.share_connect_title), instagramName);
                String content = String.format(getString(R.string.share_connect_content), instagramName);
                String positive = String.format(getString(R.string.share_connect_positive), instagramName);

                new MaterialDialog.Builder(requireContext())
                        .title(title)
                        .content(content)
                        .positiveText(positive)
                        .onPositive((dialog, which) -> onInstagramLoginConfirmed(dialog, which))
                        .negativeText(R.string.share_connect_negative)
                        .onNegative((dialog, which) -> onInstagramLoginDeclined(dialog, which))
                        .negativeColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.grey))
                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                        .dismissListener(dialog -> onInstagramConnectDismissed(dialog))
                        .show();
            }
        }
    }

    private void onInstagramInstallConfirmed(MaterialDialog dialog, DialogAction which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=com.instagram.android"));
        startActivity(intent);
    }

    private void onInstagramLoginConfirmed(MaterialDialog dialog, DialogAction which) {
        Intent intent = new Intent(getActivity(), InstagramLoginActivity.class);
        startActivityForResult(intent, 123);
    }

    private void onInstagramLoginDeclined(MaterialDialog dialog, DialogAction which) {
        setShareButtonEnabled(true);
    }

    private void onInstagramConnectDismissed(DialogInterface dialog) {
        setShareButtonEnabled(true);
    }

    /**
     * Receives the result for Facebook login using Facebook CallbackManager.
     *
     * On login error the method disables the toggle for Facebook
     * and shows an error message for the exception type.
     *
     * On login success the method stores the Facebook token from
     * the LoginResult object and passes it to the presenter.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
        }

        @Override
        public void onCancel() {
            // user cancelled login flow
            Log.i("PICSTORY_LOG", "Facebook login cancelled");
            displayError(R.string.facebook_login_cancel);

            // disabling Facebook toggle
            setToggleChecked(facebookToggle, false);
        }

        @Override
        public void onError(FacebookException exception) {
            Log.e("ERROR_LOG", "Error logging in to Facebook: " + exception.toString());
            int errorMessage = R.string.facebook_login_network_error;

            // An authorization error keeps the default network-error message.
            if (exception instanceof FacebookAuthorizationException) {
                // keeps the network error message
            } else if (exception instanceof FacebookDialogException) {
                errorMessage = R.string.facebook_dialog_error;
            } else if (exception instanceof FacebookGraphResponseException) {
                errorMessage = R.string.facebook_graph_response_error;
            } else if (exception instanceof FacebookOperationCanceledException) {
                errorMessage = R.string.facebook_login_cancel;
            } else if (exception instanceof FacebookServiceException) {
                errorMessage = R.string.facebook_service_exception;
            }

            displayError(errorMessage);

            // disabling Facebook toggle
            setToggleChecked(facebookToggle, false);
        }


        void handleLoginResult(LoginResult loginResult) {
            // get access token provided by Facebook SDK
            String accessToken = loginResult.getAccessToken().getToken();
            // The token is stored locally before it is sent, so FacebookAuthKt.isAuthorized
            // reflects the new login.
            FacebookAuthKt.setAccessToken(accessToken);

            // send the token to the backend
            sharePresenter.connectFacebook(accessToken);
        }
    }

    private static void doNothingOnDialog(MaterialDialog dialog, DialogAction which) {
        // nothing.
    }

    private static void doNothingOnDialogConfirm(MaterialDialog dialog, DialogAction which) {
        // nothing.
    }

    /**
     * Builds an eight-character code from the toggles, in this order: Facebook, Instagram feed,
     * Twitter, four fixed zeros, Instagram stories. For example, Facebook plus stories gives
     * "10000001", and Twitter plus feed gives "01100000". It reads the toggles at call time, so
     * both calls in shareBrand return the same code.
     */
    private String buildShareCode() {
        String fb = facebookToggle.isChecked() ? "1" : "0";
        String ig = instagramFeedToggle.isChecked() ? "1" : "0";
        String tw = twitterToggle.isChecked() ? "1" : "0";

        // digits: Facebook, Instagram feed, Twitter, four zeros, Instagram stories
        return fb + ig + tw + "0000" + (instagramStoriesToggle.isChecked() ? "1" : "0");
    }
}
