/*
 * Runs the app from MainActivity under Robolectric and follows every activity it starts until five
 * seconds pass with no new one. It then draws the last activity's window into a PNG and prints the
 * texts shown on it.
 */
package io.veltelor.veltelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import io.veltelor.veltelor.activities.MainActivity;

/**
 * The start command (README): runs MainActivity under Robolectric against the backend stand-in,
 * follows the activities the app starts until the screen settles, saves a PNG of the window
 * (target/start-screen.png) and prints the texts on screen. -Dstart.user=ID starts logged in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        pointAtBackend();
        String user = System.getProperty("start.user");
        // A value that is not a number makes Long.parseLong throw and fails the run; an absent or
        // empty property starts logged out.
        if (user != null && !user.isEmpty()) logIn(Long.parseLong(user));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The deadline is a quiet period, not a total: each newly started activity pushes it five
        // seconds out again, so a chain of redirects is followed to its end.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // built once, at most one per 50 ms pass.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                // The intent must name an explicit component; asSubclass throws ClassCastException
                // if that class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().windowFocusChanged(true).get();
                end = System.currentTimeMillis() + 5000;
            }
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view was never laid out and
        // has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist under the
        // working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + " (PNG: target/start-screen.png)");
        for (String text : visibleTexts(root)) System.out.println("  " + text);
    }
}
