/*
 * Manages the login session. The auth token lives in the preferences from
 * SharedPreferencesManager, and the user id lives in the "VeltelorKeyValStore" file. saveToken
 * stores a new token, copies the JWT's "id" claim into USER_ID and opens AppActivity. invalidate
 * clears the token, signs out of Instagram and Facebook, wipes the key-value store except
 * SELECTED_REGION, and returns to MainActivity. The string "empty" marks that no token is held.
 */
package io.veltelor.veltelor.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.data.SharedPreferencesManager;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;
import io.veltelor.veltelor.social.instagram.InstagramUtil;

import java.util.Map;

/**
 * Class that is responsible for handling current sessions
 */
public class SessionManager implements TokenReceiver {

    /**
     * openApp casts this context to AppCompatActivity, while openMain only needs an
     * AppCompatActivity somewhere in its ContextWrapper chain.
     */
    private Context mCtx;
    private SharedPreferences prefs;
    private SharedPreferences keyValStore;
    private String token;

    public SessionManager(@NonNull Context mCtx) {
        this.mCtx = mCtx;
        this.prefs = SharedPreferencesManager.getSharedPreferences(mCtx);
        this.keyValStore = mCtx.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
        // "empty" is returned when no token has been stored, and invalidate sets the same value.
        this.token = prefs.getString("veltelorToken","empty");
    }

    public String getToken() {
        return token;
    }

    @Override
    public void saveToken(String token) {
        this.token = token;
        // The in-memory token is replaced before parsing, and the string must be a well-formed JWT
        // for its claims to be read.
        JWT jwtDecoder = new JWT(this.token);

        Map info = jwtDecoder.getClaims();
        Claim id = (Claim) info.get("id");
        // A token without an "id" claim leaves any stored USER_ID untouched.
        if (id != null) {
            keyValStore.edit().putLong("USER_ID", id.asLong()).apply();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("veltelorToken", token);
        // commit writes synchronously, so the token is stored before openApp finishes the current
        // activity.
        editor.commit();

        openApp();
    }

    public void invalidate() {
        // The in-memory token is cleared first, then the social sign-outs and the stored token.
        this.token = "empty";
        InstagramUtil.unAuthorize();
        FacebookAuthKt.unAuthorize();

        // Also clears the Facebook SDK's current access token, as well as the app's own Facebook
        // authorization.
        AccessToken.setCurrentAccessToken(null);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("veltelorToken");
        editor.apply();

        // clear everything except the selected region
        String region = keyValStore.getString("SELECTED_REGION", "");
        // SELECTED_REGION is read before clear() and written back in the same edit (an editor
        // applies clear() first), so no reader ever sees the store without the region.
        keyValStore.edit().clear().putString("SELECTED_REGION", region).apply();

        // Logs out of the Facebook login manager before leaving for MainActivity.
        LoginManager.getInstance().logOut();

        openMain();
    }

    public void openApp() {
        // Marks that the first run is over before the app screen opens.
        prefs.edit().putBoolean("firstrun", false).apply();
        Intent intent = new Intent(mCtx, AppActivity.class);
        // These flags start AppActivity in a fresh task, so Back can't return to the login
        // screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mCtx.startActivity(intent);
        ((AppCompatActivity) mCtx).finish();
    }

    public void openMain() {
        // The context is unwrapped to find the activity that starts MainActivity and is then
        // finished.
        AppCompatActivity currentActivity = findActivity(this.mCtx);
        Intent intent = new Intent(currentActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        currentActivity.startActivity(intent);
        currentActivity.finish();
    }

    @Nullable
    private static AppCompatActivity findActivity(final Context context){
        if(context == null) return null;
        if(context instanceof AppCompatActivity){
            return (AppCompatActivity)context;
        }else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
