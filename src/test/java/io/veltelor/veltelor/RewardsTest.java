/*
 * Drives the app under Robolectric against a stub backend to check each kind of reward screen from
 * start to end. Each test logs a user in, reaches a reward by tapping Home's reward cards, a
 * claimed item on the profile or a brand page, acts on the screen, then checks both the views and
 * the backend's stored state: claims, request log and brand points. The helpers share the
 * AppActivity field and the snackbar message list, and both are filled by startLoggedIn, so each
 * test must call it first. All waiting goes through waitUntil, which lays out the window and runs
 * the main looper before each check. Reads and writes of the stub state lock on backend.state().
 */
package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.activities.PhotoActivity;
import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.fragments.BrandFragment;
import io.veltelor.veltelor.fragments.BrandWelcomeFragment;
import io.veltelor.veltelor.fragments.HomeFragment;
import io.veltelor.veltelor.fragments.InstantRewardFragment;
import io.veltelor.veltelor.fragments.LimitedRewardFragment;
import io.veltelor.veltelor.fragments.NoCodeSingleRewardFragment;
import io.veltelor.veltelor.fragments.OtherProfileFragment;
import io.veltelor.veltelor.fragments.RewardFragment;
import io.veltelor.veltelor.fragments.SingleRewardFragment;
import io.veltelor.veltelor.fragments.SurveyRewardFragment;
import io.veltelor.veltelor.util.SocialPostTracker;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubs.backend.State;

/**
 * Every kind of reward (voucher, code, instant, limited, survey), reached from the reward
 * cards of Home, from the claimed items on the profile, and the photo result on a brand page.
 */
public class RewardsTest extends AppTestBase {

    /**
     * Set by startLoggedIn to the AppActivity that MainActivity starts; every helper reads it, so
     * it is null until startLoggedIn has run.
     */
    private AppActivity app;
    /** The messages the app put on screen in a snackbar, in order. */
    private final List<String> messages = new ArrayList<>();

    // ------------------------------------------------------------------------------ the jobs

    /** A claimed voucher sent by post (redeemOption 1): the delivery form is confirmed. */
    @Test
    public void voucherByPostConfirmsDeliveryInfo() {
        startLoggedIn(1);
        openClaimedItem("Free bag of beans by post");
        View voucher = await(SingleRewardFragment.class, "CC-SHIP-7730");
        EditText address = voucher.findViewById(R.id.fragment_single_reward_address_field);
        // Waits for the form to be filled from the loaded delivery details, so the edit below is
        // made after that load and not before it.
        waitUntil(() -> "12 Elm Street".equals(address.getText().toString()));
        View confirm = voucher.findViewById(R.id.fragment_single_reward_confirm_delivery_info_button);
        assertTrue(visibleTexts(voucher).contains(app.getString(R.string.single_reward_confirm_delivery_info)));

        address.setText("34 Oak Road");
        confirm.performClick();
        waitUntil(() -> messages.contains(app.getString(R.string.delivery_info_confirm_success)));

        // The backend's claim for user 1 and reward 102 holds the edited address, while the first
        // name comes from the details the form loaded.
        State.Claim claim = claim(1, 102);
        assertTrue(claim.deliveryConfirmed);
        assertEquals("34 Oak Road", claim.delivery.address);
        assertEquals("Tess", claim.delivery.firstName);
        assertFalse(confirm.isEnabled());
    }

