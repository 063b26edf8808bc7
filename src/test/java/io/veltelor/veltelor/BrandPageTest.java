/*
 * Tests the brand page and the screens reached from it by driving AppActivity as a user would,
 * checking both what is shown and the records in the backend's State. Every test calls start(),
 * which starts the backend, stores a login for user 1, skips the first-run screens and follows
 * MainActivity into the AppActivity kept in the app field. Navigation helpers click through the
 * real UI. Every wait goes through found(), which lays out the window, moves the main looper's
 * clock in 100 ms steps and polls until a value appears or 15 seconds pass. State is read and
 * changed only inside synchronized (state()), because the backend answers on its own threads. The
 * join tests also run a local HttpServer that answers Facebook and Instagram requests for fixed
 * tokens.
 */
package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.activities.PhotoActivity;
import io.veltelor.veltelor.fragments.BrandFragment;
import io.veltelor.veltelor.fragments.BrandGuidelinesFragment;
import io.veltelor.veltelor.fragments.BrandImageFeedFragment;
import io.veltelor.veltelor.fragments.BrandInfoFragment;
import io.veltelor.veltelor.fragments.BrandPhotosFragment;
import io.veltelor.veltelor.fragments.BrandWelcomeFragment;
import io.veltelor.veltelor.fragments.InstantRewardFragment;
import io.veltelor.veltelor.fragments.InviteCodesSheet;
import io.veltelor.veltelor.fragments.JoinBrandFragment;
import io.veltelor.veltelor.fragments.NotificationsFragment;
import io.veltelor.veltelor.fragments.OtherProfileFragment;
import io.veltelor.veltelor.fragments.RankInfoFragment;
import io.veltelor.veltelor.social.facebook.HighlightSelectionDialog;
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity;
import io.veltelor.veltelor.social.instagram.InstagramSelectionDialogFragment;
import io.veltelor.veltelor.util.NumberFormatUtil;
import stubs.backend.State;

/**
 * The brand page and what hangs off it — info and map, FAQ, rank
 * info, joining, invite codes, the welcome form, the brand's photos — from MainActivity against
 * the backend stand-in.
 */
public class BrandPageTest extends AppTestBase {

    /**
     * Set by start(). The rotation test replaces it with the recreated instance so later lookups
     * reach the live activity.
     */
    private AppActivity app;
    /** Stands in for the Facebook Graph API and Instagram's graph host (hosts not rebuilt here). */
    private HttpServer socialHost;

    /**
     * Runs after each test. socialHost is still null in tests that never call startSocialHost, and
     * stop(0) closes without waiting for open exchanges.
     */
    @After
    public void stopSocialHost() {
        if (socialHost != null) socialHost.stop(0);
    }

    // ------------------------------------------------------------------ brand page

    @Test
    public void brandPageShowsHeaderRankAndTabsAndRefreshesByPulling() {
        start();
        BrandFragment brand = openFromSpotlight("Copperleaf Coffee");
        // The count is formatted through the app's own NumberFormatUtil, so the expected text
        // follows its grouping rather than a fixed string.
        until(() -> visibleTexts(brand.requireView()).containsAll(List.of("Copperleaf Coffee",
                NumberFormatUtil.formatNumber(1200), "Silver", "Free bag of beans by post", "Canvas Tote Bag")));
        // The tab order is asserted exactly; a brand with a store gets all three tabs.
        assertEquals(List.of("Rewards", "Photos", "Store"), tabs(brand));

        // Another member posts; pulling the photos tab shows the photo.
        BrandPhotosFragment photos = child(brand, BrandPhotosFragment.class);
        AbsListView grid = photos.requireView().findViewById(R.id.fragment_brand_photos_image_grid);
        until(() -> photoCount(grid) > 0);
        // The count is taken after the first load, so the later check can expect exactly one more.
        int shown = photoCount(grid);
        // The new image belongs to user 2 at brand 1, so it must reach user 1's grid through the
        // refresh, not through the user's own post.
        State.Image posted = new State.Image();
        posted.id = 5001;
        posted.userId = 2;
        posted.brandId = 1;
        posted.url = "/images/photo-1002.png";
        posted.timestamp = System.currentTimeMillis();
        // The backend reads this list on its own threads, so it is changed only under the State's
        // monitor.
        synchronized (state()) {
            state().images.add(posted);
        }
        // pull() calls the refresh listener the way the layout does when a drag ends; no gesture
        // is simulated.
        pull(photos.requireView().findViewById(R.id.fragment_brand_photos_swipe_refresh));
        until(() -> photoCount(grid) == shown + 1);

        // Back leaves the brand page for the spotlight page, from which the second brand is
        // opened.
        app.onBackPressed(); // a brand without a store has no store tab
        assertEquals(List.of("Rewards", "Photos"), tabs(openFromSpotlight("Harbor Outfitters")));
    }

