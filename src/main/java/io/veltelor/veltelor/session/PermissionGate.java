/*
 * Lets callers check permissions and ask for internet access without using an Activity directly.
 */
package io.veltelor.veltelor.session;

import androidx.annotation.NonNull;

public interface PermissionGate {
    boolean isPermissionMissing(@NonNull String permission);
    void requestInternetPermission();
}
