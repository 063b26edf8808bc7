package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.veltelor.veltelor.api.ConnectionState;
import io.veltelor.veltelor.data.AppSharedPreferences;
import io.veltelor.veltelor.data.SharedPreferencesManager;
import io.veltelor.veltelor.util.AppUpdateManager;
import stubs.backend.BackendServer;
import stubs.backend.State;

/**
 * Drives the app as a user would: the backend stand-in on 127.0.0.1, the real activities started
 * from MainActivity, the main looper idled until the stand-in has answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // Retrofit delivers callbacks on the main thread only on Android's VM; Robolectric runs
        // on the JVM, so the host says what a device would.
        System.setProperty("java.vm.name", "Dalvik");
    }

    protected BackendServer backend;

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences keyValStore() {
        return app().getSharedPreferences("VeltelorKeyValStore", 0);
    }

    /** Starts the backend stand-in and stores its URL as the selected region. */
    protected void pointAtBackend() {
        backend = BackendServer.start(Paths.get("stubs/backend/seed.json"));
        keyValStore().edit().putString("SELECTED_REGION", backend.baseUrl()).commit();
    }

    /** Stores a session token for the user, as a login would have. */
    protected void logIn(long userId) {
        SharedPreferencesManager.getSharedPreferences(app()).edit()
                .putString("veltelorToken", backend.tokenFor(userId)).commit();
        keyValStore().edit().putLong("USER_ID", userId).commit();
    }

    @Before
    public void grantInstallPermissions() {
        // INTERNET is a normal permission: a device grants it at install.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        // A device creates the manifest's content providers at start (Facebook's initialises its
        // SDK, Picasso's gives it a context).
        try {
            for (ProviderInfo provider : app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each test is a fresh install in a fresh process: the process-wide statics that a device
     * would start empty are emptied (Robolectric keeps classes loaded between tests).
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        setStatic(AppSharedPreferences.class, "sSharedPrefs", null);
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        OpenHelperManager.setHelper(null);
        AccessToken.setCurrentAccessToken(null);
        ConnectionState.setConnected(true);
        AppUpdateManager.INSTANCE.setDialogShown(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** Idles the main looper until the condition holds (the backend answers on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the app asked for last, checking it is the expected one. */
    protected <A extends Activity> A follow(Class<A> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The shown TextView (buttons included) under a view whose text is exactly that, or null. */
    protected static TextView withText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The stand-in's image with that id (the caller holds the state's lock). */
    protected static State.Image image(State s, long id) {
        return s.images.stream().filter(i -> i.id == id).findFirst().get();
    }

    /** The texts of the shown TextViews (buttons included) under a view. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