    /** An unlocked instant reward without a code: get the code, then the voucher opens. */
    @Test
    public void unlockedRewardGivesItsCodeOnce() {
        startLoggedIn(1);
        tap(homeRewards(), "Free pastry", R.id.rewardCardImage);
        View noCode = await(NoCodeSingleRewardFragment.class, "Free pastry");
        // Getting the voucher replaces the no-code screen with the voucher screen, which shows the
        // code the backend gives.
        noCode.findViewById(R.id.fragment_no_code_single_reward_get_voucher_button).performClick();

        View voucher = await(SingleRewardFragment.class, "CC-FREE-001");
        assertNull(fragment(NoCodeSingleRewardFragment.class));
        assertTrue(visibleTexts(voucher).contains("Free pastry"));
        // The code is stored on the backend claim and the reward shows among user 1's claimed
        // items, so both sides agree.
        assertEquals("CC-FREE-001", claim(1, 104).code);
        assertTrue(claimedIds().contains(104L));

        // Claimed once: back on the refreshed list the card opens the same voucher.
        app.onBackPressed();
        // Reloads the list so the card reflects the claim before it is tapped again.
        refresh(homeRewardsFragment());
        tap(homeRewards(), "Free pastry", R.id.rewardCardImage);
        await(SingleRewardFragment.class, "CC-FREE-001");
        assertNull(fragment(NoCodeSingleRewardFragment.class));
        // Opening the card a second time showed the stored voucher and made no second claim.
        assertEquals(1, claimCount(104));
    }

