/*
 * Robolectric tests that launch MainActivity with window focus and follow the chain of activities
 * it starts. They cover the update prompt, routing by session or Facebook token, Facebook and
 * e-mail code login, the startup guide, coach marks, category picking, the settings page and
 * logout. Each step is checked against the shadow application's queue of started activities:
 * nextStarted waits for the head of the queue and removes it, while peekNextStartedActivity and
 * peekStarted only look, so a start must be removed before the one after it can be seen. Backend
 * state is read under its own monitor, and the Facebook SDK's executor is replaced by a no-op
 * before each test, then restored with the current token cleared after it.
 */
package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.AuthActivity;
import io.veltelor.veltelor.activities.CategoriesActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.activities.StartupGuideActivity;
import io.veltelor.veltelor.custom.bubblepicker.rendering.BubblePicker;
import io.veltelor.veltelor.data.SharedPreferencesManager;
import io.veltelor.veltelor.fragments.EnterOtpFragment;
import io.veltelor.veltelor.fragments.GetOtpFragment;
import io.veltelor.veltelor.fragments.LoginFragment;
import io.veltelor.veltelor.fragments.SpotlightInfoFragment;
import stubs.backend.BackendServer;
import stubs.backend.State;

/**
 * The update prompt, start routing, Facebook login, e-mail code login, first run and coach marks,
 * categories, tutorial reset / version / logout (also on a 401).
 */
@Config(qualifiers = "w1080dp-h1920dp")
public class StartAndLoginTest extends AppTestBase {

    // ---------------------------------------------------------------- update prompt

    /** A returning user: the store's answer comes once the window is shown; "Next time" goes on to the app. */
    @Test
    public void newerPatchVersionOffersNextTimeWhichGoesOnToTheApp() {
        // bump(2) raises the third number, so an installed 1.4.2 is offered 1.4.3. With a session
        // for user 1 the start would go straight to AppActivity, and the prompt holds it back.
        storeOffers(bump(2));
        pointAtBackend();
        logIn(1);
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);

        MaterialDialog dialog = waitForDialog();
        assertTrue(visibleTexts(dialog.getView()).contains("Update available"));
        assertEquals("Next time", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // While the prompt is open nothing has been started; peeking leaves the queue as it is for
        // the nextStarted check after the click.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // The negative action is the "Next time" button checked above, and the start goes on only
        // after it.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();

        assertEquals(AppActivity.class.getName(), nextStarted());
    }

    /** Status 0 (newer major/minor): only "update", which opens the store; status other: no prompt. */
    @Test
    public void updateStatusDecidesBetweenForcedPromptAndNone() {
        // bump(1) raises the middle number and zeroes the last, so 1.4.2 is offered 1.5.0, a case
        // the prompt does not let the user skip.
        storeOffers(bump(1));
        freshInstallPicksRegion();
        MaterialDialog forced = waitForDialog();
        // A hidden negative action leaves "update" as the only way out of the dialog.
        assertEquals(View.GONE, forced.getActionButton(DialogAction.NEGATIVE).getVisibility());
        forced.getActionButton(DialogAction.POSITIVE).performClick();
        // getNextStartedActivity removes the store intent from the queue, so the null check below
        // proves the click started nothing else, such as the login screen.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Newer only in a fourth number: compareVersion gives neither 0 nor 1, the start goes on.
        storeOffers(installedVersion() + ".1");
        freshInstallPicksRegion();
        assertEquals(AuthActivity.class.getName(), nextStarted());
        // The latest dialog is still the first, forced one, so this second start showed no prompt
        // at all.
        assertSame(forced, ShadowDialog.getLatestDialog());
    }

    // ---------------------------------------------------------------- start routing

    @Test
    public void startGoesToTheAppWithASessionOrValidFacebookTokenElseToLogin() {
        pointAtBackend();
        logIn(1);
        // With a stored session the start routes straight to AppActivity.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        assertEquals(AppActivity.class.getName(), nextStarted());

        // A Facebook token without a session; offline, its expiry decides.
        SharedPreferencesManager.getSharedPreferences(app()).edit().remove("veltelorToken").commit();
        // With the session token removed above, the Facebook token is the only credential left;
        // null active network info is how the shadow connectivity manager reports no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Expires one hour, 3 600 000 ms, from now.
        AccessToken.setCurrentAccessToken(facebookToken("fb-token-sam", new Date(System.currentTimeMillis() + 3_600_000)));
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        assertEquals(AppActivity.class.getName(), nextStarted());

        // Expired one second ago, so the same offline start now sends the user to login.
        AccessToken.setCurrentAccessToken(facebookToken("fb-token-sam", new Date(System.currentTimeMillis() - 1000)));
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        assertEquals(AuthActivity.class.getName(), nextStarted());
    }

