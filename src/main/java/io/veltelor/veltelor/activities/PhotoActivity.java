/*
 * Hosts the photo flow as a chain of full-screen fragments in main_frame_normal_photo_activity:
 * ShareMethodFragment, or PreselectedPhotoFragment in preselected mode, then PickerFragment,
 * BrandingFragment and ShareFragment, or ReshareFragment for resharing, with StickersFragment as a
 * child of BrandingFragment. Fragments call back through the listener interfaces implemented here,
 * and each callback builds the next fragment's arguments from intent extras and the BrandInfo
 * presenter before swapping it in through replaceFragment. Each top-level fragment is tagged and
 * back-stacked under its class name, which the fragment lookups rely on. A connectivity receiver
 * keeps ConnectionState and a network snackbar in step.
 */
package io.veltelor.veltelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.veltelor.veltelor.Permissions;
import io.veltelor.veltelor.R;
import io.veltelor.veltelor.api.ConnectionState;
import io.veltelor.veltelor.contract.CategoryContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.fragments.BrandingFragment;
import io.veltelor.veltelor.fragments.PickerFragment;
import io.veltelor.veltelor.fragments.PreselectedPhotoFragment;
import io.veltelor.veltelor.fragments.ReshareFragment;
import io.veltelor.veltelor.fragments.ShareFragment;
import io.veltelor.veltelor.fragments.ShareMethodFragment;
import io.veltelor.veltelor.fragments.StickersFragment;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.poko.Sticker;
import io.veltelor.veltelor.presenter.BrandInfo;
import io.veltelor.veltelor.util.BitmapCache;
import io.veltelor.veltelor.util.SocialPostTracker;
import io.veltelor.veltelor.util.activity.SnackbarHost;
import io.veltelor.veltelor.util.activity.SnackbarPresenter;
import io.veltelor.veltelor.util.activity.StyledSnackbarPresenter;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

/**
 *
 * Normal photo activity which holds the fragments revolving around the photo picker
 */


