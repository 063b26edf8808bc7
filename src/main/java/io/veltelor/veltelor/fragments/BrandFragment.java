/*
 * Shows one brand's page: a cover image, the user's points and rank progress, a countdown before
 * the next photo upload, tabs for rewards, photos and an optional store, and a row of indicators
 * that follow a social share in progress. onCreate reads brandId, brandName, brandRank and
 * brandCoverURL from the arguments and creates the presenter. onCreateView binds the views, paints
 * them from those values and calls presenter.initialize; from then on the presenter drives the
 * screen through BrandView callbacks such as showBrand, buildPagerAdapter, attachPagerAdapter and
 * setupTabs. The fields brandName, brandRank, coverUrl and brand hold the latest known state, and
 * showBrand overwrites them. The host must be an AppActivity that implements
 * BrandFragmentListener, which opens the join, FAQ, rank-info and branding screens and shows
 * errors, and share progress arrives through bindSharing and then the SocialPostTracker listener
 * methods.
 */
package io.veltelor.veltelor.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.Guide;
import io.veltelor.veltelor.GuidePopup;
import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.contract.BrandContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.presenter.BrandPresenter2;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.DateUtils;
import io.veltelor.veltelor.util.NumberFormatUtil;
import io.veltelor.veltelor.util.NumberProgressAnimation;
import io.veltelor.veltelor.util.ProgressBarAnimation;
import io.veltelor.veltelor.util.SocialPostTracker;
import io.veltelor.veltelor.util.SocialSessions;
import io.veltelor.veltelor.util.TabFontHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the click handler for its own widgets, as the BrandView the presenter reports to, and
 * as the listener a SocialPostTracker reports share progress to; all three roles write to the view
 * fields bound in onCreateView.
 */
public class BrandFragment extends Fragment implements View.OnClickListener, BrandContract.BrandView, SocialPostTracker.SocialPostListener {

    /**
     * Provides interactions for parent
     */
    public interface BrandFragmentListener {
        /**
         * This fragment passes R.id.rank_info_fragment_container as pushId, so the id names the
         * container the new screen is placed in.
         */
        void openBrand(Long brandId, int pushId);

        /**
         * percentage is what remains to the next rank, computed in onClick as 100 minus the rank
         * progress in percent, for example 70 when rankProgress is 0.3.
         */
        void openRankInfo(Long brandId, int percentage, int pushId);

        void openFaq(Long brandId, int pushId);

        /**
         * userStatus receives the current brandRank, which is -2 or -1 on every path that calls it
         * here, and pushId receives R.id.join_brand_fragment_container.
         */
        void openJoinBrand(Long brandId, int userStatus, int pushId);

        /**
         * showBrand calls this for a brand the user has not opened yet, with this class's name as
         * type, an empty url, the join container as pushId and zero for all four animations.
         */
        void startFragment(String type, Long brandId, String url, int pushId, int startAnim, int endAnim, int popStartAnim, int popEndAnim);

        /**
         * rewardId may be null and guidelines empty, as passed by startBrandingActivity in this
         * class.
         */
        void startBrandingActivity(Long brandId, Long rewardId, String guidelines);

        /**
         * errorId is a string resource id; the fragment's own displayError forwards to this only
         * while a listener is attached.
         */
        void displayError(int errorId);
    }

    /**
     * Set in onAttach and cleared in onDetach; code that can run while detached, such as
     * showBrand's null branch, shareText and displayError, checks it for null first.
     */
    private BrandFragmentListener listener;


    /**
     * Points inviteCodeCallback at shareText. onCreate calls this before handing the callback to a
     * recreated invite sheet, and showInviteCodes passes the same callback to new sheets, so it
     * has to run first or those sheets receive null.
     */
    private void showShareCallback() {
        inviteCodeCallback = this::shareText;
    }

    /**
     * View displayed in Layout
     */
    private LinearLayout countDownLayout;
    private TextView countDownText;
    private LinearLayout addPhotoLayout;
    /**
     * Shown together with the countdown while the upload timer runs.
     */
    private TextView pendingRankText;
    private RelativeLayout postedLayout;
    private RelativeLayout unpostedLayout;
    /**
     * Placeholder over points and rank; updateBrandViews stops and hides it after the rank switch,
     * also when no rank case matched.
     */
    private ShimmerFrameLayout pointsShimmer;
    private TextView pointsText;
    private LinearLayout pointsLayout;
    private TextView rankTypeText;
    private ProgressBar brandProgressBar;
    private LinearLayout progressingLayout;
    private ShimmerFrameLayout rankShimmer;
    private TextView percentageText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ShimmerFrameLayout coverShimmer;
    private TextView brandNameText;
    private ImageView coverImage;
    private TextView backLayout;
    private TextView infoLayout;
    private RelativeLayout inviteUnpostedLayout;
    private RelativeLayout inviteLayout;
    private RelativeLayout faqUnpostedLayout;
    private RelativeLayout faqLayout;
    private AppBarLayout appBarLayout;

    /**
     * Pager for brand tabs.
     */
    private BrandPagerAdapter pagerAdapter;

    /**
     * Presenter to interact with attribute and retrieve data
     */
    private BrandContract.BrandPresenter presenter;

    /**
     * Identify the brand
     */
    private long brandId;

    /**
     * Name displayed on top
     */
    private String brandName;

    /**
     * rank of the brand
     */
    private int brandRank;

    /**
     * image URL for cover photo
     */
    private String coverUrl;

    /**
     * Brand object to interact with this instance
     */
    private Brand brand;

    /**
     * Private store named VeltelorKeyValStore, opened in onCreate; showGuideOverlay keeps the set
     * of already shown guides in it under STARTUP_GUIDE_PREFERENCES.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Callback that shares a text through the system share sheet
     */
    private InviteCodesSheet.ShareListener inviteCodeCallback;

    // Indicates that the user have a pending invite popup that needs to be shown
    private boolean pendingInvite;

    /**
     * Progress indications when sharing content
     */
    private RelativeLayout postingIndicationLayout;

    /**
     * Each indicator starts in its inflated state, is shown or hidden by bindSharing from
     * indicatorBits, colored green, grey or red by bindSharing, onProgress and onResult, and
     * hidden again by resetPostingIndicators.
     */
    private ImageView facebookIndicator, instagramIndicator, pinterestIndicator, tumblrIndicator, twitterIndicator, whatsAppIndicator;
    private TextView postingNumberText;
    private NumberProgressBar postingProgressBar;
    /**
     * Tracker from the last bindSharing call; onDestroyView removes this fragment as its listener,
     * and bindSharing reads its post id when every network failed.
     */
    private SocialPostTracker sharingTracker;
    /**
     * Percent the posting bar advances per onProgress call, set in bindSharing as 50 divided by
     * the network count with integer division, for example 16 for three networks.
     */
    private int progressStep;
    /**
     * At most one timer runs: startCountdown cancels the previous one before creating another, and
     * onDestroyView cancels it so ticks stop writing to views once the view is gone.
     */
    private CountDownTimer countDownTimer;