    /** The brand page (and its info) also open from a notification and from a reward screen. */
    @Test
    public void brandPageAndInfoOpenFromNotificationsAndRewards() {
        start();
        // Page 2 is the profile, whose messages button opens the notifications list.
        page(2);
        app.findViewById(R.id.profile_messages).performClick();
        View notes = screen(NotificationsFragment.class).requireView();
        // scrollTo brings the notification's text into a shown row, and clickUp taps its nearest
        // clickable ancestor.
        clickUp(scrollTo(notes.findViewById(R.id.fragment_notifications_list_view),
                "You reached Silver at Copperleaf Coffee."));
        assertEquals("Copperleaf Coffee", text(brandPage(), R.id.fragment_brand_name));
        // The two backs close the brand page and then the notifications list, so the reward route
        // starts from the pager.
        app.onBackPressed();
        app.onBackPressed();

        View reward = openPublicReward("Share two photos, get a water bottle");
        reward.findViewById(R.id.fragment_instant_reward_brand_cover_view_brand).performClick();
        assertTrue(visibleTexts(screen(BrandInfoFragment.class).requireView())
                .contains("Outdoor clothing and gear for every season."));
        app.onBackPressed();
        // The same reward screen offers a second route, to the full brand page rather than only
        // its info.
        reward.findViewById(R.id.fragment_instant_reward_view_brand_button).performClick();
        assertEquals("Harbor Outfitters", text(brandPage(), R.id.fragment_brand_name));
    }

    // ------------------------------------------------------------------ brand info

    @Test
    public void brandInfoShowsAboutAndMapAndOpensLinksInTheBrowser() {
        start();
        openFromSpotlight("Harbor Outfitters").requireView().findViewById(R.id.fragment_brand_info_layout).performClick();
        BrandInfoFragment info = screen(BrandInfoFragment.class);
        assertTrue(visibleTexts(info.requireView()).containsAll(List.of(
                "Outdoor clothing and gear for every season.", "45 Quay Street, Riverton",
                "https://harbor-outfitters.example")));
        // The map is Google's own fragment; it renders Play services' state (here: none).
        assertTrue(info.getChildFragmentManager().findFragmentById(R.id.fragment_brand_info_map_container)
                instanceof SupportMapFragment);

        // Earlier navigation may have recorded started activities. Draining them makes the next
        // recorded intent the browser's.
        clearStartedActivities();
        info.requireView().findViewById(R.id.fragment_brand_info_website_layout).performClick();
        assertBrowserOpened("https://harbor-outfitters.example");
        // Each click records one ACTION_VIEW intent, which assertBrowserOpened checks and removes
        // in order.
        info.requireView().findViewById(R.id.fragment_brand_info_facebook_social_network).performClick();
        assertBrowserOpened("https://www.facebook.com/harboroutfitters");
    }

    // ------------------------------------------------------------------ FAQ

    @Test
    public void faqShowsTheBrandsGuidelinesUntilGotIt() {
        start();
        openFromSpotlight("Copperleaf Coffee").requireView().findViewById(R.id.fragment_brand_faq).performClick();
        View faq = screen(BrandGuidelinesFragment.class).requireView();
        // The guidelines come from the backend, so the wait polls until all the listed texts are
        // shown.
        until(() -> visibleTexts(faq).containsAll(List.of("What to post", "Show our cup or beans",
                "10 points", "Bronze: a clear photo of your cup.")));
        // scrollTo times out if this later section never appears, which is the check here.
        scrollTo(faq, "What not to post");
        clickUp(scrollTo(faq, "Got it"));
        // Got it must close the guidelines and leave the brand page on top, or screen() times out.
        screen(BrandFragment.class);
    }

    // ------------------------------------------------------------------ rank info

    @Test
    public void rankInfoForTheBrandAndForTheApp() {
        start();
        openFromSpotlight("Copperleaf Coffee").requireView().findViewById(R.id.brand_rank_layout).performClick();
        RankInfoFragment brandRank = screen(RankInfoFragment.class);
        assertEquals("Silver", text(brandRank, R.id.rank_info_rank_text)); // the seed's Silver member
        assertEquals("100%", text(brandRank, R.id.fragment_rank_info_percentage)); // progress 0: all to go
        assertEquals("2", text(brandRank, R.id.fragment_rank_info_photos_shared_lifetime_value));

        // The two backs close rank info and the brand page, returning to the pager.
        app.onBackPressed();
        app.onBackPressed();
        page(2);
        // Lets the profile page load before its progress bar is tapped.
        settle();
        app.findViewById(R.id.profile_progressBar).performClick();
        RankInfoFragment appRank = screen(RankInfoFragment.class); // the user's photos in all brands
        assertEquals("Silver", text(appRank, R.id.rank_info_rank_text));
        assertEquals("4", text(appRank, R.id.fragment_rank_info_photos_shared_lifetime_value));
    }

    // ------------------------------------------------------------------ joining

