/*
 * Checks for a newer app release and shows an update dialog matched to how far behind the
 * installed version is. It also handles a Facebook session that can no longer be refreshed.
 * checkForAppUpdate starts an update lookup, and compareVersion compares the latest version with
 * the installed versionName. That result picks a non-cancelable dialog, a cancelable one or just a
 * log line. The updateDialogShown flag stops later checks once a dialog has been shown or the app
 * is found up to date. A failed token refresh falls back to the logged-out dialog, which opens
 * AuthActivity.
 */
package io.veltelor.veltelor.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.AccessToken
import com.facebook.FacebookException
import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AuthActivity

object AppUpdateManager {
    /**
     * Set once an update dialog is shown or no update is found, and while true checkForAppUpdate
     * does nothing. Only setDialogShown changes it.
     */
    private var updateDialogShown = false

    fun setDialogShown(shown: Boolean) {
        updateDialogShown = shown
    }

    fun refreshFacebookToken(activity: Activity) {
        AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
            override fun OnTokenRefreshed(accessToken: AccessToken) {
                Log.i("VELTELOR_LOG", "AppCheck successfully refreshed FB access token")
            }

            override fun OnTokenRefreshFailed(exception: FacebookException) {
                exception.printStackTrace()
                Log.i("VELTELOR_LOG", "AppCheck failed to refresh FB access token!")
                // A failed refresh is treated as being logged out.
                showLoggedOutDialog(activity)
            }
        })
    }

    fun showLoggedOutDialog(activity: Activity) {
        val showLoginDialog = MaterialDialog.Builder(activity)
                .title(R.string.error).content(R.string.logged_out_message)
                .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                .positiveText(R.string.ok)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    val loginIntent = Intent(activity, AuthActivity::class.java)
                    activity.startActivity(loginIntent)
                    // finish closes the current activity, so going back from AuthActivity does not
                    // return to it.
                    activity.finish()
                }).cancelable(false)

        // The dialog is shown only if the activity has window focus; otherwise nothing is shown
        // and nothing retries.
        if (activity.hasWindowFocus()) {
            showLoginDialog.show()
        }
    }

    /**
     * Synchronized on the AppUpdateManager object, so concurrent calls check the flag and start a
     * lookup one at a time.
     */
    @Synchronized
    fun checkForAppUpdate(activity: Activity) {
        if (!updateDialogShown) {
            com.github.javiersantos.appupdater.AppUpdaterUtils(activity).withListener(object : com.github.javiersantos.appupdater.AppUpdaterUtils.UpdateListener {
                override fun onSuccess(update: com.github.javiersantos.appupdater.objects.Update, isUpdateAvailable: Boolean?) {
                    // The library decides whether an update exists, and compareVersion then
                    // decides which dialog to show.
                    if (isUpdateAvailable!!) {
                        val message = String.format(activity.getString(R.string.app_version_text), update.latestVersion)
                        val latestVersion = update.latestVersion
                        var versionState = compareVersion(latestVersion, activity)
                        when (versionState) {
                            // Major or minor number behind: the dialog has only an update button
                            // and cannot be cancelled.
                            0 -> {
                                val normalDialog = MaterialDialog.Builder(activity)
                                        .title(R.string.app_version_title)
                                        .content(message)
                                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                                        .positiveText(R.string.app_version_update)
                                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                            val viewIntent = Intent("android.intent.action.VIEW",
                                                    Uri.parse("https://play.google.com/store/apps/details?id=io.veltelor.veltelor"))
                                            activity.startActivity(viewIntent)
                                        }).cancelable(false)

                                if (activity.hasWindowFocus()) {
                                    normalDialog.show()
                                    // The flag is set only when the dialog is actually shown, so
                                    // an unfocused activity leaves later calls free to check
                                    // again.
                                    setDialogShown(true)
                                }
                            }

                            // Only the third number behind: a not-now button is added and the
                            // dialog can be cancelled.
                            1 -> {
                                val softDialog = MaterialDialog.Builder(activity)
                                        .title(R.string.app_version_title)
                                        .content(message)
                                        .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                                        .positiveText(R.string.app_version_update)
                                        .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                                            val softViewIntent = Intent("android.intent.action.VIEW",
                                                    Uri.parse("https://play.google.com/store/apps/details?id=io.veltelor.veltelor"))
                                            activity.startActivity(softViewIntent)
                                        }).negativeText(R.string.app_version_next_time).cancelable(true)

                                if (activity.hasWindowFocus()) {
                                    softDialog.show()
                                    setDialogShown(true)
                                }
                            }
                            else -> Log.e("ERROR_LOG", "Error checking app version")
                        }

                    } else {
                        // When no update is available the flag is also set, which ends further
                        // checks.
                        setDialogShown(true)
                        Log.i("VELTELOR_LOG", "Version is up to date")
                    }
                }

                override fun onFailed(appUpdaterError: com.github.javiersantos.appupdater.enums.AppUpdaterError) {
                    // A failed lookup leaves the flag unset, so a later call checks again.
                    Log.e("ERROR_LOG", "Error checking app version: " + appUpdaterError.toString())
                }

            }).start()
        }
    }

    // Returns 0 when the major or minor number is behind, 1 when only the third number is behind, otherwise -1
    fun compareVersion(version: String, context: Context): Int {
        try {
            // Both strings need at least three dot-separated integers. Fewer parts or non-numeric
            // parts make the result -1.
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val installedVersion: String = pInfo.versionName
            //Parse installed version
            val splitInstalledVersion = installedVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            //Parse latest version
            val splitLatestVersion = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            //Compare major version
            if (splitLatestVersion.get(0).toInt() > splitInstalledVersion.get(0).toInt()) {
                return 0
            } else if (splitLatestVersion.get(1).toInt() > splitInstalledVersion.get(1).toInt()) {
                //Compare minor version
                return 0
            } else if (splitLatestVersion.get(2).toInt() > splitInstalledVersion.get(2).toInt()) {
                //Compare the third number of version
                return 1
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        // Reached when no compared part of the latest version is greater, or after any of the
        // caught exceptions.
        return -1
    }
}
