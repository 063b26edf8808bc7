/*
 * Robolectric tests for a logged-in user 1. They cover buying from a brand's store and opening
 * receipts, editing the profile field by field, the privacy switches, linking Facebook, Instagram,
 * Twitter, Tumblr and Pinterest, and push tokens and push launches. startApp launches MainActivity
 * with the given intent and follows it into AppActivity; later helpers read fragments from that
 * activity through the app field. Backend data is seeded and checked under the backend state's
 * monitor through withState and withUser. settle runs the main looper and lays out the window
 * three times, and until repeats settle before every check so that answers arriving later get
 * rendered. Instagram, Twitter and Tumblr are answered by a local HTTP or HTTPS host that logs
 * each request in hostRequests; an @After method stops it and restores the JVM's default SSL
 * socket factory.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.CategoriesActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.fragments.BrandFragment;
import io.veltelor.veltelor.fragments.ChangeInfoFragment;
import io.veltelor.veltelor.fragments.CheckoutFragment;
import io.veltelor.veltelor.fragments.MainPreferenceFragment;
import io.veltelor.veltelor.fragments.NotificationsFragment;
import io.veltelor.veltelor.fragments.ReceiptFragment;
import io.veltelor.veltelor.fragments.StoreFragment;
import io.veltelor.veltelor.fragments.StoreItemFragment;
import io.veltelor.veltelor.social.instagram.InstagramLoginActivity;
import io.veltelor.veltelor.social.pinterest.PinterestBoards;
import io.veltelor.veltelor.social.pinterest.PinterestLoginActivity;
import io.veltelor.veltelor.social.tumblr.TumblrLoginActivity;
import stubs.backend.State;

/** The store, edit profile, privacy, linked accounts, push, Tumblr and Pinterest. */
public class StoreAndSettingsTest extends AppTestBase {

