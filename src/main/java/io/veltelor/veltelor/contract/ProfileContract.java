package io.veltelor.veltelor.contract;

import android.app.Activity;

import io.veltelor.veltelor.pojo.User;

public interface ProfileContract {
    /**
     * Both showMessage and displayError take int identifiers, so the view looks up the text.
     */
    interface ProfileView {
        Activity getActivity();
        void showMessage(int displayMessage);
        void showUser(User user);
        void showSaved();
        void displayError(int displayMessage);
    }
}