    // ---------------------------------------------------------------- Facebook login

    @Test
    public void facebookLoginOpensTheAppOrSaysAlreadyRegistered() throws Exception {
        AuthActivity auth = openLogin();
        View facebookButton = auth.findViewById(R.id.facebook_login_button);

        // Alex registered by e-mail; his Facebook account gets 409.
        facebookButton.performClick();
        // The built result answers the FacebookActivity intent that the click started, carrying
        // this token and account id.
        facebookReturns(auth, "fb-token-alex", "100000000002");
        MaterialDialog dialog = waitForDialog();
        assertTrue(visibleTexts(dialog.getView()).contains("Already registered"));
        // A refused account starts no activity and leaves the Facebook button on screen for
        // another try.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertTrue(facebookButton.isShown());
        dialog.dismiss();

        // A fresh click is needed because facebookReturns removed the previous FacebookActivity
        // intent from both start queues.
        facebookButton.performClick();
        facebookReturns(auth, "fb-token-new", "100000000077");
        assertEquals(AppActivity.class.getName(), nextStarted());
        State.User user;
        // Backend state is read only while holding its monitor, as every other state read in these
        // tests does.
        synchronized (backend.state()) {
            user = backend.state().users.stream().filter(u -> "fb-token-new".equals(u.facebookToken)).findFirst().orElse(null);
        }
        assertNotNull(user);
        assertEquals("facebook", user.registeredWith);
        // The USER_ID saved on the device is the id the backend gave the new Facebook account.
        assertEquals(user.id, keyValStore().getLong("USER_ID", -1));
    }

    // ---------------------------------------------------------------- e-mail code login

    @Test
    public void emailCodeLoginWithResendOpensTheApp() {
        AuthActivity auth = openLogin();
        GetOtpFragment getOtp = openGetOtp(auth);
        typeEmailAndSend(getOtp, "tester@example.com");
        EnterOtpFragment enterOtp = waitForScreen(auth, EnterOtpFragment.class);
        // The code screen echoes the address the code was sent to.
        assertEquals("tester@example.com", text(enterOtp.getView(), R.id.otpEmailText));

        // After the countdown a new code can be requested.
        View resend = enterOtp.requireView().findViewById(R.id.submitButton);
        // On this screen the submit button is the resend control, and it starts disabled while the
        // countdown runs.
        assertFalse(resend.isEnabled());
        // Moving the main looper's clock 181 seconds ahead runs every countdown tick posted within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Two mails have now reached the address: the first code and the resent one.
        waitFor(() -> mailsTo("tester@example.com") == 2);
        waitFor(() -> enterOtp.requireView().findViewById(R.id.otpNoticeText).isShown());

        ((EditText) enterOtp.requireView().findViewById(R.id.otpCodeInput)).setText(backend.lastOtp("tester@example.com"));
        // Only the latest code was typed and no button was pressed, so completing the input starts
        // verification by itself.
        assertEquals(AppActivity.class.getName(), nextStarted());
        // This address belongs to backend user 1, whose id is now stored as the logged-in user.
        assertEquals(1, keyValStore().getLong("USER_ID", -1));
    }

