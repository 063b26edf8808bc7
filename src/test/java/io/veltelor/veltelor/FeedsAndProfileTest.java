package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Consumer;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.fragments.BrandFragment;
import io.veltelor.veltelor.fragments.FeedFragment;
import io.veltelor.veltelor.fragments.HomeFragment;
import io.veltelor.veltelor.fragments.InstantRewardFragment;
import io.veltelor.veltelor.fragments.LimitedRewardFragment;
import io.veltelor.veltelor.fragments.NoCodeSingleRewardFragment;
import io.veltelor.veltelor.fragments.NotificationsFragment;
import io.veltelor.veltelor.fragments.OtherProfileFragment;
import io.veltelor.veltelor.fragments.PhotoPopupFragment;
import io.veltelor.veltelor.fragments.PhotoRateFragment;
import io.veltelor.veltelor.fragments.ProfileFeedFragment;
import io.veltelor.veltelor.fragments.ProfileFeedFragment2;
import io.veltelor.veltelor.fragments.ReceiptFragment;
import io.veltelor.veltelor.fragments.SingleRewardFragment;
import io.veltelor.veltelor.fragments.RewardFragment;
import io.veltelor.veltelor.fragments.SurveyRewardFragment;
import io.veltelor.veltelor.pojo.Image;
import stubs.backend.State;

/**
 * Spotlight, Home rewards and brands, my profile and photos, rating, other profiles, notifications.
 * The window is as large as layout() lays it out: a list whose size changes between two passes binds
 * all its rows again, and each bind of a paging row would ask for the same next page once more.
 */
@Config(qualifiers = "w1080dp-h6000dp")
public class FeedsAndProfileTest extends AppTestBase {

    private AppActivity app;

    // ------------------------------------------------------------------ jobs

    /** The Spotlight page lists spotlighted photos, refreshes on a pull, opens brands and users. */
    @Test
    public void spotlightFeed() throws Exception {
        startApp();
        pager().setCurrentItem(0);
        View page = page(0).getView();
        waitForRow(page, R.id.spotlight_fragment_list, "Alex Morgan");
        assertTrue(visibleTexts(page).contains("Sam Lee"));
        assertFalse(visibleTexts(page).contains("Meadow Bakery"));

        edit(s -> { State.Image i = image(s, 1007); i.spotlighted = true; i.spotlightedAt = System.currentTimeMillis(); });
        pull(page.findViewById(R.id.spotlight_fragment_swipe_refresh));
        waitForRow(page, R.id.spotlight_fragment_list, "Meadow Bakery");

        waitForRow(page, R.id.spotlight_fragment_list, "Alex Morgan").findViewById(R.id.brand_layout).performClick();
        BrandFragment brand = shown(R.id.main_frame_fullscreen);
        assertEquals(1L, brand.requireArguments().getLong("brandId"));
        back();

        waitForRow(page, R.id.spotlight_fragment_list, "Sam Lee").findViewById(R.id.feed_item_profile_layout).performClick();
        OtherProfileFragment other = shown(R.id.main_frame_fullscreen);
        assertEquals(3L, other.requireArguments().getLong("ID"));
    }

    /** Home's rewards tab lists the public rewards; a card opens its screen and its first view is counted. */
    @Test
    public void homeRewards() {
        startApp();
        RewardFragment rewards = (RewardFragment) home().getCurrentPage();
        View card = waitForRow(rewards.getView(), R.id.brand_reward_grid, "Share two photos, get a water bottle");
        assertTrue(visibleTexts(rewards.getView()).contains("Tell us about your coffee"));
        assertFalse(visibleTexts(rewards.getView()).contains("Free beanie in store"));

        card.findViewById(R.id.rewardCardImage).performClick();
        assertEquals(InstantRewardFragment.class, shown(R.id.main_frame_fullscreen).getClass());
        waitFor(() -> backend.counter("rewardView:105") == 1);
        back();

        // The view reloaded the rewards: once viewed, the card no longer registers a view
        settle();
        waitForRow(rewards.getView(), R.id.brand_reward_grid, "Share two photos, get a water bottle")
                .findViewById(R.id.rewardCardImage).performClick();
        assertEquals(InstantRewardFragment.class, shown(R.id.main_frame_fullscreen).getClass());
        assertEquals(1, backend.counter("rewardView:105"));
    }

