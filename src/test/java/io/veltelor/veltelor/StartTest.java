/*
 * Checks that a fresh install's MainActivity shows the region picker, that choosing Sweden and
 * Next stores that region's API base URL, and that login comes next.
 */
package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.veltelor.veltelor.activities.AuthActivity;
import io.veltelor.veltelor.activities.MainActivity;
import io.veltelor.veltelor.fragments.SelectRegionFragment;

/** The region picker on a fresh install, then the start chain goes on. */
public class StartTest extends AppTestBase {

    @Test
    public void freshInstallPicksRegionThenGoesToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The picker fragment may be added after setup, so the test waits for it before checking
        // its class.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frame) != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frame));
        assertEquals(SelectRegionFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.activity_main_frame).getClass());

        // ViewIds supplies the ids of the picker's Sweden entry and its Next button.
        View next = main.findViewById(ViewIds.INSTANCE.getNextButton());
        main.findViewById(ViewIds.INSTANCE.getSwedenLayout()).performClick();
        next.performClick();
        // The region is saved after the click is handled, so the test waits until the stored value
        // is no longer empty.
        waitFor(() -> !keyValStore().getString("SELECTED_REGION", "").isEmpty());

        assertEquals("https://api.region.example/", keyValStore().getString("SELECTED_REGION", ""));
        follow(AuthActivity.class);
    }
}