    /**
     * The framework recreates fragments through this no-argument constructor, so every input comes
     * from the arguments bundle read in onCreate.
     */
    public BrandFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Built with the hosting activity and handed to the presenter as its data source.
        DataProcessor dataProcessor = new DataProcessor(getActivity());

        // requireArguments throws when no arguments were set; getLong yields 0 when brandId is
        // absent.
        brandId = requireArguments().getLong("brandId");
        brandName = requireArguments().getString("brandName", "");
        // The default -3 matches none of the rank cases in updateBrandViews, so without a
        // brandRank argument only the points shimmer is hidden until showBrand supplies a rank.
        brandRank = requireArguments().getInt("brandRank", -3);
        coverUrl = requireArguments().getString("brandCoverURL");

        // Created here, not in onCreateView, so it exists before onCreateView calls
        // presenter.initialize and before any click reaches it.
        presenter = new BrandPresenter2(this, dataProcessor, brandId);

        // Share link callback handler
        showShareCallback();
        // A sheet re-created after a configuration change has lost its listener.
        Fragment inviteSheet = getFragmentManager() != null ? getFragmentManager().findFragmentByTag("invite_codes") : null;
        // A lookup that finds nothing gives null, which fails instanceof, so the listener is only
        // set on an actual InviteCodesSheet.
        if (inviteSheet instanceof InviteCodesSheet)
            ((InviteCodesSheet) inviteSheet).setShareListener(inviteCodeCallback);

        // Set status bar layout transparent
        ((AppActivity) requireActivity()).setStatusBarTransparent(true);