    /**
     * Home's brands tab pages, searches, drills into a bucket and back, suggests a brand, opens a brand;
     * a followed brand that sits only in a bucket shows there, not among the top-level cells.
     */
    @Test
    public void homeBrands() throws Exception {
        startApp(s -> {
            State.Membership bakery = new State.Membership(); // Meadow Bakery sits only in Food & Drink
            bakery.brandId = 3;
            s.user(1).memberships.add(bakery);
        });
        // the profile page, loaded at start too, has fetched the brands I follow
        waitForRow(page(2).getView(), R.id.fragment_profile_following_brand_list, "Meadow Bakery");
        home().getView().<TabLayout>findViewById(R.id.tabLayout).getTabAt(1).select();
        FeedFragment feed = (FeedFragment) home().getCurrentPage();
        View view = feed.getView();
        settle();
        // the first page holds ten cells; binding them asks for the next page, which holds the eleventh and last
        RecyclerView list = view.findViewById(R.id.fragment_feed_list);
        waitFor(() -> {
            layout();
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 11;
        });
        settle();
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        waitForRow(view, R.id.fragment_feed_list, "Summit Gear Club");
        assertFalse(visibleTexts(list).contains("Meadow Bakery"));

        waitForRow(view, R.id.fragment_feed_list, "Food & Drink").findViewById(R.id.brand_item_layout).performClick();
        waitForRow(view, R.id.fragment_feed_list, "Meadow Bakery");
        assertFalse(visibleTexts(view).contains("Copperleaf Coffee"));
        assertTrue(visibleTexts(view).contains("Food & Drink"));
        back();
        waitForRow(view, R.id.fragment_feed_list, "Copperleaf Coffee");

        search(view, "harbor");
        waitFor(() -> { layout(); return !visibleTexts(view).contains("Copperleaf Coffee"); });
        assertTrue(visibleTexts(view).contains("Harbor Outfitters"));

        search(view, "Oakwood Cycles");
        waitFor(() -> view.findViewById(R.id.fragment_feed_suggest).isShown());
        view.findViewById(R.id.fragment_feed_suggest).performClick();
        waitFor(() -> backend.state().suggestions.size() == 1);
        assertEquals("Oakwood Cycles", backend.state().suggestions.get(0).name);

        search(view, "");
        waitForRow(view, R.id.fragment_feed_list, "Lakeside Books").findViewById(R.id.brand_item_layout).performClick();
        BrandFragment brand = shown(R.id.main_frame_fullscreen);
        assertEquals(5L, brand.requireArguments().getLong("brandId"));
    }

