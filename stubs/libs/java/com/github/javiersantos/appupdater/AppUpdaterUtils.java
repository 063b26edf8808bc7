// Stand-in for AppUpdater's AppUpdaterUtils (com.github.javiersantos:AppUpdater), which is only
// on JitPack and not served by any registry here. Instead of asking an app store, it answers from
// a setting: the latest version is read from SharedPreferences "AppUpdaterStandIn", key
// "latest_version"; without it the installed versionName is the latest, i.e. no newer version.
// Only the members the app calls are here.
package com.github.javiersantos.appupdater;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Answers on the main thread, after the caller has returned and, for an activity, once its
     * window has focus, as the real check's network answer arrives after the window is shown.
     */
    public void start() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            View window = context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null;
            if (window == null || window.hasWindowFocus()) {
                check();
                return;
            }
            window.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {
                        window.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                        main.post(AppUpdaterUtils.this::check);
                    }
                }
            });
        });
    }

    private void check() {
        String installed;
        try {
            installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installed = null;
        }
        String latest = context.getSharedPreferences("AppUpdaterStandIn", Context.MODE_PRIVATE)
                .getString("latest_version", installed);
        if (listener == null) {
            return;
        }
        if (installed == null || latest == null) {
            listener.onFailed(AppUpdaterError.UPDATE_VARIES_BY_DEVICE);
            return;
        }
        listener.onSuccess(new Update(latest), isNewer(latest, installed));
    }

    /** Compares dot-separated numbers ("1.10.2" > "1.9"); any other text counts as not newer. */
    private static boolean isNewer(String latest, String installed) {
        String[] a = latest.split("\\.");
        String[] b = installed.split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
                int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
                if (x != y) {
                    return x > y;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }
}
