package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.Permissions;
import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.RequestContract;
import io.veltelor.veltelor.custom.InviteCodeEditText;
import io.veltelor.veltelor.custom.SquareImageView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.presenter.JoinBrandPresenter;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;
import io.veltelor.veltelor.social.facebook.FacebookPost;
import io.veltelor.veltelor.social.facebook.HighlightContract;
import io.veltelor.veltelor.social.facebook.HighlightSelectionDialog;
import io.veltelor.veltelor.social.facebook.HighlightStarter;
import io.veltelor.veltelor.social.facebook.RecentPostsFetcher;
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor;
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity;
import io.veltelor.veltelor.social.instagram.InstagramPost;
import io.veltelor.veltelor.social.instagram.InstagramSelectionDialogFragment;
import io.veltelor.veltelor.social.instagram.InstagramUser;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.social.instagram.LinkedInstagramAccountContract;
import io.veltelor.veltelor.social.instagram.LinkedInstagramAccountPresenter;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Fragment that provides UI for a user to request to join a brand and enter an invite code.
 * It relies on the corresponding JoinBrandPresenter to perform the requests.
 */
public class JoinBrandFragment extends Fragment
        implements View.OnClickListener,
        FacebookCallback,
        RequestContract.RequestView,
        HighlightContract.HighlightListener,
        LinkedInstagramAccountContract.View {

    // The presenter that prepares and executes the fetch requests.
    private JoinBrandPresenter joinBrandPresenter;
    // Used for interacting with data.
    private DataProcessor dataProcessor;

    // The user's status, passed in the arguments.
    private int userStatus;
    // The ID of the brand being joined.
    private Long brandId;

    // Used to show messages.
    private LinearLayout messageLayout;
    // Panel that contains the button for entering the code.
    private LinearLayout noInviteCodeMessageLayout;
    // Panel with fragment for entering the invite code.
    private LinearLayout inviteCodeInputLayout;
    // Panel that shows the request to join form.
    private RelativeLayout joinBrandLayout;
    // Panel that lets the user know their request to join is pending.
    private RelativeLayout pendingLayout;
    // EditText used for requesting to join a brand.
    private EditText requestTextArea;
    // Custom EditText used for entering invite codes.
    private InviteCodeEditText inviteCodeEditText;
    // Button that sends the request to join.
    private Button sendButton;
    // Interface that allows for message display.
    private JoinFragmentListener listener;

    // Area that presents the highlighted photos.
    private LinearLayout instagramHighlightedLayout;

    // Layout with prompt to select three Instagram photos.
    private ConstraintLayout instagramHighlightPhotosButton;
    // Button to edit the highlighted Instagram photos.
    private AppCompatButton instagramEditHighlightedPhotosButton;
    // Instagram GridView for the view holders.
    private GridView instagramHighlightedPhotosGridView;

    // The adapter for the highlight GridView.
    private PhotoAdapter instagramPhotoAdapter;

    // Presenter that manages selecting photos from Facebook and interacting with server.
    private HighlightStarter facebookHighlightPresenter;

    // Area that presents the highlighted photos.
    private LinearLayout facebookHighlightedLayout;
    // Layout with prompt to select three Facebook photos.
    private ConstraintLayout facebookHighlightPhotosButton;
    // Button to edit the highlighted Facebook photos.
    private AppCompatButton facebookEditHighlightedPhotosButton;
    // GridView for the Facebook Highlight
    private GridView facebookHighlightedPhotosGridView;

    // Fetcher for making requests to the Facebook SDK.
    private RecentPostsFetcher facebookDataProcessor;

    // The Facebook callback manager
    private CallbackManager callbackManager;
    // Facebook login manager.
    private LoginManager loginManager;

    // Used for Instagram highlighting and accessing data.
    private InstagramDataProcessor mInstagramDataProcessor;
    // The presenter for handling communication with Instagram server.
    private LinkedInstagramAccountPresenter instagramAccountPresenter;

    // Key-value store holding the user ID.
    private SharedPreferences sharedPreferences;

    // The text letting the user know they can highlight photos.
    private TextView highlightText;

    /**
     * Required empty constructor
     */
    public JoinBrandFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the brand
        brandId = requireArguments().getLong("brandId");
        // requireArguments throws when the fragment has no arguments. A missing "brandId" key
        // reads as 0.
        userStatus = requireArguments().getInt("userStatus");

        sharedPreferences = requireActivity().getSharedPreferences("VeltelorKeyValStore",
                Context.MODE_PRIVATE);
        // Falls back to -1 when no user ID is stored; the presenter gets that value as is.
        Long userId = sharedPreferences.getLong("USER_ID", -1);

        // The presenter gets its own DataProcessor, separate from the one in dataProcessor.
        joinBrandPresenter = new JoinBrandPresenter(this,
                new DataProcessor(requireActivity()),
                userId);

        dataProcessor = new DataProcessor(requireActivity());

        facebookDataProcessor = new RecentPostsFetcher(requireActivity());
        mInstagramDataProcessor = new InstagramDataProcessor(requireActivity());

        instagramAccountPresenter = new LinkedInstagramAccountPresenter(this,
                mInstagramDataProcessor);

        facebookHighlightPresenter = new HighlightStarter(this, facebookDataProcessor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout fragment_join_brand.xml
        View rootView = inflater.inflate(R.layout.fragment_join_brand, container, false);

        // Layout that shows if the request to join was successful or failed.
        messageLayout = rootView.findViewById(R.id.message_layout);

        // The node that holds all the operational UI pieces.
        joinBrandLayout = rootView.findViewById(R.id.fragment_join_brand_layout);

        // Layout showing the code is pending admin approval.
        pendingLayout = rootView.findViewById(R.id.pending_layout);

        // Button that sends the request to join.
        sendButton = rootView.findViewById(R.id.request_to_join_send_button);
        // Send stays disabled until the message box has text or photos are highlighted.
        sendButton.setOnClickListener(this);
        setSendButtonEnabled(false);

        // The editable message sent to administrator.
        requestTextArea = rootView.findViewById(R.id.request_to_join_text_area);

        // Button to allow for editing of new request
        AppCompatButton requestEdit
                = rootView.findViewById(R.id.request_pending_edit);
        requestEdit.setOnClickListener(this);

        // The layout used for handling requests to join or invite codes.
        noInviteCodeMessageLayout = rootView.findViewById(R.id.fragment_join_no_invite_code_message);
        inviteCodeInputLayout = rootView.findViewById(R.id.invite_code_input_layout);

        highlightText = rootView.findViewById(R.id.fragment_join_brand_highlight_text);

        instagramHighlightedLayout = rootView.findViewById(R.id.linked_instagram_account_highlighted_layout);

        instagramHighlightPhotosButton = rootView.findViewById(R.id.linked_instagram_account_highlight_photos_button);
        instagramHighlightPhotosButton.setOnClickListener(this);

        instagramEditHighlightedPhotosButton = rootView.findViewById(R.id.linked_instagram_account_edit_highlighted_photos);
        instagramEditHighlightedPhotosButton.setOnClickListener(this);

        instagramHighlightedPhotosGridView = rootView.findViewById(R.id.linked_instagram_account_highlighted_photos_gridview);

        facebookHighlightedLayout = rootView.findViewById(R.id.linked_facebook_account_highlighted_layout);
        facebookHighlightedLayout.setOnClickListener(this);

        facebookHighlightPhotosButton = rootView.findViewById(R.id.linked_facebook_account_highlight_photos_button);
        facebookHighlightPhotosButton.setOnClickListener(this);

        facebookEditHighlightedPhotosButton = rootView.findViewById(R.id.linked_facebook_account_edit_highlighted_photos);
        facebookEditHighlightedPhotosButton.setOnClickListener(this);

        facebookHighlightedPhotosGridView = rootView.findViewById(R.id.linked_facebook_account_highlighted_photos_gridview);

        // Button that focuses the invite code field.
        AppCompatButton requestToJoinButton
                = rootView.findViewById(R.id.fragment_join_brand_enter_code);
        requestToJoinButton.setOnClickListener(this);

        // The EditText used for entering and inspecting invite codes,
        // the request is sent once a full invite code is entered.
        inviteCodeEditText
                = rootView.findViewById(R.id.invite_code_edit_text);
        inviteCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This watcher runs on every edit, so the join request goes out each time the text
                // reaches exactly six characters; shorter or longer text sends nothing. The
                // request carries whatever message and highlighted photos exist at that moment.
                if (editable.toString().length() == 6) {
                    InviteCodeEditText.onCodeEntered(inviteCodeEditText);
                    joinBrandPresenter.joinBrand(brandId, Objects.requireNonNull(inviteCodeEditText.getText()).toString(),
                            requestTextArea.getText().toString(), getSelectedInstagramImages());
                }
            }
        });

        requestTextArea.addTextChangedListener(new TextWatcher() {
            // Remembers whether the box had text. The button is enabled on every edit that leaves
            // text in the box and disabled whenever the box is emptied.
            private boolean hasText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                if (length > 0) {
                    setSendButtonEnabled(true);
                    hasText = true;
                } else if (length == 0) {
                    setSendButtonEnabled(false);
                    hasText = false;
                }
            }
        });

        setupHideKeyboardListeners(rootView);
        // Runs last, after every view and listener of this fragment is bound.
        joinBrandPresenter.initialize();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Check if the user already sent a message to join the Brand, if so, show pending layout.
        Brand brand = dataProcessor.getBrand(brandId);
        // A rank of -1 marks a brand the user has already asked to join, so the pending panel
        // replaces the form. This runs after onCreateView because requestSent uses the views bound
        // there.
        if(brand != null && brand.rank == -1) {
            requestSent();
        }
    }

    /**
     * Checks for a valid listener to interact with this fragment on attach.
     *
     * @param context The context of the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement JoinFragmentListener, or attaching throws.
        if (!(context instanceof JoinFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        } else {
            listener = (JoinFragmentListener) context;
        }
    }

    /**
     * Removes the listener when this fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Every use of listener checks for null, so errors raised after detach are dropped.
        listener = null;
    }

    @Override
    public void requestSent() {
        joinBrandLayout.setVisibility(View.GONE);
        pendingLayout.setVisibility(View.VISIBLE);
        inviteCodeInputLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void returnToBrand() {
        // Let the presenter reset the brand's rank.
        joinBrandPresenter.resetBrandRank(brandId);

        // Show the unpostedState again on the Brand fragment.
        if (isAdded()) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            // The fragment is found by its class name as the tag. If it is registered under
            // another tag, nothing is shown.
            BrandFragment brandFragment = (BrandFragment) fragmentManager
                    .findFragmentByTag(BrandFragment.class.getName());
            if (brandFragment != null) {
                brandFragment.showUnpostedState();
            }
        }
    }

    @Override
    public void showWrongCode() {

        if (isAdded()) {
            // Vibrating flow if the code was wrong
            Vibrator vibrator = null;
            try {
                // A null vibrator makes requireNonNull throw, which is caught and logged. The
                // error message and the clearing of the field still happen.
                vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // API 26 and later take a VibrationEffect; older versions take the duration
                // directly. Both paths vibrate for 400 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Objects.requireNonNull(vibrator).vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    // deprecated in API 26
                    Objects.requireNonNull(vibrator).vibrate(400);
                }
            } catch (NullPointerException exception) {
                exception.printStackTrace();
                Log.e("ERROR_LOG", "Error getting the system vibrator: " + exception.toString());
            }

            if (listener != null) {
                listener.displayError(R.string.join_fragment_wrong_code);
            }

            // Clear the input field for another try
            Objects.requireNonNull(inviteCodeEditText.getText()).clear();
        }

    }

    /**
     * The one place the send button is toggled: the message watcher, the highlight callbacks and
     * the reset methods all go through here.
     */
    public void setSendButtonEnabled(boolean isEnabled) {
        sendButton.setEnabled(isEnabled);
    }

    @Override
    public void displayError(int errorCode) {
        if (listener != null) {
            listener.displayError(errorCode);
        }
    }

    @Override
    public void onNotAuthorized() {
        // Set up the login manager and register callbacks
        callbackManager = CallbackManager.Factory.create();
        // A new callback manager is created for each login attempt. The result comes back to
        // onSuccess, onCancel or onError in this fragment.
        loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, this);

        // Proceed with log in
        loginManager.logInWithReadPermissions(this, Permissions.readPermissions);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while detached because several branches call requireActivity.
        if (isAdded()) {
            switch (v.getId()) {
                case R.id.fragment_join_brand_enter_code:
                    inviteCodeEditText.requestFocusFromTouch();
                    InputMethodManager imgr = (InputMethodManager) requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    Objects.requireNonNull(imgr)
                            .showSoftInput(inviteCodeEditText, 0);
                    break;
                case R.id.request_to_join_send_button:
                    // An empty message only shows an error. Otherwise the request also carries the
                    // current invite code text, which may be empty or partial.
                    if (requestTextArea.getText().toString().length() == 0) {
                        if (listener != null) {
                            listener.displayError(R.string.join_fragment_empty_message);
                        }
                    } else {

                        joinBrandPresenter.joinBrand(brandId,
                                Objects.requireNonNull(inviteCodeEditText.getText()).toString(),
                                requestTextArea.getText().toString(),
                                getSelectedInstagramImages());

                    }
                    break;
                case R.id.request_pending_edit:
                    // Undoes the layout swap of requestSent but leaves the invite code input
                    // visible.
                    joinBrandLayout.setVisibility(View.VISIBLE);
                    pendingLayout.setVisibility(View.GONE);
                    break;
                case R.id.linked_instagram_account_highlight_photos_button:
                    if (InstagramUtil.isAuthorized()) {
                        instagramAccountPresenter.startHighlightSelection();
                    } else {
                        // The selection continues in onActivityResult once the login activity
                        // returns.
                        signInToInstagram();
                    }
                    break;
                case R.id.linked_instagram_account_edit_highlighted_photos:
                    resetInstagramHighlight();
                    break;
                case R.id.linked_facebook_account_highlight_photos_button:
                    facebookHighlightPresenter.startHighlightSelection();
                    break;
                case R.id.linked_facebook_account_edit_highlighted_photos:
                    resetFacebookHighlight();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores both highlight prompts and disables send, even if the message box has text. The
     * adapter is dropped, so getSelectedInstagramImages returns null until photos are highlighted
     * again.
     */
    private void resetInstagramHighlight() {
        instagramPhotoAdapter = null;
        setSendButtonEnabled(false);
        inviteCodeInputLayout.setVisibility(View.VISIBLE);
        noInviteCodeMessageLayout.setVisibility(View.VISIBLE);
        instagramHighlightPhotosButton.setVisibility(View.VISIBLE);
        facebookHighlightPhotosButton.setVisibility(View.VISIBLE);
        instagramEditHighlightedPhotosButton.setVisibility(View.GONE);
        instagramHighlightedLayout.setVisibility(View.GONE);
        facebookEditHighlightedPhotosButton.setVisibility(View.GONE);
    }

    /**
     * Same as resetInstagramHighlight except that it hides the Facebook highlighted layout instead
     * of the Instagram one.
     */
    private void resetFacebookHighlight() {
        instagramPhotoAdapter = null;
        setSendButtonEnabled(false);
        inviteCodeInputLayout.setVisibility(View.VISIBLE);
        noInviteCodeMessageLayout.setVisibility(View.VISIBLE);
        instagramHighlightPhotosButton.setVisibility(View.VISIBLE);
        facebookHighlightPhotosButton.setVisibility(View.VISIBLE);
        instagramEditHighlightedPhotosButton.setVisibility(View.GONE);
        facebookEditHighlightedPhotosButton.setVisibility(View.GONE);
        facebookHighlightedLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only set once onNotAuthorized has started a Facebook login, so results arriving before
        // that skip the Facebook SDK.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // Must match the request code that signInToInstagram passes to startActivityForResult.
            case 123:
                // Selection starts at once. Pushing the token to the backend and storing the
                // username run separately, and their failures are only logged.
                if (InstagramUtil.isAuthorized()) {
                    // Start the selection dialog
                    instagramAccountPresenter.startHighlightSelection();
                    String accessToken = InstagramUtil.getAccessToken();
                    mInstagramDataProcessor.getInstagramUserInfo(accessToken, new InstagramDataProcessor.UserInfoRequestCompleteCallback() {
                        @Override
                        public void onSuccess(InstagramUser user) {
                            dataProcessor.updateInstagramToken(accessToken, new DataProcessor.LoadingCompleteCallback() {

                                @Override
                                public void onSuccess() {
                                    Log.i("VELTELOR_LOG", "Update Instagram user info on Backend success.");
                                    long userId = sharedPreferences.getLong("USER_ID", -1);
                                    // -1 is the default when no user ID is stored, and the local
                                    // username is then not updated.
                                    if(userId != -1) {
                                        dataProcessor.updateLocalInstagramInfo(userId, user.getUsername());
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    Log.e("ERROR_LOG", "Update Instagram user info on Backend failure.");
                                }
                            });
                        }

                        @Override
                        public void onError(String error) {
                            Log.e("ERROR_LOG", "Fetching Instagram user info failure.");
                        }
                    });
                } else {
                    Toast.makeText(requireActivity(), R.string.instagram_not_authorized, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void signInToInstagram() {
        if (isAdded()) {
            // Launch Instagram Login Activity
            Intent loginIntent = new Intent(requireActivity(), InstagramLoginActivity.class);
            // Must match the case in onActivityResult, where the highlight selection continues
            // after login.
            startActivityForResult(loginIntent, 123);
        }
    }

    @Override
    public void onInstagramPhotosHighlighted(ArrayList<String> highlightedPhotos) {
        if (isAdded()) {
            // A new adapter replaces whatever the field held, including one built from a Facebook
            // selection, so the last confirmed platform wins.
            instagramPhotoAdapter = new PhotoAdapter(requireContext());
            instagramHighlightedPhotosGridView.setAdapter(instagramPhotoAdapter);
            highlightText.setVisibility(View.GONE);
            instagramHighlightPhotosButton.setVisibility(View.GONE);
            instagramHighlightedLayout.setVisibility(View.VISIBLE);
            instagramPhotoAdapter.replaceList(highlightedPhotos);
            // Hiding the Facebook prompt keeps one platform's highlight on screen at a time.
            facebookHighlightPhotosButton.setVisibility(View.GONE);
            facebookEditHighlightedPhotosButton.setVisibility(View.GONE);
            instagramEditHighlightedPhotosButton.setVisibility(View.VISIBLE);
            setSendButtonEnabled(true);
        }
    }

    @Override
    public void showInstagramHighlightDialog(ArrayList<InstagramPost> instagramPosts) {
        InstagramSelectionDialogFragment highlightDialogFragment =
                InstagramSelectionDialogFragment.newInstance(this, instagramPosts);
        Bundle bundle = new Bundle();
        // Asks the dialog for three photos, matching the three-photo prompt.
        bundle.putInt("numPhotos", 3);
        highlightDialogFragment.setArguments(bundle);

        if (isAdded()) {
            FragmentTransaction transaction;
            transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the dialog open even after the state has been saved,
            // but the transaction can then be lost on restore. The back stack entry lets Back
            // close the dialog.
            transaction.add(highlightDialogFragment, highlightDialogFragment.getClass().getName()).addToBackStack(null).commitAllowingStateLoss();
        } else {
            Log.e("ERROR_LOG", "Fragment not added, cannot start InstagramSelectionDialogFragment");
            displayError(R.string.error_message_application);
        }
    }

    /**
     * Returns null when nothing has been highlighted, or when the selection equals the images
     * saved on the brand, so unchanged photos are not sent again. ArrayList.equals compares order:
     * saved [a, b, c] and selected [a, b, c] give null, but selected [b, a, c] is sent. Facebook
     * selections also live in instagramPhotoAdapter, so their URLs come back from here too.
     */
    public ArrayList<String> getSelectedInstagramImages() {
        // First get the photos that are currently highlighted and selected.
        if(instagramPhotoAdapter != null) {
            ArrayList<String> selectedPhotos = instagramPhotoAdapter.getList();
            ArrayList<String> currentInstagramImages = getSavedInstagramImages();
            // If they are the same, then there's no need to send them along
            // the other brand information.
            if(selectedPhotos == null || selectedPhotos.equals(currentInstagramImages)) {
                return null;
            }
            return selectedPhotos;
        }

        return null;
    }

    /**
     * Expects the brand for brandId to be stored locally; a null brand would throw here.
     */
    private ArrayList<String> getSavedInstagramImages() {
        Brand brand = dataProcessor.getBrand(brandId);
        return brand.getInstagramImages();
    }

    @Override
    public void onSelectionConfirmed(ArrayList<FacebookPost> selections) {
        if (isAdded()) {

            ArrayList<String> imagesList = new ArrayList<>();
            for (FacebookPost selectedPost : selections) {
                // Only the first image of each post is kept, in the order of the selections.
                imagesList.add(selectedPost.getFirstImageSource());
            }

            setSendButtonEnabled(true);

            // Set the photo adapter to show the pictures.
            instagramPhotoAdapter = new PhotoAdapter(requireContext());
            facebookHighlightedPhotosGridView.setAdapter(instagramPhotoAdapter);
            facebookHighlightPhotosButton.setVisibility(View.GONE);
            facebookHighlightedLayout.setVisibility(View.VISIBLE);
            // Add the images.
            instagramPhotoAdapter.replaceList(imagesList);
            // Switch to only show the edit button.
            instagramEditHighlightedPhotosButton.setVisibility(View.GONE);
            instagramHighlightPhotosButton.setVisibility(View.GONE);
            highlightText.setVisibility(View.GONE);
            facebookEditHighlightedPhotosButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onPostsLoaded(ArrayList<FacebookPost> posts) {
        HighlightSelectionDialog highlightDialogFragment = new HighlightSelectionDialog(this, posts);
        Bundle bundle = new Bundle();
        // Same count and transaction handling as the Instagram dialog.
        bundle.putInt("numPhotos", 3);
        bundle.putSerializable("posts", posts);
        highlightDialogFragment.setArguments(bundle);

        if (isAdded()) {
            FragmentTransaction transaction;
            transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(highlightDialogFragment, highlightDialogFragment.getClass().getName()).addToBackStack(null).commitAllowingStateLoss();
        } else {
            Log.e("ERROR_LOG", "Fragment not added, cannot start FacebookSelectionDialogFragment");
            displayError(R.string.error_message_application);
        }
    }

    /**
     * Sets up the hide keyboard listeners that listen for touches outside of the EditText,
     * allowing the user to conceal the keyboard by clicking on another part of the screen.
     *
     * @param view The first view passed in, this changes according to a recursion.
     */
    private void setupHideKeyboardListeners(View view) {
        //Set up touch listener for non-text boxes to hide keyboard.
        if (!(view instanceof EditText)) {
            // EditTexts get no listener, so touching a field keeps the keyboard up. Returning
            // false lets the touch reach the view's own handling, so clicks still work.
            view.setOnTouchListener((v, event) ->
                    hideKeyboardOnTouch(view, v, event)
            );
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Only views present at this call get the listener; views added later do not.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View childView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardListeners(childView);
            }
        }
    }

    /**
     * Hides the keyboard when a non-text view is touched.
     *
     * @param view     The first view passed in, this changes according to a recursion.
     * @param v        The non-text field view that's being listened to.
     * @param rawEvent The event that triggered the method.
     * @return Whether the event was handled or not.
     */
    private boolean hideKeyboardOnTouch(View view, View v, MotionEvent rawEvent) {
        // Uses the view the listener was set on, for its window token.
        hideKeyboard(view);
        return false;
    }

    /**
     * Hides the soft keyboard.
     *
     * @param view The view that has been registered to listen to the event.
     */
    private void hideKeyboard(View view) {
        if (isAdded()) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(inputMethodManager)
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The callback is registered in onNotAuthorized, and the Facebook login manager passes it
        // a LoginResult.
        LoginResult loginResult = (LoginResult) result;

        handleFacebookLogin(loginResult);
    }

    public void handleFacebookLogin(LoginResult loginResult) {
        // The login was successful, store the token.
        String tokenString = loginResult.getAccessToken().getToken();
        String applicationId = loginResult.getAccessToken().getApplicationId();
        String userId = loginResult.getAccessToken().getUserId();
        // The token is kept for the app's own calls and also set as the SDK's current token. The
        // rebuilt token lists only the permissions granted or denied in this login.
        FacebookAuthKt.setAccessToken(tokenString);

        // Set the current access token for the SDK.
        AccessToken.setCurrentAccessToken(
                new AccessToken(
                        tokenString,
                        applicationId,
                        userId,
                        loginResult.getRecentlyGrantedPermissions(),
                        loginResult.getRecentlyDeniedPermissions(),
                        loginResult.getAccessToken().getExpiredPermissions(),
                        loginResult.getAccessToken().getSource(),
                        loginResult.getAccessToken().getExpires(),
                        loginResult.getAccessToken().getLastRefresh(),
                        loginResult.getAccessToken().getDataAccessExpirationTime(),
                        loginResult.getAccessToken().getGraphDomain()
                )
        );

        // After a successful login, the Facebook highlight flow starts without another tap.
        facebookHighlightPresenter.startHighlightSelection();
    }

    @Override
    public void onCancel() {
        // A cancelled login shows the general error, not the cancel message that onError uses.
        displayError(R.string.facebook_general_error);
    }

    @Override
    public void onError(FacebookException exception) {
        // The network error is the default, and it stays for authorization failures and any
        // exception type not listed below.
        int errorMessage = R.string.facebook_login_network_error;

        if (!(exception instanceof FacebookAuthorizationException)) {
            if (exception instanceof FacebookDialogException) {
                errorMessage = R.string.facebook_dialog_error;
            } else if (exception instanceof FacebookGraphResponseException) {
                errorMessage = R.string.facebook_graph_response_error;
            } else if (exception instanceof FacebookOperationCanceledException) {
                errorMessage = R.string.facebook_login_cancel;
            } else if (exception instanceof FacebookServiceException) {
                errorMessage = R.string.facebook_service_exception;
            }
        }

        displayError(errorMessage);
    }

    /**
     * Listener interface that displays errors through the activity.
     */
    public interface JoinFragmentListener {
        /**
         * Displays the corresponding error message to the user.
         *
         * @param errorCode The corresponding error message code.
         */
        void displayError(int errorCode);
    }

    /**
     * Adapter used for displaying the view holders for the items
     * in the resulting list.
     */
    public static class PhotoAdapter extends BaseAdapter {
        // The list of photo URLs to be shown.
        private ArrayList<String> mList;

        private Context mContext;

        /**
         * Constructor that binds the context to the adapter.
         * @param context The context of the activity.
         */
        public PhotoAdapter(Context context) {
            mContext = context;
        }

        /**
         * Re-supplies the list with the adapter.
         * @param list The new list to be replaced.
         */
        public void replaceList(ArrayList<String> list) {
            // Clear out any old list.
            if (mList != null) {
                // Clearing empties the earlier list object itself, so any caller still holding it
                // from getList sees it empty.
                mList.clear();
            }
            mList = list;
            // Send notice that the data has changed, refresh UI.
            notifyDataSetChanged();
        }

        public ArrayList<String> getList() {
            return mList;
        }

        @Override
        public int getCount() {
            // If the list is null, size is -1.
            if (mList != null) {
                return mList.size();
            } else {
                return -1;
            }
        }

        @Override
        public Object getItem(int position) {
            // By default, return null from object method.
            Object obj = null;
            // If the list is not empty and is in bounds,
            // then get that specific object from the position.
            if (mList != null && !mList.isEmpty() && position < mList.size()) {
                obj = mList.get(position);
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // A view holder reference holder.
            ViewHolder holder;

            // View needs to be created up new.
            if (view == null) {
                holder = new ViewHolder();

                // Use the context passed in to inflate the view rather than the parent context.
                view = LayoutInflater.from(mContext).inflate(R.layout.view_holder_photo_selection, null);
                // The holder is stored in the tag so recycled views skip the lookups.
                view.setTag(holder);

                // Bind the items to the class
                holder.photo = view.findViewById(R.id.view_holder_square_image);
                holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.frameLayout = view.findViewById(R.id.view_holder_frame_layout);
                holder.checkMark = view.findViewById(R.id.view_holder_check_mark);
            }
            // Get holder with all views.
            else {
                holder = (ViewHolder) view.getTag();
            }

            // Move on to populating the view holder.
            holder.checkMark.setVisibility(View.GONE);

            String url = mList.get(position);
            // Picasso shows the placeholder until the image loads. A new request on a recycled
            // ImageView replaces the earlier one for that view.
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(holder.photo);

            return view;
        }

        /**
         * View holder definition.
         */
        public static class ViewHolder {

            /**
             * The main photo to be shown.
             */
            public SquareImageView photo;

            /**
             * Frame layout around the photo.
             */
            public FrameLayout frameLayout;

            /**
             * View indicating that a photo has been selected.
             */
            public TextView checkMark;


            /*
              Simple constructor.
             */
            public ViewHolder() {
            }

        }

    }
}
