/*
 * Acts as the launch screen that decides where the user goes next. onCreate sets up shared
 * preferences, image URLs, analytics and the permission and session helpers, then checkRegion
 * makes sure a server region is stored, taken either from the SIM country or from
 * SelectRegionFragment. Once a region exists, checkInternetPermission leads to checkAppVersion,
 * and the update check either stops at an update dialog or continues to checkLoginState.
 * checkLoginState starts AuthActivity or AppActivity through goToAuth or goToApp, and both of
 * those finish this activity so it is not left on the back stack.
 */
package io.veltelor.veltelor.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.fragments.SelectRegionFragment;
import io.veltelor.veltelor.session.ActivityPermissionGate;
import io.veltelor.veltelor.session.SessionManager;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.AppUpdateManager;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

/**
 *
 * Opening activity.
 * Checks cache for user log-in details and forwards to Auth or App depending on status
 */

public class MainActivity extends AppCompatActivity
{

    /**
     * Reads the locally stored Instagram token in checkLoginState; it is created in onCreate, so
     * it must not be used before then.
     */
    private SessionManager tokenStore;
    /**
     * Collection is switched on explicitly in onCreate, both for analytics and for crash
     * reporting.
     */
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    /**
     * Wraps permission checks and requests for this activity; the answer to its request comes back
     * through onRequestPermissionsResult.
     */
    private ActivityPermissionGate permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set up before anything calls AppSharedPreferences.getInstance() or ImageUrls.resolve.
        AppSharedPreferences.getInstance(this);
        ImageUrls.init(this);

        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        analytics.setAnalyticsCollectionEnabled(true);
        permissionManager = new ActivityPermissionGate(this);
        tokenStore = new SessionManager(this);

