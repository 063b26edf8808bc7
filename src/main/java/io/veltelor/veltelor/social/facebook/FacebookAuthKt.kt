/*
 * Keeps a Facebook access token in the app's shared preferences and starts the Facebook SDK login.
 * A user counts as authorized only while that stored string is present and non-empty, and
 * unAuthorize removes it. logIn registers the callback on the login manager before starting the
 * read-permission login, so the result reaches it through the given callback manager.
 */
@file:JvmName("FacebookAuthKt")

package io.veltelor.veltelor.social.facebook

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.veltelor.veltelor.Permissions
import io.veltelor.veltelor.data.AppSharedPreferences

fun unAuthorize() {
    AppSharedPreferences.getInstance().remove("FACEBOOK_ACCESS_TOKEN")
}

fun isAuthorized(): Boolean {
    val prefs = AppSharedPreferences.getInstance()
    return (prefs.getString("FACEBOOK_ACCESS_TOKEN") != null && prefs.getString("FACEBOOK_ACCESS_TOKEN").isNotEmpty())
}

fun setAccessToken(accessToken: String) {
    AppSharedPreferences.getInstance().put("FACEBOOK_ACCESS_TOKEN", accessToken)
}

fun logIn(callbackManager: CallbackManager, fragment: androidx.fragment.app.Fragment, callback: FacebookCallback<LoginResult>) {
    val manager = LoginManager.getInstance()
    manager.registerCallback(callbackManager, callback)
    manager.logInWithReadPermissions(fragment, Permissions.readPermissions)
}