    /**
     * A locked instant reward: "get started" asks for the details first while the device
     * has none, then opens PhotoActivity; after the post the list shows the reward unlocked and
     * the posting indication (AppActivity.onActivityResult, Home page).
     */
    @Test
    public void lockedRewardUnlocksAfterPosting() {
        startLoggedIn(1);
        tap(homeRewards(), "Share two photos, get a water bottle", R.id.rewardCardImage);
        // "1/2" is the progress text the locked reward screen shows, so it serves as the sign that
        // the screen is loaded.
        View locked = await(InstantRewardFragment.class, "1/2");
        View getStarted = locked.findViewById(R.id.fragment_instant_reward_share_button);

        // The first click opens the delivery form instead of PhotoActivity, and no photo request
        // is made yet.
        getStarted.performClick();
        awaitDeliveryForm();
        assertNull(photoRequest());
        // Leaving the form after it stored the details means the next click finds them and goes
        // straight to PhotoActivity.
        app.onBackPressed();
        settle();

        getStarted.performClick();
        // Expects a request for brand 2 and reward 105; the reward screen is gone once
        // PhotoActivity is requested.
        Intent photo = photoActivityStarted(2, 105);
        assertNull(fragment(InstantRewardFragment.class));

        // Makes the upload PhotoActivity would make, so the backend holds the post before the
        // result reaches the app.
        postPhoto(2, 105);
        SocialPostTracker tracker = returnFromPhotoActivity(photo);
        View list = homeRewards();
        // The card's action reads "Claim" once the list reloads with the reward unlocked.
        waitUntil(() -> cardAction(list, "Share two photos, get a water bottle").equals("Claim"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.rewardPostingIndicationLayout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.fragmentRewardInstagramIndicator).getVisibility());
        assertTrue(visibleTexts(list).contains("0/1"));

        // The user leaves the app before the share ends; its result then reaches no screen.
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(app), "controller")).pause().stop().destroy();
        // The tracker update comes after the activity is destroyed; with no assertion, the test
        // passes as long as this call throws nothing.
        tracker.onIndicatorUpdate("INDICATOR_INSTAGRAM", true);
    }

    /**
     * Take part in a limited reward: copy the referral code, then share (the details
     * first, then PhotoActivity for this reward).
     */
    @Test
    public void limitedRewardTakePart() {
        startLoggedIn(1);
        tap(homeRewards(), "Win a weekend tent", R.id.rewardCardImage);
        // The referral code comes from the backend's JSON for reward 107 as user 1 sees it, and
        // the screen is awaited until it shows that code.
        String referral = backend.rewardJson(107, 1).get("referralCode").getAsString();
        View limited = await(LimitedRewardFragment.class, referral);
        // A user who has not taken part starts with "0" entries.
        assertEquals("0", ((TextView) limited.findViewById(R.id.userEntries)).getText().toString());

        // Copying puts the referral code as the first item of the clipboard and shows a toast.
        limited.findViewById(R.id.shareCodeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(referral, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.limited_reward_copy_to_clipboard), lastToast());

        // The same order as the locked instant reward: the delivery form first, then after going
        // back, PhotoActivity.
        limited.findViewById(R.id.shareButton).performClick();
        awaitDeliveryForm();
        app.onBackPressed();
        settle();
        limited.findViewById(R.id.shareButton).performClick();
        Intent photo = photoActivityStarted(2, 107);
        // The photo guidelines travel as an intent extra, and no preselected images are passed for
        // this reward.
        assertEquals("Each accepted photo is one entry. Friends who post with your referral code give you an extra entry.",
                photo.getStringExtra("PhotoGuidelines"));
        assertFalse(photo.hasExtra("UsePreSelectedImages"));
        assertNull(fragment(LimitedRewardFragment.class));
    }

    /** The winners of an ended limited reward, and a winner's profile. */
    @Test
    public void limitedRewardShowsWinnersAndTheirProfiles() {
        // User 4, so that the winners list shows user 1's name among the others.
        startLoggedIn(4);
        tap(homeRewards(), "Barista for a day", R.id.rewardCardImage);
        View limited = await(LimitedRewardFragment.class, "Showing 3 of 3 winners");
        assertTrue(visibleTexts(limited).containsAll(List.of("Tess T.", "Alex M.", "Sam L.")));
        // The winners are loaded by their own request for reward 106.
        assertTrue(backend.requestLog().contains("GET /api/reward/106/winners"));
        // An ended reward can no longer be shared.
        assertFalse(limited.findViewById(R.id.shareButton).isEnabled());

        // Tapping a winner's row opens that member's profile; its "ID" argument is the winner's
        // user id, 2 here.
        tap(limited, "Alex M.", R.id.winnerContainer);
        waitUntil(() -> fragment(OtherProfileFragment.class) != null);
        assertEquals(2L, fragment(OtherProfileFragment.class).requireArguments().getLong("ID"));
    }

    /** Answer a text and a choice question; the answers are stored, the list reloads. */
    @Test
    public void surveyIsAnsweredAndTheListReloads() {
        startLoggedIn(1);
        // Points before answering, so the check below can add the survey's reward of 150.
        int points = brandPoints(1);
        tap(homeRewards(), "Tell us about your coffee", R.id.rewardCardImage);
        View survey = awaitSurvey("How often do you visit us?");
        answerSurvey(survey, "Espresso", "Weekly");
        // The choices are the texts of the row holding "Weekly", in the order shown.
        assertEquals(Arrays.asList("Daily", "Weekly", "Rarely"), visibleTexts((View) withText(survey, "Weekly").getParent()));

        // The number of list loads is taken before submitting, so the wait below catches the
        // reload after the survey and not an earlier load.
        int loads = count("GET /api/reward/public");
        survey.findViewById(R.id.submit_button).performClick();
        clickSurveyDone(108);
        waitUntil(() -> count("GET /api/reward/public") > loads);

        State.Claim claim = claim(1, 108);
        assertEquals("Espresso", claim.answers.get(0).text);
        assertEquals("Weekly", claim.answers.get(1).text);
        assertEquals(points + 150, brandPoints(1));
        assertNull(fragment(SurveyRewardFragment.class));
    }

    /**
     * A survey taller than the window: every question is laid out and reached by scrolling, and an
     * "Other" choice sends what was typed in its box.
     */
    @Test
    @Config(qualifiers = "xxxhdpi")
    public void tallSurveyTakesATypedOtherAnswer() {
        // The four typed answers are in the order of the stored answers: the first goes into the
        // "Other" box of the choice question, the rest one per text question.
        List<String> asked = Arrays.asList("Which beach is your favourite?", "Who do you go with?", "What do you bring?");
        List<String> typed = Arrays.asList("Sunset", "North Shore", "Friends", "A towel");
        startLoggedIn(1);
        // Locks the stub state while the reward is added, the same lock that claim and claimCount
        // take.
        synchronized (backend.state()) {
            State.Reward beach = new State.Reward();
            beach.id = 120;
            beach.brandId = 2;
            beach.type = 2;
            beach.isPublic = true;
            beach.name = "Beach day survey";
            beach.cover = "/images/reward-108-cover.png";
            beach.pointsRewarded = 80;
            beach.numberOfRewards = 10;
            // Expires one day after now, so the card is still live during the test.
            beach.expiresAt = System.currentTimeMillis() + Duration.ofDays(1).toMillis();
            State.Question when = new State.Question();
            when.text = "When do you go to the beach?";
            when.type = 1;
            when.answers.addAll(Arrays.asList("Dawn", "Midday", "Other"));
            beach.questions.add(when);
            // These text questions keep the default type and no answer choices.
            for (String text : asked) {
                State.Question question = new State.Question();
                question.text = text;
                beach.questions.add(question);
            }
            backend.state().rewards.add(beach);
        }
        // Reloads the list so the card of the new reward appears.
        refresh(homeRewardsFragment());
        int points = brandPoints(2);
        tap(homeRewards(), "Beach day survey", R.id.rewardCardImage);
        View survey = awaitSurvey("When do you go to the beach?");
        // Picking "Other" shows its text box, which is then filled with the first typed answer.
        withText(survey, "Other").performClick();
        settle();
        ((EditText) survey.findViewById(R.id.fragment_survey_reward_other_answer)).setText(typed.get(0));
        settle();
        ScrollView scroll = survey.findViewById(R.id.scroll_view);
        // At xxxhdpi each view takes more pixels inside the fixed 1080 by 1920 layout of settle,
        // so the content is taller than the scroll view.
        assertTrue(scroll.getChildAt(0).getHeight() > scroll.getHeight());
        EditText answer = null;
        // Each question's answer box is found within that question's row; after the loop, answer
        // is the box of the last question.
        for (int i = 0; i < asked.size(); i++) {
            TextView question = withText(survey, asked.get(i));
            assertNotNull("not laid out: " + asked.get(i), question);
            answer = ((View) question.getParent()).findViewById(R.id.fragment_survey_reward_box_answer);
            answer.setText(typed.get(i + 1));
            settle();
        }
        // Scrolls to the bottom so the last box comes into view.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
        Rect shown = new Rect();
        assertTrue(answer.getGlobalVisibleRect(shown));
        assertEquals(answer.getHeight(), shown.height()); // the last question scrolled fully into view
        survey.findViewById(R.id.submit_button).performClick();
        clickSurveyDone(120);

        List<String> stored = new ArrayList<>();
        for (State.Answer given : claim(1, 120).answers) stored.add(given.text);
        // The stored answers equal what was typed, in order, so the "Other" choice was sent as its
        // typed text.
        assertEquals(typed, stored);
        // The survey's pointsRewarded of 80 is added to the brand's points.
        assertEquals(points + 80, brandPoints(2));
    }

    /** After PhotoActivity posts from a brand page, the page shows the sharing and reloads the brand. */
    @Test
    public void brandPageShowsSharingAfterPhotoActivity() {
        startLoggedIn(1);
        View brand = openBrand("Harbor Outfitters");
        brand.findViewById(R.id.fragment_brand_add_new_photo).performClick();
        // A rewardId of -1 is also getLongExtra's default, so the request passes whether the extra
        // is -1 or absent.
        Intent photo = photoActivityStarted(2, -1);

        // The brand's load count is taken before the result, so the wait sees the reload that the
        // result causes.
        int brandLoads = count("GET /api/brand/2");
        returnFromPhotoActivity(photo);
        waitUntil(() -> count("GET /api/brand/2") > brandLoads);
        assertEquals(View.VISIBLE, brand.findViewById(R.id.fragment_brand_instagram_indicator).getVisibility());
        assertEquals(View.GONE, brand.findViewById(R.id.fragment_brand_facebook_indicator).getVisibility());
    }

    // ------------------------------------------------------------------------------ the rules

    /**
     * Redeem options: 0 shows the code only; 2 asks the staff's code in store, refuses a wrong
     * one, redeems with the right one, and refuses a reward already redeemed.
     */
    @Test
    public void redeemOptions() {
        startLoggedIn(1);
        // This card's voucher has redeem option 0: neither the redeem block nor the delivery
        // button is shown.
        tap(homeRewards(), "10% off online", R.id.rewardCardImage);
        View viewOnly = await(SingleRewardFragment.class, "CC-ONLINE-4821");
        assertEquals(View.GONE, viewOnly.findViewById(R.id.fragment_single_reward_redeem_container).getVisibility());
        assertEquals(View.GONE, viewOnly.findViewById(R.id.fragment_single_reward_confirm_delivery_info_button).getVisibility());
        app.onBackPressed();
        settle();

        openClaimedItem("Free beanie in store");
        View inStore = await(SingleRewardFragment.class, "HB-STORE-1904");
        String invalid = app.getString(R.string.single_reward_code_invalid);
        // A wrong staff code gets the invalid message, and the claim stays unredeemed.
        redeemWithCode(inStore, "1111");
        waitUntil(() -> messages.contains(invalid));
        assertNull(claim(1, 103).redeemedAt);

        redeemWithCode(inStore, "4321");
        // The right code sets the redeem time on the backend and brings up the countdown on the
        // screen.
        waitUntil(() -> claim(1, 103).redeemedAt != null
                && inStore.findViewById(R.id.fragment_single_reward_countdown_layout).isShown());
        assertEquals(app.getString(R.string.single_reward_redeemed_success), lastToast());
        assertFalse(inStore.findViewById(R.id.fragment_single_reward_redeem_button).isShown());

        app.onBackPressed();
        settle();
        // Cleared so the wait below must see a new invalid message and not the one from the wrong
        // code.
        messages.clear();
        openClaimedItem("Free beanie in store");
        View again = await(SingleRewardFragment.class, "HB-STORE-1904");
        long redeemedAt = claim(1, 103).redeemedAt;
        redeemWithCode(again, "4321");
        waitUntil(() -> messages.contains(invalid));
        // Three redeem posts in all: the wrong code, the right one, and this repeat, which the
        // backend refuses.
        assertEquals(3, count("POST /api/reward/103/redeem"));
        // The refused repeat leaves the first redeem time in place and shows no countdown.
        assertEquals(redeemedAt, (long) claim(1, 103).redeemedAt);
        assertFalse(again.findViewById(R.id.fragment_single_reward_countdown_layout).isShown());
    }

    /** The delivery form's e-mail: another member's address is taken, a new one is not. */
    @Test
    public void deliveryEmailThatExistsOrNot() {
        startLoggedIn(1);
        openClaimedItem("Free bag of beans by post");
        View voucher = await(SingleRewardFragment.class, "CC-SHIP-7730");
        EditText email = voucher.findViewById(R.id.fragment_single_reward_email_field);
        TextView warning = voucher.findViewById(R.id.fragment_single_reward_email_warning);
        // Waits for the form to show the user's stored e-mail before changing it.
        waitUntil(() -> "tester@example.com".equals(email.getText().toString()));

        email.setText("alex.morgan@example.com");
        // The "done" action of the keyboard starts the check of the typed address.
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> warning.isShown());
        assertEquals(app.getString(R.string.change_email_taken), warning.getText().toString());

        email.setText("tess.new@example.com");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The check is over once its progress is gone; a new address gets the checkmark and no
        // warning.
        waitUntil(() -> voucher.findViewById(R.id.fragment_single_reward_email_progress).getVisibility() == View.GONE);
        assertFalse(warning.isShown());
        assertTrue(voucher.findViewById(R.id.fragment_single_reward_email_checkmark).isShown());
    }

    /** Survey rules: an unanswered question is flagged and nothing is sent; answering twice is refused. */
    @Test
    public void surveyNeedsEveryAnswerAndIsAnsweredOnce() {
        startLoggedIn(1);
        tap(homeRewards(), "Tell us about your coffee", R.id.rewardCardImage);
        View survey = awaitSurvey("How often do you visit us?");
        ((EditText) survey.findViewById(R.id.fragment_survey_reward_box_answer)).setText("Latte");
        survey.findViewById(R.id.submit_button).performClick();
        settle();
        assertTrue(visibleTexts(survey).contains("Please pick an answer"));
        assertEquals(0, count("POST /api/reward/survey"));

        answerSurvey(survey, "Latte", "Daily");
        survey.findViewById(R.id.submit_button).performClick();
        clickSurveyDone(108);
        assertEquals("Daily", claim(1, 108).answers.get(1).text);

        // The list is shown again after the done dialog, so the same card can be tapped.
        tap(homeRewards(), "Tell us about your coffee", R.id.rewardCardImage);
        View again = awaitSurvey("How often do you visit us?");
        answerSurvey(again, "Mocha", "Rarely");
        again.findViewById(R.id.submit_button).performClick();
        waitUntil(() -> messages.contains(app.getString(R.string.survey_reward_already_answered_error)));
        // The repeat is refused: still a single claim, with the first answers kept.
        assertEquals(1, claimCount(108));
        assertEquals("Latte", claim(1, 108).answers.get(0).text);
    }

    // ------------------------------------------------------------------------------ helpers

    private void startLoggedIn(long userId) {
        // Both steps come from the test base class: the app is pointed at the stub backend and
        // user userId is logged in.
        pointAtBackend();
        logIn(userId);
        // As after a completed first run: the guide was viewed and the categories chosen.
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true).commit();
        // MainActivity goes through its setup and gains window focus; the wait ends when it has
        // started the next activity, which follow then turns into the AppActivity used from here
        // on.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        app = follow(AppActivity.class);
        // The screens' endless animations run the looper's clock ahead (about 2 s per idle), so a
        // snackbar can come and go within one idle: record each one as it is shown.
        ((ViewGroup) app.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    // Snackbars are added as children of the content view; each added view that
                    // holds snackbar text has that text recorded.
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        TextView text = child.findViewById(R.id.snackbar_text);
                        if (text != null) messages.add(text.getText().toString());
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // The home list is ready when it shows the coffee survey card.
        waitUntil(() -> homeRewards() != null && visibleTexts(homeRewards()).contains("Tell us about your coffee"));
    }

    /** Lays out the window (so lists bind their rows) and runs what is due on the main looper. */
    private void settle() {
        // A fixed 1080 by 1920 pixel measure and layout lets lists bind their rows even though no
        // real window draws them.
        View root = app.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the condition to the base class's waitFor with a settle before each check, so every
     * check sees laid-out views and a run looper.
     */
    private void waitUntil(BooleanSupplier condition) {
        waitFor(() -> {
            settle();
            return condition.getAsBoolean();
        });
    }

    /**
     * Fragments are looked up by a tag equal to their class name; this returns null when no
     * fragment of that class was added with that tag.
     */
    private Fragment fragment(Class<? extends Fragment> type) {
        return app.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** Waits until the screen of that class is shown with the text, and returns its view. */
    private View await(Class<? extends Fragment> type, String text) {
        // The fragment, its view and the text must all be there, since each can lag behind the one
        // before it.
        waitUntil(() -> fragment(type) != null && fragment(type).getView() != null
                && visibleTexts(fragment(type).getView()).contains(text));
        return fragment(type).requireView();
    }

    /** A survey's answers can be taken once its points show: the questions may be drawn from the stored reward before. */
    private View awaitSurvey(String question) {
        View survey = await(SurveyRewardFragment.class, question);
        // An empty points text means the answers can't be taken yet.
        waitUntil(() -> !((TextView) survey.findViewById(R.id.points_text)).getText().toString().isEmpty());
        return survey;
    }

    /** The delivery form once the details it loads (and stores) are shown. */
    private void awaitDeliveryForm() {
        // The delivery form is the BrandWelcomeFragment; it counts as ready once its address field
        // shows the loaded address.
        waitUntil(() -> fragment(BrandWelcomeFragment.class) != null && fragment(BrandWelcomeFragment.class).getView() != null
                && "12 Elm Street".equals(((TextView) fragment(BrandWelcomeFragment.class).getView()
                        .findViewById(R.id.fragment_brand_welcome_address_field)).getText().toString()));
    }

    private Fragment homeRewardsFragment() {
        // The app's fragment at index 1 is the HomeFragment; its current page is the rewards list
        // while the Rewards tab is selected.
        return ((HomeFragment) app.getFragments().get(1)).getCurrentPage();
    }

    private View homeRewards() {
        return homeRewardsFragment().getView();
    }

    /** Clicks the view with clickId that holds the shown text (a card and its image, a row). */
    private void tap(View scope, String text, int clickId) {
        TextView label = withText(scope, text);
        // Fails with the texts on screen, so a wrong name shows what was there instead.
        if (label == null) fail("not on screen: " + text + " in " + visibleTexts(scope));
        View target = around(label, clickId);
        if (target == null) fail("nothing to click by " + text);
        target.performClick();
        settle();
    }

    /** The nearest view with that id in the label's ancestors (the card or row holding it). */
    private static View around(View label, int id) {
        // Each step searches an ancestor's whole subtree for the id, so the first hit is the view
        // inside the nearest card or row that holds the label. For example, a label inside a
        // reward card finds that card's image before any other card's image.
        for (View v = label; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View found = v.findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    /** The action label of the reward card with that name. */
    private String cardAction(View list, String name) {
        TextView label = withText(list, name);
        // Returns an empty string rather than null when the card or its action is missing, so the
        // equals check in a wait keeps polling instead of throwing.
        TextView action = label == null ? null : (TextView) around(label, R.id.rewardCardAction);
        return action == null ? "" : action.getText().toString();
    }

    private void refresh(Fragment rewards) {
        ((RewardFragment) rewards).onRefresh();
        waitUntil(() -> !((RewardFragment) rewards).isRefreshing());
    }

    /** Profile page, tab of claimed items, the item with that name. */
    private void openClaimedItem(String name) {
        ((ViewPager) app.findViewById(R.id.app_pager)).setCurrentItem(2, false);
        View profile = app.getFragments().get(2).requireView();
        waitUntil(() -> withText(profile, name) != null);
        // The tap goes to the card of the claimed item that holds the name.
        tap(profile, name, R.id.claimedItemCardView);
    }

    /** Home, tab Brands, the brand's cell; returns the brand page. */
    private View openBrand(String name) {
        HomeFragment home = (HomeFragment) app.getFragments().get(1);
        ((TabLayout) home.requireView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitUntil(() -> withText(home.getCurrentPage().requireView(), name) != null);
        tap(home.getCurrentPage().requireView(), name, R.id.brand_item_layout);
        waitUntil(() -> fragment(BrandFragment.class) != null && fragment(BrandFragment.class).getView() != null
                && withText(fragment(BrandFragment.class).requireView(), name) != null);
        return fragment(BrandFragment.class).requireView();
    }

    /** The PhotoActivity the app asked for (for result), or null. */
    private IntentForResult photoRequest() {
        // Settles first so pending starts are recorded; each call takes the next started activity
        // off the shadow's queue, so other activities are skipped and a request is returned once
        // only.
        settle();
        IntentForResult started;
        do {
            started = shadowOf(app).getNextStartedActivityForResult();
        } while (started != null && !PhotoActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    private Intent photoActivityStarted(long brandId, long rewardId) {
        IntentForResult started = photoRequest();
        assertNotNull("PhotoActivity was not started", started);
        // Checks request code 0 and the brand and reward extras, with -1 standing for an absent
        // extra.
        assertEquals(0, started.requestCode);
        assertEquals(brandId, started.intent.getLongExtra("brandId", -1));
        assertEquals(rewardId, started.intent.getLongExtra("rewardId", -1));
        return started.intent;
    }

    /** PhotoActivity finishes after the post as onShareSuccess does (result 200, the tracker). */
    private SocialPostTracker returnFromPhotoActivity(Intent request) {
        // The tracker is built from the same string as postPhoto's upload, and the caller gets it
        // back to drive later updates.
        SocialPostTracker tracker = new SocialPostTracker("01000000");
        // Delivers result code 200 with the tracker and first-photo flag, to the request the app
        // made.
        shadowOf(app).receiveResult(request, 200, new Intent()
                .putExtra("PostingIndication", tracker)
                .putExtra("FirstPhotoFlag", false));
        return tracker;
    }

    private String lastToast() {
        settle();
        // The toast uses a custom view, so its text is read from the confirmation dialog text
        // inside it.
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.confirmation_dialog_text)).getText().toString();
    }

    /** The post PhotoActivity makes: the photo is uploaded for the reward. */
    private void postPhoto(long brandId, long rewardId) {
        // Builds an 8 by 8 JPEG and sends it as the multipart part "image".
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        MultipartBody.Part image = MultipartBody.Part.createFormData("image", "image",
                RequestBody.create(MediaType.parse("multipart/form-data"), bytes.toByteArray()));
        try {
            // Makes the same submitPhoto call as PhotoActivity, synchronously through execute; an
            // IOException fails the test as an AssertionError.
            assertTrue(new ApiClient(app).getApi(VeltelorApi.class).submitPhoto(brandId, rewardId, null,
                    new HashMap<>(), "01000000", null, false, null, new ArrayList<>(), image)
                    .execute().isSuccessful());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void redeemWithCode(View voucher, String code) {
        // The redeem button opens a MaterialDialog with an input field; its positive button sends
        // the typed code.
        voucher.findViewById(R.id.fragment_single_reward_redeem_button).performClick();
        settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    private void answerSurvey(View survey, String text, String choice) {
        EditText answer = survey.findViewById(R.id.fragment_survey_reward_box_answer);
        // The text box must be on screen before it is filled.
        assertTrue(answer.isShown());
        answer.setText(text);
        settle();
        withText(survey, choice).performClick();
        settle();
    }

    /** The success dialog shows after 500 ms; its button goes back to the list, which reloads. */
    private void clickSurveyDone(long rewardId) {
        // First waits for the backend to store the claim, since the dialog's timer starts only
        // when the answer lands.
        waitUntil(() -> claimCount(rewardId) > 0);
        waitUntil(() -> { // the dialog's timer starts when the backend's answer lands
            // Each poll moves the looper's clock 600 ms, past the dialog's 500 ms delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.success_dialog_button) != null;
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.success_dialog_button).performClick();
        // The done button goes back to the list, which reloads; the wait ends when that reload is
        // over.
        waitUntil(() -> !((RewardFragment) homeRewardsFragment()).isRefreshing());
    }

    private int count(String request) {
        // Counts log entries that equal the given request string exactly.
        return (int) backend.requestLog().stream().filter(request::equals).count();
    }

    private State.Claim claim(long userId, long rewardId) {
        synchronized (backend.state()) {
            // Reads under the same lock as the writes to the stub state.
            return backend.state().claim(userId, rewardId);
        }
    }

    private long claimCount(long rewardId) {
        synchronized (backend.state()) {
            // Counts only user 1's claims for the reward, so duplicates from a repeated claim
            // would show as more than 1.
            return backend.state().claims.stream().filter(c -> c.userId == 1 && c.rewardId == rewardId).count();
        }
    }

    private List<Long> claimedIds() {
        List<Long> ids = new ArrayList<>();
        // The ids of user 1's claimed items, as the backend lists them.
        for (JsonElement item : backend.claimedItems(1)) ids.add(item.getAsJsonObject().get("id").getAsLong());
        return ids;
    }

    private int brandPoints(long brandId) {
        // The brand's points as user 1 sees them in the brand's JSON.
        return backend.brandJson(brandId, 1).get("points").getAsInt();
    }
}