    /**
     * My profile shows me (the avatar's placeholder drawn without error), my rank and unread count,
     * my photos, the brands I follow and my claimed items; its two header controls take their own taps.
     */
    @Test
    public void myProfile() {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream console = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                errors.write(b);
            }
        }, true));
        try {
            startApp();
        } finally {
            System.setErr(console);
        }
        assertFalse(errors.toString().contains("width and height must be > 0"));
        pager().setCurrentItem(2, false); // a pager still settling would take the taps below
        View profile = page(2).getView();
        assertEquals("Tess Tester", this.<TextView>find(profile, R.id.profile_name).getText().toString());
        assertEquals("Silver", this.<TextView>find(profile, R.id.profile_rank_text).getText().toString());
        assertEquals("6", this.<TextView>find(profile, R.id.notification_badge).getText().toString());
        tap(profile, "Rate photos");
        assertEquals(PhotoRateFragment.class, shown(R.id.main_frame_normal).getClass());
        back();
        tap(profile, "Messages");
        assertEquals(NotificationsFragment.class, shown(R.id.main_frame_normal).getClass());
        back();
        assertEquals(4, this.<RecyclerView>find(profile, R.id.fragment_user_submissions_image_grid).getAdapter().getItemCount());
        assertTrue(visibleTexts(profile).containsAll(Arrays.asList("Copperleaf Coffee", "Harbor Outfitters", "Lakeside Books")));
        assertFalse(visibleTexts(profile).contains("Bluebird Music"));

        waitForRow(profile, R.id.fragment_profile_following_brand_list, "Lakeside Books")
                .findViewById(R.id.brand_item_layout).performClick();
        assertEquals(5L, this.<BrandFragment>shown(R.id.main_frame_fullscreen).requireArguments().getLong("brandId"));
        back();

        waitForRow(profile, R.id.fragment_claimed_items_grid, "Ceramic Mug").findViewById(R.id.claimedItemCardView).performClick();
        ReceiptFragment receipt = shown(R.id.main_frame_fullscreen);
        assertEquals(9001L, receipt.requireArguments().getLong("orderId"));
        waitFor(() -> { layout(); return withText(receipt.requireView(), "VT-009001") != null; }); // the receipt has landed
        back();
        waitForRow(profile, R.id.fragment_claimed_items_grid, "10% off online").findViewById(R.id.claimedItemCardView).performClick();
        assertEquals(101L, this.<SingleRewardFragment>shown(R.id.main_frame_fullscreen).requireArguments().getLong("rewardID"));
    }

    /** A photo of mine opens my photo feed, where deleting a photo removes it on the stand-in and from the feed. */
    @Test
    public void myPhotoFeedDelete() {
        startApp();
        pager().setCurrentItem(2);
        RecyclerView grid = find(page(2).getView(), R.id.fragment_user_submissions_image_grid);
        grid.getChildAt(1).performClick();
        ProfileFeedFragment feed = shown(R.id.main_frame_normal);
        assertEquals(1L, feed.requireArguments().getLong("userID"));
        ListView photos = find(feed.getView(), R.id.profile_feed_fragment_list);
        waitFor(() -> { layout(); return photos.getAdapter().getCount() - photos.getFooterViewsCount() == 4; });
        long first = ((Image) photos.getAdapter().getItem(0)).imageId;

        photos.getChildAt(0).findViewById(R.id.feed_item_photo_menu).performClick();
        clickText(latestDialog(), "Delete");
        clickText(latestDialog(), "Yes");
        waitFor(() -> { layout(); return photos.getAdapter().getCount() - photos.getFooterViewsCount() == 3; });
        assertTrue(backend.imageJson(first).get("deleted").getAsBoolean());
        for (int i = 0; i < 3; i++) assertFalse(((Image) photos.getAdapter().getItem(i)).imageId == first);
    }

    /** Rating photos one by one sends each score, a photo can be reported, and the end shows the finished state. */
    @Test
    public void ratePhotos() {
        startApp();
        pager().setCurrentItem(2);
        page(2).getView().findViewById(R.id.profile_rate_photos).performClick();
        PhotoRateFragment rate = shown(R.id.main_frame_normal);
        View view = rate.getView();
        RecyclerView photos = find(view, R.id.photoRecyclerView);
        waitFor(() -> { layout(); return photos.getAdapter().getItemCount() == 8; });
        view.findViewById(R.id.fragment_photo_rate_info_layout).performClick();

        rateCurrent(view, 4);
        waitFor(() -> backend.imageJson(1005).getAsJsonObject("scores").has("1"));
        assertEquals(4, backend.imageJson(1005).getAsJsonObject("scores").get("1").getAsInt());

        view.findViewById(R.id.reportButton).performClick();
        clickText(latestDialog(), app.getString(R.string.report_spam));
        waitFor(() -> backend.imageJson(1001).getAsJsonArray("reports").size() == 1);
        assertEquals(app.getString(R.string.report_spam),
                backend.imageJson(1001).getAsJsonArray("reports").get(0).getAsJsonObject().get("reason").getAsString());

        for (int i = 0; i < 5; i++) rateCurrent(view, 3);
        assertFalse(view.findViewById(R.id.finishedRatingLayout).isShown());
        rateCurrent(view, 3);
        assertTrue(view.findViewById(R.id.finishedRatingLayout).isShown());
        waitFor(() -> backend.imageJson(1003).getAsJsonObject("scores").has("1"));
    }

    /** Another user's profile shows their photos (opening their photo feed, where a photo is reported) and their brands. */
    @Test
    public void otherUserProfile() {
        startApp();
        pager().setCurrentItem(0);
        waitForRow(page(0).getView(), R.id.spotlight_fragment_list, "Alex Morgan").findViewById(R.id.feed_item_profile_layout).performClick();
        OtherProfileFragment other = shown(R.id.main_frame_fullscreen);
        View view = other.getView();
        assertTrue(visibleTexts(view).contains("Alex Morgan"));
        RecyclerView grid = find(view, R.id.fragment_other_profile_submissions_image_grid);
        waitFor(() -> { layout(); return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4; });
        waitForRow(view, R.id.fragment_other_profile_following_brand_list, "Summit Gear Club");
        assertTrue(visibleTexts(view).containsAll(Arrays.asList("Copperleaf Coffee", "Harbor Outfitters")));
        assertFalse(visibleTexts(view).contains("Lakeside Books"));

        grid.getChildAt(0).performClick();
        ProfileFeedFragment2 feed = shown(R.id.main_frame_fullscreen);
        assertEquals(2L, feed.requireArguments().getLong("UserID"));
        ListView photos = find(feed.getView(), R.id.profile_feed_fragment_list);
        waitFor(() -> { layout(); return photos.getChildCount() > 0 && visibleTexts(photos).contains("Alex Morgan"); });
        long first = ((Image) photos.getAdapter().getItem(0)).imageId;
        photos.getChildAt(0).findViewById(R.id.feed_item_photo_menu).performClick();
        clickText(latestDialog(), "Report");
        clickText(latestDialog(), app.getString(R.string.report_stolen));
        waitFor(() -> backend.imageJson(first).getAsJsonArray("reports").size() == 1);
        back();

        waitForRow(shown(R.id.main_frame_fullscreen).getView(), R.id.fragment_other_profile_following_brand_list, "Summit Gear Club")
                .findViewById(R.id.brand_item_layout).performClick();
        assertEquals(4L, this.<BrandFragment>shown(R.id.main_frame_fullscreen).requireArguments().getLong("brandId"));
    }

    /** Notifications list and page; a brand one opens the brand, a photo one the photo; reading lowers the badge. */
    @Test
    public void notifications() {
        startApp(s -> {
            for (long id = 12; id <= 13; id++) {
                State.Notification n = new State.Notification();
                n.id = id;
                n.userId = 1;
                n.type = "TIME_TO_SHARE_NEW_PHOTO";
                n.text = "Old reminder " + id;
                n.brandId = 2L;
                n.at = System.currentTimeMillis() - id * 86_400_000L;
                s.notifications.add(n);
            }
        });
        pager().setCurrentItem(2);
        View profile = page(2).getView();
        assertEquals("8", this.<TextView>find(profile, R.id.notification_badge).getText().toString());
        profile.findViewById(R.id.profile_messages).performClick();
        NotificationsFragment notes = shown(R.id.main_frame_normal);
        View view = notes.getView();
        ListView list = find(view, R.id.fragment_notifications_list_view);
        waitFor(() -> { layout(); return list.getAdapter().getCount() - list.getFooterViewsCount() == 12; });
        assertEquals(0, backend.unreadNotifications(1));

        waitForRow(view, R.id.fragment_notifications_list_view, "You won Barista for a day!")
                .findViewById(R.id.notification_item_main_layout).performClick();
        assertEquals(1L, this.<BrandFragment>shown(R.id.main_frame_fullscreen).requireArguments().getLong("brandId"));
        back();
        waitForRow(view, R.id.fragment_notifications_list_view, "Your photo is in the Spotlight!")
                .findViewById(R.id.notification_item_main_layout).performClick();
        PhotoPopupFragment photo = shown(R.id.main_frame_fullscreen);
        assertTrue(photo.requireArguments().getString("imageUrl").endsWith("/images/photo-1012.png"));
        back();
        waitForRow(view, R.id.fragment_notifications_list_view, "Your photo was ranked Silver.")
                .findViewById(R.id.notification_item_main_layout).performClick();
        assertEquals("Silver", this.<TextView>find(this.<PhotoPopupFragment>shown(R.id.main_frame_fullscreen).getView(),
                R.id.fragment_photo_popup_rank_text).getText().toString());
        back();
        back();
        waitFor(() -> !profile.findViewById(R.id.notification_badge).isShown());
        assertEquals("0", this.<TextView>find(profile, R.id.notification_badge).getText().toString());
    }

    // ------------------------------------------------------------------ rules

    /** A reward card opens the screen of its kind: a code to view, a code to claim, a limited reward, a survey. */
    @Test
    public void rewardCardsOpenByKind() {
        startApp();
        View rewards = home().getCurrentPage().getView();
        String[] cards = {"10% off online", "Free pastry", "Win a weekend tent", "Tell us about your coffee"};
        Class<?>[] screens = {SingleRewardFragment.class, NoCodeSingleRewardFragment.class,
                LimitedRewardFragment.class, SurveyRewardFragment.class};
        for (int i = 0; i < cards.length; i++) {
            waitForRow(rewards, R.id.brand_reward_grid, cards[i]).findViewById(R.id.rewardCardImage).performClick();
            assertEquals(cards[i], screens[i], shown(R.id.main_frame_fullscreen).getClass());
            back();
        }
    }

    /** Each empty list offers the next step: Spotlight, my photos and my claims lead to Home's rewards, empty rewards and follows to its brands. */
    @Test
    public void emptyStatesLeadOn() {
        startApp(s -> {
            s.images.forEach(i -> i.spotlighted = false);
            s.images.removeIf(i -> i.userId == 1);
            s.rewards.forEach(r -> r.isPublic = false);
            s.users.get(0).memberships.clear();
            s.claims.clear();
            s.orders.clear();
        });
        pager().setCurrentItem(0);
        emptyAction(page(0).getView().findViewById(R.id.spotlight_no_items));
        assertHomeTab(RewardFragment.class);

        emptyAction(home().getCurrentPage().getView().findViewById(R.id.brandNoContent));
        assertHomeTab(FeedFragment.class);

        int[] lists = {R.id.fragment_user_submissions_no_posts, R.id.fragment_profile_no_followings, R.id.noContentLayout};
        Class<?>[] next = {RewardFragment.class, FeedFragment.class, RewardFragment.class};
        for (int i = 0; i < lists.length; i++) {
            pager().setCurrentItem(2);
            emptyAction(page(2).getView().findViewById(lists[i]));
            assertHomeTab(next[i]);
        }
    }

    /** A list asks for the next page at the offset of what it holds, once a full page of ten has come. */
    @Test
    public void pagingContinuesAfterFullPages() throws Exception {
        startApp(s -> {
            for (long id = 2001; id <= 2018; id++) {
                State.Image i = new State.Image();
                i.id = id;
                i.userId = id > 2012 ? 1 : 2 + id % 2;
                i.brandId = 1;
                i.url = "/images/photo-" + id + ".png";
                i.spotlighted = id <= 2012;
                i.timestamp = System.currentTimeMillis() - id * 1000;
                i.spotlightedAt = i.timestamp;
                s.images.add(i);
            }
        });
        // Spotlight: 3 + 12 spotlighted photos; binding the ninth of the first ten asks for those from offset 10
        pager().setCurrentItem(0);
        ListView spotlight = find(page(0).getView(), R.id.spotlight_fragment_list);
        waitFor(() -> { layout(); spotlight.setSelection(spotlight.getCount() - 3); return spotlight.getAdapter().getCount() - 2 == 15; });

        // My photos: 4 + 6 = 10, a full page, so the grid asked for more and got none; a pull starts over from 0
        RecyclerView mine = find(page(2).getView(), R.id.fragment_user_submissions_image_grid);
        assertEquals(10, mine.getAdapter().getItemCount());
        edit(s -> image(s, 2001).userId = 1);
        pull(page(2).getView().findViewById(R.id.fragment_user_submissions_swipe_refresh));
        waitFor(() -> { layout(); mine.scrollToPosition(9); return mine.getAdapter().getItemCount() == 11; });
    }

    /** A row of another user opens their profile (a private one shows the private state); a row of my own opens my profile page. */
    @Test
    public void ownAndOtherUsersRows() {
        startApp(s -> {
            State.Image photo = image(s, 1008);
            photo.spotlighted = true;
            photo.spotlightedAt = System.currentTimeMillis();
            s.users.get(3).settings.privateAccount = false;
            s.users.get(3).settings.allowSpotlight = true;
        });
        pager().setCurrentItem(0);
        View spot = page(0).getView();
        waitForRow(spot, R.id.spotlight_fragment_list, "Jo Park");
        edit(s -> s.users.get(3).settings.privateAccount = true);
        waitForRow(spot, R.id.spotlight_fragment_list, "Jo Park").findViewById(R.id.feed_item_profile_layout).performClick();
        View jo = this.<OtherProfileFragment>shown(R.id.main_frame_fullscreen).getView();
        waitFor(() -> jo.findViewById(R.id.fragment_other_profile_private_layout).isShown());
        assertFalse(jo.findViewById(R.id.fragment_other_profile_viewpager).isShown());
        back();

        waitForRow(spot, R.id.spotlight_fragment_list, "Tess Tester").findViewById(R.id.feed_item_profile_layout).performClick();
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertEquals(null, shown(R.id.main_frame_fullscreen));
    }

    // ------------------------------------------------------------------ helpers

    /** Logged in as the seed's test user after a finished first run: MainActivity, then AppActivity. */
    private AppActivity startApp() {
        return startApp(s -> { });
    }

    private AppActivity startApp(Consumer<State> seedChange) {
        pointAtBackend();
        edit(seedChange);
        logIn(1);
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true)
                .putStringSet("STARTUP_GUIDE_PREFERENCES", new HashSet<>(Collections.singleton("SPOTLIGHT_INFO_VIEWED")))
                .commit();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        app = follow(AppActivity.class);
        waitFor(() -> !backend.requestLog().isEmpty());
        settle();
        assertEquals(1, pager().getCurrentItem());
        return app;
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V find(View root, int id) {
        return (V) root.findViewById(id);
    }

    private void emptyAction(View empty) {
        waitFor(() -> { layout(); return empty.isShown(); });
        empty.findViewById(R.id.layout_no_content_button).performClick();
    }

    private void assertHomeTab(Class<?> page) {
        idle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals(page, home().getCurrentPage().getClass());
    }

    private View latestDialog() {
        idle();
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 1080, decor.getMeasuredHeight());
        return decor;
    }

    /** Clicks the shown text as a finger would: on the clickable view that holds it. */
    private void clickText(View root, String text) {
        View target = withText(root, text);
        assertNotNull("no " + text + " in " + visibleTexts(root), target);
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    /** A finger's tap on the middle of the shown text: the window hands it to the view on top there. */
    private void tap(View root, String text) {
        idle();
        View label = withText(root, text);
        int[] at = new int[2];
        label.getLocationInWindow(at);
        float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        app.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        app.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A finger on the rating bar: the bar reports a user change of its rating. */
    private void rateCurrent(View rateView, int stars) {
        RatingBar bar = rateView.findViewById(R.id.ratingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        idle();
    }

    /** Idles until the stand-in has had no request for a while, so every page's loading is over. */
    private void settle() {
        long[] last = {-1, 0};
        waitFor(() -> {
            layout();
            int served = backend.requestLog().size();
            if (served != last[0]) {
                last[0] = served;
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 1000;
        });
    }

    private void edit(Consumer<State> change) {
        synchronized (backend.state()) {
            change.accept(backend.state());
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        layout();
    }

    private void layout() {
        View decor = app.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 6000);
    }

    private ViewPager pager() {
        return app.findViewById(R.id.app_pager);
    }

    private Fragment page(int position) {
        return app.getFragments().get(position);
    }

    private HomeFragment home() {
        return (HomeFragment) page(1);
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F shown(int containerId) {
        idle();
        return (F) app.getSupportFragmentManager().findFragmentById(containerId);
    }

    private void back() {
        app.onBackPressed();
        idle();
    }

    /** The laid-out row of the list that shows the text, once it does. */
    private View waitForRow(View root, int listId, String text) {
        View[] row = new View[1];
        waitFor(() -> { layout(); return (row[0] = rowWith(root.findViewById(listId), text)) != null; });
        return row[0];
    }

    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** What a pull on the swipe layout does once it is released: its registered listener runs. */
    private void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private void search(View feed, String query) {
        EditText field = feed.findViewById(R.id.fragment_feed_search);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