        // checkRegion runs last because each of its paths can call checkInternetPermission, which
        // needs permissionManager, and the later login check needs tokenStore.
        checkRegion();
    }



    /**
     * Only request code 0 whose first result is granted goes on to the version check. A denial, an
     * empty result array (the case when the request is cancelled) or any other request code
     * finishes the activity, so the app closes without reaching Auth or the app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Received permission result for internet permission
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.i("VELTELOR_LOG", "Implicit permission request success");
            checkAppVersion(this);
        }
        else
        {
            Log.e("ERROR_LOG", "Implicit permission request failure");
            finish();
        }
    }

    /**
     * Wrapping the base context lets ViewPump interceptors act on every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied again on every resume, so the status bar is hidden whenever the activity comes
        // back to the front.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    /**
     * Makes sure a region URL is stored under SELECTED_REGION before the flow continues. A stored
     * non-empty value goes straight on. Otherwise the SIM country code picks one of the two known
     * regions and saves it, and any other code shows SelectRegionFragment; on that path this
     * method does not call checkInternetPermission.
     */
    private void checkRegion()
    {
        Locale.getDefault();

        SharedPreferences settings = getSharedPreferences("VeltelorKeyValStore", 0);
        String region = settings.getString("SELECTED_REGION", "");

        if(region != null && !region.equals("")){
            checkInternetPermission();

        }else{



            // The SIM's country code decides the region, not the device locale; apply() writes the
            // value in the background, so the flow goes on without waiting for the disk.
            String code = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
            switch (code) {
                case "se":
                    settings.edit().putString("SELECTED_REGION", "https://service.example/").apply();
                    checkInternetPermission();
                    break;

                case "in":
                    settings.edit().putString("SELECTED_REGION", "https://service.example/").apply();
                    checkInternetPermission();
                    break;

                default:
                    // The null check keeps a second SelectRegionFragment from being added over one
                    // already in the frame, for example one the fragment manager restored after a
                    // configuration change.
                    if (getSupportFragmentManager().findFragmentById(R.id.activity_main_frame) == null) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        Fragment selectRegionFragment = new SelectRegionFragment();
                        transaction.add(R.id.activity_main_frame, selectRegionFragment);
                        transaction.commit();
                    }
                    break;
            }
        }


        //Sweden code is se, India Code is in





    }

    /**
     * Requests the internet permission if it is missing. Otherwise, checkAppVersion() is called.
     */
    public void checkInternetPermission()
    {
        // Both branches end in checkAppVersion: directly here, or through
        // onRequestPermissionsResult once the user answers.
        if (permissionManager.isPermissionMissing(Manifest.permission.INTERNET))
        {
            Log.i("VELTELOR_LOG", "Asked for Internet Permissions");
            permissionManager.requestInternetPermission();
        }
        else
        {
            Log.i("VELTELOR_LOG", "Did not ask for Internet Permissions");
            checkAppVersion(this);
        }
    }

    /**
     * Forwards the user to the app if a Facebook or Instagram login is present, otherwise to Auth.
     */

    public void checkLoginState()
    {
        // The Facebook SDK's current token is checked first; the Instagram token is looked at only
        // when there is no Facebook token.
        if (AccessToken.getCurrentAccessToken() != null)
        {

            // When online, the token is refreshed before entering the app, and a failed refresh
            // sends the user to Auth even if the old token had not yet expired.
            if(isNetworkAvailable())
            {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback()
                {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken)
                    {
                        Log.i("VELTELOR_LOG", "Successfully refreshed FB access token");
                        goToApp();
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException e)
                    {
                        e.printStackTrace();
                        Log.i("VELTELOR_LOG", "Failed to refresh FB access token!");
                        goToAuth();
                    }
                });
            }

            else // Device not connected to internet, but caught user already has access token
            {
                // When offline no refresh is possible, so the cached token's own expiry decides:
                // an unexpired token goes to the app, an expired one goes to Auth.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                boolean isValid = (accessToken != null && !accessToken.isExpired());
                if(isValid)
                {
                    goToApp();
                }
                else
                {
                    goToAuth();
                }
            }

        }

        // User logged in through Instagram. Access token is not handled by the SDK.
        else if (!tokenStore.getToken().equals("empty"))
        {
            // Any stored token other than the literal "empty" counts as logged in; whether it is
            // still valid is not checked here.
            goToApp();
        }

        // User has neither correct Facebook or Instagram tokens on device
        else
        {
            Log.i("VELTELOR_LOG", "Not logged in to neither Facebook nor Instagram, user needs to log in again");
            goToAuth();
        }
    }

    /**
     * Forwards user to Auth in order to log in.
     */

    public void goToAuth(){

        // finish() after starting AuthActivity removes this launch screen, so leaving Auth does
        // not come back here.
        Intent goToAuth = new Intent(this, AuthActivity.class);
        startActivity(goToAuth);
        finish();

    }

    /**
     * Starts AppActivity and passes on a deep link. When this activity's intent carries an
     * "identifier" extra, that string and the "brandId" int (-1 when absent) are copied to the new
     * intent. Without an identifier neither extra is forwarded, even if brandId is present.
     */
    public void goToApp()
    {

        Intent goToApp = new Intent(this, AppActivity.class);
        if(getIntent().getExtras() != null){
            if(getIntent().getExtras().getString("identifier", null) != null){
                String identifier = getIntent().getExtras().getString("identifier", null);
                int brandId = getIntent().getIntExtra("brandId", -1);
                goToApp.putExtra("identifier", identifier);
                goToApp.putExtra("brandId", brandId);
            }

        }
        startActivity(goToApp);
        finish();
    }

    /**
     * True only when an active network exists and is connected; checkLoginState uses it to choose
     * between refreshing the Facebook token and trusting the cached one.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Asks AppUpdaterUtils whether a newer version exists and turns the answer into the next step.
     * context must be this MainActivity, because the dialog branches cast it to post on its
     * window. checkLoginState is reached directly when no update is found, when the check fails or
     * when compareVersion returns something other than 0 or 1; in case 1 it is reached only
     * through the negative button.
     */
    private void checkAppVersion(final Context context){

        com.github.javiersantos.appupdater.AppUpdaterUtils appUpdater = new com.github.javiersantos.appupdater.AppUpdaterUtils(context);
        appUpdater.withListener(new com.github.javiersantos.appupdater.AppUpdaterUtils.UpdateListener()
        {
            @Override
            public void onSuccess(com.github.javiersantos.appupdater.objects.Update update, Boolean isUpdateAvailable)
            {
                if (isUpdateAvailable)
                {
                    // The dialog text: the app_version_text format string with the latest version
                    // filled in.
                    String version = String.format(context.getString(R.string.app_version_text), update.getLatestVersion());

                    // The status chooses the dialog: 0 gives one with only an update button, 1
                    // adds a button that continues without updating, and any other value skips the
                    // dialog.
                    int status = AppUpdateManager.INSTANCE.compareVersion(update.getLatestVersion(), context);



                    switch(status){
                        case 0:
                        {
                            // With cancelable(false) and only a positive button, the user's one
                            // choice is to open the store listing.
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                    .title(R.string.app_version_title)
                                    .content(version)
                                    .typeface("Poppins/Poppins-Bold.ttf","Poppins/Poppins-Medium.ttf")
                                    .positiveText(R.string.app_version_update).onPositive((dialog, which) ->

                                    {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                                    }).cancelable(false);

                            // The dialog is posted to the window so it shows once the window is
                            // attached; this branch does not go on to checkLoginState.
                            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                                builder.show();
                                AppUpdateManager.INSTANCE.setDialogShown(true);
                            });

                            break;
                        }

                        case 1:
                        {
                            // The same dialog as case 0 plus a negative button, whose handler
                            // resumes the normal flow through checkLoginState.
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                    .title(R.string.app_version_title)
                                    .content(version)
                                    .typeface("Poppins/Poppins-Bold.ttf","Poppins/Poppins-Medium.ttf")
                                    .positiveText(R.string.app_version_update).onPositive((dialog, which) ->
                                    {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                                    })
                                    .negativeText(R.string.app_version_next_time).onNegative((dialog, which) ->
                                    {
                                        checkLoginState();
                                    })
                                    .cancelable(false);

                            ((MainActivity) context).getWindow().getDecorView().post(() -> {
                                builder.show();
                                AppUpdateManager.INSTANCE.setDialogShown(true);

                            });

                            break;
                        }

                        default: // error or unexpected value, continue as usual
                        {
                            Log.e("ERROR_LOG", "Error checking app version");
                            checkLoginState();
                            break;
                        }
                    }

                }
                else
                {
                    Log.i("VELTELOR_LOG", "Version is up to date");
                    // Marks the dialog step as handled even though no dialog was shown; the dialog
                    // branches set the same flag once they show.
                    AppUpdateManager.INSTANCE.setDialogShown(true);
                    checkLoginState();
                }
            }

            @Override
            public void onFailed(com.github.javiersantos.appupdater.enums.AppUpdaterError error)
            {
                // A failed check does not block the user: the flow goes on to login, but without
                // setting the dialog flag.
                Log.e("ERROR_LOG", "Error checking app version: " + error.toString());
                checkLoginState();
            }
        }).start();
    }

}
