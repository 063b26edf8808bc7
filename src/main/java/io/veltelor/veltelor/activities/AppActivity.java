/*
 * Runs the app's main screen: a four-page swipe pager (spotlight, home, profile, settings) whose
 * page fragments are created fresh or restored from saved state in onCreate. Nearly every child
 * fragment calls back into this activity, which opens detail screens by pushing tagged fragments
 * onto the activity's back stack through showFragment. Opening such a screen locks pager swiping,
 * and back() unwinds the stack and restores the swipe rule and tab strip for the visible page.
 * Shared state is the fixed-order fragments list, the userId loaded by fetchCurrentUser, and the
 * "VeltelorKeyValStore" preferences. A connectivity receiver and onResume keep ConnectionState and
 * the network snackbar in line with the current network.
 */
package io.veltelor.veltelor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.dao.Dao;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.api.ConnectionState;
import io.veltelor.veltelor.api.poko.req.FirebaseToken;
import io.veltelor.veltelor.api.poko.res.AuthModel;
import io.veltelor.veltelor.contract.BaseView;
import io.veltelor.veltelor.custom.ClickableTabStrip;
import io.veltelor.veltelor.custom.ConfigurablePager;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.fragments.BrandFragment;
import io.veltelor.veltelor.fragments.BrandGuidelinesFragment;
import io.veltelor.veltelor.fragments.BrandImageFeedFragment;
import io.veltelor.veltelor.fragments.BrandInfoFragment;
import io.veltelor.veltelor.fragments.BrandPhotosFragment;
import io.veltelor.veltelor.fragments.BrandWelcomeFragment;
import io.veltelor.veltelor.fragments.ChangeInfoFragment;
import io.veltelor.veltelor.fragments.CheckoutFragment;
import io.veltelor.veltelor.fragments.ClaimedItemsFragment;
import io.veltelor.veltelor.fragments.FeedFragment;
import io.veltelor.veltelor.fragments.FollowingFragment;
import io.veltelor.veltelor.fragments.HomeFragment;
import io.veltelor.veltelor.fragments.InstantRewardFragment;
import io.veltelor.veltelor.fragments.JoinBrandFragment;
import io.veltelor.veltelor.fragments.LimitedRewardFragment;
import io.veltelor.veltelor.fragments.MainPreferenceFragment;
import io.veltelor.veltelor.fragments.NoCodeSingleRewardFragment;
import io.veltelor.veltelor.fragments.NotificationsFragment;
import io.veltelor.veltelor.fragments.OtherProfileFollowingFragment;
import io.veltelor.veltelor.fragments.OtherProfileFragment;
import io.veltelor.veltelor.fragments.OtherProfileSubmissionsFragment;
import io.veltelor.veltelor.fragments.PhotoPopupFragment;
import io.veltelor.veltelor.fragments.PhotoRateFragment;
import io.veltelor.veltelor.fragments.ProfileFeedFragment;
import io.veltelor.veltelor.fragments.ProfileFeedFragment2;
import io.veltelor.veltelor.fragments.ProfileFragment;
import io.veltelor.veltelor.fragments.RankInfoFragment;
import io.veltelor.veltelor.fragments.ReceiptFragment;
import io.veltelor.veltelor.fragments.RewardFragment;
import io.veltelor.veltelor.fragments.SettingsWrapperFragment;
import io.veltelor.veltelor.fragments.SingleRewardFragment;
import io.veltelor.veltelor.fragments.SpotlightFragment;
import io.veltelor.veltelor.fragments.SpotlightInfoFragment;
import io.veltelor.veltelor.fragments.StoreFragment;
import io.veltelor.veltelor.fragments.StoreItemFragment;
import io.veltelor.veltelor.fragments.SurveyRewardFragment;
import io.veltelor.veltelor.fragments.UserSubmissionsFragment;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.HomeCell;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.presenter.TabPagerAdapter;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor;
import io.veltelor.veltelor.social.instagram.InstagramUser;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.util.AppUpdateManager;
import io.veltelor.veltelor.util.LocationService;
import io.veltelor.veltelor.util.SocialPostTracker;
import io.veltelor.veltelor.util.UrlHelper;
import io.veltelor.veltelor.util.activity.MessageDisplay;
import io.veltelor.veltelor.util.activity.SnackbarHost;
import io.veltelor.veltelor.util.activity.SnackbarMessenger;
import io.veltelor.veltelor.util.activity.SnackbarPresenter;
import io.veltelor.veltelor.util.activity.StyledSnackbarPresenter;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base activity for the app
 * Contains a swipe viewpager with buttons to switch between different pages
 */
