// Stand-in for the Pinterest SDK's PDKClient (com.pinterest:pdk), which no registry here serves.
// Pinterest sign-in is a service that is not rebuilt: nothing goes over the network. Login is
// refused unless a test grants it with SharedPreferences "PDKStandIn", boolean "grant_login";
// after a granted login the boards live in memory. Answers come on the main thread, later, as the
// real client's do. Only the members the app calls are here.
package com.pinterest.android.pdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PDKClient {

    private static PDKClient instance;

    private final List<PDKBoard> boards = new ArrayList<>();
    private boolean loggedIn;

    public static PDKClient configureInstance(Context context, String clientId) {
        if (instance == null) {
            instance = new PDKClient();
        }
        return instance;
    }

    public static PDKClient getInstance() {
        return instance;
    }

    public void onConnect(Context context) {
        // No stored session to restore.
    }

    public void login(Context context, List<String> permissions, PDKCallback callback) {
        loggedIn = context.getSharedPreferences("PDKStandIn", Context.MODE_PRIVATE)
                .getBoolean("grant_login", false);
        if (loggedIn) {
            answer(callback, new PDKResponse(null, null), null);
        } else {
            answer(callback, null, new PDKException("Login refused"));
        }
    }

    public void onOauthResponse(int requestCode, int resultCode, Intent data) {
        // No sign-in screen is ever opened, so there is no response to read.
    }

    public void getMyBoards(String fields, PDKCallback callback) {
        if (loggedIn) {
            answer(callback, new PDKResponse(new ArrayList<>(boards), null), null);
        } else {
            answer(callback, null, new PDKException("Not logged in"));
        }
    }

    public void createBoard(String name, String desc, PDKCallback callback) {
        if (loggedIn) {
            PDKBoard board = new PDKBoard(String.valueOf(boards.size() + 1), name);
            boards.add(board);
            answer(callback, new PDKResponse(null, board), null);
        } else {
            answer(callback, null, new PDKException("Not logged in"));
        }
    }

    private static void answer(PDKCallback callback, PDKResponse response, PDKException error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onFailure(error);
            } else {
                callback.onSuccess(response);
            }
        });
    }
}