public class PhotoActivity extends AppCompatActivity implements
        CategoryContract.CategoryView, PreselectedPhotoFragment.InteractionListener,
        ReshareFragment.OnInteractionListener, ShareFragment.ShareListener, ShareMethodFragment.OnInteractionListener, StickersFragment.FragmentListener, BrandingFragment.InteractionListener, SnackbarHost {

    static {
        // Loaded in the static initializer, so the native image library is available before any
        // instance of this activity or its fragments runs.
        System.loadLibrary("NativeImageProcessor");
    }

    private FirebaseAnalytics analytics;
    /**
     * Supplies brand and owner ids for the fragment arguments; it is set to null in onDestroy, so
     * callbacks must not use it after that.
     */
    private BrandInfo presenter;
    private BitmapCache appConfig;
    private SnackbarPresenter messageBar;
    /**
     * brandId and rewardId stay null when the intent has no extras; rewardId also stays null when
     * the extras have no rewardId.
     */
    private Long brandId = null;
    private Long rewardId = null;
    /**
     * Shown in the warning dialog; onCreate replaces it with the intent extra, which is null when
     * PhotoGuidelines is absent.
     */
    private String photoGuidelines = "";
    /**
     * Holds the last warning dialog so onPause and onDestroy can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * The value 2 selects the preselected-image flow wherever it is tested; any other value,
     * including the default 0, uses the share-method and picker flow.
     */
    private int preSelectedMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoGuidelines = getIntent().getStringExtra("PhotoGuidelines");
        analytics = FirebaseAnalytics.getInstance(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_photo);
        Intent intentData = getIntent();
        if (intentData.getExtras() != null) {
            preSelectedMode = intentData.getExtras().getInt("UsePreSelectedImages", 0);
            // Bundle.getLong returns 0 when the key is missing, so extras without brandId give 0
            // here, not null.
            brandId = intentData.getExtras().getLong("brandId");
            if (intentData.hasExtra("rewardId")) {
                rewardId = intentData.getExtras().getLong("rewardId");
            }
        }
        presenter = new BrandInfo(this, new DataProcessor(this), brandId, rewardId);
        appConfig = BitmapCache.getInstance();
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole activity, including while it is paused.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        FrameLayout layout = (FrameLayout) findViewById(R.id.main_frame_normal_photo_activity);
        messageBar = new StyledSnackbarPresenter(getBaseContext(), layout);

        if (!ConnectionState.isConnected()) {
            dismissMessage();
        }

        showInitialFragment();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /*
     * Listens to network connectivity changes and shows or dismisses the network error message.
     */

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Works out connectivity again on each CONNECTIVITY_ACTION broadcast and writes it to the
        // static ConnectionState, which onCreate also reads, then shows or hides the network
        // message to match.
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (isConnected) {
                ConnectionState.setConnected(true);
                dismissMessage();
            } else {
                ConnectionState.setConnected(false);
                showNetworkError();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on resume, so the snackbar and ConnectionState are correct even without a
        // fresh broadcast.
        if (isNetworkAvailable()) {
            dismissMessage();
            ConnectionState.setConnected(true);

        } else {
            showNetworkError();
            ConnectionState.setConnected(false);

        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity; the presenter is cleared and the receiver released afterwards.
        dismissDialog();
        super.onDestroy();
        presenter = null;
        unregisterReceiver(broadcastReceiver);

    }

    @Override
    public void onBackPressed() {

        // Back handling depends on the top entry: with one entry left the activity finishes, and
        // ShareMethodFragment on top also finishes. BrandingFragment pops its own child stack,
        // such as the stickers screen, before the activity stack, and anything else pops normally.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof ShareMethodFragment) {
            finish();
        } else if (currentFragment instanceof BrandingFragment) {
            if (getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                getCurrentFragment().getChildFragmentManager().popBackStackImmediate();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The height of the status bar, so that the picker does not cut of content under it
     *
     * @return the status bar height in pixels, or 0 if it is not available
     */

    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the platform dimen is not found, which leaves the result at
        // 0.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * Sets the status bar to fullscreen so that the picker can utilize all the space
     */

    public void setFullscreenStatusBar(boolean fullscreen) {


        // true lets the layout draw under a transparent status bar; false keeps a
        // transparent_black_40_percent status bar over the content. Both paths clear the
        // translucent-status flag first so that the colour set afterwards takes effect.
        if (fullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_black_40_percent));
        }

    }


    @Override
    public void displayError(int errorMessage) {
        // errorMessage is a string resource id, not text.
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Listens to completion events from different fragments and acts accordingly:
     * either reshares the image or continues to the branding step
     */

    public void showCapturedImage(Bitmap image, String imageUrl, boolean share) {
        // With share true, branding is skipped and the image goes straight to ReshareFragment with
        // no caption and no sharedTo id. Otherwise the image goes to branding; a null image, or
        // any other fragment on top, does nothing.
        if (share) {
            onShareSelected(image, imageUrl, null, null);
        } else {
            if (getCurrentFragment() instanceof PickerFragment) {
                if (image != null) {
                    PickerFragment sampleFragment = (PickerFragment) getCurrentFragment();
                    // Picker results pass the picker's latitude and longitude in the cropX and
                    // cropY slots, while preselected results pass a photo id instead.
                    showBrandingFragment(image, sampleFragment.getLatitude(), sampleFragment.getLongitude(), null);
                }
            } else if (getCurrentFragment() instanceof PreselectedPhotoFragment) {
                if (image != null) {
                    PreselectedPhotoFragment sampleFragment = (PreselectedPhotoFragment) getCurrentFragment();
                    showBrandingFragment(image, null, null, sampleFragment.getPhotoId());
                }
            }
        }
    }


    /**
     * Gives back the current fragment being displayed
     */

    @Nullable
    public Fragment getCurrentFragment() {

        // Works because replaceFragment uses the class name both as tag and as back-stack entry
        // name, so the newest entry's name can be looked up as a tag. It returns null when the
        // stack is empty, and fragments added without a back-stack entry are never returned.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) return null;

        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        return currentFragment;
    }

    private void showInitialFragment()
    {
        // Preselected mode skips the share-method screen and opens PreselectedPhotoFragment
        // directly.
        if (preSelectedMode == 2) {
            setUseScreenshot(false);
        } else {
            showShareMethodFragment();
        }
    }


    /**
     * Method used to replace fragments that are not children of other fragments
     */
    public void replaceFragment(Fragment fragment, int container, int enter,
                                int exit, int popEnter, int popExit) {
        // The class name doubles as tag and back-stack name, so lookups by class name find the
        // fragment again. commitAllowingStateLoss does not throw when called after the state has
        // been saved, but a transaction committed then is lost if the activity is later restored.
        String backStateName = fragment.getClass().getName();
        getSupportFragmentManager()
                .beginTransaction().setCustomAnimations(
                enter,
                exit,
                popEnter,
                popExit
        ).replace(container, fragment, backStateName).addToBackStack(backStateName).commitAllowingStateLoss();
    }

    public void showShareMethodFragment() {


        logViewEvent(
                "Activity started",
                "goToShareMethodFragment",
                "view_item");

        Fragment fragment;
        Bundle arguments = new Bundle();

        // rewardID is added only when ownerId is set. brandID is always present and falls back to
        // Permissions.defaultLong when the presenter has no brand id.
        if (presenter.ownerId != null)
            arguments.putLong("rewardID", presenter.ownerId);
        Long brandId = Permissions.defaultLong;
        if (presenter.brand != null && presenter.brand.brandId != null) {
            brandId = presenter.brand.brandId;
        }
        arguments.putLong("brandID", brandId);
        arguments.putBoolean("preSelectedImage", preSelectedMode == 2);
        fragment = Fragment.instantiate(this, ShareMethodFragment.class.getName(), arguments);
        // Enter and exit animations are 0, so this screen appears without a slide; only popping
        // back to it slides.
        replaceFragment(
                fragment,
                R.id.main_frame_normal_photo_activity,
                0,
                0,
                R.anim.slide_from_left,
                R.anim.slide_to_right
        );
    }

    @Override
    public void setUseScreenshot(boolean reshare) {
        logViewEvent(
                "Activity started",
                "goToPickerFragment",
                "view_item");

        Fragment fragment;
        Bundle arguments = new Bundle();

        // In preselected mode the reshare flag is ignored. putLong unboxes ownerId, so a null
        // ownerId throws NullPointerException and the catch leaves rewardId out of the arguments.
        if (preSelectedMode == 2) {
            try {
                arguments.putLong("rewardId", presenter.ownerId);
            } catch (Exception e) {
            }

            fragment = Fragment.instantiate(this, PreselectedPhotoFragment.class.getName(), arguments);

        } else {
            arguments.putBoolean("reshare", reshare);
            fragment = Fragment.instantiate(this, PickerFragment.class.getName(), arguments);
        }

        replaceFragment(
                fragment,
                R.id.main_frame_normal_photo_activity,
                R.anim.slide_from_right,
                R.anim.slide_to_left,
                R.anim.slide_from_left,
                R.anim.slide_to_right
        );
    }

    public void showBrandingFragment(Bitmap image, java.lang.Float cropX, java.lang.Float cropY, Integer extraId) {

        logViewEvent(
                "PickerFragment",
                "goToBrandingFragment",
                "view_item");

        Bundle arguments = new Bundle();
        try {
            // Uses this activity's rewardId from the intent, not presenter.ownerId; when it is
            // null the unboxing throws and the catch leaves rewardID out.
            arguments.putLong("rewardID", rewardId);
        } catch (Exception e) { }

        arguments.putLong("brandID", (presenter.brand != null && presenter.brand.brandId != null) ?
                presenter.brand.brandId : Permissions.defaultLong);

        Fragment fragment = Fragment.instantiate(this, BrandingFragment.class.getName(), arguments);
        replaceFragment(
                fragment,
                R.id.main_frame_normal_photo_activity,
                R.anim.slide_from_right,
                R.anim.slide_to_left,
                R.anim.slide_from_left,
                R.anim.slide_to_right
        );

        // The cast holds because the fragment was built from BrandingFragment's class name. The
        // commit runs later on the main thread, so these setters reach the instance before it is
        // attached, and their values are not in the arguments bundle.
        BrandingFragment brandingFragment = (BrandingFragment) fragment;
        brandingFragment.setBaseBitmap(image);
        brandingFragment.setCropX(cropX);
        brandingFragment.setCropY(cropY);
        brandingFragment.setExtraId(extraId);
    }

    @Override
    public void onShare(Bitmap branding, Long brandId, Long rewardId, int magnifiedSize, String cleanedCaption, java.lang.Float cropX, java.lang.Float cropY, Integer stickerId, ArrayList<Integer> places)
    {
        logViewEvent(
                "BrandingFragment",
                "goToShareFragment",
                "view_item");

        // preselected tells ShareFragment which flow produced the photo; the ids and crop values
        // come from BrandingFragment's callback, not from this activity's fields.
        boolean preselected = preSelectedMode == 2;
        ShareFragment fragment = ShareFragment.newInstance(cleanedCaption, magnifiedSize, brandId, rewardId, cropX, cropY, preselected, stickerId, places);

        replaceFragment(
                fragment,
                R.id.main_frame_normal_photo_activity,
                R.anim.slide_from_right,
                R.anim.slide_to_left,
                R.anim.slide_from_left,
                R.anim.slide_to_right

        );

        // As with branding, the photo is handed to the instance after the transaction is
        // scheduled, not through the arguments.
        fragment.setPhoto(branding);
    }


    @Override
    public void onShareSelected(Bitmap image, String link, String caption, String contresignsorId) {

        logViewEvent(
                "Activity started",
                "goToReShareFragment",
                "view_item");

        Fragment fragment;
        Bundle arguments = new Bundle();
        // A null ownerId makes the unboxing throw NullPointerException, and the catch leaves
        // rewardID out.
        try {
            arguments.putLong("rewardID", presenter.ownerId);
        } catch (Exception e) {
        }
        arguments.putLong("brandID", (presenter.brand != null && presenter.brand.brandId != null) ?
                presenter.brand.brandId : Permissions.defaultLong);
        arguments.putString("sharedTo", contresignsorId);
        arguments.putString("imageCaption", caption);
        if (link != null)
            arguments.putString("imageUrl", link);
        fragment = Fragment.instantiate(this, ReshareFragment.class.getName(), arguments);

        replaceFragment(
                fragment,
                R.id.main_frame_normal_photo_activity,
                0,
                0,
                R.anim.slide_from_left,
                R.anim.slide_to_right);

        // An in-memory bitmap is handed over only when there is no link; with a link, the fragment
        // gets only the imageUrl argument.
        if (image != null && link == null)
            ((ReshareFragment) fragment).setImage(image);
    }

    /**
     * Puts fragment inside the current top-level fragment's child FragmentManager, tagged and
     * back-stacked by class name, so BrandingFragment's back handling can pop it. If the parent is
     * not added, the transaction is skipped and an error toast is shown.
     */
    public void showChildFragment(Fragment fragment, int container) {

        Fragment parent = getCurrentFragment();

        if (!parent.isAdded()) {
            Log.e("ERROR_LOG", "Fragment was not added to activity");
            displayError(R.string.error_message_content);
            return;
        }

        String backStackName = fragment.getClass().getName();
        parent
                .getChildFragmentManager()
                .beginTransaction()
                .replace(container, fragment, backStackName)
                .addToBackStack(backStackName)
                .commitAllowingStateLoss();
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }


    /**
     * Relies on BrandingFragment having been added through replaceFragment, whose class-name tag
     * is what this lookup uses.
     */
    public void addSticker(Sticker sticker) {
        BrandingFragment brandingFragment = (BrandingFragment) findFragmentByTag(BrandingFragment.class.getName());
        brandingFragment.loadSticker(sticker);
    }


    /**
     * Each call logs eventType with item_id and location_id built from prefixed strings; for
     * example, ("PickerFragment", "goToBrandingFragment", "view_item") logs view_item with item_id
     * "View clicked: goToBrandingFragment" and location_id "Current view: PickerFragment".
     */
    public void logViewEvent(String nameOfView, String eventName, String eventType) {
        Bundle bundle = new Bundle();

        bundle.putString("item_id", "View clicked: " + eventName);
        bundle.putString("location_id", "Current view: " + nameOfView);
        analytics.logEvent(eventType, bundle);
    }

    /**
     * Checks if user currently has network access or not
     *
     * @return True if network is available, else false
     */

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getBaseContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onShareSuccess(SocialPostTracker postingIndication) {
        logViewEvent(
                "BrandingFragment",
                "ClickUpload",
                FirebaseAnalytics.Event.SHARE);

        // Result code 200 and PostingIndication go back to the caller. FirstPhotoFlag is true when
        // the brand's rank is 0 and is left out entirely when the presenter has no brand.
        Intent intent = new Intent();
        intent.putExtra("PostingIndication", postingIndication);

        Brand brand = presenter.getBrand();
        if (brand != null) {
            intent.putExtra("FirstPhotoFlag", brand.getRank() == 0);
        }

        setResult(200, intent);
        this.finish();
    }

    // Go to stickers fragment with this relationship
    @Override
    public void onAddSticker(Long brandId, Long rewardId, int container) {

        Bundle arguments = new Bundle();

        // brandId is unboxed without a guard, so unlike rewardId it must not be null.
        arguments.putLong("brandID", brandId);

        try {
            arguments.putLong("rewardID", rewardId);
        } catch (Exception e) { }

        Fragment fragment = Fragment.instantiate(this, StickersFragment.class.getName(), arguments);

        // Shown as a child of the current fragment, so it lives in that fragment's own back stack.
        showChildFragment(fragment, container);

    }

    // Shows the network error message
    @Override
    public void showNetworkError() {
        messageBar.showResourceMessage(R.string.error_message_network_short, true, -2);
    }

    // Dismisses error message as soon as network connection is given back
    public void dismissMessage() {
        messageBar.dismiss();
    }

    @Override
    public Context getContext() {
        // Returns the base context, not this activity.
        return getBaseContext();
    }

    @Override
    public void showWarning(@Nullable String warningMessage) {
        // Inflated with a null parent because the dialog supplies its own container.
        android.view.View view = LayoutInflater
                .from(this)
                .inflate(
                        R.layout.dialog_insufficient_info,
                        null
                );
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        dialog.show();

        // The lookups come after show(), once the dialog has installed the inflated view. The
        // message falls back to branding_caption when none is given, and the guideline text is the
        // intent extra read in onCreate.
        dialog.findViewById(R.id.dialog_insufficient_info_button_positive).setOnClickListener((view1) -> dismissInfoDialog(view1));
        ((TextView) dialog.findViewById(R.id.dialog_insufficient_info_message)).setText(
                warningMessage != null ? warningMessage : getString(R.string.branding_caption));

        ((TextView) dialog.findViewById(R.id.dialog_insufficient_info_photo_guideline)).setText(photoGuidelines);
        ((TextView)dialog.findViewById(R.id.dialog_insufficient_info_title)).setText("Missing Information");

    }

    /**
     * Ignores the clicked view and closes the dialog stored in the field.
     */
    private void dismissInfoDialog(View v) {
        dialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible activity; dismissDialog
        // tolerates a null or already hidden dialog.
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

}
