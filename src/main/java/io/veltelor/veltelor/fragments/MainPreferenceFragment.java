/*
 * Builds one of two preference screens, chosen by the root key: a linked-accounts screen with
 * Facebook, Instagram and Twitter switches, or a privacy screen with private-account and spotlight
 * switches and a profile entry. Both screens read the current user through DataProcessor, using
 * the id kept under USER_ID in the VeltelorKeyValStore shared preferences. Switch listeners start
 * logins or open unlink dialogs. The asynchronous results later set each switch through
 * updateSwitchState: Facebook callbacks, the Instagram login activity result, the Twitter OAuth
 * future and backend callbacks. Errors reach the host activity through FragmentListener, which the
 * host must implement.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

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

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor;
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity;
import io.veltelor.veltelor.social.instagram.InstagramUser;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.social.twitter.TwitterManager;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class MainPreferenceFragment extends ThemedPreferenceFragment {

    /**
     * Set only by setupLinkedAccounts, so these three stay null on the privacy screen; the
     * asynchronous callbacks below use them without a null check.
     */
    private SwitchPreferenceCompat facebookSwitch;
    private SwitchPreferenceCompat twitterSwitch;
    private SwitchPreferenceCompat instagramSwitch;
    /**
     * Created at the end of onCreatePreferences and given each activity result first, so Facebook
     * login results reach FacebookLoginCallback.
     */
    private CallbackManager callbackManager;
    private DataProcessor dataProcessor;
    private SharedPreferences sharedPreferences;
    /**
     * Loaded from the local store; stays null when no id is stored or loading throws, and
     * refreshUser retries the load in that case.
     */
    private User user;
    /**
     * The host activity, captured in onAttach.
     */
    private FragmentListener listener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        dataProcessor = new DataProcessor(getActivity());
        sharedPreferences = requireActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);

        // -1 marks a missing id; in that case the method returns before any preference is wired
        // and before callbackManager is created.
        long userID = sharedPreferences.getLong("USER_ID", -1);
        if(userID == -1) {
            Log.e("ERROR_LOG", "UserID not found");
            return;
        }

        // A failed load leaves user null; setupLinkedAccounts checks for null and
        // setupPrivacySettings catches the resulting exception.
        try {
            user = dataProcessor.getUser(userID);
        } catch (Throwable t) {
            Log.e("ERROR_LOG", toString());
        }

        // Any other key, including a null root key, builds the privacy screen.
        if("linked_accounts_settings".equals(rootKey)) {
            setupLinkedAccounts();
        } else {
            setupPrivacySettings();
        }

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void setupLinkedAccounts() {
        sharedPreferences = requireActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);

        facebookSwitch = (SwitchPreferenceCompat) findPreference("facebook_linked");
        // A Facebook id already on the user locks the switch on and unselectable with no listener,
        // so it can't be unlinked here; otherwise the switch follows
        // FacebookAuthKt.isAuthorized().
        if(user != null && user.facebookId != null) {
            updateSwitchState(facebookSwitch, true);
            facebookSwitch.setSelectable(false);
        } else {
            updateSwitchState(facebookSwitch, FacebookAuthKt.isAuthorized());
            facebookSwitch.setOnPreferenceChangeListener(this::onFacebookSwitchChanged);
        }


        instagramSwitch = (SwitchPreferenceCompat) findPreference("instagram_linked");
        // Only the Instagram switch is null-checked; the Facebook and Twitter switches are used
        // directly.
        if(instagramSwitch != null) {
            updateSwitchState(instagramSwitch, InstagramUtil.isAuthorized());
            instagramSwitch.setOnPreferenceChangeListener(this::onInstagramSwitchChanged);
        }


        twitterSwitch = (SwitchPreferenceCompat) findPreference("twitter_linked");
        // Configures the OAuth web view for the Twitter login: JavaScript on, cache and earlier
        // cookies kept, and a fixed redirect to the backend's Twitter endpoint.
        com.wuman.android.auth.DialogFragmentController twitterAuthHelper = new com.wuman.android.auth.DialogFragmentController(requireActivity().getFragmentManager(), true) {

            @Override
            public boolean isJavascriptEnabledForWebView() {
                return true;
            }

            @Override
            public boolean disableWebViewCache() {
                return false;
            }

            @Override
            public boolean removePreviousCookie() {
                return false;
            }

            @Override
            public String getRedirectUri() throws IOException {
                return "https://api.service.example/api/twitter";
            }
        };

        TwitterManager manager = new TwitterManager(requireActivity(), twitterAuthHelper);
        // The boolean from restoreSession sets the initial switch state, and the same manager
        // instance is captured by the listener, so later linking and unlinking act on it.
        updateSwitchState(twitterSwitch, manager.restoreSession());
        twitterSwitch.setOnPreferenceChangeListener((preference, value) -> onTwitterSwitchChanged(manager, preference, value));
    }

    /**
     * Always accepts the toggle. A declined unlink is put back on by the dialog's Cancel button or
     * by cancelling the dialog.
     */
    private boolean onFacebookSwitchChanged(Preference preference, Object value) {
        toggleFacebookLink((Boolean) value);
        return true;
    }

    /**
     * Returns true so the switch flips at once; the Instagram login result arrives later in
     * onActivityResult, which sets the final state.
     */
    private boolean onInstagramSwitchChanged(Preference preference, Object value) {
        toggleInstagramLink((Boolean) value);
        return true;
    }

    /**
     * Accepts the toggle at once. Linking runs the OAuth flow asynchronously, and
     * onTwitterAuthResult turns the switch back off if it fails. Unlinking clears the account with
     * no confirmation dialog.
     */
    private boolean onTwitterSwitchChanged(TwitterManager manager, Preference preference, Object value) {
        boolean linkAccount = (Boolean) value;
        if(linkAccount) {
            manager.loadCredential(r -> onTwitterAuthResult(manager, r));
        } else {
            manager.clearAccount();
        }
        return true;
    }

    /**
     * A cancellation or an IOException turns the switch back off. An IOException is also logged.
     */
    private void onTwitterAuthResult(TwitterManager manager, com.wuman.android.auth.OAuthManager.OAuthFuture result) {
        try {
            com.google.api.client.auth.oauth2.Credential credential = (com.google.api.client.auth.oauth2.Credential) result.getResult();
            manager.setCredential(credential);
            manager.verifyAccount();
        } catch (CancellationException e) {
            updateSwitchState(twitterSwitch, false);
            e.printStackTrace();
        } catch (IOException e) {
            updateSwitchState(twitterSwitch, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so later calls through listener can rely on the host being set.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    private void setupPrivacySettings() {
        SwitchPreferenceCompat privateSwitch = (SwitchPreferenceCompat) findPreference("private_setting");
        SwitchPreferenceCompat spotlightSwitch = (SwitchPreferenceCompat) findPreference("spotlight_setting");
        Preference preferenceProfileInfo = findPreference("profile_info");

        // If user is null the exception is caught and both switches keep their XML defaults; the
        // listeners below are still attached either way.
        try {
            updateSwitchState(privateSwitch, user.settings.privateAccount);
            updateSwitchState(spotlightSwitch, user.settings.allowSpotlight);
        } catch (Throwable t) {
            Log.e("ERROR_LOG", "User was null");
        }
        // Each listener writes into user.settings and then sends both flags, because
        // updateUserSettings always takes the pair.
        privateSwitch.setOnPreferenceChangeListener((preference, newValue)
                -> onPrivateAccountChanged(privateSwitch, preference, newValue));
        spotlightSwitch.setOnPreferenceChangeListener((preference, newValue)
                -> onSpotlightChanged(spotlightSwitch, preference, newValue));
        preferenceProfileInfo.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) this::onProfileInfoClicked);
    }

    /**
     * If user is null the exception is caught and false is returned, which rejects the change so
     * the switch keeps its old state. Example: turning it on stores true in privateAccount, tints
     * the icon accent and sends (true, current allowSpotlight).
     */
    private boolean onPrivateAccountChanged(SwitchPreferenceCompat compat, Preference preference, Object o) {
        try {
            user.settings.privateAccount = (Boolean) o;
            updateSwitchState(compat, user.settings.privateAccount);
            updateUserSettings(user.settings.privateAccount, user.settings.allowSpotlight);
            return true;
        } catch(Throwable t) {
            Log.e("ERROR_LOG", t.getMessage());
            return false;
        }
    }

    /**
     * Same flow for allowSpotlight; the private flag is resent unchanged.
     */
    private boolean onSpotlightChanged(SwitchPreferenceCompat compat, Preference preference, Object o) {
        try {
            user.settings.allowSpotlight = (Boolean) o;
            updateSwitchState(compat, user.settings.allowSpotlight);
            updateUserSettings(user.settings.privateAccount, user.settings.allowSpotlight);
            return true;
        } catch(Throwable t) {
            Log.e("ERROR_LOG", t.getMessage());
            return false;
        }
    }

    private boolean onProfileInfoClicked(Preference preference) {
        // Relies on onAttach having set listener.
        listener.openProfileEditor();
        return true;
    }

    /**
     * Checks or unchecks the switch and tints its icon accent when on and grey when off; the
     * preference needs an icon, since getIcon() is dereferenced.
     */
    private void updateSwitchState(SwitchPreferenceCompat compat, boolean state) {
        compat.setChecked(state);
        if(state) {
            compat.getIcon().setColorFilter(getResources().getColor(R.color.color_accent), PorterDuff.Mode.SRC_IN);
        } else {
            compat.getIcon().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so the Facebook SDK can route its login result to FacebookLoginCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code used whenever InstagramLoginActivity is started here; success is
        // judged by InstagramUtil.isAuthorized(), not by resultCode.
        if(requestCode == 123) {
            if(InstagramUtil.isAuthorized()) {
                refreshInstagramUserInfo();
                updateSwitchState(instagramSwitch, true);
            } else {
                updateSwitchState(instagramSwitch, false);
                Toast.makeText(getActivity(), "Instagram not authorized!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Linking opens the Facebook login with this fragment as the result target. Unlinking asks
     * first, with three outcomes: Cancel puts the switch back on, Unlink clears the authorization
     * and leaves it off, and Switch account clears it and starts a new login.
     */
    private void toggleFacebookLink(boolean linkAccount) {
        if(linkAccount) {
            FacebookAuthKt.logIn(callbackManager, this, new FacebookLoginCallback());
        } else {
            Context context = getContext();
            // A detached fragment has no context for the dialog, so it returns without showing it
            // and the switch stays off.
            if(context == null) {
                return;
            }

            new MaterialDialog.Builder(context)
                    .title(R.string.facebook_unlink)
                    .titleGravity(GravityEnum.CENTER)
                    .content(R.string.facebook_unlink_message)
                    .contentGravity(GravityEnum.CENTER)
                    .neutralText(R.string.cancel)
                    .onNeutral(this::onFacebookUnlinkCancelled)
                    .neutralColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.grey, null))
                    .positiveText(R.string.settings_unlink_account)
                    .onPositive(MainPreferenceFragment::unlinkFacebook)
                    .negativeText(R.string.settings_switch_account)
                    .onNegative(this::switchFacebookAccount)
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .btnStackedGravity(GravityEnum.CENTER)
                    .cancelListener(this::onFacebookDialogDismissed)
                    .show();
        }
    }

    /**
     * Restores the switch that the accepted toggle turned off.
     */
    private void onFacebookUnlinkCancelled(MaterialDialog dialog, DialogAction which) {
        facebookSwitch.setChecked(true);
    }

    /**
     * Static because it only clears SDK state; the switch is already off from the accepted toggle.
     */
    private static void unlinkFacebook(MaterialDialog dialog, DialogAction which) {
        FacebookAuthKt.unAuthorize();
    }

    /**
     * Unauthorizes, then logs in again; the switch stays off until FacebookLoginCallback checks it
     * on success.
     */
    private void switchFacebookAccount(MaterialDialog dialog, DialogAction which) {
        FacebookAuthKt.unAuthorize();
        FacebookAuthKt.logIn(callbackManager, this, new FacebookLoginCallback());
    }

    /**
     * Dismissing the dialog without pressing a button counts as cancelling the unlink.
     */
    private void onFacebookDialogDismissed(DialogInterface dialog) {
        facebookSwitch.setChecked(true);
    }

    /**
     * Linking starts the login activity, whose result comes back in onActivityResult. Unlinking
     * shows the same three-way dialog as Facebook, with the stored Instagram username in the
     * message.
     */
    private void toggleInstagramLink(boolean linkAccount) {
        if(linkAccount) {
            startActivityForResult(new Intent(getActivity(), InstagramLoginActivity.class), 123);
        } else {
            if(getContext() == null) {
                return;
            }
            // Falls back to an empty string when no id is stored, no user is found, or the user
            // has no Instagram username, so the message never gets null.
            String username = "";
            long userId = sharedPreferences.getLong("USER_ID", -1);
            User storedUser = userId != -1 ? dataProcessor.getUser(userId) : null;
            if(storedUser != null) {
                username = storedUser.getInstagramUsername();
            }
            if(username == null) {
                username = "";
            }
            new MaterialDialog.Builder(getContext())
                    .title(R.string.instagram_unlink)
                    .titleGravity(GravityEnum.CENTER)
                    .content(R.string.instagram_unlink_message, username)
                    .contentGravity(GravityEnum.CENTER)
                    .neutralText(R.string.cancel)
                    .onNeutral(this::onInstagramUnlinkCancelled)
                    .neutralColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.grey, null))
                    .positiveText(R.string.settings_unlink_account)
                    .onPositive(MainPreferenceFragment::unlinkInstagram)
                    .negativeText(R.string.settings_switch_account)
                    .onNegative(this::switchInstagramAccount)
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .btnStackedGravity(GravityEnum.CENTER)
                    .cancelListener(this::onInstagramDialogDismissed)
                    .show();
        }
    }

    /**
     * Puts the switch back on; as with Facebook, the toggle was already accepted.
     */
    private void onInstagramUnlinkCancelled(MaterialDialog dialog, DialogAction which) {
        instagramSwitch.setChecked(true);
    }

    private static void unlinkInstagram(MaterialDialog dialog, DialogAction which) {
        InstagramUtil.unAuthorize();
    }

    /**
     * Uses the same request code as the link path, so onActivityResult handles the new login.
     */
    private void switchInstagramAccount(MaterialDialog dialog, DialogAction which) {
        InstagramUtil.unAuthorize();
        startActivityForResult(new Intent(getActivity(), InstagramLoginActivity.class), 123);
    }

    private void onInstagramDialogDismissed(DialogInterface dialog) {
        instagramSwitch.setChecked(true);
    }

    /**
     * Two chained asynchronous calls: fetch the Instagram profile with the stored token, then send
     * the token to the backend. The username is saved locally only after both succeed. Any failure
     * is only logged, and the switch is not changed.
     */
    private void refreshInstagramUserInfo() {
        if(!InstagramUtil.isAuthorized()) {
            Log.i("APP_LOG", "Tried to update Instagram user info without being authorized.");
            return;
        }
        InstagramDataProcessor processor = new InstagramDataProcessor(getActivity());
        final String accessToken = InstagramUtil.getAccessToken();

        processor.getInstagramUserInfo(accessToken, new InstagramDataProcessor.UserInfoRequestCompleteCallback() {
            @Override
            public void onSuccess(InstagramUser user) {
                dataProcessor.updateInstagramToken(accessToken, new DataProcessor.LoadingCompleteCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("APP_LOG", "Update Instagram user info on Backend success.");
                        long userId = sharedPreferences.getLong("USER_ID", -1);
                        if(userId != -1) {
                            // user here is the InstagramUser parameter, which shadows the field.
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
    }

    /**
     * Fire-and-forget: the outcome is only logged. The local model already holds the new values,
     * and they are not rolled back on error; once the backend has them they are stored locally, so
     * the switches show them when the screen is built again.
     */
    private void updateUserSettings(boolean privateAccount, boolean spotlight) {
        dataProcessor.updateUserSettings(privateAccount, spotlight, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("APP_LOG", "Succeeded updating user settings");
                try {
                    // Saves the whole user object, which already holds both new values from the
                    // change listener.
                    dataProcessor.getDatabaseHelper().getUserDao().update(user);
                } catch (java.sql.SQLException e) {
                    Log.e("ERROR_LOG", "Error storing user settings: " + e);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", "Failed updating user settings");
            }
        });
    }

    /**
     * Called from SettingsWrapperFragment.onResume. It reloads only when the first load left user
     * null, passing -1 if no id is stored, and then rewires the privacy switches whatever the
     * current screen.
     */
    void refreshUser() {
        if(user == null) {
            Long userId = sharedPreferences.getLong("USER_ID", -1);
            try {
                user = dataProcessor.getUser(userId);
            } catch (Exception e) {
                Log.e("ERROR_LOG", "Error fetching user: " + e.toString());
            }
            setupPrivacySettings();
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Receives the Facebook login outcome; on success the backend must also accept the token
     * before the switch is checked.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
        }

        public void handleLoginResult(LoginResult loginResult) {
            // The token is stored through FacebookAuthKt before the backend call; if the backend
            // rejects it, the authorization is cleared again and the switch turned off.
            final String facebookToken = loginResult.getAccessToken().getToken();
            FacebookAuthKt.setAccessToken(facebookToken);
            dataProcessor.connectFacebookAccount(facebookToken, new DataProcessor.LoadingCompleteCallback() {
                @Override
                public void onSuccess() {
                    Log.i("APP_LOG", "Successfully connected Facebook account");
                    facebookSwitch.setChecked(true);
                }

                @Override
                public void onError(String error) {
                    Log.e("ERROR_LOG","Error connecting Facebook account");
                    listener.displayError(R.string.facebook_general_error);
                    FacebookAuthKt.unAuthorize();
                    updateSwitchState(facebookSwitch, false);
                }
            });
        }

        @Override
        public void onCancel() {
            updateSwitchState(facebookSwitch, false);
            listener.displayError(R.string.facebook_login_cancel);
        }

        @Override
        public void onError(FacebookException error) {
            Log.e("ERROR_LOG", "Error logging in to Facebook: " + error.toString());

            // The network-error message is the default and is kept for
            // FacebookAuthorizationException and any type not matched below. Example: a
            // FacebookDialogException shows facebook_dialog_error.
            int errorMessageResourceId = R.string.facebook_login_network_error;
            if(!(error instanceof FacebookAuthorizationException)) {
                if(error instanceof FacebookDialogException) {
                    errorMessageResourceId = R.string.facebook_dialog_error;
                } else if(error instanceof FacebookGraphResponseException) {
                    errorMessageResourceId = R.string.facebook_graph_response_error;
                } else if(error instanceof FacebookOperationCanceledException) {
                    errorMessageResourceId = R.string.facebook_login_cancel;
                } else if(error instanceof FacebookServiceException) {
                    errorMessageResourceId = R.string.facebook_service_exception;
                }
            }

            updateSwitchState(facebookSwitch, false);
            listener.displayError(errorMessageResourceId);
        }

    }

    /**
     * Callbacks the host activity provides: opening the profile editor from the privacy screen and
     * showing an error by string resource id.
     */
    public interface FragmentListener {
        void openProfileEditor();
        void displayError(int errorMessageId);
    }
}
