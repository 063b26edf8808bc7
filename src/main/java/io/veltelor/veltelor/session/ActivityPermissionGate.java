/*
 * Implements PermissionGate against one Activity: it checks whether a permission is granted and
 * asks for the INTERNET permission with request code 0, so the answer arrives at that activity's
 * permission-result callback.
 */
package io.veltelor.veltelor.session;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class ActivityPermissionGate implements PermissionGate {

    private Activity activity;

    public ActivityPermissionGate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isPermissionMissing(@NonNull String permission) {
        // LOLLIPOP_MR1 is API 22, so only API 23 and later can report a missing permission;
        // earlier versions grant permissions at install.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestInternetPermission() {
        String[] permission = {Manifest.permission.INTERNET};
        activity.requestPermissions(permission, 0);
    }
}
