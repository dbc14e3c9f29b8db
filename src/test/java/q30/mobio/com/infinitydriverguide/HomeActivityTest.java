/*
 * Checks that on a fresh install, HomeActivity, built and run through setup by Robolectric, starts
 * DownloadsActivity and finishes itself; the started intent is read from the activity's shadow and
 * not through the shared driver.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void freshInstallOpensDownloadsAndFinishesHome() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
