package io.veltelor.veltelor.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.Profile;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.nex3z.notificationbadge.NotificationBadge;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.veltelor.veltelor.Guide;
import io.veltelor.veltelor.GuidePopup;
import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.ProfileContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.presenter.ProfilePresenter;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.NumberFormatUtil;
import io.veltelor.veltelor.util.ProgressBarAnimation;
import io.veltelor.veltelor.util.TabFontHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The view representing the ProfileFragment
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ProfileContract.ProfileView {

    //The tab layout component that manages the profile page pager
    private TabLayout tabLayout;

    // The view pager that manages the profile page
    private ViewPager viewPager;

    // The notification badge
    private NotificationBadge notificationBadge;

    //AppBar component
    private AppBarLayout appBar;

    //Shared preference field
    private SharedPreferences preferences;

    //User points
    private TextView pointsText;

    //User profile picture
    private CircleImageView avatarImage;

    //User name + surname
    private TextView nameText;

    //User rank text
    private TextView rankText;

    //Facebook social network icon
    private TextView facebookText;

    //Instagram social network icon
    private TextView instagramText;

    //Twitter social network icon
    private TextView twitterText;

    //Relative layout containing the user's messages
    private RelativeLayout messagesLayout;

    //Relative layout containing the rate photos button
    private RelativeLayout ratePhotosLayout;

    //Placeholder shimmer component to be shown when the user is still loading
    private ShimmerFrameLayout placeholderShimmer;

    //Shimmer found on top of profile pager, used from showing shimmer effect on points and progress
    private ShimmerFrameLayout progressShimmer;

    //Relative layout containing the page
    private RelativeLayout pageLayout;

    //The progress bar of the user rank
    private ProgressBar progressBar;

    //The percentage text of the progress bar
    private TextView percentageText;

    // The interaction listener
    private ProfileListener listener;

    // The pager adapter
    private ProfilePagerAdapter pagerAdapter;

    //The presenter object
    private ProfilePresenter presenter;

    //The user object
    private User user;

    //The last points the user had (used for animating points when loading fragment)
    private int lastPoints = -1;

    /**
     * Shows the startup guide popups for the profile page if they have not been shown yet
     */
    public void showStartupGuide() {
        HashSet<String> guidePreferences = (HashSet<String>) preferences.getStringSet("STARTUP_GUIDE_PREFERENCES", new HashSet<>());
        // The guide runs only while attached, because getString and getContext need a host. It
        // runs at most once per preference store, since the flag below is saved after the popups
        // are created.
        if (isAdded() && !guidePreferences.contains("PROFILE_PAGE_VIEWED")) {
            // getStringSet returns a set that must not be modified. Adding to it directly can also
            // leave the change unwritten, so a copy is edited and stored instead.
            HashSet<String> updatedPreferences = new HashSet<>(guidePreferences);
            String notificationText = getString(R.string.popup_notification_icon_text);
            String ratePhotosText = getString(R.string.popup_rate_photos_text);
            Guide[] popups = {new Guide(messagesLayout.getRootView(), messagesLayout, 3, notificationText),
                    new Guide(ratePhotosLayout.getRootView(), ratePhotosLayout, 3, ratePhotosText)};
            new GuidePopup(getContext(), popups);

            //Remember that the profile page guide has been shown
            updatedPreferences.add("PROFILE_PAGE_VIEWED");
            // apply writes asynchronously. The in-memory preferences see the new flag at once, so
            // a second call in the same session skips the guide.
            preferences.edit().putStringSet("STARTUP_GUIDE_PREFERENCES", updatedPreferences).apply();
        }
    }

    /**
     * Called when the fragment is created
     *
     * @param savedInstanceState The last instance state of the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built once in onCreate and survives view recreation.
        presenter = new ProfilePresenter(this, new DataProcessor(getActivity()));
        // Child pages use the child fragment manager, so they are tied to this fragment's
        // lifecycle. The adapter and its pages are created once per fragment instance, not per
        // view.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), getContext());
        // Guide flags live in this file. Renaming the store loses them, and every guide would show
        // again.
        preferences = requireActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
    }

    /**
     * Will be called on fragment inflation, used to inflate all of its elements
     *
     * @param inflater           The fragment inflater
     * @param container          The root fragment container
     * @param savedInstanceState The last state of the fragment
     * @return The fragment view we have inflated
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        //Find the points text
        pointsText = (TextView) view.findViewById(R.id.fragment_profile_points_text);

        //Set the profile picture image as circle image view
        avatarImage = (CircleImageView) view.findViewById(R.id.profile_user_image);

        //Find the name text
        nameText = (TextView) view.findViewById(R.id.profile_name);

        //Set rank and progress layout with shimmer
        rankText = (TextView) view.findViewById(R.id.profile_rank_text);
        // This shimmer wraps the points and rank progress area. showRankAndPoints stops it only for
        // unranked users.
        progressShimmer = (ShimmerFrameLayout) view.findViewById(R.id.profile_progressBar_layout);

        //Set the messages button with listener and badge
        messagesLayout = (RelativeLayout) view.findViewById(R.id.profile_messages);
        messagesLayout.setOnClickListener(this);
        notificationBadge = (NotificationBadge) view.findViewById(R.id.notification_badge);
        messagesLayout.setOnClickListener(this);

        //Set the rate photos button
        ratePhotosLayout = (RelativeLayout) view.findViewById(R.id.profile_rate_photos);
        ratePhotosLayout.setOnClickListener(this);

        //Set the progress bar and percentage of the user
        progressBar = (ProgressBar) view.findViewById(R.id.profile_progressBar);
        percentageText = (TextView) view.findViewById(R.id.profilePercentage);

        //initialise social network logos
        facebookText = (TextView) view.findViewById(R.id.fragment_profile_facebook_social_network);
        instagramText = (TextView) view.findViewById(R.id.fragment_profile_instagram_social_network);
        twitterText = (TextView) view.findViewById(R.id.fragment_profile_twitter_social_network);
        facebookText.setOnClickListener(this);
        instagramText.setOnClickListener(this);
        twitterText.setOnClickListener(this);

        //Set click listener on progress bar
        progressBar.setOnClickListener(this);

        //Set up app bar layout
        appBar = (AppBarLayout) view.findViewById(R.id.htab_appbar);


        //Load placeholder shimmer and profile layout first and show loading animation
        placeholderShimmer = (ShimmerFrameLayout) view.findViewById(R.id.profile_page_placeholder_shimmer_layout);
        pageLayout = (RelativeLayout) view.findViewById(R.id.profile_page_layout);

        // Set up the View pager and tabLayout
        viewPager = (ViewPager) view.findViewById(R.id.profile_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.profile_tabs);

        // Set a listener to the ViewPager when applying padding to system windows
        ViewCompat.setOnApplyWindowInsetsListener(viewPager, (view1, windowInsets) -> {
            WindowInsetsCompat defaultInsets = ViewCompat.onApplyWindowInsets(view1, windowInsets);

            // We [optionally] offer the insets to our child views if we do not consume them
            if (defaultInsets.isConsumed()) {
                // If the pager's own handling consumed everything, the children are not offered
                // anything.
                return defaultInsets;
            }

            boolean consumed = false;
            for (int i = 0, count = viewPager.getChildCount(); i < count; i++) {
                // Every child is offered the same insets from the pager, not whatever the previous
                // child left. This lets each page apply the full system window padding.
                WindowInsetsCompat childResult = ViewCompat.dispatchApplyWindowInsets(viewPager.getChildAt(i), defaultInsets);
                if (childResult.isConsumed()) {
                    consumed = true;
                }
            }
            return consumed ? defaultInsets.consumeSystemWindowInsets() : defaultInsets;
        });

        // onResume loads the user again, so showUser can run twice on first display and must
        // tolerate repeats.
        presenter.loadCurrentUser();

        // Setup ViewPager and Tabs
        setupPager();
        setupTabs();
        return view;
    }

    /**
     * Called when the fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();

        //Load notification badge if presenter is not null
        if (presenter != null) {
            presenter.loadNotificationCount();
            presenter.loadCurrentUser();
        }

        //If the user is null then we cannot set information on resume
        if (user == null) {
            // The user is set only by showUser. Until then, resume skips the bar animation and the
            // refresh.
            return;
        }

        //Animate progress bar
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, (int) (user.rankProgress * 100));
        anim.setDuration(1000);
        if (progressBar != null) {
            progressBar.startAnimation(anim);
        }

        //Refresh data and load all elements to the view
        onRefresh();
    }

    /**
     * Called when the fragment is attached, the parent has to implement ProfileListener
     *
     * @param activity The activity to check if ProfileListener is implemented
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (!(activity instanceof ProfileListener)) {
            // Attachment fails fast when the host cannot receive profile callbacks.
            throw new RuntimeException(activity.toString()
                    + " must implement InteractionListener");
        }
        listener = (ProfileListener) activity;
    }

    /**
     * Called when detached from activity
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is not kept reachable from this fragment.
        listener = null;
    }

    /**
     * Called to display an error message when an error happens
     *
     * @param errorMessageStringResource The error message string resource id
     */
    @Override
    public void displayError(int errorMessageStringResource) {
        // Presenter callbacks can arrive after onDetach has cleared the listener. Errors are
        // dropped in that case.
        if (listener != null) {
            listener.displayError(errorMessageStringResource);
        }
    }

    /**
     * Shows the loaded user's rank, points, progress and social links
     * This is called from presenter after showUser
     */
    @Override
    public void showRankAndPoints() {

        //If we dont have current user then we cannot complete this task
        if (user == null) {
            // showRankAndPoints depends on showUser having stored the user first.
            Log.e("ERROR_LOG", "User object is null");
            return;
        }

        //Update social network visibility
        updateSocialVisibility();

        //If the fragment is attached to context then get the required resources
        if (isAdded()) {
            //Catch exception if we don't have resources
            try {
                //Display logic for user rank
                //Set rank text and progress bar colour. Stop the shimmer if the user is unranked
                switch (user.rank) {
                    // Ranks 0 and 1 both count as unranked. Only this case stops and hides the
                    // progress shimmer; ranked users keep it running. Any rank outside 0 to 5
                    // keeps the previous text and colour.
                    case 0:
                    case 1:
                        rankText.setText(R.string.profile_unranked);
                        // requireActivity throws IllegalStateException once detached. The catch
                        // below reports it as a resource loading error.
                        int colorGrey = requireActivity().getResources().getColor(R.color.grey);
                        progressBar.getProgressDrawable().setColorFilter(colorGrey, PorterDuff.Mode.SRC_IN);
                        rankText.setTextColor(colorGrey);
                        progressShimmer.stopShimmer();
                        progressShimmer.hideShimmer();
                        break;
                    case 2:
                        rankText.setText(R.string.rank_bronze);
                        int colorBronze = requireActivity().getResources().getColor(R.color.bronze);
                        progressBar.getProgressDrawable().setColorFilter(colorBronze, PorterDuff.Mode.SRC_IN);
                        rankText.setTextColor(colorBronze);
                        break;
                    case 3:
                        rankText.setText(R.string.rank_silver);
                        int colorSilver = requireActivity().getResources().getColor(R.color.silver);
                        progressBar.getProgressDrawable().setColorFilter(colorSilver, PorterDuff.Mode.SRC_IN);
                        rankText.setTextColor(colorSilver);
                        break;
                    case 4:
                        rankText.setText(R.string.rank_gold);
                        int colorGold = requireActivity().getResources().getColor(R.color.gold);
                        progressBar.getProgressDrawable().setColorFilter(colorGold, PorterDuff.Mode.SRC_IN);
                        rankText.setTextColor(colorGold);
                        break;
                    case 5:
                        rankText.setText(R.string.rank_diamond);
                        int colorDiamond = requireActivity().getResources().getColor(R.color.diamond);
                        progressBar.getProgressDrawable().setColorFilter(colorDiamond, PorterDuff.Mode.SRC_IN);
                        rankText.setTextColor(colorDiamond);
                        break;
                    default:
                        break;
                }

            }
            //Catch exception
            catch (NullPointerException | IllegalStateException error) {
                error.printStackTrace();
                Log.e("ERROR_LOG", "Error getting resources: " + error.toString());
                displayError(R.string.error_loading_resources);
            }


            // Use the animatePoints method if lastPoints has a value (not the init value of -1)
            // and if the previous points do not match new points
            if (lastPoints == -1 || lastPoints == user.points) {
                // If the points do not need to be animated, just set the text directly
                // without animating
                if (pointsText != null) {
                    pointsText.setText(NumberFormatUtil.formatNumber(user.points));
                }
            } else {
                // If the points have changed, animate the pointsText to the new value
                animatePoints(user.points);
            }


            // Set the last total points the user earned.
            lastPoints = user.points;

            //Set progress bar and percentage value
            int percent = (int) (user.rankProgress * 100);
            if (progressBar != null) {
                progressBar.setProgress(percent);
            }

            //Set percentage of progress bar
            if (percentageText != null) {
                // The percentage string resource must take one integer argument, such as %d.
                percentageText.setText(String.format(getString(R.string.profile_rank_percentage), percent));
            }

        }
    }

    /**
     * Shows the user once it has been loaded
     */
    @Override
    public void showUser(User user) {
        //Check if fragment is still attached to the context
        if (isAdded()) {
            //Update the user object
            this.user = user;

            //Hide page and show shimmering layout for placeholder
            pageLayout.setVisibility(View.GONE);
            // The page stays hidden until the avatar load finishes. Both Picasso callbacks and the
            // null-URL branch must restore the same visibility, or the page remains hidden behind
            // the shimmer.
            placeholderShimmer.setVisibility(View.VISIBLE);
            placeholderShimmer.startShimmer();


            //Update profile picture image from url
            String imageUrl = ImageUrls.resolve(this.user.profilePictureUrl);
            // With no URL there is nothing to wait for, so the page is shown at once.
            if (imageUrl != null) {
                Picasso.get()
                        .load(imageUrl)
                        .placeholder(R.drawable.placeholder_lightgrey)
                        .noFade()
                        .into(avatarImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                //Stop animation after image is loaded
                                placeholderShimmer.setVisibility(View.GONE);
                                pageLayout.setVisibility(View.VISIBLE);
                                placeholderShimmer.stopShimmer();
                            }

                            @Override
                            public void onError(Exception e) {
                                //Stop animation if error is thrown
                                placeholderShimmer.setVisibility(View.GONE);
                                pageLayout.setVisibility(View.VISIBLE);
                                placeholderShimmer.stopShimmer();
                            }
                        });
            } else {
                //If image is null just hide placeholder and show screen
                placeholderShimmer.setVisibility(View.GONE);
                pageLayout.setVisibility(View.VISIBLE);
                placeholderShimmer.stopShimmer();
            }
            //Set name text from user object
            nameText.setText(this.user.firstName + " " + this.user.lastName);

        }
    }

    /**
     * Shows the number of User messages in the notificationBadge if there are any
     *
     * @param messageCount The number of message to display on badge
     */
    @Override
    public void showNotificationCount(int messageCount) {
        notificationBadge.setNumber(messageCount);
    }

    /**
     * Set up the view pager in the UI
     * This handles the swiping between the users photos, brands and reward
     */
    public void setupPager() {
        if (pagerAdapter != null) {
            // The limit equals the page count, 3, so every page stays alive while the user swipes.
            // This preserves each page's scroll position and state.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Set up the tab layout in the UI
     * This allows the user to switch viewpager tabs easily
     */
    public void setupTabs() {
        // This must run after setupPager. The tabs are built from the adapter the pager holds at
        // this moment.
        tabLayout.setupWithViewPager(viewPager);

        //Set tab layout names from strings
        if (isAdded()) {
            // These lookups assume setupWithViewPager has already built one tab per adapter page,
            // which is exactly three. A missing tab fails fast with NullPointerException.
            // getString needs an attached fragment, hence the isAdded guard.
            Objects.requireNonNull(tabLayout.getTabAt(0)).setText(getString(R.string.profile_tab_layout_photos));
            Objects.requireNonNull(tabLayout.getTabAt(1)).setText(getString(R.string.profile_tab_layout_brands));
            Objects.requireNonNull(tabLayout.getTabAt(2)).setText(getString(R.string.profile_tab_layout_rewards));

            //Apply font style to tab layout
            TabFontHelper.applyFontToTabs(tabLayout, "fonts/Poppins/Poppins-Bold.ttf", requireContext());
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Set the current tab when user chooses
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //Notify the current fragment that it was reselected when user switches to current tab
                //The fragment should then scroll back to the top of the page
                ProfileFragment.this.onTabSelected();
            }
        });
    }

    /**
     * On click of a button in the profile fragment
     * Depending on the id clicked we run the appropriate command
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        //Open link depending on button clicked
        switch (v.getId()) {
            case R.id.fragment_profile_facebook_social_network:
                if (user == null) {
                    return;
                }
                Profile.getCurrentProfile();
                // The Facebook field is opened as a full address. The Instagram and Twitter fields
                // are handles appended to a base address.
                openUrl(user.social.facebook);

                break;
            case R.id.fragment_profile_instagram_social_network:
                if (user == null) {
                    return;
                }
                // An empty or null handle still opens the base address with "null" or nothing
                // appended. updateSocialVisibility normally hides the icon in those cases.
                openUrl("https://www.instagram.com/" + user.social.instagram);

                break;
            case R.id.fragment_profile_twitter_social_network:
                if (user == null) {
                    return;
                }
                openUrl("https://twitter.com/" + user.social.twitter);

                break;
            case R.id.profile_rate_photos:
                listener.onRatePhotosClicked();

                break;
            case R.id.notification_badge:
            case R.id.profile_messages:
                listener.onMessagesClicked();
                break;
            case R.id.profile_progressBar:
                if (user == null) {
                    return;
                }
                //A progress of 0 is sent as 1
                int progress = (int) (user.rankProgress * 100);
                // Receivers always get a percent from 1 to 100 for this click. For example,
                // rankProgress 0.004 gives 0, which is sent as 1.
                if (progress == 0) {
                    progress = 1;
                }
                listener.onProgressClicked(user.userId, progress);

                break;
            default:
                break;
        }
    }

    /**
     * Method called from the on click method
     * Opens up the required url with an intent
     *
     * @param url The url to open
     */
    private void openUrl(String url) {
        // If no installed app can view the URI, startActivity throws ActivityNotFoundException.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Called from the show saved method
     * Checks if the user has valid social networks and changes network visibility based on validation
     */
    private void updateSocialVisibility() {
        // A null user.social lands in the catch. The error is shown and the icons keep their
        // previous visibility.
        try {

            //Check if our facebook user field is null. If it is then set to invisible (or visible if not null)
            if ((user.social.facebook == null) || (user.social.facebook.equalsIgnoreCase(""))) {
                facebookText.setVisibility(View.GONE);
            } else {
                facebookText.setVisibility(View.VISIBLE);
            }

            //Check if our Instagram user field is null. If it is then set to invisible (or visible if not null)
            if (!InstagramUtil.isAuthorized() || (user.social.instagram == null) || (user.social.instagram.equalsIgnoreCase(""))) {
                instagramText.setVisibility(View.GONE);
            } else {
                instagramText.setVisibility(View.VISIBLE);
            }

            //Check if our Twitter user field is null. If it is then set to invisible (or visible if not null)
            if ((user.social.twitter == null) || (user.social.twitter.equalsIgnoreCase(""))) {
                twitterText.setVisibility(View.GONE);
            } else {
                twitterText.setVisibility(View.VISIBLE);
            }

        }
        //Catch exception
        catch (NullPointerException error) {
            error.printStackTrace();
            Log.e("ERROR_LOG", "Error showing social network images: " + error.toString());
            displayError(R.string.profile_social_network_error);
        }
    }

    /**
     * Called when a user swipes down trying to refresh, and when the fragment is resumed
     * Reloads the user and the notification count
     */
    @Override
    public void onRefresh() {
        //If the current user is null we cannot perform this operation
        if (user == null) {
            // onResume reaches here only with a user set. So this error appears only when another
            // caller asks for a refresh before the first load.
            Log.i("VELTELOR_LOG", "User has not been fetched from server yet, will not get user");
            displayError(R.string.error_loading_user);
            return;
        }

        // Load the user data
        presenter.loadCurrentUser();

        //Load the notification count
        if (presenter != null) {
            presenter.loadNotificationCount();
        }
    }

    /**
     * Profile listener interface class
     * Will add this class to any parent activity that requires it
     */
    public interface ProfileListener {
        void onRatePhotosClicked();

        void onMessagesClicked();

        /**
         * percent is at least 1 when sent from onClick.
         */
        void onProgressClicked(Long userId, int percent);

        void displayError(int errorMessageStringResource);
    }

    /**
     * Profile pager adapter, used to swipe between photos,brands and rewards
     */
    private static class ProfilePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        private ProfilePagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            // The list is still null when the constructor runs, so the three pages are always
            // built here, once per adapter. Their order fixes each tab index: 0 submissions, 1
            // following, 2 claimed items. setupTabs titles and the casts in notifyTabSelected
            // depend on this order.
            if (fragments == null) {
                fragments = new ArrayList<>();

                //The three main tab screens (photo,brand,rewards)
                fragments.add(Fragment.instantiate(context, UserSubmissionsFragment.class.getName()));
                fragments.add(Fragment.instantiate(context, FollowingFragment.class.getName()));
                fragments.add(Fragment.instantiate(context, ClaimedItemsFragment.class.getName()));
            }
        }

        /**
         * Gets the required item from the viewpager adapter
         *
         * @param position The position of the fragment
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        /**
         * Get the number of fragments in our adapter
         *
         * @return The number of fragments in the view pager
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Notify the active fragment contained in the tab layout that it has been selected
         *
         * @param position The tab position that has been selected
         */
        private void notifyTabSelected(int position) {
            switch (position) {
                case 0:
                    // Each cast assumes the order built in the constructor. Reordering the pages
                    // without updating these cases throws ClassCastException on reselect.
                    UserSubmissionsFragment currentSubmissions = (UserSubmissionsFragment) fragments.get(0);
                    currentSubmissions.scrollToTop();
                    break;
                case 1:
                    FollowingFragment currentFollowing = (FollowingFragment) fragments.get(1);
                    currentFollowing.scrollToTop();
                    break;
                case 2:
                    ClaimedItemsFragment items = (ClaimedItemsFragment) fragments.get(2);
                    items.scrollToTop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the current tab is selected again, scroll back to the top of the recycler view
     * This is called from the OnTabSelected listener
     */
    public void onTabSelected() {
        //Notify the fragment of the selected tab
        pagerAdapter.notifyTabSelected(tabLayout.getSelectedTabPosition());
    }

    /**
     * Instantiates a new ValueAnimator that'll animate the points text when the points are gained.
     *
     * @param totalPoints The new total points value, which will be the end value
     */
    private void animatePoints(int totalPoints) {
        // Use the number from 'lastPoints, and 'totalPoints' so the points will be animated
        // from the last value to the new value
        ValueAnimator pointsAnimator = ValueAnimator.ofInt(lastPoints, totalPoints);
        // One second, matching the progress bar animation in onResume.
        pointsAnimator.setDuration(1000);
        pointsAnimator.setInterpolator(new LinearInterpolator());

        //  Add an update listener which will update the pointsText as the animation increases
        // the current number of points
        pointsAnimator.addUpdateListener(this::updatePointsText);

        // The animator starts from lastPoints. showRankAndPoints overwrites lastPoints right after
        // this call, but the start value is already captured.
        pointsAnimator.start();
    }

    /**
     * Updates the pointsText field while the points are being animated.
     *
     * @param animator The point animator
     */
    private void updatePointsText(ValueAnimator animator) {
        // Use a number formatter so numbers will be split on a thousand
        pointsText.setText(NumberFormat.getIntegerInstance(Locale.US)
                .format(Integer.parseInt(animator.getAnimatedValue().toString()))
                .replace(",", " "));
    }
}