        // Opened once per creation; showGuideOverlay reads and writes it.
        sharedPreferences = requireContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);

        // Init to false
        pendingInvite = false;
    }

    /**
     * Binds every view field before updateBrandViews runs, because that method and the presenter
     * callbacks started by initialize write to them; each clickable widget reports to onClick,
     * which dispatches on the view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_brand, container, false);

        coverImage = view.findViewById(R.id.fragment_brand_cover);
        coverImage.setOnClickListener(this);

        coverShimmer = view.findViewById(R.id.fragment_brand_cover_placeholder_shimmer_layout);

        brandNameText = view.findViewById(R.id.fragment_brand_name);
        backLayout = view.findViewById(R.id.fragment_brand_back_layout);
        infoLayout = view.findViewById(R.id.fragment_brand_info_layout);
        pointsText = view.findViewById(R.id.fragment_brand_points_text);

        pointsLayout = view.findViewById(R.id.fragment_brand_points_layout);
        pointsShimmer = view.findViewById(R.id.fragment_brand_points_and_rank_placeholder_shimmer_layout);

        backLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);

        unpostedLayout = view.findViewById(R.id.unposted_layout);
        postedLayout = view.findViewById(R.id.posted_layout);

        brandProgressBar = view.findViewById(R.id.brandProgressBar);
        progressingLayout = view.findViewById(R.id.brandProgressingLayout);
        rankTypeText = view.findViewById(R.id.brand_rank_type);
        percentageText = view.findViewById(R.id.brandPercentage);
        rankShimmer = view.findViewById(R.id.brand_rank_layout);
        pendingRankText = view.findViewById(R.id.fragment_brand_pending_rank);

        addPhotoLayout = view.findViewById(R.id.fragment_brand_add_new_photo);
        countDownLayout = view.findViewById(R.id.brand_count_down_layout);
        countDownText = view.findViewById(R.id.brand_count_down);

        inviteUnpostedLayout = view.findViewById(R.id.fragment_brand_invite_friends_unposted);
        inviteLayout = view.findViewById(R.id.fragment_brand_invite_friends);

        faqUnpostedLayout = view.findViewById(R.id.fragment_brand_faq_unposted);
        faqLayout = view.findViewById(R.id.fragment_brand_faq);

        // Social indication views
        postingIndicationLayout = view.findViewById(R.id.fragment_brand_posting_indication_layout);
        facebookIndicator = view.findViewById(R.id.fragment_brand_facebook_indicator);
        instagramIndicator = view.findViewById(R.id.fragment_brand_instagram_indicator);
        pinterestIndicator = view.findViewById(R.id.fragment_brand_pinterest_indicator);
        tumblrIndicator = view.findViewById(R.id.fragment_brand_tumblr_indicator);
        twitterIndicator = view.findViewById(R.id.fragment_brand_twitter_indicator);
        whatsAppIndicator = view.findViewById(R.id.fragment_brand_whats_app_indicator);
        postingNumberText = view.findViewById(R.id.fragment_brand_posting_number);
        postingProgressBar = view.findViewById(R.id.fragment_brand_posting_progress_bar);

        addPhotoLayout.setOnClickListener(this);

        inviteUnpostedLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);

        faqUnpostedLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);

        rankShimmer.setOnClickListener(this);

        appBarLayout = view.findViewById(R.id.brand_appbar);
        // offsetListener is a field initialised at construction, so it is already non-null here;
        // setAppBarScrollEnabled later removes and re-adds this same instance.
        appBarLayout.addOnOffsetChangedListener(offsetListener);

        viewPager = view.findViewById(R.id.fragment_brand_viewpager);
        tabLayout = view.findViewById(R.id.fragment_brand_tabs);

        // Passes window insets on to the pager's children
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, this::handlePagerInsets);

        // Start by updating the views
        updateBrandViews();

        // Called last, once all fields are bound, since presenter callbacks such as showBrand
        // write straight into the bound views.
        presenter.initialize();


        return view;
    }


    /**
     * Lets the pager handle the insets first and stops if it consumed them. Otherwise the same
     * insets go to every page in turn, so each page sees them in full even when an earlier page
     * consumed its copy; with three pages where only the second consumes, the third still receives
     * them. The result is marked consumed when at least one page consumed.
     */
    private WindowInsetsCompat handlePagerInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat adInsets = ViewCompat.onApplyWindowInsets(view, insets);
        if (adInsets.isConsumed()) return adInsets;

        // Dispatch to children
        boolean consumed = false;
        for (int x = 0, n = viewPager.getChildCount(); x < n; x++) {
            WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(x), adInsets);

            // Did the view consume the inset
            if (childInsets.isConsumed()) {
                consumed = true;
            }
        }

        return consumed ? adInsets.consumeSystemWindowInsets() : adInsets;
    }




    /**
     * The host must implement BrandFragmentListener; any other context makes attachment fail with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BrandFragmentListener) {
            listener = (BrandFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The status bar is transparent while this fragment is resumed and reset in onPause; onCreate
     * sets it too. Both casts require the host to be an AppActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppActivity) requireActivity()).setStatusBarTransparent(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        ((AppActivity) requireActivity()).setStatusBarTransparent(false);
    }

    /**
     * Public way for the host to force a reload; it passes true to reloadBrand, the same call as
     * requestBrandReload.
     */
    public void refreshBrand() {
        presenter.reloadBrand(true);
    }

    /**
     * Shows two guide bubbles, general guidelines then invite friends, only until the marker
     * BRAND_PAGE_VIEWED is in the stored set; once written, later calls do nothing.
     */
    public void showGuideOverlay() {
        HashSet<String> views = (HashSet <String>)
                sharedPreferences.getStringSet(
                        "STARTUP_GUIDE_PREFERENCES", new HashSet<>());

        if(isAdded() && ! views.contains("BRAND_PAGE_VIEWED")) {
            // The set returned by getStringSet must not be modified, so the marker is added to a
            // copy, which is then written back with apply.
            HashSet<String> newVal = new HashSet<>(views);

            String generalGuideText = getString(R.string.popup_general_guidelines_text);
            String inviteFriendsGuideText = getString(R.string.popup_invite_friends_text);

            Guide guide1;
            Guide guide2;

            // Uses the loaded brand's rank when there is one, else the argument rank. At rank 1 or
            // higher the guides point at the posted-state FAQ and invite widgets, otherwise at the
            // unposted ones; for example brand null and brandRank 0 picks the unposted widgets.
            if((brand != null && brand.rank >= 1) || (brand == null && brandRank >= 1)) {
                guide1 = new Guide(faqLayout.getRootView(), faqLayout, 4, generalGuideText);
                guide2 = new Guide(faqLayout.getRootView(), inviteLayout, 4, inviteFriendsGuideText);
            } else {
                guide1 = new Guide(faqUnpostedLayout.getRootView(), faqUnpostedLayout, 4, generalGuideText);
                guide2 = new Guide(inviteUnpostedLayout.getRootView(), inviteUnpostedLayout, 4, inviteFriendsGuideText);
            }

            Guide[] guides = new Guide[]{guide1, guide2};
            new GuidePopup(getContext(), guides);
            newVal.add("BRAND_PAGE_VIEWED");
            //Save the state
            sharedPreferences.edit().putStringSet(
                    "STARTUP_GUIDE_PREFERENCES", newVal).apply();
        }

    }

    /**
     * Drops the cover bitmap from the image view before the fragment is destroyed; coverImage is
     * null only if onCreateView never ran.
     */
    @Override
    public void onDestroy() {
        if(coverImage != null) {
            coverImage.setImageBitmap(null);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelled so pending ticks and onFinish no longer write to views of the destroyed
        // hierarchy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Detaching stops onProgress and onResult from reaching this fragment once its views are
        // gone.
        if (sharingTracker != null) {
            sharingTracker.setListener(null);
        }
        super.onDestroyView();
    }

    /**
     * This only builds the adapter. It is attached to the pager later, in attachPagerAdapter.
     */
    @Override
    public void buildPagerAdapter(boolean hasStore) {
        // getChildFragmentManager and getContext need the fragment to be attached, so a call while
        // detached leaves pagerAdapter as it was.
        if (isAdded()) {
            pagerAdapter = new BrandPagerAdapter(getChildFragmentManager(), getContext(), brandId, brandName, hasStore);
        }
    }

    @Override
    public void attachPagerAdapter() {
        // The offscreen limit equals the page count, 2 or 3, so every page stays alive and the
        // adapter's list keeps pointing at live fragments for the refresh and scroll calls.
        if (pagerAdapter != null && isAdded()) {
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void setupTabs(boolean hasStore) {
        // setupWithViewPager builds the tabs from the adapter, so attachPagerAdapter must have run
        // first; the third tab exists only when the adapter holds a store page, which is why its
        // title is set only when hasStore is true. requireNonNull throws if an expected tab is
        // missing.
        tabLayout.setupWithViewPager(viewPager);
        if (isAdded()) {
            Objects.requireNonNull(tabLayout.getTabAt(0)).setText(getString(R.string.brand_tab_layout_rewards));
            Objects.requireNonNull(tabLayout.getTabAt(1)).setText(getString(R.string.brand_tab_layout_photos));
            if (hasStore) {
                Objects.requireNonNull(tabLayout.getTabAt(2)).setText(getString(R.string.brand_tab_layout_store));
            }
            TabFontHelper.applyFontToTabs(tabLayout, "fonts/Poppins/Poppins-Bold.ttf", requireContext());
        }
        // The listener's onTabSelected moves the pager to the tab's position, and onTabReselected
        // scrolls the current tab to the top.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                notifyPagerTabSelected();
            }
        });
    }

    /**
     * Opens the join screen in the join container with brandRank as the user status and locks the
     * app bar so the page behind cannot be dragged. When detached the error goes through
     * displayError, which drops it if the listener is already gone.
     */
    private void startJoinBrand() {
        if (isAdded()) {
            Log.i("APP_LOG", "Not a member of brand, starting RequestToJoin Fragment");
            listener.openJoinBrand(brandId, brandRank, R.id.join_brand_fragment_container);
            setAppBarScrollEnabled(false);
        } else {
            Log.e("ERROR_LOG", "Fragment not added, cannot start JoinBrandFragment");
            displayError(R.string.join_fragment_error);
        }
    }

    /**
     * The flag is consumed by showInvitePopup, which clears it before showing the dialog, so one
     * pending invite yields at most one dialog.
     */
    public void setPendingInvite(boolean pending) {
        this.pendingInvite = pending;
    }

    /**
     * Repaints name, cover and rank widgets from brandName, brandRank and coverUrl; called from
     * onCreateView with the argument values and from showBrand when any of the three changed. It
     * first hides the add-photo and countdown widgets, which showBrand shows again based on the
     * last post time.
     */
    private void updateBrandViews() {

        if (isAdded()) {
            brandNameText.setText(brandName);

            // The shimmer runs until Picasso reports success or error; both callbacks reveal the
            // name and stop the shimmer, so a failed load does not leave the placeholder running.
            coverShimmer.startShimmer();

            Picasso.get()
                    .load(ImageUrls.resolve(coverUrl))
                    .noFade()
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            brandNameText.setVisibility(View.VISIBLE);
                            coverShimmer.stopShimmer();
                            coverShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception ex) {
                            brandNameText.setVisibility(View.VISIBLE);
                            coverShimmer.stopShimmer();
                            coverShimmer.hideShimmer();
                        }
                    });

            resetAddPhotoState();

            try {
                // Values outside -2 to 5 match no case and leave both layouts as inflated.
                switch (brandRank) {
                    case -2:
                    case -1:
                        Log.i("APP_LOG", "Not a member of brand, starting progress dialog until brand is fetched");
                        // The join screen starts here only if the brand is already stored locally.
                        // Otherwise it waits for showBrand.
                        if(presenter.isBrandStored())
                            startJoinBrand();

                        break;
                    // Rank 0 shows the unposted layout, which carries its own invite and FAQ
                    // widgets.
                    case 0:
                        unpostedLayout.setVisibility(View.VISIBLE);
                        postedLayout.setVisibility(View.GONE);
                        break;
                    // Rank 1 shows the posted layout at 0 percent with a light grey bar; only this
                    // case stops the rank shimmer.
                    case 1:
                        unpostedLayout.setVisibility(View.GONE);
                        postedLayout.setVisibility(View.VISIBLE);
                        progressingLayout.setVisibility(View.VISIBLE);
                        rankTypeText.setText(R.string.brand_view_unranked);
                        rankShimmer.stopShimmer();
                        brandProgressBar.setMax(100);
                        brandProgressBar.setProgress(0);
                        percentageText.setText(String.format(getString(R.string.brand_view_rank_percentage), 0));
                        int colorUnranked = requireActivity().getResources().getColor(R.color.light_grey);
                        brandProgressBar.getProgressDrawable().setColorFilter(colorUnranked, PorterDuff.Mode.SRC_IN);
                        break;
                    // Ranks 2 to 5 differ only in label and color, applied to both bar and label;
                    // the percentage and bar progress come later from showBrand, which animates
                    // them for ranks above 1. Ranks 3 to 5 leave progressingLayout's visibility as
                    // it is.
                    case 2:
                        unpostedLayout.setVisibility(View.GONE);
                        postedLayout.setVisibility(View.VISIBLE);
                        progressingLayout.setVisibility(View.VISIBLE);
                        rankTypeText.setText(R.string.rank_bronze);
                        brandProgressBar.setMax(100);
                        int colorBronze = requireActivity().getResources().getColor(R.color.bronze);
                        brandProgressBar.getProgressDrawable().setColorFilter(colorBronze, PorterDuff.Mode.SRC_IN);
                        rankTypeText.setTextColor(colorBronze);
                        break;
                    case 3:
                        unpostedLayout.setVisibility(View.GONE);
                        postedLayout.setVisibility(View.VISIBLE);
                        rankTypeText.setText(R.string.rank_silver);
                        brandProgressBar.setMax(100);
                        int colorSilver = requireActivity().getResources().getColor(R.color.silver);
                        brandProgressBar.getProgressDrawable().setColorFilter(colorSilver, PorterDuff.Mode.SRC_IN);
                        rankTypeText.setTextColor(colorSilver);
                        break;
                    case 4:
                        unpostedLayout.setVisibility(View.GONE);
                        postedLayout.setVisibility(View.VISIBLE);
                        rankTypeText.setText(R.string.rank_gold);
                        brandProgressBar.setMax(100);
                        int colorGold = requireActivity().getResources().getColor(R.color.gold);
                        brandProgressBar.getProgressDrawable().setColorFilter(colorGold, PorterDuff.Mode.SRC_IN);
                        rankTypeText.setTextColor(colorGold);
                        break;
                    case 5:
                        unpostedLayout.setVisibility(View.GONE);
                        postedLayout.setVisibility(View.VISIBLE);
                        rankTypeText.setText(R.string.rank_diamond);
                        brandProgressBar.setMax(100);
                        int colorDiamond = requireActivity().getResources().getColor(R.color.diamond);
                        brandProgressBar.getProgressDrawable().setColorFilter(colorDiamond, PorterDuff.Mode.SRC_IN);
                        rankTypeText.setTextColor(colorDiamond);
                        break;
                }

                // Runs after whichever case matched, and also when none did.
                pointsShimmer.setVisibility(View.GONE);
                pointsShimmer.stopShimmer();

            } catch (NullPointerException | IllegalStateException e) {
                // requireActivity throws IllegalStateException when the fragment has lost its
                // activity; such failures are logged and reported through displayError instead of
                // ending the app.
                e.printStackTrace();
                Log.e("ERROR_LOG", "Error getting resources: " + e.toString());
                displayError(R.string.error_loading_resources);
            }
        }
    }


    /**
     * Applies a brand loaded by the presenter. A null brand is reported and the previous state
     * kept. Otherwise it stores the brand, repaints when name, rank or cover changed, chooses
     * between the join screens and the add-photo or countdown widgets, and animates rank progress.
     */
    @Override
    public void showBrand(Brand brand) {

        if (isAdded()) {

            if(brand == null) {
                Log.e("ERROR_LOG", "Error loading brand, it is null");
                if(listener != null) {
                    listener.displayError(R.string.brand_view_loading_error);
                }
                return;
            }

            // Update?!
            boolean update = !(brandName.equals(brand.getName())
                    && brandRank == brand.getRank()
                    && coverUrl.equals(brand.coverUrl));

            // Set data
            this.brand = brand;
            brandName = brand.name;
            brandRank = brand.rank;
            coverUrl = brand.coverUrl;

            // Refresh UI
            if (update) {
                // Only a change of name, rank or cover repaints; a reload where only points
                // changed gives false, so just the points text below changes and the cover is not
                // loaded again.
                updateBrandViews();
            }

            // Start the join screen if it is not shown yet
            if (requireActivity().getSupportFragmentManager().findFragmentByTag(JoinBrandFragment.class.getName()) == null) {
                // Reached only when no join screen is on the back stack under its class name, so
                // ranks -2 and -1 do not add it a second time.
                if (brandRank == -2 ||
                        brandRank == -1) {
                    startJoinBrand();
                }
            }

            //Updating Points Value
            pointsText.setText(NumberFormatUtil.formatNumber(brand.points));

            // For members the add-photo widget shows when nothing was posted yet; after a post
            // startCountdown decides when it comes back.
            if (brandRank >= 0) {
                if (brand.lastPostTimestamp == null) {
                    addPhotoLayout.setVisibility(View.VISIBLE);
                } else {
                    addPhotoLayout.setVisibility(View.INVISIBLE);
                    startCountdown(brand.lastPostTimestamp);
                }
            }

            // Close the join screen once the brand is open
            if (brand.rank >= 0 && isAdded()
                    && requireActivity().getSupportFragmentManager().findFragmentByTag(JoinBrandFragment.class.getName()) != null) {
                // Only an opened brand closes the join screen; for an unopened one the next block
                // shows the join request screen instead.
                if(brand.opened) {
                    // Flag 1 is FragmentManager's POP_BACK_STACK_INCLUSIVE, so the join entry
                    // itself is popped along with anything above it, and this happens before the
                    // following statements run.
                    requireActivity().getSupportFragmentManager().popBackStackImmediate(
                            JoinBrandFragment.class.getName(), 1);
                }

            }

            // Start a join request screen?
            if (!brand.opened && brand.rank >= 0) {
                // A member who has not opened the brand gets the join request screen in the join
                // container, and the app bar is locked behind it.
                listener.startFragment(BrandFragment.class.getName(), brandId, "", R.id.join_brand_fragment_container, 0, 0, 0, 0);
                setAppBarScrollEnabled(false);
            }

            if (brand.rank > 1) {
                // rankProgress is a fraction; Math.round turns 0.456 into 46, which is both the
                // label value and the end of a one-second bar animation starting at 0.
                int percentage = Math.round(brand.rankProgress * 100);
                String percent = String.valueOf(percentage);
                percentageText.setText(String.format(getString(R.string.brand_view_rank_percentage), percentage));

                //Custom progress bar animation
                ProgressBarAnimation anim = new ProgressBarAnimation(brandProgressBar, 0, percentage);
                anim.setDuration(1000);
                brandProgressBar.startAnimation(anim);
            }

            if(brand.rank >= 0 && brand.opened) {
                // Guide user on the basics when viewing a brand
                Runnable goToGuideLinesOverview = this::showGuideOverlay;
                // Posted to the current thread's looper, so the guide is built after this callback
                // has returned rather than inside it.
                new Handler().post(goToGuideLinesOverview);
            }
        }

    }

    @Override
    public void animatePoints() {
        // Counts from 0 to the presenter's brand points over three seconds at a constant rate;
        // presenter.getBrand must return a brand here.
        ValueAnimator animator = ValueAnimator.ofInt(0, presenter.getBrand().points);
        animator.setDuration(3000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this::onPointsAnimated);
        animator.start();
    }

    private void onPointsAnimated(ValueAnimator valueAnimator) {
        // ofInt produces Integer values, and going through toString and parseLong yields the long
        // formatNumber takes, the same formatter showBrand uses, so the count ends on the same
        // text showBrand shows.
        pointsText.setText(NumberFormatUtil.formatNumber(Long.parseLong(valueAnimator.getAnimatedValue().toString())));
    }

    /**
     * Leaves the page through the activity's back handling, then reports the unavailability
     * through the activity itself.
     */
    @Override
    public void showBrandUnavailable() {
        AppActivity activity = (AppActivity) requireActivity();
        activity.onBackPressed();
        activity.displayError(R.string.brand_view_not_available);
    }

    /**
     * pagerAdapter is null until buildPagerAdapter has run.
     */
    @Override
    public void refreshRewards() {
        pagerAdapter.refreshRewards();
    }

    @Override
    public void refreshPhotos() {
        // Goes to page 1, the photos page; pagerAdapter must already exist, as for refreshRewards.
        pagerAdapter.refreshPhotos();
    }

    /**
     * This requires buildPagerAdapter to have run with a store, because the adapter only holds a
     * store page when hasStore is true.
     */
    public void refreshStore() {
        pagerAdapter.refreshStore();
    }

    public void showInvitePopup() {
        // Needs both a loaded brand and a pending invite. The flag is cleared before the dialog is
        // built, so a later call finds it false until setPendingInvite(true) runs again.
        if (brand != null && pendingInvite) {

            // Reset invite pending flag
            pendingInvite = false;

            // The text is filled with the brand's name and its scoreData.friend value.
            String message = getString(R.string.invite_friend_pop_up_text, brand.getName(), brand.scoreData.friend);

            // Only the positive button has an action; the negative button just closes the dialog.
            new MaterialDialog.Builder(requireContext())
                    .title(R.string.invite_friend_pop_up_title)
                    .content(message)
                    .negativeText(R.string.invite_friend_cancel)
                    .negativeColor(ResourcesCompat.getColor(getResources(), R.color.grey, null))
                    .positiveText(R.string.invite_friend_plural)
                    .onPositive((dialog, action) -> onInviteDialogAction(dialog, action))
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                    .show();
        }

    }

    /**
     * Presents options to invite friends
     *
     * @param dialog Invitation dialog
     * @param action Action to perform based on the dialog interactions
     */
    private void onInviteDialogAction(MaterialDialog dialog, DialogAction action) {
        // Ignores dialog and action and asks the presenter for invite codes, the same as tapping
        // an invite widget.
        presenter.loadInviteCodes();
    }


    @Override
    public void showTags(List<String> codes) {
        // Copies the codes into a new ArrayList before handing them to the sheet.
        showInviteCodes(new ArrayList<>(codes));
    }

    /**
     * Reads the brand from the presenter, not the brand field; without one it logs and reports a
     * loading error.
     */
    public void showInviteCodes(List<String> codes) {
        Brand brand = presenter.getBrand();
        if (brand != null) {
            // The tag check keeps a second sheet from opening while one is showing, and it is the
            // same tag onCreate looks up to reconnect a recreated sheet to inviteCodeCallback.
            // With no fragment manager nothing is shown.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("invite_codes") == null)
                InviteCodesSheet.newInstance(brand.scoreData.friend, brand.name,
                        codes, inviteCodeCallback, brand.unlimitedInviteCode).show(
                                getFragmentManager(), "invite_codes");
        } else {
            Log.e("ERROR_LOG", "Brand is null");
            displayError(R.string.brand_view_loading_error);
        }
    }

    /**
     * Opens the system chooser for a plain-text send; any Throwable is logged and reported through
     * the listener when one is attached.
     */
    private void shareText(String text) {

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sendIntent,
                    getResources().getString(R.string.profile_share_chooser_title)));
        } catch (Throwable e) {
            Log.e("ERROR_LOG", e.toString());

            if(listener != null) {
                listener.displayError(R.string.error_message_application);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving while detached are ignored, since the branches below use requireActivity
        // and the listener.
        if (isAdded()) {
            switch (v.getId()) {
                // Invite widget
                case R.id.fragment_brand_invite_friends:
                case R.id.fragment_brand_invite_friends_unposted:
                    presenter.loadInviteCodes();
                    break;
                // FAQ Widget
                case R.id.fragment_brand_faq:
                case R.id.fragment_brand_faq_unposted:

                    // The id comes from the presenter and may be null, in which case the click
                    // does nothing.
                    Long brandId = presenter.getBrandId();

                    if (listener != null && brandId != null)
                        listener.openFaq(brandId, R.id.rank_info_fragment_container);

                    break;
                // Upload photo widget
                case R.id.fragment_brand_add_new_photo:
                    presenter.addNewPhoto();
                    break;
                // Back navigation button
                case R.id.fragment_brand_back_layout:
                    requireActivity().onBackPressed();
                    break;
                // Rank info label
                case R.id.fragment_brand_info_layout:

                    Long brandId1 = presenter.getBrandId();

                    if (listener != null && brandId1 != null)
                        listener.openBrand(brandId1, R.id.rank_info_fragment_container);

                    break;
                // Rank progress bar
                case R.id.brand_rank_layout:

                    Brand brand = presenter.getBrand();

                    if (listener != null && brand != null) {
                        // Remaining progress in percent, truncated by the cast: rankProgress 0.305
                        // gives 100 - 30.5 = 69.5, passed on as 69.
                        int pendingProgress = (int) (100.f - presenter.getBrand().rankProgress * 100);
                        listener.openRankInfo(presenter.getBrand().brandId, pendingProgress, R.id.rank_info_fragment_container);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Notifies the pager that the current tab was reselected
     */
    public void notifyPagerTabSelected() {
        // Position 0 scrolls the rewards page and every other position scrolls the photos page;
        // pagerAdapter must already exist.
        pagerAdapter.scrollTabToTop(tabLayout.getSelectedTabPosition());
    }

    /**
     * Switches back to the unposted state and reloads the brand.
     */
    public void showUnpostedState() {


        // Pops the join screen and everything above it at once, before the reload starts and the
        // layouts switch.
        requireActivity().getSupportFragmentManager().popBackStackImmediate(JoinBrandFragment.class.getName(), 1);


        requestBrandReload();

        postedLayout.setVisibility(View.GONE);
        unpostedLayout.setVisibility(View.VISIBLE);
        ((AppActivity) requireActivity()).refreshHomeFragment();
    }


    @Override
    public void startBrandingActivity(Long brandId) {
        // Starts branding with no reward and empty guidelines; the request is dropped while
        // detached.
        if (listener != null)
            listener.startBrandingActivity(brandId, null, "");
    }


    /**
     * Converts the timer length from minutes to milliseconds and subtracts the time since the last
     * post: 60 minutes gives 3,600,000 ms, and 1,000,000 ms elapsed leaves a 2,600,000 ms timer
     * ticking each second. When the time has already passed, the add-photo widget shows at once.
     * Reads the brand field, so showBrand must have stored a brand first.
     */
    public void startCountdown(String lastTime) {

        long imageTimeInMillis = (brand.imageTimerLength * 60000);

        //Calculate time elapsed from last upload to current
        long elapsedTime = DateUtils.getElapsedMillis(lastTime);

        // Any running timer is cancelled first so two timers never write to the countdown text.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (elapsedTime < imageTimeInMillis) {
            countDownLayout.setVisibility(View.VISIBLE);
            pendingRankText.setVisibility(View.VISIBLE);

            countDownTimer = new CountDownTimer(imageTimeInMillis - elapsedTime, 1000) {
                public void onTick(long millisUntilFinished) {
                    countDownText.setText(DateUtils.formatDuration(millisUntilFinished));
                }

                public void onFinish() {
                    countDownLayout.setVisibility(View.GONE);
                    addPhotoLayout.setVisibility(View.VISIBLE);
                }
            };
            countDownTimer.start();
        } else {
            addPhotoLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void displayError(int errorId) {
        // Errors raised while detached are dropped.
        if (listener != null)
            this.listener.displayError(errorId);
    }

    @Override
    public void showGuideOrGoBack() {
        // Members (rank 0 or higher) get the guide on the next turn of the looper; others leave
        // the page after half a second.
        if (brandRank >= 0) {
            // Show the guide overlay
            Runnable goToGuideLinesOverview = this::showGuideOverlay;
            new Handler().post(goToGuideLinesOverview);
        } else {
            // Go back
            Runnable goToHome = new Runnable() {
                @Override
                public void run() {
                    // getActivity is checked because the fragment may be detached by the time the
                    // delayed task runs.
                    Activity a = getActivity();
                    if (a != null) {
                        a.onBackPressed();
                    }
                }
            };

            Handler handler = new Handler();
            handler.postDelayed(goToHome, 500L);
        }
    }

    /**
     * Holds the page fragments in a list in tab order, rewards, photos and optionally store, so
     * the outer class can call into a specific page by index.
     */
    private static class BrandPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        private BrandPagerAdapter(FragmentManager fm, Context context, Long brandId, String brandName, boolean hasStore) {
            // Uses the single-argument FragmentStatePagerAdapter constructor with the child
            // fragment manager that buildPagerAdapter passes in.
            super(fm);

            if (fragments == null) {
                fragments = new ArrayList<>();

                Bundle bundle = new Bundle();
                bundle.putLong("brandId", brandId);
                // The rewards page gets publicReward false plus brand id and name; the other pages
                // only get the id.
                bundle.putBoolean("publicReward", false);
                bundle.putString("brandName", brandName);
                fragments.add(Fragment.instantiate(context, RewardFragment.class.getName(), bundle));

                Bundle bundle2 = new Bundle();
                bundle2.putLong("brandId", brandId);
                fragments.add(Fragment.instantiate(context, BrandPhotosFragment.class.getName(), bundle2));

                if (hasStore) {
                    Bundle bundle3 = new Bundle();
                    bundle3.putLong("brandId", brandId);
                    fragments.add(Fragment.instantiate(context, StoreFragment.class.getName(), bundle3));
                }
            }

        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the manager can return a restored fragment instead of the list
            // entry; storing the returned one keeps scrollTabToTop and the refresh methods talking
            // to the page actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // 2, or 3 when hasStore was true.
            return fragments.size();
        }

        private void scrollTabToTop(int tabPosition) {

            if (tabPosition == 0)
                ((RewardFragment) fragments.get(0)).scrollToTop();
            else
                ((BrandPhotosFragment) fragments.get(1)).scrollToTop();

        }

        /**
         * The casts here rely on the order built in the constructor: index 0 is RewardFragment, 1
         * BrandPhotosFragment, and 2 StoreFragment only when a store page was added.
         */
        private void refreshRewards() {
            ((RewardFragment) fragments.get(0)).refreshRewards();
        }

        private void refreshPhotos() {
            ((BrandPhotosFragment) fragments.get(1)).onRefresh();
        }

        private void refreshStore() {
            ((StoreFragment) fragments.get(2)).onRefresh();
        }
    }


    /**
     * Listens to offset changes of the app bar
     */
    private AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        // Called by the app bar while this listener is registered: from onCreateView until
        // setAppBarScrollEnabled(false), and again after setAppBarScrollEnabled(true).
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset != 0) {
                int totalScrollRange = Math.abs(verticalOffset) - BrandFragment.this.appBarLayout.getTotalScrollRange();
            }
        }
    };


    /**
     * Binding of social sharing
     */

    public void bindSharing(SocialPostTracker tracker) {
        // Stores the tracker and registers it with whichever social sessions exist, as the media
        // listener and as the Pinterest board listener.
        sharingTracker = tracker;

        if (SocialSessions.getSocialMedia() != null)
            SocialSessions.getSocialMedia().setListener(sharingTracker);
        if (SocialSessions.getPinterest() != null)
            SocialSessions.getPinterest().setBoardListener(sharingTracker);

        // The snapshot gives the state so far: which indicators to show, failed networks, counts
        // and whether posting has finished.
        SocialPostTracker.PostSnapshot sharingSnapshot = sharingTracker.buildSnapshot();

        int pendingColor = requireActivity().getResources().getColor(R.color.grey);
        int colorSuccess = requireActivity().getResources().getColor(R.color.green);

        // Twitter and Pinterest use this color, grey while posting is still running and green once
        // finished; the other four indicators show green at once.
        if (sharingSnapshot.finished)
            pendingColor = colorSuccess;

        // Each character of indicatorBits is a flag for one indicator, in this order: 0 Facebook, 1
        // Instagram, 2 Twitter, 3 Tumblr, 4 WhatsApp, 5 Pinterest. Only the character '1' shows an
        // indicator. Characters past index 5 are ignored, and a shorter string leaves the later
        // indicators in their current state.
        byte[] bytes = sharingSnapshot.indicatorBits.getBytes();
        for (int j = 0; j < bytes.length; j++) {
            //Facebook
            if (j == 0) {
                if (bytes[j] == '1') {
                    facebookIndicator.setVisibility(View.VISIBLE);
                    facebookIndicator.getDrawable().setColorFilter(colorSuccess, PorterDuff.Mode.SRC_IN);
                } else {
                    facebookIndicator.setVisibility(View.GONE);
                }
            }
            //Instagram
            else if (j == 1) {
                if (bytes[j] == '1') {
                    instagramIndicator.setVisibility(View.VISIBLE);
                    instagramIndicator.getDrawable().setColorFilter(colorSuccess, PorterDuff.Mode.SRC_IN);
                } else {
                    instagramIndicator.setVisibility(View.GONE);
                }
            }
            //Twitter
            else if (j == 2) {

                if (bytes[j] == '1') {
                    twitterIndicator.setVisibility(View.VISIBLE);
                    twitterIndicator.getDrawable().setColorFilter(pendingColor, PorterDuff.Mode.SRC_IN);
                } else {
                    twitterIndicator.setVisibility(View.GONE);
                }
            }
            //Tumblr
            else if (j == 3) {
                if (bytes[j] == '1') {
                    tumblrIndicator.setVisibility(View.VISIBLE);
                    tumblrIndicator.getDrawable().setColorFilter(colorSuccess, PorterDuff.Mode.SRC_IN);
                } else {
                    tumblrIndicator.setVisibility(View.GONE);
                }
            }
            //Whats App
            else if (j == 4) {
                if (bytes[j] == '1') {
                    whatsAppIndicator.setVisibility(View.VISIBLE);
                    whatsAppIndicator.getDrawable().setColorFilter(colorSuccess, PorterDuff.Mode.SRC_IN);
                } else {
                    whatsAppIndicator.setVisibility(View.GONE);
                }
            }
            //Pinterest
            else if (j == 5) {
                if (bytes[j] == '1') {
                    pinterestIndicator.setVisibility(View.VISIBLE);
                    pinterestIndicator.getDrawable().setColorFilter(pendingColor, PorterDuff.Mode.SRC_IN);
                } else {
                    pinterestIndicator.setVisibility(View.GONE);
                }
            }

        }

        // Handle network failures
        if (!sharingSnapshot.failedNetworks.isEmpty()) {
            // Failed networks turn red after the loop, overriding green or grey; WhatsApp has no
            // case here, so only the toast names it.
            int colorError = requireActivity().getResources().getColor(R.color.red);

            for (String platform : sharingSnapshot.failedNetworks) {
                switch (platform) {
                    case "INDICATOR_FACEBOOK":
                        facebookIndicator.getDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
                        break;
                    case "INDICATOR_TWITTER":
                        twitterIndicator.getDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
                        break;
                    case "INDICATOR_PINTEREST":
                        pinterestIndicator.getDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
                        break;
                    case "INDICATOR_INSTAGRAM":
                        instagramIndicator.getDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
                        break;
                    case "INDICATOR_TUMBLR":
                        tumblrIndicator.getDrawable().setColorFilter(colorError, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }

            showShareFailureToast(sharingSnapshot.failedNetworks);
        }

        // Integer division: 3 networks give 16, so three onProgress calls move the bar from 50 to
        // 98 before onResult animates it to 100.
        progressStep = (50 / sharingSnapshot.networkCount);

        // Shown as completed over total, for example 1/3.
        postingNumberText.setText(sharingSnapshot.completedCount + "/" + sharingSnapshot.networkCount);
        postingIndicationLayout.setVisibility(View.VISIBLE);


        if (sharingSnapshot.finished) {
            // When every network failed, the post is unposted by the tracker's post id.
            if (sharingSnapshot.networkCount == sharingSnapshot.failedNetworks.size())
                presenter.unpostPhoto(sharingTracker.getPostId());

            // The full bar runs over five seconds; when it ends the indicators are cleared and a
            // pending invite is offered.
            NumberProgressAnimation anim = new NumberProgressAnimation(
                    postingProgressBar, 0, 100);
            anim.setDuration(5000L);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    resetPostingIndicators();
                    showInvitePopup();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            postingProgressBar.startAnimation(anim);

            // Sessions are cleared right away, not when the animation ends.
            SocialSessions.clearSessions();

        } else {
            // Until the tracker finishes or the view is destroyed, this fragment receives
            // onProgress and onResult. The bar animates to 50 here, and each onProgress adds
            // progressStep.
            sharingTracker.setListener(this);

            NumberProgressAnimation anim = new NumberProgressAnimation(
                    postingProgressBar, 0, 50);
            anim.setDuration(3000L);

            postingProgressBar.startAnimation(anim);

        }
    }

    @Override
    public void onProgress(SocialPostTracker.ProgressResult result) {
        // Recolors one of the three networks that report progress, green for success and red
        // otherwise; any other name leaves the indicators as they are. The count text updates and
        // the bar animates from its current value up by progressStep.
        int color;

        if (result.success) {
            color = requireActivity().getResources().getColor(R.color.green);
        } else {
            color = requireActivity().getResources().getColor(R.color.red);
        }

        switch (result.network) {
            case "INDICATOR_TWITTER":
                twitterIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case "INDICATOR_PINTEREST":
                pinterestIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case "INDICATOR_TUMBLR":
                tumblrIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }

        postingNumberText.setText(result.successCount + "/" + result.totalCount);

        NumberProgressAnimation anim = new NumberProgressAnimation(
                postingProgressBar, postingProgressBar.getProgress(), postingProgressBar.getProgress() + progressStep);
        anim.setDuration(2000L);
        postingProgressBar.startAnimation(anim);


    }

    @Override
    public void onResult(SocialPostTracker.SuccessResult result) {
        // Final tracker callback: recolors the network, updates the count and animates the bar
        // from its current value to 100 over three seconds. When that ends the indicators are
        // reset, failed networks are listed in a toast, and a pending invite dialog is offered.
        // Sessions are cleared at once, not at the end of the animation.
        int color;

        if (result.success) {
            color = requireActivity().getResources().getColor(R.color.green);
        } else {
            color = requireActivity().getResources().getColor(R.color.red);
        }

        switch (result.network) {
            case "INDICATOR_TWITTER":
                twitterIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case "INDICATOR_PINTEREST":
                pinterestIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case "INDICATOR_TUMBLR":
                tumblrIndicator.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
        }

        postingNumberText.setText(result.successCount + "/" + result.totalCount);

        NumberProgressAnimation anim = new NumberProgressAnimation(
                postingProgressBar, postingProgressBar.getProgress(), 100);
        anim.setDuration(3000L);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetPostingIndicators();

                if (!result.failedNetworks.isEmpty())
                    showShareFailureToast(result.failedNetworks);

                showInvitePopup();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        postingProgressBar.startAnimation(anim);

        SocialSessions.clearSessions();
    }

    @Override
    public void onComplete(Long brandId) {
        // Passes the id it receives straight to presenter.unpostPhoto.
        presenter.unpostPhoto(brandId);
    }

    @Override
    public void onRetry(Long brandId, String brandName) {
        // Forwards both values to presenter.updateSharedTo.
        presenter.updateSharedTo(brandId, brandName);
    }

    /**
     * Builds one long toast: a heading line, one line per known network key, then a closing line;
     * unknown keys add nothing. For example INDICATOR_TWITTER and INDICATOR_TUMBLR give the
     * heading, Twitter, Tumblr and the closing line.
     */
    private void showShareFailureToast(ArrayList<String> platforms) {
        StringBuilder failedPlatforms = new StringBuilder();
        String messageStart = "Failed sharing to following platforms:\n";
        String messageEnd = "Please try again later";

        failedPlatforms.append(messageStart);

        for (String platform : platforms) {
            switch (platform) {
                case "INDICATOR_FACEBOOK":
                    failedPlatforms.append("Facebook\n");
                    break;
                case "INDICATOR_TWITTER":
                    failedPlatforms.append("Twitter\n");
                    break;
                case "INDICATOR_PINTEREST":
                    failedPlatforms.append("Pinterest\n");
                    break;
                case "INDICATOR_INSTAGRAM":
                    failedPlatforms.append("Instagram\n");
                    break;
                case "INDICATOR_TUMBLR":
                    failedPlatforms.append("Tumblr\n");
                    break;
                case "INDICATOR_WHATS_APP":
                    failedPlatforms.append("WhatsApp\n");
                    break;
            }
        }

        failedPlatforms.append(messageEnd);

        Toast.makeText(getActivity(), failedPlatforms.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the layout and all six indicators, clears the count and sets the bar to 0, so the next
     * bindSharing starts from an empty state; color filters stay and are set again whenever an
     * indicator is shown.
     */
    public void resetPostingIndicators() {

        postingIndicationLayout.setVisibility(View.GONE);

        facebookIndicator.setVisibility(View.GONE);
        instagramIndicator.setVisibility(View.GONE);
        pinterestIndicator.setVisibility(View.GONE);
        tumblrIndicator.setVisibility(View.GONE);
        twitterIndicator.setVisibility(View.GONE);
        whatsAppIndicator.setVisibility(View.GONE);

        postingNumberText.setText("");

        postingProgressBar.setProgress(0);

    }

    private void resetAddPhotoState() {
        // INVISIBLE keeps the add-photo widget's space in the layout, while the countdown is
        // removed with GONE.
        addPhotoLayout.setVisibility(View.INVISIBLE);
        countDownLayout.setVisibility(View.GONE);

        // Close a join screen that is still shown
        if (isAdded() && requireActivity().getSupportFragmentManager().findFragmentByTag(JoinBrandFragment.class.getName()) != null) {
            // Flag 1 is POP_BACK_STACK_INCLUSIVE; this pop is queued rather than run at once,
            // unlike the immediate pops in showBrand and showUnpostedState.
            requireActivity().getSupportFragmentManager().popBackStack(JoinBrandFragment.class.getName(), 1);
        }
    }

    /**
     * Disabling sets a callback whose canDrag always returns false, and enabling passes null. A missing
     * behavior is only logged.
     */
    private void setAppBarScrollEnabled(boolean enabled) {

        try {
            if (!enabled) {
                // While locked the offset listener is removed and a drag callback refusing every
                // drag is installed.
                appBarLayout.removeOnOffsetChangedListener(offsetListener);
                AppBarLayout.Behavior params = (AppBarLayout.Behavior)
                        ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                // requireNonNull turns a missing behavior into the NullPointerException caught
                // below.
                Objects.requireNonNull(params).setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(AppBarLayout appBarLayout) {
                        return false;
                    }
                });
            } else {
                appBarLayout.addOnOffsetChangedListener(offsetListener);
                AppBarLayout.Behavior params = (AppBarLayout.Behavior)
                        ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
                Objects.requireNonNull(params).setDragCallback((AppBarLayout.Behavior.DragCallback) null);
            }
        } catch (NullPointerException npe) {
            Log.e("ERROR_LOG", "Error setting appbar movement: " + npe.toString());
        }
    }

    private void requestBrandReload() {
        // Same call as refreshBrand, used by showUnpostedState.
        presenter.reloadBrand(true);
    }
}
