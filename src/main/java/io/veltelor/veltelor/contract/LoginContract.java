/*
 * Declares a login view that exposes its host activity, attaches a grid adapter, and shows a
 * selected image with a title, or an error.
 */
package io.veltelor.veltelor.contract;

import android.app.Activity;

public interface LoginContract {

    interface LoginView {

        Activity getHostActivity();
        void attachGridAdapter();
        void showSelectedImage(String imagePath, String title);
        void displayError(int message);

    }

}