    @Test
    public void joinRequestWithHighlightedFacebookPhotosWaitsForTheBrand() throws Exception {
        // Starts the local host for Graph and Instagram requests and stores its URLs under
        // GRAPH_API_URL and INSTAGRAM_API_URL.
        startSocialHost();
        start();
        openFromHomeSearch("Summit", "Summit Gear Club");
        screen(JoinBrandFragment.class).requireView().findViewById(R.id.linked_facebook_account_highlight_photos_button).performClick();
        // The Facebook login activity is answered with a token result for its own request, so the
        // app goes on to list that token owner's photos from the local host.
        facebookReturns("fb-token-tess");
        // Waiting here only proves the picker opened; the test recreates the activity before
        // anything is picked.
        dialog(screen(JoinBrandFragment.class), HighlightSelectionDialog.class.getName());
        // The system recreates the screen with the picker up (a rotation); the brand page opens a
        // new join form, where the photos are highlighted again.
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() replaces the activity inside Robolectric's controller. The new instance is
        // read from the shadow's controller field so that later lookups use it.
        app = ((ActivityController<AppActivity>) ReflectionHelpers.getField(shadowOf(app), "controller")).get();
        JoinBrandFragment join = screen(JoinBrandFragment.class);
        View form = join.requireView();
        form.findViewById(R.id.linked_facebook_account_highlight_photos_button).performClick();
        // Positions 0 and 2 pick the first and third of the three listed photos, p1 and p3, which
        // the request assertion expects.
        pick(dialog(join, HighlightSelectionDialog.class.getName()), 0, 2); // of the photos the Graph API listed

        ((EditText) form.findViewById(R.id.request_to_join_text_area)).setText("I climb every weekend");
        form.findViewById(R.id.request_to_join_send_button).performClick();
        until(() -> form.findViewById(R.id.pending_layout).isShown());
        // Takes the newest join request the backend stored.
        State.JoinRequest request = lastJoinRequest();
        // Brand 4 is the one that the Summit search opened.
        assertEquals(4, request.brandId);
        assertEquals("I climb every weekend", request.message);
        // The request carries each photo's full-size image source from the Graph response, not its
        // -small picture.
        assertEquals(List.of(socialUrl("/fb/p1.png"), socialUrl("/fb/p3.png")), request.instagramImages);
        // Once sent, user 1's rank at brand 4 is the pending value.
        assertEquals(State.PENDING, rank(1, 4));
    }

    @Test
    public void instagramPhotosCanBeHighlightedInTheJoinRequest() throws Exception {
        startSocialHost();
        start();
        // Puts in the key-value store the same token the local Instagram host answers for. The
        // later check that user 1's Instagram token reached the backend depends on it.
        keyValStore().edit().putString("INSTAGRAM_STANDIN_TOKEN", "ig-token-tess").commit();
        openFromHomeSearch("Summit", "Summit Gear Club");
        JoinBrandFragment join = screen(JoinBrandFragment.class);
        View form = join.requireView();

        form.findViewById(R.id.linked_instagram_account_highlight_photos_button).performClick();
        // The button starts Instagram's sign-in for a result; that intent is taken so the sign-in
        // activity can be built from it.
        Intent signIn = shadowOf(app).getNextStartedActivityForResult().intent; // Instagram's sign-in
        Activity instagram = Robolectric.buildActivity(InstagramLoginActivity.class, signIn).setup().get();
        // The sign-in activity's result code goes back to the app with no data intent.
        shadowOf(app).receiveResult(signIn, shadowOf(instagram).getResultCode(), null);
        // Position 1 is the second of the two media, m2.jpg, the only image the request must
        // carry.
        pick(dialog(join, InstagramSelectionDialogFragment.class.getName()), 1);

        until(() -> form.findViewById(R.id.linked_instagram_account_highlighted_layout).isShown());
        until(() -> state().user(1).instagramToken != null); // the token was handed to the backend
        ((EditText) form.findViewById(R.id.request_to_join_text_area)).setText("Climbing photos attached");
        form.findViewById(R.id.request_to_join_send_button).performClick();
        until(() -> form.findViewById(R.id.pending_layout).isShown());
        assertEquals(List.of(socialUrl("/ig/m2.jpg")), lastJoinRequest().instagramImages);
    }

    // ------------------------------------------------------------------ invite codes