    /** Empty or invalid e-mail keeps "send" off; a wrong code shows the error and stays; back returns to login. */
    @Test
    public void emailLoginRefusesBadAddressAndWrongCode() {
        AuthActivity auth = openLogin();
        GetOtpFragment getOtp = openGetOtp(auth);
        View send = getOtp.requireView().findViewById(R.id.sendButton);
        // An address without a domain and an empty field are both refused in the same way.
        for (String bad : Arrays.asList("tester@", "")) {
            ((EditText) getOtp.requireView().findViewById(R.id.email)).setText(bad);
            send.performClick();
            // After a refused click the send button stays disabled.
            assertFalse(send.isEnabled());
            assertEquals("Enter a valid email address.", text(getOtp.getView(), R.id.actionInfo));
        }
        // Running the main looper's pending tasks gives any request a chance to go out before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(backend.requestLog().contains("POST /auth/user/requestOtp"));

        typeEmailAndSend(getOtp, "tester@example.com");
        EnterOtpFragment enterOtp = waitForScreen(auth, EnterOtpFragment.class);
        // Picks a code that differs from the one the backend sent: 111111 when the real code
        // happens to be 000000, otherwise 000000.
        String wrong = "000000".equals(backend.lastOtp("tester@example.com")) ? "111111" : "000000";
        ((EditText) enterOtp.requireView().findViewById(R.id.otpCodeInput)).setText(wrong);
        waitFor(() -> enterOtp.requireView().findViewById(R.id.otpErrorText).isShown());
        assertEquals("The code is not valid.", text(enterOtp.getView(), R.id.otpErrorText));
        // A wrong code clears the input, so the next try starts from empty.
        assertEquals("", text(enterOtp.getView(), R.id.otpCodeInput));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // "empty" is only the fallback for a missing key, so no session token was saved.
        assertEquals("empty", SharedPreferencesManager.getSharedPreferences(app()).getString("veltelorToken", "empty"));

        // The link text returns to the login screen.
        enterOtp.requireView().findViewById(R.id.otpLinkText).performClick();
        waitForScreen(auth, LoginFragment.class);
    }

    // ---------------------------------------------------------------- first run, coach marks

    @Test
    public void firstRunShowsTheGuideThenCategories() {
        pointAtBackend();
        logIn(1);
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // The start first opens AppActivity, which then opens the guide because startupGuideViewed
        // is not set.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        follow(AppActivity.class);
        StartupGuideActivity guide = follow(StartupGuideActivity.class);
        TextView next = guide.findViewById(R.id.activity_startup_guide_next);
        ViewPager pages = guide.findViewById(R.id.activity_startup_guide_view_pager);

        assertTrue(visibleTexts(pages).contains("Welcome to Glimmo"));
        // Four clicks move the pager to pages 1 to 4, so the guide has five pages, and the label
        // on the last one reads "Got it!".
        for (int i = 1; i < 5; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pages.getCurrentItem());
        }
        assertEquals("Got it!", next.getText().toString());
        // The click on the last page closes the guide and opens category picking, which follow
        // then takes from the queue.
        next.performClick();

