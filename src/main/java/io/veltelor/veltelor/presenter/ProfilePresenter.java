/*
 * Loads the signed-in user and the unread notification count through the DataProcessor and hands
 * both to the ProfileView. The user id comes from the shared key-value preferences, where -1
 * stands for no stored id.
 */
package io.veltelor.veltelor.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.ProfileContract.ProfileView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.data.DataProcessor.FetchingCompleteCallback;
import io.veltelor.veltelor.pojo.User;

/**
 * Presenter that handles user profile loading.
 */
public class ProfilePresenter {

    private DataProcessor processor;
    private ProfileView view;
    /**
     * Set only by a successful loadCurrentUser.
     */
    private User user;
    private SharedPreferences prefs;

    public ProfilePresenter(ProfileView view, DataProcessor processor) {
        this.view = view;
        this.processor = processor;
        // This is the same "VeltelorKeyValStore" file that SessionManager fills with USER_ID on
        // login and clears on logout.
        this.prefs = view.getActivity().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
    }

    public void loadCurrentUser() {
        // -1 is passed on when no id is stored, and the id is then taken from the returned user.
        long userId = this.prefs.getLong("USER_ID", -1);

        this.processor.getCurrentUser(true, userId, new FetchingCompleteCallback<User>(){
            @Override
            public void onSuccess(User user) {
                // The store is read again inside the callback, so an id written while the request
                // was running is not overwritten; for example, with nothing stored, a returned
                // user 42 leaves USER_ID at 42.
                if (prefs.getLong("USER_ID", -1) == -1) {
                    prefs.edit().putLong("USER_ID", user.userId).apply();
                }
                
                ProfilePresenter.this.user = user;
                // Rank and points are shown after the user, once the field holds the new user.
                view.showUser(ProfilePresenter.this.user);
                view.showRankAndPoints();
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", error);
                view.displayError(R.string.error_message_content);
            }
        });
    }

    public void loadNotificationCount() {
        // The unread count is shown through showNotificationCount. Errors show the generic error
        // text.
        this.processor.getUnreadNotificationsCount(new FetchingCompleteCallback<Integer>() {
            @Override
            public void onSuccess (Integer count){
                showNotificationCount(count);
            }

            // A plain helper inside the callback that passes the count to the view unchanged.
            public void showNotificationCount(Integer count) {
                view.showNotificationCount(count);
            }


            @Override
            public void onError (String error){
                Log.e("ERROR_LOG", error);
                view.displayError(R.string.error_message_content);
            }
        });
    }
}
