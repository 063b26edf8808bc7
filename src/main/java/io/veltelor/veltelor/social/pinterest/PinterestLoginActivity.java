package io.veltelor.veltelor.social.pinterest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKClient;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;

import io.veltelor.veltelor.R;

import java.util.ArrayList;

/**
 * Activity that takes care of Pinterest login
 */
public class PinterestLoginActivity extends AppCompatActivity {

    private Button loginButton;
    private SharedPreferences prefs;
    private boolean boardsFetchStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinterest_login_activity);

        // Runs before the button is wired up, so every later Pinterest call in this activity comes
        // after it.
        PDKClient.configureInstance(this, "YOUR_PINTEREST_APP_ID");
        PDKClient.getInstance().onConnect(this);

        prefs = getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
        loginButton = findViewById(R.id.pinterest_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        // Any stored PINTEREST_LOGIN value other than -1 switches the button straight to "Go back
        // to Veltelor" without starting a new login.
        if (isLoggedIn()) {
            showBackToVeltelor();
        }
    }

    /**
     * Start a login session. User grants permissions for access tokens.
     */
    private void startLogin() {
        // PINTEREST_LOGIN is 0 while a login is under way. showBackToVeltelor later sets it to -1
        // on both success and error.
        prefs.edit().putLong("PINTEREST_LOGIN", 0).apply();

        ArrayList<String> scopes = new ArrayList<>();
        scopes.add("read_public");
        scopes.add("write_public");

        Log.d("DEBUG_LOG", "Starting a Pinterest login");

        PDKClient.getInstance().login(this, scopes, new PDKCallback() {
            @Override
            public void onSuccess(PDKResponse response) {
                super.onSuccess(response);

                Log.i("VELTELOR_LOG", "Successfully logged into Pinterest");

                prefs.edit().putLong("PINTEREST_AUTHORIZED", 0).apply();
                fetchBoardsOnce();

                showBackToVeltelor();
            }

            @Override
            public void onFailure(PDKException error) {
                super.onFailure(error);
                error.printStackTrace();

                Log.e("ERROR_LOG", "Error logging in to Pinterest: " + error.toString());

                showBackToVeltelor();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is handed on before anything else. Boards are then fetched whatever the
        // result code was, unless a fetch has already been started by this activity.
        PDKClient.getInstance().onOauthResponse(requestCode, resultCode, data);

        fetchBoardsOnce();
    }

    private void fetchBoardsOnce() {
        if (boardsFetchStarted) {
            return;
        }
        boardsFetchStarted = true;
        PinterestBoards.fetchBoards();
    }

    /**
     * Show 'go back to Veltelor' button as the login process has been finished
     */
    public void showBackToVeltelor() {
        loginButton.setText("Go back to Veltelor");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This runs on success and on error alike, so the stored value is -1 after every finished
        // attempt.
        prefs.edit().putLong("PINTEREST_LOGIN", -1).apply();
    }

    /**
     * @return true if Pinterest login is active
     */
    public boolean isLoggedIn(){
        Log.d("DEBUG_LOG", "Pinterest: " +
                String.valueOf(prefs.getLong("PINTEREST_LOGIN", -1)));

        // A missing key reads as -1, so a fresh install counts as not logged in.
        return prefs.getLong("PINTEREST_LOGIN", -1) != -1;
    }
}