        assertTrue(guide.isFinishing());
        follow(CategoriesActivity.class);
    }

    @Test
    public void coachMarksShowOnceAndNotAgain() {
        // An empty set means none of the coach marks has been seen.
        AppActivity app = startApp(Collections.emptySet());
        ViewPager pager = app.findViewById(R.id.app_pager);

        // Leaving page 0 and coming back selects it, which shows the spotlight info over the main
        // frame.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment info = app.getSupportFragmentManager().findFragmentById(R.id.main_frame_normal);
        assertTrue(info instanceof SpotlightInfoFragment);
        // Tapping the info removes it from the main frame.
        info.requireView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSupportFragmentManager().findFragmentById(R.id.main_frame_normal));
        // A second return to page 0 shows nothing, so the seen mark was stored.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getSupportFragmentManager().findFragmentById(R.id.main_frame_normal));

        // The profile page's pop-ups, one after the other, once the swipe has settled.
        swipeTo(app, 2);
        assertEquals("Your notifications show up here.", popupText());
        tapPopup();
        assertEquals("Rate photos of other members here.", popupText());
        tapPopup();
        // After the second tap no pop-up is showing.
        assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
        PopupWindow last = shadowOf(app()).getLatestPopupWindow();
        swipeTo(app, 1);
        swipeTo(app, 2);
        // Swiping away and back creates no new pop-up window: the latest one is still the last,
        // hidden one.
        assertSame(last, shadowOf(app()).getLatestPopupWindow());
        assertFalse(last.isShowing());
    }

    // ---------------------------------------------------------------- categories

    @Test
    public void chosenCategoriesReachTheBackend() {
        pointAtBackend();
        logIn(1);
        // Skips the guide, so AppActivity goes on to CategoriesActivity.
        keyValStore().edit().putBoolean("startupGuideViewed", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        follow(AppActivity.class);
        CategoriesActivity categories = follow(CategoriesActivity.class);
        // The picker may be added after the activity starts, so the test waits for it before
        // laying out.
        waitFor(() -> categories.findViewById(R.id.picker) != null);
        // Gives the picker its on-screen width, from which the tap positions below are computed.
        layout(categories);
        BubblePicker picker = categories.findViewById(R.id.picker);
        View submit = categories.findViewById(R.id.activity_categories_button);

        // The picker draws bubbles in rows from its top left; the first row holds the first categories.
        int size = (int) (60f / (1920 / 1000f + 1080 / 1000f));
        float radius = picker.getWidth() * size / 200f;
        int columns = (int) (picker.getWidth() / (2 * radius));
        // Taps the centres of the first three bubbles in the top row; for that width these are x =
        // 108, 324 and 540 at y = 108.
        for (int i = 0; i < 3; i++) {
            // Submit stays disabled until the third bubble is picked.
            assertFalse(submit.isEnabled());
            tap(picker, picker.getWidth() / (float) columns * (i + 0.5f), radius);
        }
        assertTrue(submit.isEnabled());
        submit.performClick();

        // The chosen categories are the first three, ids 1, 2 and 3, and the selection flag is
        // saved on the device.
        assertTrue(categories.isFinishing());
        assertTrue(keyValStore().getBoolean("categoriesSelected", false));
        waitFor(() -> {
            synchronized (backend.state()) {
                return backend.state().user(1).categories.equals(Arrays.asList(1L, 2L, 3L));
            }
        });
    }

    // ---------------------------------------------------------------- settings and logout

    @Test
    public void settingsResetTutorialShowVersionAndLogOut() throws Exception {
        // Both coach marks are marked seen, so no pop-up covers the pages the test swipes through.
        AppActivity app = startApp(new HashSet<>(Arrays.asList("SPOTLIGHT_INFO_VIEWED", "PROFILE_PAGE_VIEWED")));
        swipeTo(app, 3);
        // The window's decor view is the root for finding the settings rows and their texts.
        View settings = app.getWindow().getDecorView();

        showLastSettingsRows(app);
        clickRow(settings, "Reset tutorial");
        // Reset answers with a toast, and the version row shows the package's versionName.
        assertEquals("The tutorial has been reset.", ShadowToast.getTextOfLatestToast());
        assertEquals(installedVersion(), text(settings, R.id.settingsAppVersion));

        // The tutorial pop-ups show again.
        swipeTo(app, 0);
        // After the reset the spotlight info shows again on page 0.
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.main_frame_normal) instanceof SpotlightInfoFragment);
        // Back removes the info before the test returns to settings.
        app.onBackPressed();
        swipeTo(app, 3);
        showLastSettingsRows(app);

        // Logging out from settings ends in the same state as an unauthorized answer does.
        settings.findViewById(R.id.settingsLogoutButton).performClick();
        assertLoggedOutToLogin();
    }

    @Test
    public void anUnauthorizedAnswerLogsOutTheSameWay() {
        pointAtBackend();
        // A separate server instance built from the same seed issues a token for user 1, and the
        // test's own backend does not accept that token.
        BackendServer other = BackendServer.start(Paths.get("stubs/backend/seed.json"));
        String foreignToken = other.tokenFor(1);
        other.stop();
        SharedPreferencesManager.getSharedPreferences(app()).edit().putString("veltelorToken", foreignToken).commit();
        // Marks the first run done, so the start goes straight to AppActivity, whose requests then
        // meet the unknown token.
        keyValStore().edit().putLong("USER_ID", 1).putBoolean("startupGuideViewed", true)
                .putBoolean("categoriesSelected", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        follow(AppActivity.class);

        assertLoggedOutToLogin();
        // Logged out for good: the closed app screen keeps retrying its user fetch each second;
        // those 401s come without a session and do not send the user back to the start again.
        int fetches = userFetches();
        // Counts the user fetches so far, then advances the clock one second at a time until at
        // least two more have arrived.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return userFetches() >= fetches + 2;
        });
        // None of those later refusals started another activity.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    private Executor facebookExecutor;

    /**
     * Runs before each test to clear state that statics carry over from one test to the next.
     */
    @Before
    public void freshInstall() {
        // ORMLite keeps its open helper in a static; a fresh install starts with an empty cache.
        OpenHelperManager.setHelper(null);
        // Facebook's servers are not here: the SDK's own background calls (profile fetch after a
        // login, token refresh) are not run.
        facebookExecutor = FacebookSdk.getExecutor();
        // A no-op executor drops every task handed to it.
        FacebookSdk.setExecutor(command -> { });
    }

    @After
    public void forgetFacebook() {
        // The Facebook SDK keeps the current token and its executor in process-wide statics.
        AccessToken.setCurrentAccessToken(null);
        // Puts the SDK's executor back so later tests get it.
        FacebookSdk.setExecutor(facebookExecutor);
    }

    /**
     * A fresh install: the screen is up (with window focus, as a device gives it) and the user
     * picks a region, which starts the version check.
     */
    private void freshInstallPicksRegion() {
        // Without a stored region the start shows the region picker.
        keyValStore().edit().remove("SELECTED_REGION").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Picks the Sweden entry and confirms, as a user does on first run.
        main.findViewById(ViewIds.INSTANCE.getSwedenLayout()).performClick();
        main.findViewById(ViewIds.INSTANCE.getNextButton()).performClick();
    }

    /** Logged in as user 1 after a completed first run, with the given coach marks already seen. */
    private AppActivity startApp(Set<String> seenGuides) {
        pointAtBackend();
        logIn(1);
        // Marks the guide and categories as done and records which coach marks count as seen.
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true)
                .putStringSet("STARTUP_GUIDE_PREFERENCES", seenGuides).commit();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Waits for the start, then follows it into AppActivity.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        AppActivity app = follow(AppActivity.class);
        // Lays the activity out at screen size so the pager and its pages have real dimensions.
        layout(app);
        return app;
    }

    /** Back to MainActivity with the session and settings gone (the region kept), then to login. */
    private void assertLoggedOutToLogin() {
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertFalse(SharedPreferencesManager.getSharedPreferences(app()).contains("veltelorToken"));
        // Logout clears every key in the key-value store except the region.
        assertEquals(Collections.singleton("SELECTED_REGION"), keyValStore().getAll().keySet());
        // The kept region is the backend's base URL set up for the test.
        assertEquals(backend.baseUrl(), keyValStore().getString("SELECTED_REGION", ""));
        assertNull(AccessToken.getCurrentAccessToken());
        while (MainActivity.class.getName().equals(peekStarted())) shadowOf(app()).getNextStartedActivity();
        // The loop above drops every queued MainActivity start, however many the logout queued, so
        // the start checked next comes from this new launch.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // A new launch without a session goes to login.
        assertEquals(AuthActivity.class.getName(), nextStarted());
    }

    private AuthActivity openLogin() {
        pointAtBackend();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Without a session the start opens AuthActivity; its login screen must then be resumed
        // and show the Facebook button.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        AuthActivity auth = follow(AuthActivity.class);
        LoginFragment login = waitForScreen(auth, LoginFragment.class);
        assertTrue(visibleTexts(login.requireView()).contains("Log in with Facebook"));
        return auth;
    }

    private GetOtpFragment openGetOtp(AuthActivity auth) {
        // This text opens the screen that asks for the e-mail address.
        auth.findViewById(R.id.login_otp_text_view).performClick();
        return waitForScreen(auth, GetOtpFragment.class);
    }

    private void typeEmailAndSend(GetOtpFragment getOtp, String email) {
        ((EditText) getOtp.requireView().findViewById(R.id.email)).setText(email);
        getOtp.requireView().findViewById(R.id.sendButton).performClick();
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F waitForScreen(FragmentActivity activity, Class<F> type) {
        // Waits until the auth container holds a resumed fragment of the requested type; the cast
        // on return holds because the same container was just checked.
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container))
                && activity.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container).isResumed());
        return (F) activity.getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
    }

    /**
     * Counts only log entries that are exactly "GET /api/user".
     */
    private int userFetches() {
        return (int) backend.requestLog().stream().filter("GET /api/user"::equals).count();
    }

    /**
     * Matches addresses regardless of case, under the backend's monitor.
     */
    private int mailsTo(String email) {
        synchronized (backend.state()) {
            return (int) backend.state().mail.stream().filter(m -> m.email.equalsIgnoreCase(email)).count();
        }
    }

    /** What Facebook's login activity hands back to the screen that started it: a token for the request. */
    private void facebookReturns(Activity activity, String token, String facebookUserId) throws Exception {
        // getNextStartedActivityForResult gives the request intent that the login click started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Also removes that intent from the plain start queue, so later nextStarted calls do not
        // see FacebookActivity.
        shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
        // The login request travels inside the bundle extra and is taken out so the result can
        // answer that same request.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // createTokenResult is not public, so it is reached by reflection and opened with
        // setAccessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(
                "createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token carries the given string and account id, the app's id and the read
        // permissions, with no expiry.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebookUserId,
                Permissions.readPermissions, null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, request, accessToken));
        // Delivers RESULT_OK and the token result to the activity's onActivityResult, as the
        // returning Facebook activity would.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
    }

    /**
     * Every token made here belongs to the same Facebook account id; only the token string and the
     * expiry vary.
     */
    private static AccessToken facebookToken(String token, Date expires) {
        return new AccessToken(token, FacebookSdk.getApplicationId(), "100000000003",
                Permissions.readPermissions, null, null, AccessTokenSource.WEB_VIEW, expires, null, null);
    }

    /**
     * Reads versionName for this package; a failed lookup becomes an AssertionError so the test
     * fails at once.
     */
    private String installedVersion() {
        try {
            return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The installed version with one of its three numbers raised (the later ones reset). */
    private String bump(int part) {
        // Needs at least three dot-separated numbers; a fourth is kept in v but left out of the
        // result.
        int[] v = Arrays.stream(installedVersion().split("\\.")).mapToInt(Integer::parseInt).toArray();
        // For "1.4.2" and part 1, v becomes [1, 5, 2], then the loop zeroes the last number,
        // giving "1.5.0".
        v[part]++;
        for (int i = part + 1; i < v.length; i++) v[i] = 0;
        return v[0] + "." + v[1] + "." + v[2];
    }

    /** The app store stand-in's newest version. */
    private void storeOffers(String version) {
        // Mode 0 is MODE_PRIVATE; the version is stored under latest_version.
        app().getSharedPreferences("AppUpdaterStandIn", 0).edit().putString("latest_version", version).commit();
    }

    private MaterialDialog waitForDialog() {
        // Waits for a dialog that is showing, not merely created; the cast assumes it is a
        // MaterialDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String peekStarted() {
        Intent next = shadowOf(app()).peekNextStartedActivity();
        // Null when nothing is queued or the intent names no component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private String nextStarted() {
        // Waits for a start, then removes it from the queue and returns its class name.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays out the decor view at exactly 1080 by 1920, the size the tap and layout
     * math in these tests assumes.
     */
    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** Moves the pager as a tab tap does and lets the scroll settle frame by frame. */
    private void swipeTo(AppActivity app, int page) {
        ViewPager pager = app.findViewById(R.id.app_pager);
        // A smooth scroll moves only as time passes and frames are drawn, so the loop below drives
        // it.
        pager.setCurrentItem(page, true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms give almost a second of scroll time, with a layout and a draw on
        // each frame as a device would do.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout(app);
            app.getWindow().getDecorView().draw(canvas);
        }
        // Once the pager reports the target page, a last layout settles that page's views.
        waitFor(() -> pager.getCurrentItem() == page);
        layout(app);
    }

    private String popupText() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // Asserts that the pop-up is showing and that its content is a single TextView.
        assertTrue(popup.isShowing());
        return ((TextView) popup.getContentView()).getText().toString();
    }

    private void tapPopup() {
        shadowOf(app()).getLatestPopupWindow().getContentView().performClick();
        // Runs the work the tap posted, such as showing the next pop-up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, with no move between them, make a tap; the
        // coordinates are relative to the view.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Scrolls the settings list to its end (reset, log out and the version). */
    private void showLastSettingsRows(AppActivity app) {
        RecyclerView rows = ((PreferenceFragmentCompat) app.getSupportFragmentManager()
                .findFragmentByTag("MAIN_PREFERENCE_FRAGMENT")).getListView();
        // Scrolls to the last row and lays out on every try, since a RecyclerView applies a scroll
        // only during layout; it stops once the logout button is shown.
        waitFor(() -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            layout(app);
            View logout = app.findViewById(R.id.settingsLogoutButton);
            return logout != null && logout.isShown();
        });
    }

    /** Clicks the settings row that shows this title. */
    private void clickRow(View root, String title) {
        View row = withText(root, title);
        assertNotNull("no row " + title + " in " + visibleTexts(root), row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // The loop above climbs from the title's view to the nearest ancestor with a click
        // listener, which is the row itself.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