public class AppActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        BaseView,
        OtherProfileSubmissionsFragment.InteractionListener,
        PhotoPopupFragment.FragmentInteractionListener,
        PhotoRateFragment.PhotoRateListener,
        ProfileFeedFragment.ProfileFeedListener,
        ProfileFragment.ProfileListener,
        ReceiptFragment.OnInteractionListener,
        RewardFragment.RewardListener,
        MainPreferenceFragment.FragmentListener,
        SingleRewardFragment.Listener,
        SpotlightFragment.SpotlightListener,
        StoreFragment.OnInteractionListener,
        StoreItemFragment.OnInteractionListener,
        SurveyRewardFragment.SurveyRewardListener,
        UserSubmissionsFragment.InteractionListener,
        BrandFragment.BrandFragmentListener,
        BrandGuidelinesFragment.ErrorListener,
        BrandImageFeedFragment.ActivityListener,
        BrandInfoFragment.InfoListener,
        BrandPhotosFragment.PhotosListener,
        BrandWelcomeFragment.Listener,
        ChangeInfoFragment.OnInteractionListener,
        CheckoutFragment.OnInteractionListener,
        ClaimedItemsFragment.OnInteractionListener,
        FollowingFragment.FragmentListener,
        FeedFragment.InteractionListener,
        InstantRewardFragment.InstantRewardListener,
        JoinBrandFragment.JoinFragmentListener,
        LimitedRewardFragment.RewardListener,
        NoCodeSingleRewardFragment.Listener,
        NotificationsFragment.OnNotificationActionListener,
        ProfileFeedFragment2.ProfileFeedListener,
        OtherProfileFollowingFragment.InteractionListener,
        OtherProfileFragment.InteractionListener,
        SnackbarHost {

    // Swipe pager for the four main pages. Its allowed swipe direction is changed by
    // onPageSelected, showFragment, back and openPostDetail, so any new path that opens or closes
    // an overlay must leave it in a matching state.
    private ConfigurablePager pager;
    private TabPagerAdapter pagerAdapter;
    private ClickableTabStrip tabStrip;
    private FrameLayout mainFrame;
    // General error messages go through errorDisplayer. The network message has its own presenter,
    // so it can be dismissed on reconnect without touching other messages. Both are anchored to
    // the pager.
    private MessageDisplay errorDisplayer;
    private SnackbarPresenter networkSnackbar;
    // The four top-level pages in a fixed order: 0 spotlight, 1 home, 2 profile, 3 settings
    // wrapper. onSaveInstanceState, back, refreshHomeFragment, onPublicDone and
    // onPreferenceStartScreen all read these positions directly.
    private List<Fragment> fragments;
    // Current user id. fetchCurrentUser reads it from preferences, where -1 means none is stored
    // yet, and replaces it with the server's id once a server fetch succeeds. Fragment arguments
    // take it through getUserId2.
    private Long userId;
    // Holds USER_ID, the startup guide flags and the spotlight info marker set. It is assigned in
    // onCreate before any method that reads it runs.
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    // Reads a brand row after DataProcessor.fetchBrand has stored it; see openBrandFromIntent.
    private Dao<Brand, Long> mBrandDao;

    private VeltelorApi mVeltelorApi;
    private DataProcessor dataProcessor;

    // Keeps its own selectedPage, starting at 0, so that on each change it can switch the previous
    // tab's active state off before switching the new one on.
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        int selectedPage = 0;

        @Override
        public void onPageSelected(int page) {
            // Update old page's tab
            pagerAdapter.setTabActive(false, selectedPage);

            // Change selected page
            selectedPage = page;

            // Update current page's tab
            pagerAdapter.setTabActive(true, selectedPage);

            // Per-page rules. Page 0 may show the spotlight info screen the first time; page 1
            // colours the tab text green; page 2 (profile) only allows swiping left; page 3
            // (settings) blocks swiping. Page 3 leaves the text colour alone, so moving there from
            // page 2 keeps light_grey.
            switch (selectedPage) {
                case 0:
                    tabStrip.setTextColor(getResources().getColor(R.color.light_grey));

                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.all);
                    showSpotlightInfoOnce();
                    break;
                case 1:
                    tabStrip.setTextColor(getResources().getColor(R.color.green));
                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.all);
                    break;
                case 2:
                    tabStrip.setTextColor(getResources().getColor(R.color.light_grey));
                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.left);
                    break;
                case 3:
                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.none);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 0 is the idle scroll state. The profile's startup guide is shown only after a
            // swipe has fully settled on page 2, not while it is still moving. The page is cast to
            // ProfileFragment, which matches slot 2 of fragments.
            if (state == 0 && selectedPage == 2) { //Idle state
                ((ProfileFragment) pagerAdapter.getItem(selectedPage)).showStartupGuide();
            }
        }

    };

    // Tapping a tab title acts on the visible page. On home's feed, a first tap collapses an
    // expanded feed and a later tap scrolls to the top. The rewards tab and spotlight scroll to
    // the top, and other pages ignore the tap.
    private ClickableTabStrip.OnTitleClickListener tabTitleClickListener = new ClickableTabStrip.OnTitleClickListener() {
        @Override
        public void onTitleClick() {
            Fragment fragment = fragments.get(pager.getCurrentItem());
            if (fragment instanceof HomeFragment) {
                HomeFragment homeFragment = (HomeFragment)fragment;
                if (((HomeFragment) fragment).getCurrentPage() instanceof FeedFragment && ((FeedFragment) homeFragment.getCurrentPage()).isExpanded()) {
                    ((FeedFragment) homeFragment.getCurrentPage()).collapse();
                } else if (homeFragment.getCurrentPage() instanceof FeedFragment) {
                    ((FeedFragment) homeFragment.getCurrentPage()).scrollToTop();
                } else if (homeFragment.getCurrentPage() instanceof RewardFragment) {
                    ((RewardFragment) homeFragment.getCurrentPage()).scrollToTop();
                }
            } else if (fragment instanceof SpotlightFragment) {
                ((SpotlightFragment) fragment).scrollToTop();
            }
        }
    };

    // Registered in onCreate and unregistered in onDestroy. On connect, it marks ConnectionState
    // connected, dismisses the network snackbar, refreshes the Facebook token when authorized and
    // checks for an app update. On loss, it marks ConnectionState disconnected and shows the
    // indefinite snackbar through showNetworkError.
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("DEBUG_LOG", intent.getAction());
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);

            // The device counts as online only when an active network exists and reports itself
            // connected. A null active network, as when no network is available, takes the
            // disconnected branch.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (isConnected) {
                ConnectionState.setConnected(true);
                dismissNetworkError();
                if (FacebookAuthKt.isAuthorized()) {
                    AppUpdateManager.INSTANCE.refreshFacebookToken(AppActivity.this);
                }
                AppUpdateManager.INSTANCE.checkForAppUpdate(AppActivity.this);
            } else {
                ConnectionState.setConnected(false);
                showNetworkError();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so that the layouts inflated below can use vector drawable
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        analytics = FirebaseAnalytics.getInstance(this);
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // Needed to use the status-bar above
        setContentView(R.layout.activity_app);
        // The API client is built before refreshFirebaseToken at the end of onCreate, which uses
        // it.
        mVeltelorApi = new ApiClient(this).getApi(VeltelorApi.class);
        fragments = new ArrayList<>();
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        pager = (ConfigurablePager)findViewById(R.id.app_pager);
        tabStrip = (ClickableTabStrip)findViewById(R.id.app_pager_tab_strip);
        mainFrame = (FrameLayout)findViewById(R.id.main_frame_normal);
        errorDisplayer = new SnackbarMessenger(this, pager);
        networkSnackbar = new StyledSnackbarPresenter(getBaseContext(), pager);
        DataProcessor dataProcessor = new DataProcessor(this);
        this.dataProcessor = dataProcessor;
        // The DAO comes from the same database helper that dataProcessor writes to, so a brand
        // saved by fetchBrand can be read back straight away.
        mBrandDao = dataProcessor.getDatabaseHelper().getBrandDao();

        // The decor view was laid out under the status bar just above, so the pager is padded down
        // by the status bar height to keep its content clear of it.
        setPagerTopPadding(true);
        styleTabStrip();

        // Paired with unregisterReceiver in onDestroy, so the receiver stays active while the
        // activity is stopped as well.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Must be assigned before fetchCurrentUser and showStartupGuideIfNeeded below, and before
        // any page change calls showSpotlightInfoOnce.
        preferences = this.getSharedPreferences("VeltelorKeyValStore", MODE_PRIVATE);

        pager.addOnPageChangeListener(pageChangeListener);
        tabStrip.setOnTitleClickListener(tabTitleClickListener);

        // Restore path: each page is looked up in the saved bundle under its class name, the same
        // keys onSaveInstanceState writes. A page that was not added when state was saved has no
        // key, and getFragment returns null for that slot.
        if (savedInstanceState != null) {
            Log.d("DEBUG_LOG", "Activity getting recreated");
            SpotlightFragment spotlightFragment =
                    (SpotlightFragment)getSupportFragmentManager().getFragment(savedInstanceState,
                    SpotlightFragment.class.getName());
            HomeFragment homeFragment =
                    (HomeFragment)getSupportFragmentManager().getFragment(savedInstanceState,
                    HomeFragment.class.getName());
            ProfileFragment profileFragment =
                    (ProfileFragment)getSupportFragmentManager().getFragment(savedInstanceState, ProfileFragment.class.getName());
            SettingsWrapperFragment settingsWrapperFragment =
                    (SettingsWrapperFragment)getSupportFragmentManager().getFragment(savedInstanceState,
                            SettingsWrapperFragment.class.getName());

            // Explicit indices keep the fixed order that the rest of the class relies on.
            fragments.add(0, spotlightFragment);
            fragments.add(1, homeFragment);
            fragments.add(2, profileFragment);
            fragments.add(3, settingsWrapperFragment);
        } else {
            Log.d("DEBUG_LOG", "Activity getting freshly created");
            // Fresh start: new instances are added in the same order, 0 spotlight through 3
            // settings wrapper.
            fragments.add(Fragment.instantiate(this, SpotlightFragment.class.getName()));
            fragments.add(Fragment.instantiate(this, HomeFragment.class.getName()));
            fragments.add(Fragment.instantiate(this, ProfileFragment.class.getName()));
            fragments.add(Fragment.instantiate(this, SettingsWrapperFragment.class.getName()));
        }

        // Starts unrestricted. The later move to the home page passes through onPageSelected,
        // which applies page 1's rule.
        pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.all);
        pagerAdapter.onCreate();
        // Home is the first page shown; push extras are handled once it is selected. Posted, so it
        // runs after the first layout has attached the pages (opening a brand reads the current page).
        pager.post(this::selectHomePage);

        // Loads the user first, then sends the Firebase token once, and finally may launch the
        // startup guide or the categories screen on top of this activity.
        fetchCurrentUser();
        refreshFirebaseToken();
        showStartupGuideIfNeeded();
    }

    // "startupGuideViewed" is false only before the guide has ever been launched, despite the
    // local name isFirstLoad. The first launch opens the guide and sets the flag at once, so the
    // guide never appears twice even if the user leaves it. On later launches the categories
    // screen opens until "categoriesSelected" is true; this class never writes that flag.
    private void showStartupGuideIfNeeded() {
        boolean isFirstLoad = preferences.getBoolean("startupGuideViewed", false);
        boolean userSelectedCategories = preferences.getBoolean("categoriesSelected", false);

        if (!isFirstLoad) {
            startActivity(new Intent(this, StartupGuideActivity.class));
            preferences.edit().putBoolean("startupGuideViewed", true).apply();
        } else if (!userSelectedCategories) {
            startActivity(new Intent(this, CategoriesActivity.class));
        }
    }

    // Sends the stored Firebase registration token to the backend at most once. The
    // "FirebaseTokenRefreshed" flag is written only on success, so a failed attempt is retried on
    // the next onCreate. The token comes from AppSharedPreferences, not from this activity's
    // preferences.
    private void refreshFirebaseToken() {
        AppSharedPreferences appSharedPreferences = AppSharedPreferences.getInstance();
        String firebaseRegistrationToken = appSharedPreferences.getString("FirebaseToken");
        final boolean updated  = appSharedPreferences.getBoolean("FirebaseTokenRefreshed");
        if(updated){
            return; // User has set the token before
        }

        // Send the token to the backend
        Call<AuthModel> call = mVeltelorApi.updateFirebaseToken(new FirebaseToken(firebaseRegistrationToken));
        call.enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                // Two kinds of failure are routed to onFailure: an HTTP error status, and a
                // successful response whose body reports isSuccess false. In both cases the
                // failure is only logged and the flag stays unset.
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable(response.message()));
                } else if (!response.body().isSuccess()) {
                    onFailure(call, new Throwable(response.body().getMessage()));
                } else {
                    Log.i("VELTELOR_LOG", "Successfully updated Firebase token on backend");
                    // Written only here, so a crash or failure before this point leaves the token
                    // to be sent again later.
                    appSharedPreferences.put("FirebaseTokenRefreshed", true);
                }
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                Log.e("ERROR_LOG", "Error sending Firebase token: " + t.toString());
            }
        });
    }

    // The padding is given in raw pixels (40px), while the text size is in sp. The Bellico
    // typeface is applied only to TextView children that exist when this runs. Titles added later
    // keep the default font.
    public void styleTabStrip() {
        tabStrip.setDrawFullUnderline(false);

        tabStrip.setTabIndicatorColor(getResources().getColor(R.color.completeWhite));
        tabStrip.setPadding(40, 0, 40, 0);
        tabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

        // Change title-font
        Typeface bellicoFont = Typeface.createFromAsset(getAssets(), "fonts/Bellico/Bellico.ttf");
        // Loop through tab titles and change typeface
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabTitle = tabStrip.getChildAt(i);
            if (tabTitle instanceof TextView) {
                ((TextView) tabTitle).setTypeface(bellicoFont);
            }
        }
    }

    // Pads the pager's top by the status bar height when the status bar overlays the content, and
    // by 0 otherwise.
    public void setPagerTopPadding(boolean translucentStatus) {
        int statusBarHeight = translucentStatus ? getStatusBarHeight() : 0;
        pager.setPadding(0, statusBarHeight, 0, 0);
    }

    // Looks up the platform's "status_bar_height" dimension. getIdentifier returns 0 when it is
    // missing, so the result then stays 0. The value is in whole pixels.
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    // Called from selectHomePage, after the home page is selected. An "identifier" extra equal to
    // "brand" (in any case) opens that brand. Any other non-null identifier shows the application
    // error, and a missing one does nothing. Separately, the "open_notifications" action opens the
    // notifications screen, so one intent can trigger both.
    public void handleIntentExtras() {
        final Intent intent = getIntent();
        String action = intent.getAction();

        if (getIntent().getExtras() != null && getIntent().getExtras().getString("identifier", null) != null) {
            String buildInfo = getIntent().getExtras().getString("identifier", null);
            if ("brand".equalsIgnoreCase(buildInfo)) {
                openBrandFromIntent(intent);
            } else {
                // Display error
                displayError(R.string.error_message_application);
            }
        }

        if (action != null && action.equals("open_notifications")) {
            onMessagesClicked();
        }
    }

    // brandId is read as an int extra, and -1 means it is absent, in which case nothing happens.
    // fetchBrand runs first so the row exists locally. Only then is it read through the DAO and
    // opened. A fetch error is only logged.
    private void openBrandFromIntent(Intent intent) {
        final int brandId = intent.getIntExtra("brandId", -1);
        if (brandId != -1) {
            //Make sure brand is saved to database.
            dataProcessor.fetchBrand(false, brandId, new DataProcessor.LoadingCompleteCallback() {
                @Override
                public void onSuccess() {
                    try {
                        // If the DAO finds no row, brand is null. onBrandSelected then throws on
                        // brand.getId() inside its own try, catches it and shows the application
                        // error.
                        Brand b = mBrandDao.queryForId((long)brandId);
                        onBrandSelected(b);
                    } catch (Throwable t) {
                        Log.e("ERROR_LOG", t.getMessage());
                    }
                }

                @Override
                public void onError(String message) {
                    Log.e("ERROR_LOG", "Unable to fetch brand from push notification: " + message);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that every view this activity inflates passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Lifecycle methods
    @Override
    public void onResume() {
        // Checks connectivity directly on every resume, applying the same rules as the receiver.
        // The snackbar and ConnectionState therefore match the network at the moment the screen
        // returns, and an app update check runs when online.
        super.onResume();
        pagerAdapter.onResume();
        boolean isNetworkConnected = isNetworkConnected();
        if (isNetworkConnected) {
            AppUpdateManager.INSTANCE.checkForAppUpdate(this);
            dismissNetworkError();
            ConnectionState.setConnected(true);
        } else {
            showNetworkError();
            ConnectionState.setConnected(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Unregisters the receiver registered in onCreate. Unregistering a receiver that was never
    // registered would throw, so the two calls must stay paired.
    @Override
    public void onDestroy() {
        super.onDestroy();
        pagerAdapter.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    // Stores each page under its class name, the keys onCreate reads back, but only pages
    // currently added to the fragment manager. Assumes fragments still holds all four slots.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Fragment spotlightFragment = fragments.get(0);
        Fragment homeFragment = fragments.get(1);
        Fragment profileFragment = fragments.get(2);
        Fragment settingsWrapperFragment = fragments.get(3);

        if (spotlightFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, SpotlightFragment.class.getName(), spotlightFragment);
        }
        if (homeFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, HomeFragment.class.getName(), homeFragment);
        }
        if (profileFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, ProfileFragment.class.getName(), profileFragment);
        }
        if (settingsWrapperFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, SettingsWrapperFragment.class.getName(), settingsWrapperFragment);
        }
    }
    // End Lifecycle methods

    // UI methods
    @Override
    public void onBackPressed() {
        // Back navigation is handed entirely to the pager adapter. The default activity behaviour
        // runs only through back(), which calls the superclass method directly and so does not
        // re-enter this override.
        pagerAdapter.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a request; the runtime may ignore it.
        System.gc();

        // The location settings resolution dialog: OK starts location updates, cancel broadcasts
        // that startup failed, and any other result code is ignored.
        if (requestCode == LocationService.resolutionRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                LocationService.startLocationUpdates();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LocationService.broadcastUpstartFailed();
            }
        } else if (requestCode == 0) {
            try {
                if (resultCode == 200) {
                    // What gets refreshed depends on the screen that is on top. A brand screen
                    // gets the pending invite flag, the posting tracker and a reload. Home showing
                    // the rewards tab gets a reload and the tracker. A null data intent makes the
                    // extras calls throw, which the catch below turns into a content error.
                    Fragment topFragment = getTopFragment();

                    if (topFragment instanceof BrandFragment) {
                        SocialPostTracker tracker =
                                (SocialPostTracker)data.getSerializableExtra("PostingIndication");
                        boolean firstPhoto = data.getBooleanExtra("FirstPhotoFlag", false);
                        ((BrandFragment) topFragment).setPendingInvite(firstPhoto);
                        ((BrandFragment) topFragment).bindSharing(tracker);
                        ((BrandFragment) topFragment).refreshBrand();
                    } else if (topFragment instanceof HomeFragment && (((HomeFragment) topFragment).getCurrentPage()) instanceof RewardFragment) {
                        ((RewardFragment) ((HomeFragment) topFragment).getCurrentPage()).refreshRewards();
                        SocialPostTracker tracker =
                                (SocialPostTracker)data.getSerializableExtra("PostingIndication");
                        ((RewardFragment) ((HomeFragment) topFragment).getCurrentPage()).bindPostingIndication(tracker);
                    }
                } else if (resultCode == 500) {
                    displayError(R.string.error_message_network);
                }
            } catch (Throwable t) {
                // Display error here..
                Log.e("ERROR_LOG", t.toString());
                displayError(R.string.error_message_content);
            }
        }
    }

    @Override
    public void attachPagerAdapter() {
        // The offscreen limit equals the page count (4), so all pages stay alive while swiping
        // instead of being torn down. fragments must already be filled when this runs.
        pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(pagerAdapter);
    }

    // Smooth-scrolls to page 1, which fires onPageSelected, and then acts on the launch intent. It
    // is posted from onCreate so the pages are laid out by then.
    public void selectHomePage() {
        pager.setCurrentItem(1, true);
        handleIntentExtras();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("DEBUG_LOG", "AppActivity onStart");
    }

    @Override
    public void displayError(int error) {
        errorDisplayer.displayError(error);
    }

    @Override
    public void showNetworkError() {
        // Indefinite length, so the message stays until dismissNetworkError runs on reconnect or
        // resume.
        networkSnackbar.showResourceMessage(R.string.error_message_network_short, true, BaseTransientBottomBar.LENGTH_INDEFINITE);
    }

    public void dismissNetworkError() {
        networkSnackbar.dismiss();
    }

    @Override
    public Context getContext() {
        // Returns the base context, not the activity. Callers that need the activity use
        // getActivity.
        return getBaseContext();
    }
    // End UI Methods

    // Listeners
    @Override
    public void onNotificationAction(Notification notification, int position) {
        logViewEvent("Notification");
        switch (notification.type) {
            case "REWARD_WON":
            case "BRAND_ACCEPTED_JOIN_REQUEST":
            case "BRAND_RANKED_UP":
            case "NEW_REWARD_ADDED":
                Bundle args = new Bundle();
                args.putLong("brandId", notification.payload.brandId);
                if (!(getCurrentFragment() instanceof BrandFragment)) {
                    showFragment(Fragment.instantiate(getActivity(), BrandFragment.class.getName(), args),
                            R.id.main_frame_fullscreen,
                            R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                }
                break;
            case "PHOTO_REMOVED":
            case "PHOTO_SPOTLIGHTED":
                args = new Bundle();
                args.putString("brandName", notification.payload.brandName);
                args.putString("brandLogoUrl", notification.payload.brandLogoUrl);
                args.putString("imageUrl", notification.payload.imageUrl);
                args.putLong("userId", userId);
                // putLong unboxes the payload sizes. If width is null, the exception is logged and
                // height is skipped too, but the popup still opens with the remaining arguments.
                try {
                    args.putLong("imageWidth", notification.payload.imageWidth);
                    args.putLong("imageHeight", notification.payload.imageHeight);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("ERROR_LOG", "Error when getting width and height");
                }
                // Removed or spotlighted photos carry rank -1. The reviewed and not-approved cases
                // below pass the payload's own rank.
                args.putInt("imageRank", -1);
                // The position argument is passed as the container id to showFragment.
                showFragment(Fragment.instantiate(getActivity(), PhotoPopupFragment.class.getName(), args), position,
                        R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                break;
            case "PHOTO_NOT_APPROVED":
            case "PHOTO_REVIEWED":
                args = new Bundle();
                args.putString("brandName", notification.payload.brandName);
                args.putString("brandLogoUrl", notification.payload.brandLogoUrl);
                args.putString("imageUrl", notification.payload.imageUrl);
                args.putLong("userId", userId);
                try {
                    args.putLong("imageWidth", notification.payload.imageWidth);
                    args.putLong("imageHeight", notification.payload.imageHeight);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("ERROR_LOG", "Error when getting width and height");
                }
                args.putInt("imageRank", notification.payload.imageRank);
                showFragment(Fragment.instantiate(getActivity(), PhotoPopupFragment.class.getName(), args), position,
                        R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
                break;
        }
    }

    @Override
    public void openShare(Long brandId, Long rewardId, String guidelines) {
        Intent i = new Intent(this, PhotoActivity.class);
        i.putExtra("brandId", brandId);
        i.putExtra("PhotoGuidelines", guidelines == null ? "" : guidelines);
        if (rewardId != null) {
            i.putExtra("rewardId", rewardId);
            if (dataProcessor.getReward(rewardId).preSelectedImage == 2) {
                i.putExtra("UsePreSelectedImages", 2);
            }
        }
        startActivityForResult(i, 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(LimitedRewardFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void claimReward(long id, long brandId, boolean isPublic, int container) {
        // Start the reward
        Bundle rewardArgs = new Bundle();
        rewardArgs.putLong("userId", getUserId2());
        rewardArgs.putLong("rewardID", id);
        rewardArgs.putBoolean("isPublic", isPublic);

        if (findFragmentByTag(SingleRewardFragment.class.getName()) == null) {
            Fragment singleRewardFragment = Fragment.instantiate(this, SingleRewardFragment.class.getName(), rewardArgs);
            showFragment(singleRewardFragment, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("SingleReward");
        }
    }

    @Override
    public void openRewardFragment(long id, boolean isPublic, int container) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();

        // Start the reward
        final Bundle rewardArgs = new Bundle();
        rewardArgs.putLong("userId", getUserId2());
        rewardArgs.putLong("rewardID", id);
        rewardArgs.putBoolean("isPublic", isPublic);
        Fragment rewardFragment = Fragment.instantiate(this, SingleRewardFragment.class.getName(), rewardArgs);
        showFragment(rewardFragment, container,
                R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        logViewEvent("SingleReward");
    }

    @Override
    public void claimRewardById(Long id, boolean isPublic, int enterAnimationId) {
        // Start the reward
        Bundle rewardArgs = new Bundle();
        rewardArgs.putLong("rewardId", id);
        rewardArgs.putBoolean("isPublic", isPublic);

        if (findFragmentByTag(NoCodeSingleRewardFragment.class.getName()) == null) {
            Fragment singleRewardFragment = Fragment.instantiate(this, NoCodeSingleRewardFragment.class.getName(), rewardArgs);
            showFragment(singleRewardFragment, enterAnimationId,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("NoCodeReward");
        }
    }

    @Override
    public void useReward(long id, long brandId, boolean isPublic, int container) {
        // Start the reward
        Bundle rewardArgs = new Bundle();
        rewardArgs.putLong("rewardID", id);
        rewardArgs.putLong("brandID", brandId);
        rewardArgs.putBoolean("isPublic", isPublic);

        if (findFragmentByTag(LimitedRewardFragment.class.getName()) == null) {
            Fragment singleRewardFragment = Fragment.instantiate(this, LimitedRewardFragment.class.getName(), rewardArgs);
            showFragment(singleRewardFragment, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("LimitedReward");
        }
    }

    @Override
    public void useRewardById(long id, boolean isPublic, int container) {
        // Start the reward
        Bundle rewardArgs = new Bundle();
        rewardArgs.putLong("rewardID", id);
        rewardArgs.putBoolean("isPublic", isPublic);

        if (findFragmentByTag(SurveyRewardFragment.class.getName()) == null) {
            Fragment surveyFragment = Fragment.instantiate(this, SurveyRewardFragment.class.getName(), rewardArgs);
            showFragment(surveyFragment, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("SurveyReward");
        }
    }

    @Override
    public void openReward(long id, long brandId, boolean isPublic, int container) {
        // Start the reward fragment
        Bundle args = new Bundle();
        args.putLong("rewardID", id);
        args.putLong("brandID", brandId);
        args.putBoolean("isPublic", isPublic);

        if (findFragmentByTag(InstantRewardFragment.class.getName()) == null) {
            Fragment instantRewardFragment = Fragment.instantiate(this, InstantRewardFragment.class.getName(), args);
            showFragment(instantRewardFragment, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("LockedReward");
        }
    }

    @Override
    public List<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public void openPostDetail(Long brandId, String imageUrl, String brandName,
                               String brandLogoUrl, int animationId) {
        if (brandId == preferences.getLong("USER_ID", -1)) {
            Log.i("VELTELOR_LOG", "Pressed on your own profile");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops every overlay one by one so the pager page itself is visible again.
            while (fragmentManager.getBackStackEntryCount() != 0) {
                fragmentManager.popBackStackImmediate();
            }
            // If the pager was not already on page 2, the page change below makes onPageSelected
            // narrow this to left-only swiping.
            pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.all);
            pager.setCurrentItem(2, true);
            setTabStripVisible(true);
        } else {
            logViewEvent("OtherUserProfile");
            Bundle args = new Bundle();
            args.putLong("ID", brandId);
            args.putString("profileURL", imageUrl);
            args.putString("firstName", brandName);
            args.putString("lastName", brandLogoUrl);

            Fragment profileFragment = Fragment.instantiate(getActivity(), OtherProfileFragment.class.getName(), args);
            showFragment(profileFragment, animationId,
                    R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public void back() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Stays "" on an empty stack. Entries added without a name, such as the spotlight info
            // screen, give null, hence the null checks below.
            String nextBackTag = "";
            if (fragmentManager.getBackStackEntryCount() > 0) {
                nextBackTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            }

            boolean handled = fragmentManager.popBackStackImmediate();
            if (isBackStackEmpty()) {
                pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.all);
                setTabStripVisible(true);
                // Same per-page swipe rules as onPageSelected, reapplied because showFragment had
                // set swiping to none.
                if (pager.getCurrentItem() == 2) {
                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.left); // Only allow the profile to swipe left
                }
                // Undoes what onPreferenceStartScreen turned on for the settings wrapper once no
                // nested screen remains.
                if (pager.getCurrentItem() == 3) {
                    SettingsWrapperFragment fragment3 = (SettingsWrapperFragment)fragments.get(3);
                    fragment3.setActionBarVisible(false);
                    fragment3.setBackButtonEnabled(false);
                    pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.none);
                }
            }

            Fragment topFrag = getTopFragment();
            if (topFrag instanceof BrandFragment) {
                // Example: the stack holds a brand screen and then the join screen. Back pops the
                // join screen, nextBackTag is the join screen's class name, so the brand entry is
                // popped as well and the home feed is told it returned from a child.
                if (nextBackTag != null && nextBackTag.equals(JoinBrandFragment.class.getName())) {
                    fragmentManager.popBackStackImmediate(BrandFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment homeFragment = getTopFragment();

                    if (homeFragment instanceof HomeFragment && ((HomeFragment) homeFragment).getCurrentPage() instanceof FeedFragment) {
                        ((FeedFragment) ((HomeFragment) homeFragment).getCurrentPage()).onBackFromChild();
                    }
                }
            } else if (topFrag instanceof HomeFragment && ((HomeFragment) topFrag).getCurrentPage() instanceof FeedFragment) {
                ((FeedFragment) ((HomeFragment) topFrag).getCurrentPage()).onBackFromChild();
            } else if (topFrag instanceof ProfileFragment) {
                // Called directly so the profile can refresh after the overlay above it closes.
                topFrag.onResume();
            } else if ((topFrag instanceof LimitedRewardFragment
                    || topFrag instanceof InstantRewardFragment
                    || topFrag instanceof OtherProfileFragment) && nextBackTag != null && nextBackTag.equals(JoinBrandFragment.class.getName())) {
                fragmentManager.popBackStackImmediate(BrandFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // handled is false only when the stack was already empty before this call. Then the
            // feed's overlay is closed if it has one; otherwise the superclass default runs,
            // which, with nothing left to pop, leaves the activity.
            if (!handled && fragmentManager.getBackStackEntryCount() == 0) {
                // Check if overlay is available
                if (topFrag instanceof HomeFragment && ((HomeFragment) topFrag).getCurrentPage() instanceof FeedFragment && ((FeedFragment) ((HomeFragment) topFrag).getCurrentPage()).canCloseOverlay()) {
                    ((FeedFragment) ((HomeFragment) topFrag).getCurrentPage()).closeOverlay();
                } else {
                    super.onBackPressed();
                }
            }
            System.gc();
        } catch (Throwable t) {
            t.printStackTrace();

            Log.e("ERROR_LOG", t.toString());
            displayError(R.string.error_message_application);
        }
    }

    // Every overlay goes through here. Swiping is locked, and the fragment's class name is used as
    // both its tag and its back-stack name. The duplicate checks with findFragmentByTag and the
    // inclusive pops by class name rely on this. commitAllowingStateLoss lets the call run after
    // state is saved, for example from async callbacks, at the cost of losing that transaction if
    // the activity is recreated.
    public void showFragment(Fragment fragment, int containerId, int anim1, int anim2, int anim3, int anim4) {
        pager.setAllowedSwipeDirection(ConfigurablePager.SwipeDirection.none);
        String newTag = fragment.getClass().getName();

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(anim1, anim2, anim3, anim4)
                .replace(containerId, fragment, newTag)
                .addToBackStack(newTag).commitAllowingStateLoss();
    }

    // Maps each top-level page to the frame that holds its child fragments, so getTopFragment and
    // getCurrentFragment can find a page's inner screen. Any other fragment type gives 0.
    public int getFragmentContainerId(Fragment fragment) {
        Log.d("DEBUG_LOG", "Value of fragment-container: " + fragment.toString());
        return fragment instanceof SpotlightFragment ? R.id.spotlight_frame :
               fragment instanceof HomeFragment ? R.id.home_frame :
               fragment instanceof ProfileFragment ? R.id.profile_fragment_container_frame :
               fragment instanceof SettingsWrapperFragment ? R.id.fragment_settings_wrapper_frame_layout :
               0;
    }

    @Override
    public void startBrandingActivity(Long brandId, Long rewardId, String guidelines) {
        Intent i = new Intent(this, PhotoActivity.class);
        i.putExtra("brandId", brandId);
        i.putExtra("PhotoGuidelines", guidelines == null ? "" : guidelines);
        if (rewardId != null) {
            i.putExtra("rewardId", rewardId);
        }
        startActivityForResult(i, 0);
        Fragment fragment = findFragmentByTag(InstantRewardFragment.class.getName());

        if (fragment != null) {
            getSupportFragmentManager().popBackStackImmediate(InstantRewardFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Logs a VIEW_ITEM event whose location is the current fragment's toString. The event is
    // skipped, with an error log, when there is no current fragment or it is not attached.
    public void logViewEvent(String viewClicked) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.isAdded()) {
            String viewTag = currentFragment.toString();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "View clicked: " + viewClicked);
            bundle.putString(FirebaseAnalytics.Param.LOCATION_ID, "Current view: " + viewTag);
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        } else {
            Log.e("ERROR_LOG", "Fragment is null or not added to activity, ignore Firebase");
        }
    }

    public boolean isBackStackEmpty() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    // With overlays open, this returns the fragment of the oldest back-stack entry (index 0),
    // unlike getCurrentFragment, which returns the newest. Example: stack [BrandFragment,
    // LimitedRewardFragment] returns the brand screen. With no overlays, it returns the visible
    // page, or that page's inner screen when its child manager has its own back stack.
    public Fragment getTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            return fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(0).getName());
        }

        Fragment topFragment = pagerAdapter.getItem(pager.getCurrentItem());
        FragmentManager childFragmentManager = pagerAdapter.getItem(pager.getCurrentItem()).getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            return topFragment;
        } else {
            return childFragmentManager.findFragmentById(getFragmentContainerId(pagerAdapter.getItem(pager.getCurrentItem())));
        }
    }

    // Same lookup as getTopFragment, except that with overlays open it returns the newest entry's
    // fragment, the one actually on screen.
    public Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            Fragment topFragment = pagerAdapter.getItem(pager.getCurrentItem());
            FragmentManager childFragmentManager = pagerAdapter.getItem(pager.getCurrentItem()).getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() == 0) {
                return topFragment;
            } else {
                return childFragmentManager.findFragmentById(getFragmentContainerId(pagerAdapter.getItem(pager.getCurrentItem())));
            }
        } else {
            return fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
        }
    }

    // Does nothing until onCreate has found the tab strip. GONE also frees the strip's layout
    // space.
    public void setTabStripVisible(boolean tabStripVisible) {
        if (tabStrip == null) {
            return;
        }
        if (tabStripVisible) {
            tabStrip.setVisibility(View.VISIBLE);
        } else {
            tabStrip.setVisibility(View.GONE);
        }
    }

    // Can still be -1 when no user id has been stored yet; it changes to the server's id once
    // fetchCurrentUser succeeds.
    public Long getUserId2() {
        return userId;
    }

    public Fragment findFragmentByTag(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(tag);
    }

    public void refreshHomeFragment() {
        // Home's current tab is the brands list only when the user picked it; the rewards tab
        // has nothing of the brands to refresh.
        Fragment page = ((HomeFragment) fragments.get(1)).getCurrentPage();
        if (page instanceof FeedFragment) ((FeedFragment) page).refresh();
    }

    @Override
    public void onProfileSubmissionClicked(int requestedPosition, Long userId) {
        logViewEvent("ProfileSubmissionItem");
        Bundle args = new Bundle();
        args.putInt("requestedPosition", requestedPosition);
        args.putLong("userID", userId);
        if (findFragmentByTag(ProfileFeedFragment.class.getName()) == null) {
            showFragment(Fragment.instantiate(this, ProfileFeedFragment.class.getName(), args), R.id.main_frame_normal,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
    }

    @Override
    public void onBrandClick(Long brandId) {
        try {
            logViewEvent("ClickBrand: " + brandId);
            // Get the fragment with brand-id and start it
            if (!(getCurrentFragment() instanceof BrandFragment)) {
                Bundle bundle = new Bundle();
                bundle.putLong("brandId", brandId);
                Fragment f = Fragment.instantiate(getActivity(), BrandFragment.class.getName(), bundle);
                showFragment(f, R.id.main_frame_fullscreen,
                        R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            }
        } catch (NullPointerException e) {
            // Error here..
            Log.e("ERROR_LOG", e.toString());
            displayError(R.string.error_message_application);
        }
    }

    @Override
    public void onBrandSelected(Brand brand) {
        try {
            if (dataProcessor.getBrand(brand.getId()) == null) {
                return; // Do not open broken brand
            }

            logViewEvent("ClickBrand" + brand.name);

            // Get the fragment with brand-id and start it
            if (!(getCurrentFragment() instanceof BrandFragment)) {

                Bundle bundle = new Bundle();
                bundle.putLong("brandId", brand.getId());
                Fragment f = Fragment.instantiate(getActivity(), BrandFragment.class.getName(), bundle);
                showFragment(f, R.id.main_frame_fullscreen,
                        R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            }
        } catch (NullPointerException e) {
            // Error here..
            Log.e("ERROR_LOG", e.toString());
            displayError(R.string.error_message_application);
        }

    }

    @Override
    public void onBrandOpen(HomeCell cell, boolean isCampaign) {
        try {
            // Cell type 0 is a brand, 1 is a bucket
            if (cell.getCellType() == 0) {
                Long brandId = cell.getBrandId();

                if (brandId != null) {
                    logViewEvent("ClickBrand: " + brandId);

                    Bundle args = new Bundle();
                    args.putLong("brandId", brandId);
                    args.putString("brandName", cell.getName());
                    args.putString("brandCoverURL", cell.getCoverUrl());
                    args.putInt("brandRank", cell.getRank());

                    if (!(getCurrentFragment() instanceof BrandFragment)) {
                        showFragment(Fragment.instantiate(getActivity(), BrandFragment.class.getName(), args),
                                R.id.main_frame_fullscreen,
                                R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left,
                                R.anim.slide_to_right);
                    }
                }
            } else if (cell.getCellType() == 1) {
                logViewEvent("ClickBucket: " + cell.getId());
                Fragment feed = pagerAdapter.getItem(pager.getCurrentItem());

                if (feed instanceof HomeFragment && isBackStackEmpty()) {
                    Fragment currPageFragment = ((HomeFragment) feed).getCurrentPage();
                    if (currPageFragment instanceof FeedFragment) {
                        ((FeedFragment) currPageFragment).addCell(cell);
                        if (!((FeedFragment) currPageFragment).isLoaded()) {
                            ((FeedFragment) currPageFragment).refresh();
                        }
                    }
                }
            }

        } catch (NullPointerException e) {
            // Error here..
            Log.e("ERROR_LOG", e.toString());
            displayError(R.string.error_message_application);
        }
    }

    @Override
    public void openBrand(Long brandId, int container) {
        try {
            logViewEvent("ClickBrandInfo: " + brandId);
            if (findFragmentByTag(BrandInfoFragment.class.getName()) == null) {
                Bundle args = new Bundle();
                args.putLong("brandId", brandId);
                Fragment f = Fragment.instantiate(this, BrandInfoFragment.class.getName(), args);
                showFragment(f, container,
                        R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            }
        } catch (NullPointerException e) {
            Log.e("ERROR_LOG", e.toString());
            displayError(R.string.error_message_application);
        }
    }

    @Override
    public void openFaq(Long brandId, int container) {
        Bundle bundle = new Bundle();
        bundle.putLong("brandID", brandId);
        if (findFragmentByTag(BrandGuidelinesFragment.class.getName()) == null) {
            Fragment f = Fragment.instantiate(this, BrandGuidelinesFragment.class.getName(), bundle);
            showFragment(f, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
    }

    @Override
    public void openRankInfo(Long brandId, int rank, int container) {
        Bundle bundle = new Bundle();
        bundle.putLong("brandId", brandId);
        bundle.putInt("rankInfoPercentage", rank);
        bundle.putBoolean("isVeltelor", false);

        if (findFragmentByTag(RankInfoFragment.class.getName()) == null) {
            Fragment f = Fragment.instantiate(this, RankInfoFragment.class.getName(), bundle);
            showFragment(f, container,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
    }

    // Shows the spotlight info screen the first time page 0 is selected. The set is copied before
    // it is changed because SharedPreferences forbids modifying the instance getStringSet returns.
    // The marker is saved right after the commit, so the screen appears only once. The back-stack
    // entry has no name, which back() allows for. A plain commit throws if state has already been
    // saved.
    public void showSpotlightInfoOnce() {
        HashSet<String> viewedSpotlightInfo = (HashSet<String>) preferences.getStringSet("STARTUP_GUIDE_PREFERENCES", new HashSet<String>());

        if (!viewedSpotlightInfo.contains("SPOTLIGHT_INFO_VIEWED")) {
            viewedSpotlightInfo = new HashSet<>(viewedSpotlightInfo);
            Bundle b = new Bundle();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_frame_normal, Fragment.instantiate(this, SpotlightInfoFragment.class.getName(), b));
            transaction.addToBackStack(null);
            transaction.commit();
            viewedSpotlightInfo.add("SPOTLIGHT_INFO_VIEWED");
            preferences.edit().putStringSet("STARTUP_GUIDE_PREFERENCES", viewedSpotlightInfo).apply();
        }
    }

    @Override
    public void onProgressClicked(Long brandId, int rank) {
        Bundle bundle = new Bundle();
        bundle.putLong("userId", brandId);
        bundle.putInt("rankInfoPercentage", rank);
        // isVeltelor is true here and false in openRankInfo, and the rank screen receives that
        // flag.
        bundle.putBoolean("isVeltelor", true);
        showFragment(Fragment.instantiate(getActivity(), RankInfoFragment.class.getName(), bundle), R.id.main_frame_normal,
                R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public void openJoinBrand(Long brandId, int userStatus, int container) {
        Bundle args = new Bundle();
        args.putLong("brandId", brandId);
        args.putInt("userStatus", userStatus);

        Fragment f = Fragment.instantiate(this, JoinBrandFragment.class.getName(), args);
        showFragment(f, container, 0, 0, 0, 0);
    }

    @Override
    public void startFragment(String originFragment, Long brandId, String guidelines, int container, int inAnim, int outAnim, int backInAnim, int backOutAnim) {
        Bundle bundle = new Bundle();
        bundle.putLong("brandId", brandId);
        bundle.putString("PhotoGuidelines", guidelines != null ? guidelines : "");
        bundle.putString("viewInitiatedFrom", originFragment);
        showFragment(Fragment.instantiate(this, BrandWelcomeFragment.class.getName(), bundle), container, inAnim, outAnim, backInAnim, backOutAnim);
    }

    @Override
    public void onPhotoClicked(int requestedPosition, Long brandId) {
        logViewEvent("ClickBrandSubmissionItem");
        Bundle args = new Bundle();
        args.putInt("requestedPosition", requestedPosition);
        args.putLong("brandID", brandId);

        Fragment homeFragment = Fragment.instantiate(this, BrandImageFeedFragment.class.getName(), args);
        showFragment(homeFragment, R.id.main_frame_fullscreen, R.anim.slide_from_right, R.anim.slide_to_left,
                R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void openLink(String url) {
        logViewEvent("ClickWebsite");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.ensureHttpPrefix(url)));
        startActivity(i);
    }

    @Override
    public void openProfileEditor() {
        if (findFragmentByTag(ChangeInfoFragment.class.getName()) == null) {
            Fragment f = Fragment.instantiate(this, ChangeInfoFragment.class.getName());
            showFragment(f, R.id.main_frame_normal,
                    R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public void onSaveClicked() {
        startActivity(new Intent(this, CategoriesActivity.class));
    }

    @Override
    public void onSubmissionSelected(int requestedPosition, long userId) {
        logViewEvent("OtherProfileSubmissionItemClick");
        Bundle args = new Bundle();
        args.putInt("requestedPosition", requestedPosition);
        args.putLong("UserID", userId);
        showFragment(Fragment.instantiate(this, ProfileFeedFragment2.class.getName(), args), R.id.main_frame_fullscreen,
                R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);

    }

    // Fetches from the server only when no USER_ID is stored (-1); otherwise the stored id is
    // passed along. On success, USER_ID is saved, userId is replaced only for a server fetch, and
    // Instagram info is updated. A failure reschedules the whole method one second later, with no
    // limit on attempts, and it re-reads preferences each time.
    private void fetchCurrentUser() {
        userId = preferences.getLong("USER_ID", -1);
        final boolean fetchFromServer = userId == -1;
        Log.i("VELTELOR_LOG", "Will fetch user from server if it's not stored locally.");

        dataProcessor.getCurrentUser(fetchFromServer, userId, new DataProcessor.FetchingCompleteCallback() {
            @Override
            public void onSuccess(Object user) {
                saveUser((User) user);
            }

            public void saveUser(User user) {
                Log.i("VELTELOR_LOG", "Successfully updated user in database");
                if (fetchFromServer) {
                    userId = user.userId;
                }
                preferences.edit().putLong("USER_ID", user.userId).apply();
                updateInstagramInfo();
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Unable to fetch current user: " + message);
                // Retry after one second
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchCurrentUser();
                    }
                }, 1000);
            }
        });

        // Delivery info is fetched only for a server fetch. It receives whatever userId holds at
        // this point, which stays -1 unless the user callback above has already run.
        if (fetchFromServer) {
            dataProcessor.fetchDeliveryInfo(userId, new DataProcessor.LoadingCompleteCallback() {
                @Override
                public void onSuccess() {
                    Log.i("VELTELOR_LOG", "Successfully fetched user deliveryinfo");
                }

                @Override
                public void onError(String message) {
                    Log.e("ERROR_LOG", "Unable to fetch delivery info: " + message);
                }
            });
        }
    }

    // Applies the same online rule as connectivityReceiver, for use in onResume.
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onRatePhotosClicked() {
        if (findFragmentByTag(PhotoRateFragment.class.getName()) == null) {
            Fragment photoRateFragment = Fragment.instantiate(getActivity(), PhotoRateFragment.class.getName());
            showFragment(photoRateFragment, R.id.main_frame_normal,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
    }

    // true makes the status bar fully transparent and drawn by the window. setSystemUiVisibility
    // replaces all flags, so LAYOUT_STABLE from onCreate is dropped. false only sets a 40% black
    // colour; flags set by an earlier true call remain.
    public void setStatusBarTransparent(boolean transparent) {
        if (transparent) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_black_40_percent));
        }
    }

    @Override
    public void onMessagesClicked() {
        if (findFragmentByTag(NotificationsFragment.class.getName()) == null) {
            Fragment notificationsFragment = Fragment.instantiate(this, NotificationsFragment.class.getName());
            showFragment(notificationsFragment, R.id.main_frame_normal,
                    R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        // Create a fragment here and swap it with inner fragment.
        MainPreferenceFragment fragment = new MainPreferenceFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(args);

        if (findFragmentByTag(preferenceScreen.getKey()) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);

            transaction.add(R.id.fragment_settings_wrapper_frame_layout, fragment, preferenceScreen.getKey());
            transaction.addToBackStack(preferenceScreen.getKey());
            transaction.commit();
        }

        setTabStripVisible(false);

        try {
            ((SettingsWrapperFragment)fragments.get(3)).setActionBarVisible(true);
            ((SettingsWrapperFragment)fragments.get(3)).setBackButtonEnabled(true);
        } catch (NullPointerException e) {
            Log.e("ERROR_LOG", "Error getting SettingsWrapperFragment: " + e.toString());
            // Error here..
            displayError(R.string.error_message_application);
        }

        return true;
    }

    // Runs only when Instagram is authorized. USER_ID is read again when the result arrives, and
    // the username is stored only once an id has been saved.
    private void updateInstagramInfo() {
        if(InstagramUtil.isAuthorized()){
            InstagramDataProcessor instagramDataProcessor = new InstagramDataProcessor(this);
            instagramDataProcessor.getInstagramUserInfo(InstagramUtil.getAccessToken(), new InstagramDataProcessor.UserInfoRequestCompleteCallback() {
                @Override
                public void onSuccess(InstagramUser user) {
                    Log.i("VELTELOR_LOG", "Successfully fetched Instagram user info");
                    long savedUserId = preferences.getLong("USER_ID", -1);
                    if (savedUserId != -1) {
                        dataProcessor.updateLocalInstagramInfo(savedUserId, user.getUsername());
                    }
                }

                @Override
                public void onError(String message) {
                    Log.e("ERROR_LOG", "Unable to get instagram info: " + message);
                }
            });
        } else {
            Log.i("VELTELOR_LOG", "Tried to update Instagram user info without being authorized.");
        }
    }

    @Override
    public void onProductSelected(long item) {
        if (findFragmentByTag(StoreItemFragment.class.getName()) == null) {
            Bundle args = new Bundle();
            args.putLong("storeItemId", item);

            Fragment itemFragment = Fragment.instantiate(this, StoreItemFragment.class.getName(), args);
            showFragment(itemFragment, R.id.fragment_brand_store_item_container, R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            logViewEvent("StoreItemView");
        }
    }

    @Override
    public void navigateBack() {
        try {
            BrandFragment brandFragment = (BrandFragment)findFragmentByTag(BrandFragment.class.getName());
            if (brandFragment != null) {
                brandFragment.refreshStore();
            }
            FragmentManager fragmentManager = brandFragment.getFragmentManager();
            fragmentManager.popBackStackImmediate(BrandFragment.class.getName(), 0);
        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrivateDone() {
        BrandFragment brandFragment = (BrandFragment)findFragmentByTag(BrandFragment.class.getName());
        if (brandFragment != null) {
            brandFragment.refreshBrand();
        }
    }

    @Override
    public void onPublicDone() {
        ((RewardFragment)(((HomeFragment) (fragments.get(1))).getCurrentPage())).refreshRewards();
    }

    @Override
    public void navigateToItem(long orderID, boolean clearBackStack, int container, int inAnim, int outAnim, int backInAnim, int backOutAnim) {
        if (clearBackStack) {
            try {
                BrandFragment brandFragment = (BrandFragment)findFragmentByTag(BrandFragment.class.getName());
                if (brandFragment != null) {
                    brandFragment.refreshStore();
                    brandFragment.animatePoints();
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStackImmediate(BrandFragment.class.getName(), 0);
            } catch (ClassCastException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putLong("orderId", orderID);

        if (findFragmentByTag(ReceiptFragment.class.getName()) == null) {
            Fragment itemFragment = Fragment.instantiate(this, ReceiptFragment.class.getName(), bundle);
            showFragment(itemFragment, container, inAnim, outAnim, backInAnim, backOutAnim);
            logViewEvent("Receipt");
        }
    }

    @Override
    public void onPurchaseRequested(Long storeItemId, Long brandId) {
        Bundle args = new Bundle();
        args.putLong("storeItemId", storeItemId);
        args.putLong("brandId", brandId);
        args.putLong("userId", getUserId2());

        if (findFragmentByTag(CheckoutFragment.class.getName()) == null) {
            Fragment checkoutFragment = Fragment.instantiate(this, CheckoutFragment.class.getName(), args);
            showFragment(checkoutFragment, R.id.fragment_brand_store_item_container,
                    R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            logViewEvent("Purchase");
        }
    }

    @Override
    public void openBrands() {
        if (pager.getCurrentItem() != 1) {
            pager.setCurrentItem(1);
        }

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment)currentFragment).selectPage(1);
        }
    }

    @Override
    public void onNoItemsAction() {
        pager.setCurrentItem(1);
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof HomeFragment) {
            (((HomeFragment)currentFragment)).selectPage(0);
        }
    }

    @Override
    public void showDialog2(final AlertDialog dialog, int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        }, delay);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