    @Test
    public void inviteCodesAreSharedThroughTheChooser() {
        start();
        openFromSpotlight("Copperleaf Coffee").requireView().findViewById(R.id.fragment_brand_invite_friends).performClick();
        // The sheet is found by its tag on the activity's fragment manager, not the brand
        // fragment's.
        InviteCodesSheet sheet = found(() -> (InviteCodesSheet) app.getSupportFragmentManager().findFragmentByTag("invite_codes"));
        // The sheet's dialog window may not be laid out yet, so layout() measures it before any
        // text is read.
        View content = layout(sheet.getDialog().getWindow().getDecorView());
        List<String> codes;
        // The expected codes come from the backend's own State for user 1 and brand 1.
        synchronized (state()) {
            codes = state().inviteCodes(state().user(1), state().brand(1));
        }
        List<String> texts = visibleTexts(content);
        // Passes the shown texts as the failure message, to show what was on screen.
        assertTrue(texts.toString(), texts.containsAll(codes));
        assertTrue(texts.contains("You have 3 friend invites for Copperleaf Coffee."));

        clearStartedActivities();
        // Tapping the second code is expected to open the share chooser.
        withText(content, codes.get(1)).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its text names the brand, the
        // points and the tapped code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join Copperleaf Coffee on Veltelor and earn 50 points. Use my invite code: " + codes.get(1),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------ welcome form

    @Test
    public void firstVisitAsksForPersonalAndDeliveryInfoAndSavesIt() {
        start();
        openFromFollowing("Lakeside Books");
        View form = welcomeForm();
        assertTrue(visibleTexts(form).containsAll(List.of("Welcome Tess",
                "You have been accepted to become a social ambassador for Lakeside Books", "12 May 1994")));
        View enter = form.findViewById(R.id.fragment_brand_welcome_enter);
        assertFalse(enter.isEnabled()); // the stored postal code (5 characters) is refused

        // type() sets the text and settles the looper, so the form's validation runs before the
        // next field is typed.
        type(form, R.id.fragment_brand_welcome_first_name_field, "Tessa");
        type(form, R.id.fragment_brand_welcome_postal_number_field, "100012");
        type(form, R.id.fragment_brand_welcome_phone_number_field, "5550100123");
        enter.performClick();

        screen(BrandFragment.class); // back on the brand page
        synchronized (state()) {
            State.User tess = state().user(1);
            assertEquals("Tessa", tess.firstName);
            assertEquals("100012", tess.delivery.postalNumber);
            // The address was never typed, so the save must keep the stored one.
            assertEquals("12 Elm Street", tess.delivery.address);
            // Brand 5 is the one opened from the following list. Saving marks its membership
            // opened, and the backend counts exactly one open.
            assertTrue(state().membership(tess, 5).opened);
        }
        assertEquals(1, backend.counter("brandOpened:5"));
    }

    /** From a reward, missing details are asked for, then the reward goes on to the photo screen. */
    @Test
    public void rewardWithMissingDetailsAsksForThemThenGoesOnToThePhoto() {
        start();
        synchronized (state()) {
            // Without a phone number, the reward route has to ask for delivery details first.
            state().user(1).delivery.phoneNumber = null;
        }
        openPublicReward("Share two photos, get a water bottle")
                .findViewById(R.id.fragment_instant_reward_share_button).performClick();
        View form = welcomeForm();
        assertTrue(visibleTexts(form).contains("Harbor Outfitters"));
        type(form, R.id.fragment_brand_welcome_postal_number_field, "100012");
        type(form, R.id.fragment_brand_welcome_phone_number_field, "5550100123");
        // Draining earlier intents makes the next started activity the one caused by Enter.
        clearStartedActivities();
        form.findViewById(R.id.fragment_brand_welcome_enter).performClick();

        // found polls until an activity start is recorded, which happens only after Enter's work
        // completes.
        Intent photo = found(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo screen gets brand 2 and reward 105 as long extras. 0 is the default for a
        // missing extra, so neither check passes by accident.
        assertEquals(2L, photo.getLongExtra("brandId", 0));
        assertEquals(105L, photo.getLongExtra("rewardId", 0));
        until(() -> state().user(1).delivery.phoneNumber != null);
        // Once it hands off to the photo screen, the welcome form is no longer in the fragment
        // manager.
        assertNull(app.getSupportFragmentManager().findFragmentByTag(BrandWelcomeFragment.class.getName()));
    }

    // ------------------------------------------------------------------ brand photos

    @Test
    public void brandPhotosOpenTheFeedWhereAPhotoIsReported() {
        start();
        BrandFragment brand = openFromSpotlight("Copperleaf Coffee");
        // Tab 1 is Photos, per the tab order asserted in the first test.
        tabLayout(brand).getTabAt(1).select();
        AbsListView grid = child(brand, BrandPhotosFragment.class).requireView()
                .findViewById(R.id.fragment_brand_photos_image_grid);
        until(() -> grid.getChildCount() > 0);
        // Clicks the first grid cell as a tap at position 0 would.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        BrandImageFeedFragment feed = screen(BrandImageFeedFragment.class);
        assertEquals("Copperleaf Coffee", text(feed, R.id.brand_image_feed_title));
        ViewGroup list = feed.requireView().findViewById(R.id.brand_image_feed_fragment_list);
        scrollTo(list, "Alex Morgan");
        // The menu opens a dialog. Each clickUp on the latest dialog goes one level deeper:
        // Report, then the reason Spam.
        rowBy(list, "Alex Morgan").findViewById(R.id.feed_item_photo_menu).performClick();
        clickUp(withText(layout(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "Report"));
        clickUp(withText(layout(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "Spam"));

        // The confirmation is a custom toast, so its text is read from the toast's own view.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Thanks, the photo has been reported.", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.confirmation_dialog_text)).getText().toString());
        synchronized (state()) {
            // Exactly one image holds a Spam report from user 1.
            assertEquals(1, state().images.stream()
                    .filter(i -> i.reports.stream().anyMatch(r -> r.userId == 1 && r.reason.equals("Spam"))).count());
        }
    }

    @Test
    public void emptyBrandPhotosOfferToAddOne() {
        start();
        synchronized (state()) {
            // Marking brand 5 opened skips the welcome form, so its brand page shows directly.
            state().membership(state().user(1), 5).opened = true;
        }
        openFromFollowing("Lakeside Books");
        BrandFragment brand = brandPage();
        tabLayout(brand).getTabAt(1).select();
        View photos = child(brand, BrandPhotosFragment.class).requireView();
        until(() -> visibleTexts(photos).contains("No photos shared yet"));
        clearStartedActivities();
        withText(photos, "Add a new photo").performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        // The add-photo route passes brand 5, so the photo is filed under this brand.
        assertEquals(5L, next.getLongExtra("brandId", 0));
    }

    // ------------------------------------------------------------------ rules

    /**
     * −2 not a member: the join form; −1 pending: the waiting panel; 0 a member without posts; 1 posted
     * but unranked; 2 to 5 Bronze to Diamond with the progress to the next tier, as photos earn or the
     * brand gives them.
     */
    @Test
    public void rankStateDecidesWhatTheBrandPageShows() {
        start();
        synchronized (state()) {
            // Each brand is given a different state: a pending membership is added for brand 3,
            // brand 5 is marked opened and brand 2 is set to rank 0. One user can then reach every
            // branch.
            State.Membership pending = new State.Membership();
            pending.brandId = 3;
            pending.rank = State.PENDING;
            state().user(1).memberships.add(pending);
            state().membership(state().user(1), 5).opened = true;
            state().membership(state().user(1), 2).rank = 0; // Harbor Outfitters: posted, no tier yet
        }
        openFromHomeSearch("Summit", "Summit Gear Club");
        View notMember = screen(JoinBrandFragment.class).requireView();
        assertTrue(notMember.findViewById(R.id.fragment_join_brand_layout).isShown());
        assertFalse(notMember.findViewById(R.id.pending_layout).isShown());
        app.onBackPressed(); // leaving the join screen leaves the brand too
        // The pop runs on the looper, so the test waits for the top fragment to change.
        until(() -> !(top() instanceof BrandFragment));

        openFromHomeSearch("Meadow", "Meadow Bakery");
        View pending = screen(JoinBrandFragment.class).requireView();
        assertTrue(pending.findViewById(R.id.pending_layout).isShown());
        assertFalse(pending.findViewById(R.id.fragment_join_brand_layout).isShown());
        app.onBackPressed();

        openFromFollowing("Lakeside Books");
        View newMember = brandPage().requireView();
        assertTrue(newMember.findViewById(R.id.unposted_layout).isShown());
        assertFalse(newMember.findViewById(R.id.posted_layout).isShown());
        // A member's brand page comes up with no join form left in the fragment manager.
        assertNull(app.getSupportFragmentManager().findFragmentByTag(JoinBrandFragment.class.getName()));
        app.onBackPressed();

        // rankShown empties the back stack and reopens the brand each time, so each state is read
        // again from the backend.
        rankShown("Unranked", "0%");

        synchronized (state()) { // a Silver photo, half of what Silver needs: Bronze at 25%
            state().membership(state().user(1), 2).rank = State.BRONZE;
            state().brand(2).requiredImages = new ArrayList<>(List.of(2, 4, 1));
            image(state(), 1013).rank = 2;
        }
        // The brand page shows progress made, while rank info (777) shows what remains. So 25%
        // here reads 75% there, just as 0% made read 100% for the Silver member earlier.
        BrandFragment bronze = rankShown("Bronze", "25%");
        bronze.requireView().findViewById(R.id.brand_rank_layout).performClick();
        RankInfoFragment info = screen(RankInfoFragment.class);
        assertEquals("Bronze", text(info, R.id.rank_info_rank_text));
        assertEquals("75%", text(info, R.id.fragment_rank_info_percentage));
        app.onBackPressed();

        synchronized (state()) { // Silver given, no Gold photo yet
            state().membership(state().user(1), 2).rank = 3;
        }
        rankShown("Silver", "0%");
        synchronized (state()) { // a Gold photo earns Gold
            image(state(), 1013).rank = 3;
            state().brand(2).requiredImages = new ArrayList<>(List.of(1, 1, 1));
        }
        rankShown("Gold", "100%");
        synchronized (state()) {
            // Rank 5 is the last value in the 2 to 5 tier range, and it shows 100%.
            state().membership(state().user(1), 2).rank = 5;
        }
        rankShown("Diamond", "100%");
    }

    /** Opens Harbor Outfitters from the profile's brands and waits for the rank and percentage shown. */
    private BrandFragment rankShown(String rank, String percentage) {
        while (!app.isBackStackEmpty()) app.onBackPressed();
        // Opens the brand from the profile's following tab, where the earlier loop left the pager.
        openFromFollowing("Harbor Outfitters");
        BrandFragment brand = brandPage();
        // Polls until the posted panel, the rank and the percentage all match, since they change
        // only after the backend answers.
        until(() -> brand.requireView().findViewById(R.id.posted_layout).isShown()
                && rank.equals(text(brand, R.id.brand_rank_type)) && percentage.equals(text(brand, R.id.brandPercentage)));
        return brand;
    }

    /** An invite-only brand: a wrong code is refused and cleared, a valid one admits at once; an open brand admits on a message. */
    @Test
    public void inviteCodeIsNeededOnlyWhereTheBrandAsksForOne() {
        start();
        page(0); // the brand as another member's profile lists it
        ViewGroup spotlight = app.findViewById(R.id.spotlight_fragment_list);
        scrollTo(spotlight, "Alex Morgan");
        rowBy(spotlight, "Alex Morgan").findViewById(R.id.feed_item_profile_layout).performClick();
        View alex = screen(OtherProfileFragment.class).requireView();
        // The other profile adds its tabs after the backend answers, so the wait is for more than
        // one tab before tab 1 is selected.
        until(() -> ((TabLayout) alex.findViewById(R.id.fragment_other_profile_tabs)).getTabCount() > 1);
        ((TabLayout) alex.findViewById(R.id.fragment_other_profile_tabs)).getTabAt(1).select();
        clickUp(scrollTo(alex.findViewById(R.id.fragment_other_profile_following_brand_list), "Summit Gear Club"));
        EditText code = screen(JoinBrandFragment.class).requireView().findViewById(R.id.invite_code_edit_text);
        code.setText("WRONG1"); // the sixth character sends the code
        // A refused code is cleared from the field, and the empty field shows that the answer came
        // back.
        until(() -> code.getText().length() == 0);
        assertTrue(visibleTexts(app.getWindow().getDecorView()).contains("The invite code is not valid."));
        // The refused code leaves user 1 outside brand 4.
        assertEquals(State.NOT_MEMBER, rank(1, 4));
        // A valid code admits the user and opens the welcome form; rank 0 means a member without
        // posts.
        code.setText("SUMMIT");
        screen(BrandWelcomeFragment.class); // a member now, entering for the first time
        assertEquals(0, rank(1, 4));
        while (!app.isBackStackEmpty()) app.onBackPressed();

        openFromHomeSearch("Meadow", "Meadow Bakery");
        View form = screen(JoinBrandFragment.class).requireView();
        ((EditText) form.findViewById(R.id.request_to_join_text_area)).setText("I love your bread");
        form.findViewById(R.id.request_to_join_send_button).performClick();
        screen(BrandWelcomeFragment.class);
        assertEquals(0, rank(1, 3));
        assertNull(app.getSupportFragmentManager().findFragmentByTag(JoinBrandFragment.class.getName()));
    }

    /** Names without emoji, required fields, a valid e-mail, an age from 14, and the delivery rules. */
    @Test
    public void welcomeFormRefusesWhatTheCodeChecks() {
        start();
        openFromFollowing("Lakeside Books");
        View form = welcomeForm();
        View enter = form.findViewById(R.id.fragment_brand_welcome_enter);
        // With postal and phone filled the form is valid, so each later warning comes from the one
        // field just changed.
        type(form, R.id.fragment_brand_welcome_postal_number_field, "100012");
        type(form, R.id.fragment_brand_welcome_phone_number_field, "5550100123");
        assertTrue(enter.isEnabled());

        // The name ends in an emoji written as a surrogate pair, which the name check refuses.
        type(form, R.id.fragment_brand_welcome_first_name_field, "Tess \uD83D\uDE00");
        assertWarning(form, R.id.fragment_brand_welcome_first_name_warning, "Names can not contain emoji.");
        type(form, R.id.fragment_brand_welcome_first_name_field, "Tess");
        // A name of spaces only counts as empty.
        type(form, R.id.fragment_brand_welcome_last_name_field, "  ");
        assertWarning(form, R.id.fragment_brand_welcome_last_name_warning, "This field is required.");
        type(form, R.id.fragment_brand_welcome_last_name_field, "Tester");
        type(form, R.id.fragment_brand_welcome_email_field, "tess@");
        assertWarning(form, R.id.fragment_brand_welcome_email_warning, "Enter a valid email address.");
        type(form, R.id.fragment_brand_welcome_email_field, "tester@example.com");
        ((EditText) form.findViewById(R.id.fragment_brand_welcome_email_field)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        until(enter::isEnabled); // the e-mail is checked with the backend when the user moves on

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects. Thirteen years
        // before today is one year short of the minimum.
        pickBirthDate(form, now.get(Calendar.YEAR) - 13, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        assertWarning(form, R.id.fragment_brand_welcome_birthday_warning, "You must be at least 14 years old.");
        // Month 2 is March, since months are zero-based.
        pickBirthDate(form, 1990, 2, 1);
        assertTrue(enter.isEnabled());

        type(form, R.id.fragment_brand_welcome_phone_number_field, "");
        assertFalse(enter.isEnabled()); // a delivery address needs a phone number...
        form.findViewById(R.id.fragment_brand_welcome_decline_delivery_info).performClick();
        assertTrue(enter.isEnabled()); // ...unless the user gives none
        type(form, R.id.fragment_brand_welcome_phone_number_field, "555010");
        enter.performClick();
        screen(BrandFragment.class); // a declined address is saved whatever the phone field holds
    }

    // ------------------------------------------------------------------ helpers

    private void start() {
        // The order matters: logIn asks the running backend for user 1's token.
        pointAtBackend();
        logIn(1);
        // Past the first run: guide seen and categories chosen, stored as those screens store it.
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true).commit();
        // MainActivity is only set up here; follow() builds the AppActivity it started and asserts
        // that class.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        app = follow(AppActivity.class);
    }

    /** Swipes to a page: 0 Spotlight, 1 Home, 2 profile. */
    private void page(int page) {
        ((ViewPager) app.findViewById(R.id.app_pager)).setCurrentItem(page);
    }

    /**
     * Home's inner tab layout is found through an id from ViewIds rather than R.
     */
    private void homeTab(int tab) {
        page(1);
        ((TabLayout) app.findViewById(ViewIds.INSTANCE.getTabLayout())).getTabAt(tab).select();
    }

    private State state() {
        return backend.state();
    }

    /**
     * The fragment AppActivity reports as current; screen() and the timeout message both read it.
     */
    private Fragment top() {
        return app.getCurrentFragment();
    }

    /**
     * Resolves only once the current fragment has that type and is resumed, so a fragment still
     * being added is never returned.
     */
    private <F extends Fragment> F screen(Class<F> type) {
        return found(() -> type.isInstance(top()) && top().isResumed() ? type.cast(top()) : null);
    }

    /**
     * The tests treat the brand page as loaded once its tab layout has tabs.
     */
    private BrandFragment brandPage() {
        BrandFragment brand = screen(BrandFragment.class);
        until(() -> tabLayout(brand).getTabCount() > 0);
        return brand;
    }

    private View welcomeForm() {
        View form = screen(BrandWelcomeFragment.class).requireView();
        until(() -> visibleTexts(form).contains("12 Elm Street")); // the delivery info has arrived
        return form;
    }

    /**
     * rowBy takes the shown spotlight row holding the name, and its brand_layout child is clicked.
     */
    private BrandFragment openFromSpotlight(String brandName) {
        page(0);
        ViewGroup list = app.findViewById(R.id.spotlight_fragment_list);
        scrollTo(list, brandName);
        rowBy(list, brandName).findViewById(R.id.brand_layout).performClick();
        return brandPage();
    }

    /** Profile page, tab "Brands": the brands the user follows. */
    private void openFromFollowing(String brandName) {
        // Profile tab 1 lists the brands the user follows.
        page(2);
        ((TabLayout) app.findViewById(R.id.profile_tabs)).getTabAt(1).select();
        clickUp(scrollTo(app.findViewById(R.id.fragment_profile_following_brand_list), brandName));
    }

    /** Home page, tab "Brands", searched. */
    private void openFromHomeSearch(String query, String brandName) {
        homeTab(1);
        // The search is sent with the IME search action, as the keyboard's search key would send
        // it.
        EditText search = app.findViewById(R.id.fragment_feed_search);
        search.setText(query);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        clickUp(scrollTo(app.findViewById(R.id.fragment_feed_list), brandName));
    }

    /** Home page, tab "Rewards": opens a reward card; gives the reward screen's view. */
    private View openPublicReward(String title) {
        // Home tab 0 holds the public reward grid.
        homeTab(0);
        ViewGroup grid = app.findViewById(R.id.brand_reward_grid);
        scrollTo(grid, title);
        rowBy(grid, title).findViewById(R.id.rewardCardImage).performClick();
        InstantRewardFragment reward = screen(InstantRewardFragment.class);
        until(() -> visibleTexts(reward.requireView()).contains(title));
        return reward.requireView();
    }

    private static TabLayout tabLayout(BrandFragment brand) {
        return brand.requireView().findViewById(R.id.fragment_brand_tabs);
    }

    /**
     * Adding to "" turns a null tab text into "null" instead of throwing.
     */
    private static List<String> tabs(BrandFragment brand) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout(brand).getTabCount(); i++) names.add("" + tabLayout(brand).getTabAt(i).getText());
        return names;
    }

    /**
     * Only children whose view exists qualify, so requireView on the result does not throw.
     */
    private <F extends Fragment> F child(Fragment parent, Class<F> type) {
        return found(() -> parent.getChildFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getView() != null).map(type::cast).findFirst().orElse(null));
    }

    /**
     * Resolves only when the dialog fragment exists, has its Dialog and that Dialog is showing.
     */
    private DialogFragment dialog(Fragment parent, String tag) {
        return found(() -> {
            DialogFragment d = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
        });
    }

    /** Taps the given cells of a highlight picker, then confirms. */
    private void pick(DialogFragment picker, int... positions) {
        // The grid is looked up once. The wait then lays out the dialog window, which a new dialog
        // may lack, until the grid has cells.
        AbsListView grid = picker.getDialog().findViewById(R.id.instagram_highlight_selection_gridview);
        until(() -> layout(picker.getDialog().getWindow().getDecorView()) != null && grid.getChildCount() > 0);
        // Positions index the grid's current children, so the picked cells must already be laid
        // out.
        for (int p : positions) grid.performItemClick(grid.getChildAt(p), p, 0);
        picker.getDialog().findViewById(R.id.instagram_highlight_selection_confirm_button).performClick();
    }

    private void pickBirthDate(View form, int year, int month, int day) {
        form.findViewById(R.id.fragment_brand_welcome_birthday_field).performClick();
        // The picker is taken as the latest dialog, so no other dialog may open between the click
        // and this line.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button hands the chosen date to the form's listener, then settle() lets the
        // form check it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void type(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
        settle();
    }

    /**
     * A warning counts only if its text matches, it is shown and Enter is disabled.
     */
    private static void assertWarning(View form, int id, String message) {
        TextView warning = form.findViewById(id);
        assertEquals(message, warning.getText().toString());
        assertTrue(message, warning.isShown());
        assertFalse(message, form.findViewById(R.id.fragment_brand_welcome_enter).isEnabled());
    }

    /**
     * Throws ClassCastException if the view under the id is not a TextView.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    /**
     * The grid's adapter is a wrapper, so the count comes from the wrapped adapter and leaves out
     * any rows the wrapper adds.
     */
    private static int photoCount(AbsListView grid) {
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * The rank comes from State under its lock and is compared with values such as NOT_MEMBER and
     * PENDING.
     */
    private int rank(long userId, long brandId) {
        synchronized (state()) {
            return state().rank(state().user(userId), brandId);
        }
    }

    /**
     * Throws IndexOutOfBoundsException if the backend has stored no join request yet.
     */
    private State.JoinRequest lastJoinRequest() {
        synchronized (state()) {
            return state().joinRequests.get(state().joinRequests.size() - 1);
        }
    }

    /** What SwipeRefreshLayout does at the end of a pull. */
    private static void pull(SwipeRefreshLayout swipe) {
        // Reads the private mListener field; if the field is missing or unreadable, the test fails
        // with an AssertionError.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the loop empties the recorded
     * queue.
     */
    private void clearStartedActivities() {
        while (shadowOf(app()).getNextStartedActivity() != null) continue;
    }

    private void assertBrowserOpened(String url) {
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /** Scrolls a list as a user would until a shown row has the text (the window shows few rows). */
    private View scrollTo(View list, String text) {
        // Each poll checks the shown rows first, then selects positions 0 upward one at a time,
        // stepping so rows are bound, until the text shows. found repeats the whole pass until its
        // time limit.
        return found(() -> {
            View hit = withText(list, text);
            // Only AbsListView and RecyclerView are handled; any other view fails the cast, and a
            // RecyclerView without an adapter throws NullPointerException.
            int count = list instanceof AbsListView ? ((AbsListView) list).getCount()
                    : ((RecyclerView) list).getAdapter().getItemCount();
            for (int i = 0; hit == null && i < count; i++) {
                if (list instanceof AbsListView) ((AbsListView) list).setSelection(i);
                else ((RecyclerView) list).scrollToPosition(i);
                step();
                hit = withText(list, text);
            }
            return hit;
        });
    }

    /**
     * Returns the whole row, meaning the direct child holding the text, or null. It looks only at
     * rows laid out now.
     */
    private static View rowBy(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }

    /** Clicks the nearest view from v upwards that takes clicks, as a tap on v would. */
    private static void clickUp(View v) {
        // The walk goes up through the parents. If no ancestor has a click listener, it reaches
        // the root and fails with an exception rather than clicking nothing.
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    // -------- looper, layout and clock

    private void settle() {
        // Five steps move the looper clock 500 ms in all, so delayed work that an input posts gets
        // to run.
        for (int i = 0; i < 5; i++) step();
    }

    private void step() {
        layout(app.getWindow().getDecorView());
        // idleFor moves the looper's clock forward, so delayed messages also run; a plain idle
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lays out a window at its size (a dialog's may not be laid out yet). */
    private static View layout(View root) {
        // A window not yet laid out has size 0, so it is measured at 480 by 800 instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // Idling after the layout pass runs whatever that pass posted.
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /**
     * Maps the condition to Boolean.TRUE or null so it can use found's loop.
     */
    private void until(BooleanSupplier condition) {
        found(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Steps the main looper and its clock until the supplier gives something. */
    private <T> T found(Supplier<T> supplier) {
        // The limit is in wall-clock time, while the looper's clock moves 100 ms each step
        // regardless.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            step();
            T value = supplier.get();
            if (value != null) return value;
            // The message names the current fragment and its shown texts, showing where the app
            // stopped.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; on screen: " + top()
                    + (top() != null && top().getView() != null ? visibleTexts(top().getView()) : ""));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // -------- Facebook and Instagram (hosts): what they hand back

    /** Facebook's login activity returns a token for the request the app started it with. */
    private void facebookReturns(String token) throws Exception {
        // Polls until the app has started an activity for a result, which must be the Facebook
        // one.
        Intent started = found(() -> shadowOf(app).getNextStartedActivityForResult()).intent;
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
        // The request the app sent is read back from the launching intent, so the result answers
        // that same request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // LoginClient.Result's token factory is reached by reflection and made accessible to build
        // a result for that request.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(
                "createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token string is the one the local host accepts for Graph requests; the permissions
        // are the app's own read permissions.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "100000000001",
                Permissions.readPermissions, null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken)));
    }

    /**
     * A server on 127.0.0.1 answering as the Graph API (the token owner's uploaded photos) and
     * Instagram's graph host (the token owner's account and media) would, for the tokens they issued.
     */
    private void startSocialHost() throws Exception {
        // Port 0 takes a free port. socialUrl reads the chosen one back, so URLs can only be built
        // after this line.
        socialHost = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        socialHost.createContext("/", exchange -> {
            // String.valueOf turns a missing query into "null", so the contains() checks fail
            // instead of throwing.
            String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = null;
            // Only requests carrying the issued tokens get data; the uploaded-photos path lists
            // three photos, p1 to p3.
            if (path.equals("/v7.0/me/photos/uploaded") && query.contains("access_token=fb-token-tess")) {
                body = "{\"data\":[" + facebookPhoto("p1") + "," + facebookPhoto("p2") + "," + facebookPhoto("p3") + "]}";
            } else if (path.equals("/ig/me") && query.contains("access_token=ig-token-tess")) {
                body = "{\"account_type\":\"PERSONAL\",\"id\":17841400000000001,\"media_count\":2,\"username\":\"tess.tester\"}";
            } else if (path.equals("/ig/me/media") && query.contains("access_token=ig-token-tess")) {
                body = "{\"data\":[{\"media_url\":\"" + socialUrl("/ig/m1.jpg") + "\"},{\"media_url\":\"" + socialUrl("/ig/m2.jpg") + "\"}]}";
            }
            byte[] bytes = (body != null ? body : "{\"error\":{\"message\":\"Invalid OAuth access token\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Any other request gets the error body, with 404 for image paths and 400 for the
            // rest, so loads of the listed image URLs fail with 404.
            exchange.sendResponseHeaders(body != null ? 200 : path.matches(".*\\.(png|jpg)") ? 404 : 400, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        socialHost.start();
        // The Graph base is the host root and the Instagram base its /ig/ prefix, matching the
        // paths handled above.
        keyValStore().edit().putString("GRAPH_API_URL", socialUrl("/")).putString("INSTAGRAM_API_URL", socialUrl("/ig/")).commit();
    }

    private String socialUrl(String path) {
        return "http://127.0.0.1:" + socialHost.getAddress().getPort() + path;
    }

    /**
     * Each photo has a small picture and a full-size image source; join requests are expected to
     * carry the full source.
     */
    private String facebookPhoto(String id) {
        return "{\"id\":\"" + id + "\",\"picture\":\"" + socialUrl("/fb/" + id + "-small.png") + "\",\"name\":\"" + id
                + "\",\"images\":[{\"source\":\"" + socialUrl("/fb/" + id + ".png") + "\"}]}";
    }
}