    static {
        // A device's Spinner reports a selection after layout, with the selected row's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * The AppActivity of the latest launch. startApp and the notification push test replace it,
     * and every lookup helper reads from it.
     */
    private AppActivity app;

    @Before
    public void noPinterestBoardYet() {
        // boardId is static, so a board left by an earlier test would satisfy the Pinterest wait
        // before any sign-in.
        PinterestBoards.boardId = null;
    }

    /** A product from the store tab, checkout with the delivery info, the receipt, the list refreshed. */
    @Test
    public void buyFromBrandStoreThenSeeReceipt() {
        // A second image on product 504 gives its page two indicator dots.
        withState(s -> s.product(504).images.add("/images/product-501.png"));
        openStore(1);
        // A card's label reads "Receipt" for a product already bought and "Out of stock" for one
        // with no stock.
        assertEquals("Receipt", cardAction("Ceramic Mug"));
        assertEquals("Out of stock", cardAction("Coffee Beans 250 g"));

        storeCard("Barista Class").performClick();
        StoreItemFragment item = (StoreItemFragment) waitForFragment(StoreItemFragment.class);
        // Opening the product counts one view for it at the backend.
        waitFor(() -> backend.counter("productView:504") == 1);
        View itemView = item.requireView();
        assertEquals("Barista Class", text(itemView, R.id.fragment_store_item_title));
        // The quantity shows a stock of 2, which the purchase lowers to 1.
        assertEquals("2", text(itemView, R.id.fragment_store_item_quantity));
        assertEquals(2, ((ViewGroup) itemView.findViewById(R.id.fragment_store_item_page_indicator)).getChildCount());

        itemView.findViewById(R.id.fragment_store_item_purchase_button).performClick();
        CheckoutFragment checkout = (CheckoutFragment) waitForFragment(CheckoutFragment.class);
        View form = checkout.requireView();
        // The delivery address is filled in from the backend after the form opens.
        until(() -> "12 Elm Street".equals(text(form, R.id.fragment_checkout_address_field)));
        // Points are shown grouped with a space, so 1200 reads "1 200".
        assertEquals("You have 1 200 points", text(form, R.id.fragment_checkout_total_points));
        View confirm = form.findViewById(R.id.fragment_checkout_confirm_button);
        EditText postal = form.findViewById(R.id.fragment_checkout_postal_number_field);
        postal.setText("10001");
        // Five characters keep confirm disabled; six enable it.
        assertFalse("a postal number has 6 characters", confirm.isEnabled());
        postal.setText("100012");
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        ReceiptFragment receipt = (ReceiptFragment) waitForFragment(ReceiptFragment.class);
        until(() -> "VT-009002".equals(text(receipt.requireView(), R.id.fragmentReceiptOrderIdValue)));
        assertEquals("100012", text(receipt.requireView(), R.id.fragmentReceiptPostalNumberField));
        withState(s -> {
            // The purchase takes 900 of the 1200 points, leaving 300, and one unit of stock.
            assertEquals(300, s.membership(s.user(1), 1).points);
            assertEquals(1, s.product(504).stock);
        });
        // Back returns to the store grid, where the bought product's card now offers its receipt.
        app.onBackPressed();
        until(() -> "Receipt".equals(cardAction("Barista Class")));
    }

    @Test
    public void storeRefusesWhatCannotBeBoughtAndOpensReceipts() {
        withState(s -> s.product(503).url = "shop.example/tote");
        // Adds cards 505 to 512, eight items, so with the seed's four the store has twelve and
        // needs a second page of ten.
        addGiftCards(512);
        openStore(1);

        // The second page of 10 loads as the grid nears its end.
        ((RecyclerView) storeFragment().requireView().findViewById(R.id.fragmentStoreGrid)).scrollToPosition(11);
        // The scroll to index 11 above brings the grid near its end, which loads the next page.
        until(() -> storeCard("Gift card 512") != null);
        // Exactly two page requests so far: the first page and the second.
        assertEquals(2, requests("GET /api/brand/1/store"));
        ((RecyclerView) storeFragment().requireView().findViewById(R.id.fragmentStoreGrid)).scrollToPosition(0);
        // After the scroll back to the top, the first cards are attached again, so storeCard can
        // find them.
        settle();

        // A bought item opens its receipt.
        storeCard("Ceramic Mug").performClick();
        ReceiptFragment receipt = (ReceiptFragment) waitForFragment(ReceiptFragment.class);
        until(() -> "VT-009001".equals(text(receipt.requireView(), R.id.fragmentReceiptOrderIdValue)));
        app.onBackPressed();
        settle();

        // Sold out: the card's label and the product's button show the out-of-stock dialog.
        storeCard("Coffee Beans 250 g").findViewById(R.id.storeItemCardAction).performClick();
        assertDialogTitle("Out of stock");
        storeCard("Coffee Beans 250 g").performClick();
        View soldOut = waitForFragment(StoreItemFragment.class).requireView();
        // A sold-out product hides the purchase button and offers an out-of-stock button instead.
        assertEquals(View.GONE, soldOut.findViewById(R.id.fragment_store_item_purchase_button).getVisibility());
        soldOut.findViewById(R.id.fragment_store_item_out_of_stock_button).performClick();
        assertDialogTitle("Out of stock");
        app.onBackPressed();
        settle();

        // Viewing a product reloads the first page, whose layout asks for the second again; both land first.
        until(() -> requests("GET /api/brand/1/store") == 4 && storeItemCount() > 10);

        // Too few points: purchase only warns. The website button registers a click and opens the browser.
        storeCard("Canvas Tote Bag").performClick();
        View tote = waitForFragment(StoreItemFragment.class).requireView();
        // With too few points the purchase button shows the warning instead of opening checkout.
        tote.findViewById(R.id.fragment_store_item_purchase_button).performClick();
        assertEquals(View.VISIBLE, tote.findViewById(R.id.fragment_store_item_not_enough_points).getVisibility());
        assertNull(app.findFragmentByTag(CheckoutFragment.class.getName()));
        tote.findViewById(R.id.fragment_store_item_website_button).performClick();
        assertEquals(Uri.parse("http://shop.example/tote"), shadowOf(app).getNextStartedActivity().getData());
        // The backend counts the website click once.
        waitFor(() -> backend.counter("productClick:503") == 1);
        app.onBackPressed();
        settle();

        // Each first view of a product reloaded the first page; the second page can still be reached.
        until(() -> requests("GET /api/brand/1/store") == 6 && storeItemCount() > 10);
        ((RecyclerView) storeFragment().requireView().findViewById(R.id.fragmentStoreGrid)).scrollToPosition(11);
        // Six page requests by now, and scrolling down again still loads the second page after the
        // reloads.
        until(() -> storeCard("Gift card 512") != null);
        ((RecyclerView) storeFragment().requireView().findViewById(R.id.fragmentStoreGrid)).scrollToPosition(0);
        settle();

        // Sold out while the form was open: the backend refuses, the dialog says so, the form closes.
        storeCard("Barista Class").performClick();
        waitForFragment(StoreItemFragment.class).requireView()
                .findViewById(R.id.fragment_store_item_purchase_button).performClick();
        View form = waitForFragment(CheckoutFragment.class).requireView();
        until(() -> "12 Elm Street".equals(text(form, R.id.fragment_checkout_address_field)));
        ((EditText) form.findViewById(R.id.fragment_checkout_postal_number_field)).setText("100012");
        // Sets the stock to 0 after the form has opened, so the backend refuses the order on
        // confirm.
        withState(s -> s.product(504).stock = 0);
        form.findViewById(R.id.fragment_checkout_confirm_button).performClick();
        waitFor(() -> app.findFragmentByTag(CheckoutFragment.class.getName()) == null);
        assertDialogTitle("Out of stock");
        // A refused order takes no points.
        withState(s -> assertEquals(1200, s.membership(s.user(1), 1).points));
    }

    /** Ten items fill the first page exactly; the empty page after them leaves the grid shown. */
    @Test
    public void emptyNextPageKeepsTheStoreGrid() {
        // Adds cards 505 to 510, six items, so with the seed's four the first page of ten is
        // exactly full.
        addGiftCards(510);
        openStore(1);
        RecyclerView grid = storeFragment().requireView().findViewById(R.id.fragmentStoreGrid);
        // Scrolling to the tenth item, index 9, asks for the second page, which is empty.
        grid.scrollToPosition(9);
        // The footer's progress bar shows from the request until its answer is drawn.
        until(() -> requests("GET /api/brand/1/store") == 2
                && ((View) ReflectionHelpers.getField(storeFragment(), "mProgressBar")).getVisibility() == View.GONE);
        // The private progress bar, read above by reflection, hid once the empty answer was drawn,
        // and the grid stays visible with its first page.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertNotNull(storeCard("Gift card 510"));
    }

    @Test
    public void claimedStoreItemOpensItsReceipt() {
        startApp(new Intent());
        ((ViewPager) app.findViewById(R.id.app_pager)).setCurrentItem(2);
        // Page 2 of the app pager, selected above, is the profile page.
        settle();
        TabLayout tabs = app.findViewById(R.id.profile_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // A TabLayout's first child holds the tab views, so the click above hit the third tab; the
        // test then waits until its grid has drawn the bought product's card.
        until(() -> claimedCard("Ceramic Mug") != null);
        claimedCard("Ceramic Mug").performClick();
        ReceiptFragment receipt = (ReceiptFragment) waitForFragment(ReceiptFragment.class);
        until(() -> "VT-009001".equals(text(receipt.requireView(), R.id.fragmentReceiptOrderIdValue)));
        assertEquals("Ceramic Mug", text(receipt.requireView(), R.id.fragmentReceiptItemName));
    }

    @Test
    public void editProfileFieldByFieldThenSave() {
        View form = openProfileEditor();
        // Each field is saved on its own when its editor action is done.
        setAndDone(form, R.id.fragment_change_info_first_name_field, "Tessa");
        waitFor(() -> "Tessa".equals(withUser(u -> u.firstName)));

        ((ViewGroup) form.findViewById(R.id.fragment_change_info_switch_button)).getChildAt(0).performClick();
        // The first button of the gender switch, clicked above, saves gender 0.
        waitFor(() -> withUser(u -> u.gender) == 0);

        Spinner cities = form.findViewById(R.id.fragment_change_info_city_spinner);
        List<String> rows = new ArrayList<>();
        // Collects the spinner's rows as text so their order and positions can be checked.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) rows.add(String.valueOf(cities.getAdapter().getItem(i)));
        // "All cities" comes after the named cities, not first.
        assertTrue(rows.toString(), rows.indexOf("All cities") > rowOf(rows, "Riverton"));
        // Choosing Lakeview saves city id 3.
        cities.setSelection(rowOf(rows, "Lakeview"));
        settle();
        // The wait checks the backend, since the spinner reports its selection only after layout.
        waitFor(() -> Long.valueOf(3).equals(withUser(u -> u.cityId)));
        // Choosing the stored city again after a change sends city id 1 once more.
        cities.setSelection(rowOf(rows, "Springfield")); // the stored city again
        settle();
        waitFor(() -> Long.valueOf(1).equals(withUser(u -> u.cityId)));

        form.findViewById(R.id.fragment_change_info_dob_field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so month 2 is March and the saved date is 1990-03-15.
        picker.updateDate(1990, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1990-03-15".equals(withUser(u -> u.dob)));

        setAndDone(form, R.id.fragment_change_info_phone_number_field, "9876543210");
        // The ten-digit number is saved with the +91 prefix, so 9876543210 becomes +919876543210.
        waitFor(() -> "+919876543210".equals(withUser(u -> u.delivery.phoneNumber)));

        // Saving opens category picking.
        form.findViewById(R.id.fragment_change_info_save_button).performClick();
        assertEquals(CategoriesActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileFieldChecksRefuseBadInput() {
        View form = openProfileEditor();
        // The number of saves so far, used to show that the refused entries add none.
        int saved = requests("PUT /api/user") + requests("POST /api/user/deliveryinfo");

        // Each bad value shows its own warning under its field.
        setAndDone(form, R.id.fragment_change_info_email_field, "tess@");
        assertEquals("Enter a valid email address.", text(form, R.id.fragment_change_info_email_warning));
        // A name that contains an emoji is refused.
        setAndDone(form, R.id.fragment_change_info_first_name_field, "Tess \uD83D\uDE00");
        assertEquals("Names can not contain emoji.", text(form, R.id.fragment_change_info_first_name_warning));
        // A field of spaces only counts as an empty required field.
        setAndDone(form, R.id.fragment_change_info_last_name_field, "  ");
        assertEquals("This field is required.", text(form, R.id.fragment_change_info_last_name_warning));
        // Four digits are too few for a postal number, and five are too few for a phone number.
        setAndDone(form, R.id.fragment_change_info_postal_number_field, "1234");
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_change_info_postal_number_warning).getVisibility());
        setAndDone(form, R.id.fragment_change_info_phone_number_field, "98765");
        assertEquals(View.VISIBLE, form.findViewById(R.id.fragment_change_info_phone_number_warning).getVisibility());
        settle();
        // None of the refused values reached the backend.
        assertEquals(saved, requests("PUT /api/user") + requests("POST /api/user/deliveryinfo"));

        setAndDone(form, R.id.fragment_change_info_postal_number_field, "560001");
        waitFor(() -> "560001".equals(withUser(u -> u.delivery.postalNumber)));
        setAndDone(form, R.id.fragment_change_info_email_field, "tess.new@example.com");
        waitFor(() -> "tess.new@example.com".equals(withUser(u -> u.email)));
        // The first name keeps its stored value because the emoji entry was refused.
        assertEquals("Tess", withUser(u -> u.firstName));
    }

    @Test
    public void privacySwitchesReachBackendAndStayAsSet() {
        startApp(new Intent());
        // Reads the device's stored user data; the first launch must save user 1 before the
        // settings page can be built from it.
        DataProcessor stored = new DataProcessor(app);
        waitFor(() -> stored.getUser(1L) != null);
        startApp(new Intent()); // the settings page is built from the user that an earlier launch stored
        PreferenceFragmentCompat settings = openSettings();
        clickPreference(settings, "private_setting");
        // The private switch sets privateAccount at the backend, and the spotlight switch clears
        // allowSpotlight.
        waitFor(() -> withUser(u -> u.settings.privateAccount));
        clickPreference(settings, "spotlight_setting");
        waitFor(() -> !withUser(u -> u.settings.allowSpotlight));
        assertTrue(switchOf(settings, "private_setting").isChecked());
        assertFalse(switchOf(settings, "spotlight_setting").isChecked());

        // Relaunching shows the switches as they were stored, not as the seed has them.
        startApp(new Intent()); // the next launch builds the screen from what was stored
        settings = openSettings();
        assertTrue(switchOf(settings, "private_setting").isChecked());
        assertFalse(switchOf(settings, "spotlight_setting").isChecked());
    }

    @Test
    public void linkAndUnlinkFacebookInstagramTwitter() throws Exception {
        String host = startHosts();
        // Points the keys named for both services at the local host and stores their tokens, which
        // the host logs when they arrive.
        keyValStore().edit().putString("INSTAGRAM_API_URL", host).putString("INSTAGRAM_STANDIN_TOKEN", "ig-short")
                .putString("TWITTER_API_URL", host).putString("TWITTER_STANDIN_TOKEN", "tw-token").commit();
        // User 2 already holds this Facebook token, so the backend refuses it for user 1.
        withState(s -> s.user(2).facebookToken = "fb-taken");
        startApp(new Intent());
        PreferenceFragmentCompat linked = openLinkedAccounts();

        // Facebook: the switch hands over to Facebook's sign-in, whose answer links the account;
        // an account the backend refuses is not kept.
        clickPreference(linked, "facebook_linked");
        // The switch starts FacebookActivity; its answer is given by calling the app's registered
        // callback directly.
        assertEquals(FacebookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        facebookCallback(linked).onSuccess(facebookLogin("fb-taken"));
        // The refused link still reaches the backend once.
        waitFor(() -> requests("PUT /api/user/facebook") == 1);
        // The refused token is not kept in the app's preferences.
        until(() -> appPrefs().getString("FACEBOOK_ACCESS_TOKEN") == null);
        facebookCallback(linked).onSuccess(facebookLogin("fb-mine"));
        waitFor(() -> "fb-mine".equals(withUser(u -> u.facebookToken)));
        // The switch turns on only after the backend's answer is in.
        until(() -> switchOf(linked, "facebook_linked").isChecked()); // set when the backend's answer lands
        clickPreference(linked, "facebook_linked");
        // Confirming the unlink turns the switch off and forgets the token.
        dialogButton(DialogAction.POSITIVE);
        assertFalse(switchOf(linked, "facebook_linked").isChecked());
        assertNull(appPrefs().getString("FACEBOOK_ACCESS_TOKEN"));

        // Instagram: the sign-in's token is checked with Instagram and traded at the backend.
        clickPreference(linked, "instagram_linked");
        // The Instagram sign-in activity finishes during setup, and its result is passed back to
        // the app.
        finishSignIn(InstagramLoginActivity.class);
        waitFor(() -> withUser(u -> u.instagramToken) != null);
        // The token the backend stored is the same one the app keeps locally.
        until(() -> withUser(u -> u.instagramToken).equals(appPrefs().getString("INSTAGRAM_ACCESS_TOKEN")));
        // The host saw the sign-in token on its /me request.
        assertTrue(hostRequests.toString(), hostRequests.contains("/me access_token=ig-short"));
        clickPreference(linked, "instagram_linked");
        // The neutral action cancels the unlink.
        dialogButton(DialogAction.NEUTRAL);
        assertTrue("cancelling the unlink keeps the link", switchOf(linked, "instagram_linked").isChecked());
        assertNotNull(appPrefs().getString("INSTAGRAM_ACCESS_TOKEN"));
        clickPreference(linked, "instagram_linked");
        dialogButton(DialogAction.POSITIVE);
        assertFalse(switchOf(linked, "instagram_linked").isChecked());
        assertNull(appPrefs().getString("INSTAGRAM_ACCESS_TOKEN"));

        // Twitter: the account's name and counts go to the backend; unlinking forgets the sign-in.
        clickPreference(linked, "twitter_linked");
        // Twitter needs no sign-in screen here: the stored token goes to the host's
        // verify_credentials, and the name and follower count it returns reach the backend.
        waitFor(() -> "tess_tw".equals(withUser(u -> u.social.twitter)));
        assertEquals(Integer.valueOf(42), withUser(u -> u.twitterFollowers));
        assertTrue(hostRequests.contains("/1.1/account/verify_credentials.json Bearer tw-token"));
        clickPreference(linked, "twitter_linked");
        // Clicking the linked switch unlinks at once with no dialog and leaves no stored Twitter
        // access token.
        assertFalse(switchOf(linked, "twitter_linked").isChecked());
        assertNull(keyValStore().getString("TWITTER_ACCESS_TOKEN", null));
    }

    @Test
    public void linkSwitchesFollowTheAccountsState() {
        // A facebookId on user 1's record marks the account as linked.
        withState(s -> s.user(1).facebookId = 4242L);
        startApp(new Intent());
        PreferenceFragmentCompat linked = openLinkedAccounts();

        // A Facebook account linked on the user record is shown on and cannot be changed here.
        assertTrue(switchOf(linked, "facebook_linked").isChecked());
        // The Facebook switch is on and cannot be selected.
        assertFalse(switchOf(linked, "facebook_linked").isSelectable());

        // A refused Instagram sign-in turns the switch back off and says so.
        clickPreference(linked, "instagram_linked");
        // The sign-in result comes back and is refused, as the toast below shows.
        finishSignIn(InstagramLoginActivity.class);
        settle();
        assertFalse(switchOf(linked, "instagram_linked").isChecked());
        assertEquals("Instagram not authorized!", ShadowToast.getTextOfLatestToast());

        // A cancelled Twitter sign-in turns the switch back off and sends nothing.
        clickPreference(linked, "twitter_linked");
        // The switch goes back off, and no Twitter link request is sent.
        assertFalse(switchOf(linked, "twitter_linked").isChecked());
        assertEquals(0, requests("PUT /api/user/twitter"));
    }

    @Test
    public void pushTokenIsSentOnceAndPushesOpenBrandOrNotifications() throws Exception {
        pointAtBackend();
        // Looks up in the manifest which of this package's services handles Firebase messaging
        // events, then builds that service by name.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        String service = app().getPackageManager().resolveService(event, 0).serviceInfo.name;
        FirebaseMessagingService messaging = Robolectric.buildService(
                Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get();
        // The token arrives before the launch and reaches the backend once the user is logged in.
        messaging.onNewToken("push-token-1");

        // A brand push carries the identifier "brand" and an int brandId, which the brand screen
        // receives as the long value 2.
        startApp(new Intent().putExtra("identifier", "brand").putExtra("brandId", 2));
        waitFor(() -> "push-token-1".equals(withUser(u -> u.firebaseToken)));
        BrandFragment brand = (BrandFragment) waitForFragment(BrandFragment.class);
        assertEquals(2L, brand.requireArguments().getLong("brandId"));
        until(() -> visibleTexts(brand.requireView()).contains("Harbor Outfitters"));

        // A notifications push opens AppActivity through its action, which the manifest resolves
        // to that activity.
        Intent notificationsPush = new Intent("open_notifications").setPackage(app().getPackageName());
        assertEquals(AppActivity.class.getName(),
                app().getPackageManager().resolveActivity(notificationsPush, 0).activityInfo.name);
        // Replaces app, so the fragment helpers look at this new activity.
        app = Robolectric.buildActivity(AppActivity.class, notificationsPush).setup().get();
        waitForFragment(NotificationsFragment.class);
        settle();
        // Across both launches the push token was sent exactly once.
        assertEquals(1, requests("PUT /api/user/firebasetoken"));
    }

    @Test
    public void pushExtrasWithoutABrandOpenNoBrand() throws Exception {
        // A brandId with an identifier other than "brand" shows the generic error snackbar.
        startApp(new Intent().putExtra("identifier", "reward").putExtra("brandId", 1));
        assertEquals("Something went wrong in the app. Please try again.", lastErrorShown());
        // "brand" without a brandId opens no brand screen and requests no brand 1 data.
        startApp(new Intent().putExtra("identifier", "brand"));
        settle();
        assertNull(app.findFragmentByTag(BrandFragment.class.getName()));
        assertTrue(backend.requestLog().stream().noneMatch(r -> r.startsWith("GET /api/brand/1")));
    }

    @Test
    public void connectTumblrAndPinterestFromLinkedAccounts() throws Exception {
        String tumblr = startTumblrHost();
        keyValStore().edit().putString("TUMBLR_OAUTH_URL", tumblr + "oauth/")
                .putString("TUMBLR_API_HOST", Uri.parse(tumblr).getAuthority()).commit();
        app().getSharedPreferences("PDKStandIn", 0).edit().putBoolean("grant_login", true).commit();
        startApp(new Intent());
        PreferenceFragmentCompat linked = openLinkedAccounts();

        // Tumblr: a request token, Tumblr's page in the browser, then the callback the manifest routes back.
        clickPreference(linked, "tumblr_login");
        // The switch starts TumblrLoginActivity, which the test runs by hand below.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(TumblrLoginActivity.class.getName(), login.getComponent().getClassName());
        // The activity fetches a request token from the host and opens Tumblr's authorize page
        // with it.
        Robolectric.buildActivity(TumblrLoginActivity.class, login).setup();
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(tumblr + "oauth/authorize?oauth_token=req-token",
                shadowOf(app()).getNextStartedActivity().getDataString());
        // The callback carries the request token and verifier-1, the only verifier the host
        // accepts.
        Intent callback = new Intent(Intent.ACTION_VIEW,
                Uri.parse("brandieapp://oauth/ok?oauth_token=req-token&oauth_verifier=verifier-1"));
        // The manifest routes this callback URI to the same login activity.
        assertEquals(TumblrLoginActivity.class.getName(),
                app().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // setClass makes the intent explicit so the activity can be built from it.
        Robolectric.buildActivity(TumblrLoginActivity.class, callback.setClass(app(), TumblrLoginActivity.class)).setup();
        waitFor(() -> "tess-tumblr".equals(withUser(u -> u.social.tumblr)));
        // The user info request was signed with the access token the host gave back.
        assertTrue(hostRequests.toString(), hostRequests.stream().anyMatch(r -> r.startsWith("/v2/user/info")
                && r.contains("oauth_token=\"access-token\"")));

        // Pinterest: the PDK's sign-in, then the app's board.
        clickPreference(linked, "pinterest_login");
        Intent pinterest = shadowOf(app).getNextStartedActivity();
        PinterestLoginActivity pin = Robolectric.buildActivity(PinterestLoginActivity.class, pinterest).setup().get();
        TextView button = pin.findViewById(R.id.pinterest_login_button);
        // Clicking the login button signs in and then sets up the app's board.
        button.performClick();
        waitFor(() -> "Go back to Veltelor".contentEquals(button.getText()) && PinterestBoards.boardId != null);
        // PINTEREST_AUTHORIZED holds 0 afterwards, where -1 would mean the key is missing.
        assertEquals(0L, keyValStore().getLong("PINTEREST_AUTHORIZED", -1));
    }

    /**
     * Connects to the backend first when needed, so tests can seed state before startApp, then
     * runs the action under the state's monitor.
     */
    private void withState(Consumer<State> check) {
        if (backend == null) pointAtBackend();
        synchronized (backend.state()) {
            check.accept(backend.state());
        }
    }

    /** Gift cards of brand 1 with ids from 505 up to the given one, after the seed's four products. */
    private void addGiftCards(long lastId) {
        withState(s -> {
            // lastId is included, so 510 adds 505 to 510, six cards, each of brand 1 with one in
            // stock.
            for (long id = 505; id <= lastId; id++) {
                State.Product gift = new State.Product();
                gift.id = id;
                gift.brandId = 1;
                gift.name = "Gift card " + id;
                gift.stock = 1;
                gift.images.add("/images/product-501.png");
                s.products.add(gift);
            }
        });
    }

    private <T> T withUser(Function<State.User, T> value) {
        synchronized (backend.state()) {
            // Reads user 1 under the monitor and returns only the requested value.
            return value.apply(backend.state().user(1));
        }
    }

    private int requests(String request) {
        // Counts log entries that equal the request exactly, method and path together.
        return Collections.frequency(backend.requestLog(), request);
    }

    /** Logged in as the seed's test user after a completed first run; the launch intent as given. */
    private AppActivity startApp(Intent launch) {
        // Only the first call in a test connects to the backend, so state seeded earlier stays in
        // place.
        if (backend == null) pointAtBackend();
        logIn(1);
        // Skips the first run and marks the spotlight and brand page coach marks as seen, so no
        // pop-up covers the screens under test.
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true)
                .putStringSet("STARTUP_GUIDE_PREFERENCES", new HashSet<>(Set.of("SPOTLIGHT_INFO_VIEWED", "BRAND_PAGE_VIEWED")))
                .commit();
        // The caller's extras and action ride on MainActivity's launch; the brand push test shows
        // them reaching the brand screen.
        launch.setClass(app(), MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Stores the followed activity in app for every later helper.
        app = follow(AppActivity.class);
        settle();
        return app;
    }

    private void settle() {
        // Runs three rounds, since work run in one round may post more work or need another
        // layout.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = app.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
    }

    private void until(BooleanSupplier condition) {
        // Settles before every check, so answers that land between checks get laid out.
        waitFor(() -> {
            settle();
            return condition.getAsBoolean();
        });
    }

    private Fragment waitForFragment(Class<? extends Fragment> type) {
        // Fragments are found by their class name used as a tag, and must be resumed, not just
        // added.
        until(() -> app.findFragmentByTag(type.getName()) != null && app.findFragmentByTag(type.getName()).isResumed());
        return app.findFragmentByTag(type.getName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int rowOf(List<String> rows, String name) {
        // Returns the first row whose text contains the name, or -1 when none does.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(name)) return i;
        return -1;
    }

    private void assertDialogTitle(String title) {
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = visibleTexts(dialog.getWindow().getDecorView());
        // The dialog must be showing with the title among its visible texts; it is dismissed so
        // later steps start without it.
        assertTrue(texts.toString(), dialog.isShowing() && texts.contains(title));
        dialog.dismiss();
    }

    /** Opens brand 1 as a push for it would, then its Store tab. */
    private void openStore(long brandId) {
        startApp(new Intent().putExtra("identifier", "brand").putExtra("brandId", (int) brandId));
        BrandFragment brand = (BrandFragment) waitForFragment(BrandFragment.class);
        // The brand page has three tabs once its data is in; the third is the store.
        until(() -> {
            TabLayout tabs = brand.requireView().findViewById(R.id.fragment_brand_tabs);
            return tabs.getTabCount() == 3;
        });
        TabLayout tabs = brand.requireView().findViewById(R.id.fragment_brand_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        until(() -> storeCard("Barista Class") != null);
    }

    private StoreFragment storeFragment() {
        // The store tab is a child fragment of the brand screen, and a missing one fails the test.
        BrandFragment brand = (BrandFragment) app.findFragmentByTag(BrandFragment.class.getName());
        for (Fragment f : brand.getChildFragmentManager().getFragments())
            if (f instanceof StoreFragment) return (StoreFragment) f;
        throw new AssertionError("no store tab");
    }

    private int storeItemCount() {
        return ((RecyclerView) storeFragment().requireView().findViewById(R.id.fragmentStoreGrid)).getAdapter().getItemCount();
    }

    private View storeCard(String name) {
        // Returns null until the store's view exists. Only cards attached to the grid are
        // searched, so products scrolled off screen are not found.
        View root = storeFragment().getView();
        if (root == null) return null;
        RecyclerView grid = root.findViewById(R.id.fragmentStoreGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (name.equals(text(card, R.id.storeItemCardTitle))) return card;
        }
        return null;
    }

    private String cardAction(String name) {
        View card = storeCard(name);
        // Null when the card is not on screen.
        return card == null ? null : text(card, R.id.storeItemCardAction);
    }

    /**
     * Page 3 of the app pager holds the settings, whose list must exist before use.
     */
    private PreferenceFragmentCompat openSettings() {
        ((ViewPager) app.findViewById(R.id.app_pager)).setCurrentItem(3);
        until(() -> app.findFragmentByTag("MAIN_PREFERENCE_FRAGMENT") != null
                && ((PreferenceFragmentCompat) app.findFragmentByTag("MAIN_PREFERENCE_FRAGMENT")).getListView() != null);
        return (PreferenceFragmentCompat) app.findFragmentByTag("MAIN_PREFERENCE_FRAGMENT");
    }

    /** Taps the row of a preference on screen. */
    private void clickPreference(PreferenceFragmentCompat fragment, String key) {
        settle();
        RecyclerView list = fragment.getListView();
        // The adapter gives the row's position by key; scrolling there and laying out creates its
        // view holder for the click.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row for " + key, row);
        row.itemView.performClick();
        settle();
    }

    private View openProfileEditor() {
        startApp(new Intent());
        clickPreference(openSettings(), "profile_info");
        ChangeInfoFragment editor = (ChangeInfoFragment) waitForFragment(ChangeInfoFragment.class);
        View form = editor.requireView();
        // The form is ready once the stored address shows and the city spinner has its adapter.
        until(() -> "12 Elm Street".equals(text(form, R.id.fragment_change_info_address_field))
                && ((Spinner) form.findViewById(R.id.fragment_change_info_city_spinner)).getAdapter() != null);
        return form;
    }

    private void setAndDone(View form, int field, String value) {
        EditText edit = form.findViewById(field);
        edit.setText(value);
        // The done action is what saves a field, so each value is sent on its own.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /**
     * Synchronized because the host's handler threads add to the list while the test thread reads
     * it.
     */
    private final List<String> hostRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer host;
    /**
     * The JVM's default HTTPS socket factory from before the Tumblr host replaced it.
     */
    private SSLSocketFactory platformSsl;

    @After
    public void stopHosts() {
        // stop(0) closes the host at once; the default socket factory is process-wide, so it is
        // restored for later tests.
        if (host != null) host.stop(0);
        if (platformSsl != null) HttpsURLConnection.setDefaultSSLSocketFactory(platformSsl);
    }

    /** The sign-in services' APIs (Instagram graph, Twitter) as a local host; its base URL. */
    private String startHosts() throws IOException {
        // Port 0 takes any free port, which is read back for the URL; a backlog of 0 leaves the
        // system default.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", this::answerAsHost);
        host.start();
        return "http://127.0.0.1:" + host.getAddress().getPort() + "/";
    }

    /** Tumblr's OAuth and API host over TLS (Jumblr only speaks https), trusted by this JVM. */
    private String startTumblrHost() throws Exception {
        Path store = Files.createTempDirectory("tumblr").resolve("host.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // Reading all of the output lets the tool finish without blocking on a full pipe before
        // waitFor.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so a client using this context trusts
        // exactly this certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::answerAsHost);
        https.start();
        host = https;
        platformSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Every HttpsURLConnection in the JVM now uses this context, until stopHosts restores the
        // old factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    private void answerAsHost(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Logs the path together with the access_token part of the query for /me, or with the
        // Authorization header for any other path.
        hostRequests.add(path + " " + (path.equals("/me") ? query.replaceAll(".*(access_token=[^&]*).*", "$1") : auth));
        String body = Map.of(
                "/me", "{\"account_type\":\"PERSONAL\",\"id\":7001,\"media_count\":3,\"username\":\"tess.ig\"}",
                "/1.1/account/verify_credentials.json", "{\"followers_count\":42,\"friends_count\":7,\"screen_name\":\"tess_tw\"}",
                "/oauth/request_token", "oauth_token=req-token&oauth_token_secret=req-secret&oauth_callback_confirmed=true",
                "/oauth/access_token", "oauth_token=access-token&oauth_token_secret=access-secret",
                "/v2/user/info", "{\"meta\":{\"status\":200},\"response\":{\"user\":{\"name\":\"tess-tumblr\",\"blogs\":[]}}}")
                .get(path);
        // Tumblr trades the request token for an access token only with the verifier it sent back.
        if (path.equals("/oauth/access_token") && !auth.contains("oauth_verifier=\"verifier-1\"")) body = null;
        // An unknown path, or an access token request without verifier-1, has no body and gets a
        // 401.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the server the response has no body.
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text of the last error snackbar the app showed (snackbars time out within a few frames here). */
    private String lastErrorShown() throws Exception {
        // The snackbar is read through private fields, since its view may already be gone from the
        // screen.
        Object messenger = field(AppActivity.class, "errorDisplayer").get(app);
        return text(((Snackbar) field(messenger.getClass(), "snackbar").get(messenger)).getView(), R.id.snackbar_text);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Finds a field declared on that exact class and opens it for reading.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static AppSharedPreferences appPrefs() {
        return AppSharedPreferences.getInstance();
    }

    private PreferenceFragmentCompat openLinkedAccounts() {
        clickPreference(openSettings(), "linked_accounts_settings");
        until(() -> app.findFragmentByTag("linked_accounts_settings") != null
                && ((PreferenceFragmentCompat) app.findFragmentByTag("linked_accounts_settings")).getListView() != null);
        return (PreferenceFragmentCompat) app.findFragmentByTag("linked_accounts_settings");
    }

    private static SwitchPreferenceCompat switchOf(PreferenceFragmentCompat fragment, String key) {
        // The preference must be a SwitchPreferenceCompat; any other type fails the cast.
        return fragment.findPreference(key);
    }

    private void dialogButton(DialogAction action) {
        settle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be showing before its button is clicked.
        assertTrue(dialog.isShowing());
        dialog.getActionButton(action).performClick();
        settle();
    }

    /** Runs the sign-in activity the app started for a result and hands its result back. */
    private void finishSignIn(Class<? extends Activity> signIn) {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(signIn.getName(), started.intent.getComponent().getClassName());
        Activity done = Robolectric.buildActivity(signIn, started.intent).setup().get();
        // The sign-in activity must finish by itself during setup; its result code and intent are
        // then delivered to the app.
        assertTrue(done.isFinishing());
        shadowOf(app).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    /** The callback the app registered with Facebook's LoginManager; Facebook's sign-in answers it. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> facebookCallback(Fragment fragment) throws Exception {
        // The linked-accounts screen is read as a MainPreferenceFragment to get its
        // callbackManager. The login entry is the one under the login request code, and its
        // callback field holds the listener the app registered.
        Object manager = field(MainPreferenceFragment.class, "callbackManager").get(fragment);
        Object login = ((Map<Integer, ?>) field(CallbackManagerImpl.class, "callbacks").get(manager))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        return (FacebookCallback<LoginResult>) field(login.getClass(), "val$callback").get(login);
    }

    private static LoginResult facebookLogin(String token) {
        // Every read permission is granted and none declined, with fixed strings as the app id and
        // account id.
        Set<String> granted = new HashSet<>(Permissions.readPermissions);
        return new LoginResult(new AccessToken(token, "fb-app", "fb-user", granted, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null), granted, new HashSet<>());
    }

    private View claimedCard(String name) {
        RecyclerView grid = app.findViewById(R.id.fragment_claimed_items_grid);
        if (grid == null) return null;
        // Returns the card view inside the first grid child whose visible texts include the name,
        // or null before the grid exists.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (visibleTexts(grid.getChildAt(i)).contains(name)) return grid.getChildAt(i).findViewById(R.id.claimedItemCardView);
        return null;
    }
}
