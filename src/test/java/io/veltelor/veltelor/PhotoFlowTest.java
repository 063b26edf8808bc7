/*
 * Runs PhotoActivity end to end under Robolectric, from a brand page or a reward card to an
 * uploaded, shared photo, and checks what reaches the backend, the local HTTP server and the
 * Instagram chooser. Helpers keep the current activities in fields in a set order: startLoggedIn
 * sets app and seededImages, followPhotoActivity sets photoStart, photoController and photo, and
 * finishBackToApp hands photo's result back through photoStart's intent. Gallery and
 * DeviceMediaStore make the picker find and decode a real JPEG. Screen-level helpers look views up
 * in photo, so a PhotoActivity must be started before they are used.
 */
package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import io.veltelor.veltelor.activities.*;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.fragments.*;
import io.veltelor.veltelor.social.facebook.HighlightSelectionDialog;
import io.veltelor.veltelor.social.instagram.*;
import io.veltelor.veltelor.util.SocialPostTracker;
import stubs.backend.State;

/**
 * PhotoActivity, from a brand page or a reward, to a posted photo. The networks
 * aren't rebuilt: a server on 127.0.0.1 plays Twitter's, Instagram's and Facebook Graph's APIs,
 * Instagram's app is an installed package; the tests check what the app handed them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoFlowTest.DeviceMediaStore.class)
public class PhotoFlowTest extends AppTestBase {

    /**
     * Set by startLoggedIn through follow; every later step starts from this activity's fragments
     * and from its recorded activity starts.
     */
    private AppActivity app;
    /**
     * The PhotoActivity under test; view(), click(), type() and awaitScreen() all look inside it.
     */
    private PhotoActivity photo;
    /**
     * Kept so awayToInstagram and backFromInstagram can pause, stop, restart and resume the photo
     * screen as if another app covered it.
     */
    private ActivityController<PhotoActivity> photoController;
    /**
     * The start request AppActivity made for PhotoActivity; finishBackToApp replays its intent
     * with the result so AppActivity sees a matching answer.
     */
    private ShadowActivity.IntentForResult photoStart;
    /**
     * Backend image count taken before the test uploads anything; waitForUpload and the
     * refused-upload check count from here.
     */
    private int seededImages;
    /**
     * Null unless startHosts ran, which is why stopHosts checks for it.
     */
    private HttpServer hosts;
    /**
     * Written on the server's threads and read by the test thread, hence a concurrent map. Keys
     * are "METHOD /path" and values are request bodies; a repeated request overwrites the earlier
     * body.
     */
    private final Map<String, String> hostRequests = new ConcurrentHashMap<>();

    /** The device's gallery, as MediaStore's provider serves it. */
    public static class Gallery extends ContentProvider {
        /**
         * Every query, whatever its arguments, returns this one cursor; galleryPhoto replaces it,
         * so the picker sees only the last photo added.
         */
        static MatrixCursor rows;
        /**
         * The provider holds no state of its own, so creation has nothing to prepare.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Selection, projection and sort order are ignored, so callers always get the same rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        /**
         * Each row is reported as JPEG, which matches what galleryPhoto writes even for a .png
         * name.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported; insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** MediaStore.getBitmap as on a device (Robolectric's draws a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {
        /**
         * Replaces MediaStore.Images.Media.getBitmap so the app decodes the real bytes behind the
         * Uri, letting the test check the photo's colour and size after upload.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Closing the stream once decoded; decodeStream returns null if the bytes are not an
            // image.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Runs after every test; tests that never start the server leave hosts null.
     */
    @After
    public void stopHosts() {
        // A delay of 0 stops at once without waiting for open exchanges.
        if (hosts != null) hosts.stop(0);
    }

    /** A new photo from the gallery, branded (sticker, caption, hashtag), posted to Twitter and Instagram's feed. */
    @Test
    public void newPhotoIsBrandedUploadedAndHandedToTheNetworks() throws Exception {
        // Starts logged in if needed, opens brand 1 and starts PhotoActivity from its add-photo
        // widget.
        addPhotoOnBrandPage("Copperleaf Coffee");
        assertEquals(1L, photoStart.intent.getLongExtra("brandId", -1));
        // The brand passes an empty guidelines string rather than none.
        assertEquals("", photoStart.intent.getStringExtra("PhotoGuidelines"));
        // The gallery holds only this photo, so the picker's pick is this file.
        BrandingFragment branding = pickFromGallery("IMG_0001.jpg");

        // The brand's default sticker; a tap closes the guide; an untouched sticker is swapped.
        await(() -> branding.getStickerIds().equals(List.of(101)));
        // The guide shows over the photo until the first tap.
        assertEquals(View.VISIBLE, view(R.id.branding_guide).getVisibility());
        // A tap at 5,5 in the corner closes the guide without reaching any sticker.
        tap(view(R.id.branding_image), 5, 5);
        assertEquals(View.GONE, view(R.id.branding_guide).getVisibility());
        click(R.id.branding_plus);
        // Child 1 of the grid is sticker 102; because the default was never moved, it replaces 101
        // instead of being added.
        stickerGrid(branding).getChildAt(1).findViewById(R.id.stickers_item_image_view).performClick();
        await(() -> branding.getStickerIds().equals(List.of(102)));

        // The trailing space lets the hashtag toggle append "#copperleafcoffee" with a single
        // separating space.
        type(R.id.caption_text, "Morning brew ");
        click(R.id.branding_hashtag_toggle);
        click(R.id.fragment_branding_next);
        // Waits until the share screen is resumed and its hashtag text has loaded.
        View share = shareScreen();
        assertTrue(visibleTexts(share).contains("Morning brew #copperleafcoffee"));
        // Twitter needs a token before its toggle can be turned on; Instagram needs the app
        // installed and an account token.
        signInToTwitterAndToggle();
        instagramInstalledAndLinked();
        click(R.id.share_instagram_feed_toggle);
        click(R.id.share_button);

        JsonObject image = waitForUpload(1);
        // Going by the other tests, position 1 marks Instagram's feed and position 2 Twitter, so
        // "01100000" is both networks.
        assertEquals("01100000", str(image, "sharedTo"));
        assertEquals("[102]", image.get("stickers").toString());
        assertEquals("Morning brew #copperleafcoffee", str(image, "caption"));
        // The EXIF position 59°20'N 18°4'E becomes 59 + 20/60 = 59.3333… and 18 + 4/60 = 18.0666…,
        // which is what the pattern allows.
        assertTrue(str(image, "geolocation").matches("\\{\"image\":\\{\"lat\":59\\.3333\\d*,\"long\":18\\.0666\\d*}.*"));  // EXIF
        Bitmap uploaded = uploaded(image);
        // galleryPhoto fills the photo with rgb(200, 120, 40); the sticker does not cover the
        // centre.
        int centre = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);  // the photo's orange
        // A tolerance of 12 absorbs JPEG re-encoding and any colour change from branding.
        assertEquals(200, Color.red(centre), 12);
        assertEquals(120, Color.green(centre), 12);

        // Twitter got the photo; Instagram's share handler is offered it.
        await(() -> hostRequests.containsKey("POST /twitter/1.1/statuses/update.json"));
        // The media upload body is form-encoded "media_data=<base64>", so it is URL-decoded before
        // the prefix is cut off.
        String media = URLDecoder.decode(hostRequests.get("POST /twitter/1.1/media/upload.json"), StandardCharsets.UTF_8);
        // Base64 flag 0 is the default alphabet; matching widths shows Twitter got the same image
        // the backend stored.
        assertEquals(uploaded.getWidth(), decode(Base64.decode(media.substring("media_data=".length()), 0)).getWidth());
        // The app asks for storage before writing the file it hands Instagram.
        grantRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent chooser = awayToInstagram();
        // The chooser wraps the actual ACTION_SEND intent, which resolves to the handler
        // registered in instagramInstalledAndLinked.
        Intent feed = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.share.handleractivity.ShareHandlerActivity", feed.getComponent().getClassName());
        // (Left open: closing it needs java.io opened to Robolectric on Java 17.)
        InputStream handed = app().getContentResolver().openInputStream(feed.getParcelableExtra(Intent.EXTRA_STREAM));
        // The stream comes through the app's FileProvider, so a decodable image shows the file and
        // its path roots were set up.
        assertEquals(uploaded.getWidth(), BitmapFactory.decodeStream(handed).getWidth());
        backFromInstagram(chooser, 11000);  // past the 10 s countdown: taken as posted

        // Result 200: the brand page shows the posting on both networks.
        View brandPage = finishBackToApp();
        // The indicator is checked right after the result arrives, before it animates away.
        assertTrue(visible(brandPage, R.id.fragment_brand_posting_indication_layout));
        assertTrue(visible(brandPage, R.id.fragment_brand_instagram_indicator));
        assertTrue(visible(brandPage, R.id.fragment_brand_twitter_indicator));
        assertTrue(text(brandPage, R.id.fragment_brand_posting_number).endsWith("/2"));  // Twitter's answer may come later
        // waitFor without the clock advancing, so only the Twitter answer arriving ends the
        // indication.
        waitFor(() -> !visible(brandPage, R.id.fragment_brand_posting_indication_layout));  // done when both answered
    }

    /** A preselected photo, for a limited reward that takes only the brand's photos, with a friend's referral code. */
    @Test
    public void preselectedPhotoIsPostedForALimitedReward() throws Exception {
        // The backend must exist before ownPhotosOnly edits its state; startLoggedIn then skips
        // its own pointAtBackend.
        pointAtBackend();
        // Reward 107 gets pictures 1071 and 1072, in the order given.
        ownPhotosOnly(107, "Tent at dawn", "Tent by the lake");
        startLoggedIn();
        // Home's current page here is the rewards list, the default tab.
        Fragment rewards = ((HomeFragment) app.getFragments().get(1)).getCurrentPage();
        openFromCard(rewards, "Win a weekend tent", LimitedRewardFragment.class, R.id.shareButton);
        // Mode 2 comes from ownPhotosOnly's preSelectedImage.
        assertEquals(2, photoStart.intent.getIntExtra("UsePreSelectedImages", 0));
        assertEquals(107L, photoStart.intent.getLongExtra("rewardId", -1));

        // The reward's photos: the first is shown, the second picked.
        await(() -> shown(photo, PreselectedPhotoFragment.class) != null && view(R.id.fragment_preselected_picker_next).isEnabled());
        assertEquals("Tent at dawn", text(photo.findViewById(android.R.id.content), R.id.preselected_photo_picker_text));
        GridView grid = (GridView) view(R.id.frag_catt_gridview);
        // Without a layout pass the grid binds no rows, so it is laid out on every poll until both
        // pictures exist.
        await(() -> { layout(photo); return grid.getChildCount() == 2; });
        // Position 1 is "Tent by the lake", picture id 107*10 + 1 + 1 = 1072.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        await(() -> "Tent by the lake".equals(text(photo.findViewById(android.R.id.content), R.id.preselected_photo_picker_text))
                && view(R.id.fragment_preselected_picker_next).isEnabled());
        click(R.id.fragment_preselected_picker_next);
        // A preselected picture skips the gallery picker and goes straight to branding.
        awaitScreen(BrandingFragment.class);
        type(R.id.caption_text, "Lake day");
        click(R.id.fragment_branding_next);

        // No photo location: the device's is asked for. A friend's referral code goes along.
        shareScreen();
        // The photo has no EXIF position, so the share screen asks for the fine location
        // permission.
        grantRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        // User 2's referral code for the same reward plays the friend's code.
        String friendsCode = backend.rewardJson(107, 2).get("referralCode").getAsString();
        type(R.id.fragment_share_referral_code_edit_text, friendsCode);
        signInToTwitterAndToggle();
        click(R.id.share_button);

        JsonObject image = waitForUpload(1);
        assertEquals(107L, image.get("rewardId").getAsLong());
        assertTrue(image.get("preSelected").getAsBoolean());
        // 1072 is the second picture, the one clicked.
        assertEquals(1072, image.get("preSelectedId").getAsInt());
        assertEquals("00100000", str(image, "sharedTo"));
        assertEquals(friendsCode, str(image, "inviteCode"));
        // The friend's entry count rises by one because their code was used.
        assertEquals(1, backend.rewardJson(107, 2).get("userEntries").getAsInt());  // the friend's entry

        // Result 200 on Home: the rewards list shows the posting.
        await(photo::isFinishing);
        finishBackToApp();
        // The rewards page, not a brand page, shows the indication, so finishBackToApp's return
        // value is not used here.
        assertTrue(visible(rewards.requireView(), R.id.rewardPostingIndicationLayout));
    }

    /** A network that failed, then one the user cancelled: nothing is left to wait for, so the share is finished. */
    @Test
    public void failedThenCancelledNetworksFinishTheShare() {
        // The code lists two networks; Twitter then reports failure and Facebook is switched off,
        // leaving nothing pending.
        SocialPostTracker tracker = new SocialPostTracker("10100000");
        tracker.onIndicatorUpdate("INDICATOR_TWITTER", false);
        tracker.disableIndicator("INDICATOR_FACEBOOK");
        assertTrue(tracker.buildSnapshot().finished);
    }

    /** A reshare: the user's Instagram post, highlighted after Instagram's sign-in, uploaded as shared to the feed. */
    @Test
    public void highlightedInstagramPostIsReshared() throws Exception {
        // The share method screen comes first, since no photo has been picked yet.
        addPhotoOnBrandPage("Copperleaf Coffee");
        awaitScreen(ShareMethodFragment.class);
        // Stored before the click, so the Instagram login started next can answer with this token.
        keyValStore().edit().putString("INSTAGRAM_STANDIN_TOKEN", "ig-token").commit();
        click(R.id.fragment_share_method_highlight_instagram);
        // Runs the login activity and returns its result to photo.
        runSignIn(InstagramLoginActivity.class);

        // The posts come from Instagram's API; the account is linked on the backend too.
        pickFirstInDialog(shown(photo, ShareMethodFragment.class), InstagramSelectionDialogFragment.class);
        // After sign-in the app links the account on the backend.
        await(() -> backend.requestLog().contains("POST /api/user/connectInstagram"));
        awaitScreen(ReshareFragment.class);
        // A reshare from Instagram starts with its feed toggle already on.
        assertTrue(((ToggleButton) view(R.id.fragment_reshare_instagram_feed)).isChecked());
        type(R.id.fragment_reshare_caption, "Throwback #copperleafcoffee");
        // Submitting before the post's picture has loaded would upload no image, so the test waits
        // for a bitmap.
        await(() -> ((ImageView) view(R.id.fragment_reshare_image)).getDrawable() instanceof BitmapDrawable);
        click(R.id.fragment_reshare_submit_button);

        JsonObject image = waitForUpload(1);
        assertEquals("01000000", str(image, "sharedTo"));
        assertEquals("Throwback #copperleafcoffee", str(image, "caption"));
        assertEquals(64, uploaded(image).getWidth());  // the post's picture

        await(photo::isFinishing);
        View brandPage = finishBackToApp();
        assertTrue(visible(brandPage, R.id.fragment_brand_instagram_indicator));
        // Only Instagram was chosen, so the count is 1 of 1.
        assertEquals("1/1", text(brandPage, R.id.fragment_brand_posting_number));
    }

    /**
     * Other reshare sources. For an instant reward: the hashtag is copied; a gallery screenshot is
     * uploaded whole. From a brand page: a Facebook photo (after Facebook's login) with its caption.
     */
    @Test
    public void screenshotAndFacebookPhotoAreOtherReshareSources() throws Exception {
        startLoggedIn();
        Fragment rewards = ((HomeFragment) app.getFragments().get(1)).getCurrentPage();
        // The instant reward for Harbor Outfitters is reward 105.
        openFromCard(rewards, "Share two photos, get a water bottle", InstantRewardFragment.class,
                R.id.fragment_instant_reward_share_button);
        assertEquals(105L, photoStart.intent.getLongExtra("rewardId", -1));
        awaitScreen(ShareMethodFragment.class);
        // This button copies the brand's hashtag to the clipboard instead of moving to another
        // screen.
        click(R.id.fragment_share_method_hashtags);
        ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("#harboroutfitters", clip.getItemAt(0).getText().toString());

        // The name ends in .png but the file is the same 1200×900 JPEG galleryPhoto always writes.
        galleryPhoto("Screenshot_20240101.png");
        click(R.id.fragment_share_method_upload_screenshot);
        awaitScreen(PickerFragment.class);
        grantRequestedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gives the picker time to load the gallery row and select it before next.
        run(400);
        click(R.id.fragment_picker_next);
        awaitScreen(ReshareFragment.class);
        // The key is set first so Twitter's sign-in, started by the toggle, succeeds.
        keyValStore().edit().putString("TWITTER_STANDIN_TOKEN", "tw-token").commit();
        click(R.id.fragment_reshare_twitter);  // Twitter's sign-in, then checked
        type(R.id.fragment_reshare_caption, "My score");
        click(R.id.fragment_reshare_submit_button);
        JsonObject image = waitForUpload(1);
        assertEquals("00100000", str(image, "sharedTo"));
        assertEquals(105L, image.get("rewardId").getAsLong());
        // 1200 is galleryPhoto's width; a square crop would have reduced it.
        assertEquals(1200, uploaded(image).getWidth());  // whole, not cropped to a square
        await(photo::isFinishing);
        finishBackToApp();

        // app is still set from the first half, so this reuses the same AppActivity.
        addPhotoOnBrandPage("Harbor Outfitters");
        awaitScreen(ShareMethodFragment.class);
        click(R.id.fragment_share_method_highlight_facebook);
        // Lets the Facebook login request start before its result is faked.
        run(50);
        ShareMethodFragment method = shown(photo, ShareMethodFragment.class);
        // The fragment is the login callback; handing it a LoginResult with the user_photos
        // permission skips Facebook's own login screens.
        method.onSuccess(new LoginResult(new AccessToken("fb-token", "1234567890", "100000000001",
                List.of("user_photos"), null, null, null, null, null, null), Set.of("user_photos"), Set.of()));
        // The dialog's photos come from Graph's /v7.0/me/photos/uploaded on the local server.
        pickFirstInDialog(method, HighlightSelectionDialog.class);
        awaitScreen(ReshareFragment.class);
        assertTrue(((ToggleButton) view(R.id.fragment_reshare_facebook)).isChecked());
        // The caption is taken from the Facebook photo's name in that response.
        assertEquals("Sunday roast", ((EditText) view(R.id.fragment_reshare_caption)).getText().toString());
    }

    /**
     * Branding: a tap cycles the filters; stickers come in pages; a moved sticker stays when the
     * next is added; a pinch resizes, a twist turns; one dropped on the trash leaves the upload;
     * no caption, no next step.
     */
    @Test
    public void brandingFiltersStickerGesturesAndCaption() throws Exception {
        addPhotoOnBrandPage("Copperleaf Coffee");
        BrandingFragment branding = pickFromGallery("IMG_0002.jpg");
        await(() -> branding.getStickerIds().equals(List.of(101)));
        ImageView photoView = (ImageView) view(R.id.branding_image);
        // Closed first, so the next taps reach the filter handling instead.
        tap(photoView, 5, 5);  // closes the guide

        // The drawable's centre colour is compared before and after each filter change.
        int original = centrePixel(photoView);
        // A tap on the right three-quarter point moves to the next filter; the one on the left
        // moves back.
        tap(photoView, photoView.getWidth() * 0.75f, photoView.getHeight() / 2f);
        // Filters are applied with a delay, so the clock is advanced before checking.
        run(400);
        assertNotEquals(original, centrePixel(photoView));
        tap(photoView, photoView.getWidth() * 0.25f, photoView.getHeight() / 2f);
        run(400);
        assertEquals(original, centrePixel(photoView));

        View first = stickerViews().get(0);
        float x = first.getX();
        // Drags the default sticker 30 px right and 20 px down.
        drag(photoView, first, 30, 20, null);
        // Allows 1 px for float rounding.
        assertEquals(x + 30, first.getX(), 1);
        // Adding a second sticker must not move the one already moved.
        click(R.id.branding_plus);
        GridView grid = stickerGrid(branding);
        // The grid holds 10 stickers per page; more than 10 shows the next page was loaded.
        await(() -> { layout(photo); return grid.getAdapter().getCount() > 10; });  // a page of 10, then the next
        // Child 2 is sticker 103; added after 101 rather than replacing it, since 101 was moved.
        grid.getChildAt(2).findViewById(R.id.stickers_item_image_view).performClick();
        await(() -> branding.getStickerIds().equals(List.of(101, 103)));

        View second = stickerViews().get(1);
        int width = second.getLayoutParams().width;
        // Fingers 240 px apart closing to 190 px shrink the sticker.
        twoFingers(photoView, second, 240, 190, 0);
        assertTrue(second.getLayoutParams().width < width);
        // Equal distances keep the size and rotate by 30 degrees.
        twoFingers(photoView, second, 200, 200, 30);
        assertNotEquals(0f, second.getRotation(), 0.1f);
        // dx and dy are ignored when a target is given; the sticker's centre is dropped on the
        // trash can's centre.
        drag(photoView, second, 0, 0, view(R.id.branding_trash_can));
        assertEquals(List.of(101), branding.getStickerIds());

        click(R.id.fragment_branding_next);
        // The dialog is shown on the next main-looper pass.
        run(50);
        assertTrue(visibleTexts(latestDialog()).contains("Add a caption before you share."));
        // Without a caption the flow stays on branding.
        assertNotNull(shown(photo, BrandingFragment.class));
        ShadowDialog.getLatestDialog().dismiss();
        type(R.id.caption_text, "Two stickers, one left");
        click(R.id.fragment_branding_next);
        shareScreen();
        signInToTwitterAndToggle();
        click(R.id.share_button);
        // The removed sticker is not part of the upload.
        assertEquals("[101]", waitForUpload(1).get("stickers").toString());
    }

    /**
     * Share: off until a network is chosen; a refused upload shows the stand-in's reason. Back
     * from Instagram before its countdown (not posted): alone, the photo is unposted and the user
     * stays; with Twitter too, sharedTo drops Instagram and the share completes.
     */
    @Test
    public void shareNeedsANetworkAndHandlesUploadAndNetworkFailures() throws Exception {
        addPhotoOnBrandPage("Copperleaf Coffee");
        BrandingFragment branding = pickFromGallery("IMG_0003.jpg");
        await(() -> branding.getStickerIds().equals(List.of(101)));
        tap(view(R.id.branding_image), 5, 5);
        type(R.id.caption_text, "Morning brew");
        click(R.id.fragment_branding_next);
        shareScreen();
        View shareButton = view(R.id.share_button);
        // Share stays disabled until at least one network is on; toggling Twitter off disables it
        // again.
        assertFalse(shareButton.isEnabled());
        signInToTwitterAndToggle();
        assertTrue(shareButton.isEnabled());
        click(R.id.share_twitter_toggle);
        assertFalse(shareButton.isEnabled());

        instagramInstalledAndLinked();
        click(R.id.share_instagram_feed_toggle);
        // 7 × 24 × 60 = 10080 minutes between photos; a last photo from 3 days ago is still inside
        // that window, so the backend refuses.
        brandWait(7 * 24 * 60);  // the user's last photo is 3 days old
        shareButton.performClick();
        // A refused upload shows a dialog with the backend's message.
        await(() -> visibleTexts(latestDialog()).contains("Something went wrong!"));
        assertTrue(visibleTexts(latestDialog()).contains("Your submission was not successful.\nPlease wait 10080 minutes between photos"));
        // No image was stored, and share is enabled again for a retry.
        assertEquals(seededImages, images().size());
        assertTrue(shareButton.isEnabled());

        // With no wait the same share is accepted.
        brandWait(0);
        shareButton.performClick();
        long alone = waitForUpload(1).get("id").getAsLong();
        grantRequestedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Back after 500 ms, before the 10 s countdown, so the app treats Instagram as not posted.
        backFromInstagram(awayToInstagram(), 500);
        assertEquals("Instagram sharing cancelled", ShadowToast.getTextOfLatestToast());
        // The backend image is updated to unposted and its share code cleared.
        await(() -> !backend.imageJson(alone).get("posted").getAsBoolean());
        assertEquals("00000000", backend.imageJson(alone).get("sharedTo").getAsString());
        // With no network left, the user stays on the share screen to try again.
        assertFalse(photo.isFinishing());

        click(R.id.share_instagram_feed_toggle);
        click(R.id.share_twitter_toggle);
        click(R.id.share_button);
        // The second upload of this test, counted from seededImages.
        JsonObject withTwitter = waitForUpload(2);
        assertEquals("01100000", str(withTwitter, "sharedTo"));
        backFromInstagram(awayToInstagram(), 500);
        long id = withTwitter.get("id").getAsLong();
        // Instagram is dropped from sharedTo, leaving Twitter's position 2.
        await(() -> backend.imageJson(id).get("sharedTo").getAsString().equals("00100000"));
        assertTrue(backend.imageJson(id).get("posted").getAsBoolean());
        // Twitter still went out, so the share completes with result 200.
        assertTrue(photo.isFinishing());
        assertEquals(200, shadowOf(photo).getResultCode());
    }

    /** Logged in from MainActivity, as after a completed first run (guide viewed, categories chosen). */
    private void startLoggedIn() throws IOException {
        // openFromCard's tests have no backend yet; preselectedPhotoIsPostedForALimitedReward sets
        // it up earlier.
        if (backend == null) pointAtBackend();
        // Counted before any upload so waitForUpload starts from a clean baseline.
        seededImages = images().size();
        // The server's base URLs reference backend.baseUrl(), so the backend must be set first.
        startHosts();
        logIn(1);
        // Both flags mark the first run as done, so MainActivity goes straight to the app.
        keyValStore().edit().putBoolean("startupGuideViewed", true).putBoolean("categoriesSelected", true).commit();
        // Window focus is what lets MainActivity move on.
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Polls until MainActivity has started its next activity.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        app = follow(AppActivity.class);
    }

    /** Home, tab Brands, the brand's cell, its add-photo widget. */
    private void addPhotoOnBrandPage(String brandName) throws IOException {
        // The first call in a test logs in; later calls reuse app.
        if (app == null) startLoggedIn();
        // Fragment 1 is Home; tab 1 is the brands list.
        HomeFragment home = (HomeFragment) app.getFragments().get(1);
        ((TabLayout) home.requireView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        Fragment brands = home.getCurrentPage();
        // Finds the brand's name and clicks its cell.
        tapNear(brands, brandName, R.id.brand_item_layout);
        // The widget must be shown, not just present, before a click counts.
        await(() -> shown(app, BrandFragment.class) != null
                && shown(app, BrandFragment.class).requireView().findViewById(R.id.fragment_brand_add_new_photo).isShown());
        shown(app, BrandFragment.class).requireView().findViewById(R.id.fragment_brand_add_new_photo).performClick();
        followPhotoActivity();
    }

    /** A reward's card, its share button: the profile details come first (back), then PhotoActivity. */
    private void openFromCard(Fragment list, String title, Class<? extends Fragment> screen, int shareId) {
        // Cards are opened by the image near their title.
        tapNear(list, title, R.id.rewardCardImage);
        await(() -> shown(app, screen) != null);
        View share = shown(app, screen).requireView().findViewById(shareId);
        share.performClick();
        // The first share click opens the profile details; back closes them so the second click
        // starts PhotoActivity.
        await(() -> shown(app, BrandWelcomeFragment.class) != null);
        app.onBackPressed();
        run(50);
        share.performClick();
        followPhotoActivity();
    }

    private void followPhotoActivity() {
        // Lets the start request be recorded before reading it.
        run(50);
        // Other activity starts queued before it are drained and dropped until PhotoActivity's.
        do {
            photoStart = shadowOf(app).getNextStartedActivityForResult();
        } while (photoStart != null && !String.valueOf(photoStart.intent.getComponent()).contains("PhotoActivity"));
        // AppActivity starts PhotoActivity with request code 0.
        assertEquals(0, photoStart.requestCode);
        // The intent actually started, taken from the application's queue, builds the activity
        // through create, start and resume.
        photoController = Robolectric.buildActivity(PhotoActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        photo = photoController.get();
    }

    /** Share → the picker asks for the storage permission → the gallery's newest photo → next. */
    private BrandingFragment pickFromGallery(String name) throws IOException {
        // Added before the method screen so the picker finds it on its first query.
        galleryPhoto(name);
        awaitScreen(ShareMethodFragment.class);
        click(R.id.fragment_share_method_share_button);
        awaitScreen(PickerFragment.class);
        grantRequestedPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Time for the picker to load and select the gallery row.
        run(400);
        click(R.id.fragment_picker_next);
        return awaitScreen(BrandingFragment.class);
    }

    private View shareScreen() {
        // The hashtag text fills in after the brand loads, so an empty text means the screen is
        // not ready.
        await(() -> shown(photo, ShareFragment.class) != null && text(photo.findViewById(android.R.id.content), R.id.share_hashtag_text).length() > 0);
        return shown(photo, ShareFragment.class).requireView();
    }

    private GridView stickerGrid(BrandingFragment branding) {
        // The sticker picker is a child fragment tagged by its class name.
        await(() -> branding.getChildFragmentManager().findFragmentByTag(StickersFragment.class.getName()) != null);
        View stickers = branding.getChildFragmentManager().findFragmentByTag(StickersFragment.class.getName()).requireView();
        GridView grid = stickers.findViewById(R.id.gridView);
        // More than 2 rows are needed because tests click children 1 and 2.
        await(() -> { layout(photo); return grid.getChildCount() > 2; });
        return grid;
    }

    /**
     * Sets brand 1's minimum wait between photos in minutes, holding the same lock the backend
     * state is read under.
     */
    private void brandWait(int minutes) {
        // Held because the backend reads its state while serving the app's requests.
        synchronized (backend.state()) {
            backend.state().brand(1).imageTimerLength = minutes;
        }
    }

    /** The stand-in's reward takes only the brand's own photos (mode 2), two of them. */
    private void ownPhotosOnly(long rewardId, String... descriptions) {
        synchronized (backend.state()) {
            // Mode 2 limits the reward to its own pictures.
            backend.state().reward(rewardId).preSelectedImage = 2;
            for (int i = 0; i < descriptions.length; i++) {
                State.RewardImage image = new State.RewardImage();
                // Ids follow rewardId × 10 + position + 1, so 107 gives 1071 and 1072.
                image.id = rewardId * 10 + i + 1;
                image.rewardId = rewardId;
                image.description = descriptions[i];
                // The picture is served from the backend's images path.
                image.url = "/images/reward-photo-" + image.id + ".png";
                backend.state().rewardImages.add(image);
            }
        }
    }

    /** A JPEG in the gallery, taken at 59°20'N 18°4'E, served by MediaStore's provider. */
    private void galleryPhoto(String name) throws IOException {
        // A flat colour, so the centre pixel check after upload does not depend on where the
        // sample falls.
        Bitmap b = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(200, 120, 40));
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 keeps the colour within the 12-point tolerance used later.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF rationals in degrees, minutes and seconds: 59°20'0" and 18°4'0".
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "59/1,20/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "18/1,4/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Rewrites the file with the GPS tags in place.
        exif.saveAttributes();
        // The picker reads _data as the file path; one row means the newest photo is this one.
        Gallery.rows = new MatrixCursor(new String[]{"_id", "_data", "_display_name"});
        Gallery.rows.addRow(new Object[]{1L, file.getPath(), name});
        // Registered under "media", MediaStore's authority, so the app's gallery queries reach
        // Gallery.
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    /** The system's permission dialog, answered "allow". */
    private void grantRequestedPermission(String permission) {
        // Robolectric records a permission request as an activity started for a result with this
        // action.
        Intent dialog = startedForResult("android.content.pm.action.REQUEST_PERMISSIONS");
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Fails if the app asked for something other than the expected permission.
        assertTrue(List.of(names).contains(permission));
        shadowOf(app()).grantPermissions(names);
        // An int array of zeros means every permission is granted, since PERMISSION_GRANTED is 0.
        shadowOf(photo).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        // Lets the app act on the grant.
        run(50);
    }

    /** The sign-in started for a result (a host's login stand-in) runs and answers. */
    private void runSignIn(Class<? extends Activity> signIn) {
        Intent started = startedForResult(signIn.getName());
        // The login activity runs its setup on the same intent, which sets its result.
        Activity login = Robolectric.buildActivity(signIn, started).setup().get();
        // Passes on whatever code and data the login set, as the system would.
        shadowOf(photo).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        run(50);
    }

    /** Twitter's sign-in (stand-in) gives a token; then the toggle is checked again. */
    private void signInToTwitterAndToggle() {
        // The token is stored first so the sign-in started by the first click answers at once.
        keyValStore().edit().putString("TWITTER_STANDIN_TOKEN", "tw-token").commit();
        click(R.id.share_twitter_toggle);
        run(50);
        // The first click only signed in; this second click turns the toggle on.
        click(R.id.share_twitter_toggle);
    }

    /** Instagram's app is installed, and the account was linked earlier. */
    private void instagramInstalledAndLinked() throws Exception {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Instagram's package must be installed for its feed toggle to be offered.
        shadowOf(app().getPackageManager()).installPackage(instagram);
        ComponentName handler = new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(handler, filter);
        // A stored token counts as a linked account.
        AppSharedPreferences.getInstance(app()).put("INSTAGRAM_ACCESS_TOKEN", "ig-token");
        // As on a device: Pictures in this test's storage, FileProvider's roots read afresh.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Pictures must exist because the photo handed to Instagram is written there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // FileProvider keeps path roots per authority in a static cache; clearing it makes them
        // read again against this test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Created from the manifest entry with its meta-data, so its paths come from the app's own
        // configuration.
        Robolectric.buildContentProvider(FileProvider.class).create(app().getPackageManager()
                .resolveContentProvider("io.veltelor.veltelor.provider", PackageManager.GET_META_DATA));
    }

    /** Instagram's app opens over the photo screen, offered the photo through a chooser. */
    private Intent awayToInstagram() {
        // Waits for the chooser the app starts with the share intent.
        Intent chooser = startedForResult(Intent.ACTION_CHOOSER);
        // Pausing and stopping photo is what the app sees when another app covers it, which starts
        // its countdown.
        photoController.pause().stop();
        return chooser;
    }

    /** Back from Instagram after that many ms (its result says nothing of the posting). */
    private void backFromInstagram(Intent chooser, long afterMillis) {
        // The clock moves first so the time away is counted.
        run(afterMillis);
        // Instagram's answer carries no data, so the app decides only by elapsed time.
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK, null);
        // restart and resume bring photo back to the front.
        photoController.restart().resume();
        run(50);
    }

    /** The next activity started for a result with that action or class (others are passed over). */
    private Intent startedForResult(String actionOrClass) {
        // A one-slot array lets the lambda store its find.
        Intent[] found = new Intent[1];
        await(() -> {
            // Each poll drains the queue until a match; non-matching requests are discarded.
            for (ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                Intent i = next.intent;
                // && binds tighter than ||, so a matching action is enough or a component whose
                // class name matches.
                if (actionOrClass.equals(i.getAction()) || i.getComponent() != null
                        && actionOrClass.equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The 200 goes back to AppActivity (check at once: the posting indication animates away). */
    private View finishBackToApp() {
        // The result is checked before it is delivered; 200 is the app's own code for a completed
        // share.
        assertTrue(photo.isFinishing());
        assertEquals(200, shadowOf(photo).getResultCode());
        // Replays photoStart's intent so AppActivity gets the result for its original request.
        shadowOf(app).receiveResult(photoStart.intent, 200, shadowOf(photo).getResultIntent());
        BrandFragment brand = shown(app, BrandFragment.class);
        // Null when no brand page is showing, as after a reward share from Home.
        return brand == null ? null : brand.requireView();
    }

    /** Twitter's, Instagram's and Facebook Graph's APIs; each request is kept with its body. */
    private void startHosts() throws IOException {
        // Port 0 lets the system pick a free port; 0 as backlog uses the default.
        hosts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + hosts.getAddress().getPort() + "/", images = backend.baseUrl() + "images/";
        // One handler for every path: it records the request, then answers by path.
        hosts.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The body is read fully before answering, which also drains the request.
            hostRequests.put(ex.getRequestMethod() + " " + path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Twitter's upload gets a media id, Instagram gets one post and a profile, Graph gets
            // one photo named "Sunday roast"; any other path gets "{}".
            String body = path.endsWith("media/upload.json") ? "{\"media_id_string\":\"710\"}"
                    : path.equals("/instagram/me/media") ? "{\"data\":[{\"media_url\":\"" + images + "insta-post.png\"}]}"
                    : path.equals("/instagram/me") ? "{\"account_type\":\"PERSONAL\",\"id\":\"17\",\"media_count\":1,\"username\":\"tess.tester\"}"
                    : path.equals("/v7.0/me/photos/uploaded") ? "{\"data\":[{\"picture\":\"" + images + "fb-thumb.png\",\"images\":[{\"source\":\""
                            + images + "fb-photo.png\"}],\"name\":\"Sunday roast\"}]}"
                    : "{}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, since the whole body is known.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        hosts.start();
        // The app reads these keys for its API roots; Graph's root is the server itself, so Graph
        // paths begin with the API version.
        keyValStore().edit().putString("TWITTER_API_URL", base + "twitter/").putString("INSTAGRAM_API_URL", base + "instagram/")
                .putString("GRAPH_API_URL", base).commit();
    }

    /** The stand-in's image of the test's n-th upload. */
    private JsonObject waitForUpload(int n) {
        // n is 1-based among this test's uploads: with 5 seeded images, n = 2 waits for at least 7
        // and reads index 6.
        await(() -> images().size() >= seededImages + n);
        return backend.imageJson(images().get(seededImages + n - 1).id);
    }

    private List<State.Image> images() {
        // A copy under the lock, so callers can read it while the backend keeps adding.
        synchronized (backend.state()) {
            return new ArrayList<>(backend.state().images);
        }
    }

    /** In a highlight selection dialog: the first post, then confirm. */
    private void pickFirstInDialog(Fragment parent, Class<? extends DialogFragment> type) {
        // The dialog is a child fragment of parent, tagged by its class name.
        await(() -> parent.getChildFragmentManager().findFragmentByTag(type.getName()) != null);
        View root = ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag(type.getName())).requireDialog().getWindow().getDecorView();
        // The Instagram and Facebook dialogs share this grid and button ids.
        GridView grid = root.findViewById(R.id.instagram_highlight_selection_gridview);
        // The grid needs a layout pass before it binds rows.
        await(() -> { layout(root); return grid.getChildCount() > 0; });
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        root.findViewById(R.id.instagram_highlight_selection_confirm_button).performClick();
        run(50);
    }

    /** The stickers on the photo, in the order added. */
    private List<View> stickerViews() {
        List<View> out = new ArrayList<>();
        // Stickers are the layer's children with the sticker id; the order of children is the
        // order added.
        ViewGroup layer = (ViewGroup) view(R.id.fragment_branding_final_image);
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i).getId() == R.id.sticker_object_image_view) out.add(layer.getChildAt(i));
        }
        return out;
    }

    /** A finger on the sticker, moved by (dx, dy) or onto the target. */
    private void drag(View photoView, View sticker, float dx, float dy, View target) {
        // Touches go to photoView, so the sticker's centre is moved into its coordinates by
        // subtracting photoView's position.
        float x = sticker.getX() + sticker.getWidth() / 2f - photoView.getLeft();
        float y = sticker.getY() + sticker.getHeight() / 2f - photoView.getTop();
        // With a target, the finger ends at the target's centre and dx, dy go unused.
        float toX = target == null ? x + dx : target.getLeft() + target.getWidth() / 2f - photoView.getLeft();
        float toY = target == null ? y + dy : target.getTop() + target.getHeight() / 2f - photoView.getTop();
        touch(photoView, MotionEvent.ACTION_DOWN, x, y);
        run(200);  // the trash can shows
        // A move at the starting point comes before the real move.
        touch(photoView, MotionEvent.ACTION_MOVE, x, y);
        touch(photoView, MotionEvent.ACTION_MOVE, toX, toY);
        run(200);
        // Lifting the finger after a pause lets a drop on the trash register.
        touch(photoView, MotionEvent.ACTION_UP, toX, toY);
        // Time for the drop's animation and removal.
        run(300);
    }

    /** A finger on the sticker, a second `from` px right of it, moved to `to` px and turned `degrees` around the first. */
    private void twoFingers(View photoView, View sticker, float from, float to, double degrees) {
        // The first finger stays on the sticker's centre throughout.
        float x = sticker.getX() + sticker.getWidth() / 2f - photoView.getLeft();
        float y = sticker.getY() + sticker.getHeight() / 2f - photoView.getTop();
        touch(photoView, MotionEvent.ACTION_DOWN, x, y);
        // The pointer index is encoded in the action bits; index 1 marks the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = 0; step <= 5; step++) {
            // Steps 0 to 4 spread the change evenly; step 5 repeats step 4's position. With from
            // 240 and to 190, step 2 gives r = 240 + (-50) × 2 / 4 = 215.
            double r = from + (to - from) * Math.min(step, 4) / 4.0, a = Math.toRadians(degrees * Math.min(step, 4) / 4.0);
            // Step 0 puts the second finger down, step 5 lifts it, and steps 1 to 4 move it.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == 5 ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
            // The second finger sits r px from the first at angle a, 0 meaning straight right.
            touch(photoView, action, x, y, (float) (x + r * Math.cos(a)), (float) (y + r * Math.sin(a)));
        }
        touch(photoView, MotionEvent.ACTION_UP, x, y);
        run(300);
    }

    /** A touch event with one pointer per (x, y) pair. */
    private static void touch(View v, int action, float... xy) {
        // Values come in x,y pairs; an odd trailing value is dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids match indices, so pointer 1 stays the same finger across events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1;
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now, which is enough for the views' gesture handling.
        long now = SystemClock.uptimeMillis();
        // Precision 1 and all other flags 0.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        // Runs posted work without moving the clock.
        run(0);
    }

    private static int centrePixel(ImageView view) {
        // Fails if the drawable is not a bitmap, as before an image loads.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private Bitmap uploaded(JsonObject image) {
        // The backend's stored bytes for the image.
        return decode(backend.imageBytes(image.get("id").getAsLong()));
    }

    private static boolean visible(View root, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Bitmap decode(byte[] bytes) {
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A null decode means the bytes are not an image.
        assertNotNull("not an image", b);
        return b;
    }

    private void click(int id) {
        view(id).performClick();
    }

    private <F extends Fragment> F awaitScreen(Class<F> type) {
        // Polls until the fragment tagged by its class name is resumed.
        await(() -> shown(photo, type) != null);
        return shown(photo, type);
    }

    private static String str(JsonObject o, String key) {
        // Throws if the key is missing.
        return o.get(key).getAsString();
    }

    private View view(int id) {
        return photo.findViewById(id);
    }

    /**
     * Sets the text directly, so text watchers run but no keys are sent.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no showing dialog an empty view is returned, so text checks find nothing and
        // polling goes on.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : new View(RuntimeEnvironment.getApplication());
    }

    /** waitFor with the clock running (Picasso's dispatcher hands results over after a delay). */
    private void await(BooleanSupplier condition) {
        // Each poll advances the main looper 20 ms before checking.
        waitFor(() -> {
            run(20);
            return condition.getAsBoolean();
        });
    }

    private static void run(long millis) {
        // Runs main-looper tasks due within that many milliseconds and advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <F extends Fragment> F shown(FragmentActivity a, Class<F> type) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(type.getName());
        // Only resumed fragments count, so one that is present but paused or stopped returns null.
        return f != null && f.isResumed() ? type.cast(f) : null;
    }

    private static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** Lays the view out as a frame would, so lists bind their rows. */
    private static void layout(View root) {
        // A 1080×1920 frame, exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Clicks the view with that id in the nearest ancestor of the shown text (a card, a row). */
    private void tapNear(Fragment list, String text, int id) {
        // Lays the page out each poll so its list binds the row with that text.
        await(() -> { layout(app); return withText(list.requireView(), text) != null; });
        View v = withText(list.requireView(), text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        v.findViewById(id).performClick();
    }
}
