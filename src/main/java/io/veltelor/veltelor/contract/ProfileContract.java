package io.veltelor.veltelor.contract;

import android.app.Activity;

import io.veltelor.veltelor.pojo.User;

public interface ProfileContract {
    /**
     * showNotificationCount takes a count, while displayError takes a string resource id that
     * the view looks up.
     */
    interface ProfileView {
        Activity getActivity();
        void showNotificationCount(int count);
        void showUser(User user);
        void showRankAndPoints();
        void displayError(int displayMessage);
    }
}
