/*
 * Tests for the downloads screen, the home screen and the car menu. A car download asks for
 * confirmation, then unpacks into the car's folder under Values.path and turns the button's icon
 * from download to delete. Other tests cover going offline, an unreachable archive and a slow
 * network. The last test installs two cars and walks the menu entries, checking the static
 * Values.car_path and Values.if_tyre that each one sets.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.infiniti.idg.R;

import org.junit.Test;

import java.io.File;

import q30.mobio.com.infinitydriverguide.utility.Values;

/** Start, downloads, home and the car menu. */
public class DownloadsTest extends AppTestBase {

    @Test
    public void downloadsACarFromTheServerShowsItOnHomeAndDeletesIt() {
        driver.launch(HomeActivity.class);
        // With no car installed, launching Home leads to the downloads screen.
        assertTrue(driver.current() instanceof DownloadsActivity);
        driver.tap(R.id.download_q60);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        File car = new File(Values.path + Values.q60_folder);
        // waitFor polls until both the unpacked English homepage epub exists and the button shows
        // the delete icon.
        assertTrue(driver.waitFor(() -> new File(car, "m2_epub/homepage_en.epub").exists()
                && image(R.id.download_q60) == R.drawable.delete));
        assertTrue(new File(car, "drawables/combimeter_19_b.png").exists());
        // The downloaded car.zip is gone after unpacking, and English is stored as the language;
        // the other cars' buttons keep the download icon.
        assertFalse(new File(Values.path, "car.zip").exists());
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
        assertEquals(R.drawable.download, image(R.id.download_q30));

        driver.back();
        assertTrue(driver.current() instanceof HomeActivity);
        // Back goes to Home, which now shows the button for the downloaded car and hides the car
        // list row.
        assertEquals(View.VISIBLE, driver.view(R.id.home_button3).getVisibility());
        assertEquals(View.GONE, driver.view(R.id.rl1_carlist).getVisibility());

        driver.tap(R.id.homebutton1);
        // With the car installed, the same button deletes it after a positive answer, removing the
        // whole folder.
        driver.tap(R.id.download_q60);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(car.exists());
        assertEquals(R.drawable.download, image(R.id.download_q60));
    }

    @Test
    public void withoutNetworkTheDownloadShowsTheInternetAlert() {
        // Going offline before launch makes a confirmed download show the internet alert
        // (alert_msg23) and create no folder.
        AppDriver.offline();
        driver.launch(DownloadsActivity.class);
        driver.tap(R.id.download_q30);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_msg23), alertMessage());
        assertFalse(new File(Values.path + Values.q30_folder).exists());
    }

    @Test
    public void anUnreachableArchiveShowsTheContentAlertAndLeavesNoCar() {
        String address = Values.qx30_car;
        // Values.qx30_car is static, so the address is restored in finally, and later tests get
        // the real one even when an assertion fails.
        Values.qx30_car = Values.server + "/missing.zip";
        try {
            driver.launch(DownloadsActivity.class);
            driver.tap(R.id.download_qx30);
            driver.answer(AlertDialog.BUTTON_POSITIVE);
            // The content alert (alert_msg36) appears only after the failed fetch, so the test
            // polls for it.
            assertTrue(driver.waitFor(() -> string(R.string.alert_msg36).equals(alertMessage())));
            assertFalse(new File(Values.path + Values.qx30_folder).exists());
        } finally {
            Values.qx30_car = address;
        }
    }

    @Test
    public void aSlowNetworkAsksAgainBeforeDownloading() {
        // On a slow mobile network, confirming brings up a second question (alert_msg35);
        // answering it with the negative button still leads to the download finishing.
        AppDriver.slowMobile();
        driver.launch(DownloadsActivity.class);
        driver.tap(R.id.download_q30);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_msg35), alertMessage());
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(driver.waitFor(() -> new File(Values.path + Values.q30_folder + "/m2_epub/info_en.epub").exists()));
    }

    @Test
    public void backWithNoCarClosesDownloads() {
        driver.launch(DownloadsActivity.class);
        // With no car installed, back closes downloads and leaves nothing open.
        driver.back();
        assertNull(driver.current());
    }

    @Test
    public void eachCarButtonOpensTheMenuOfThatCar() throws Exception {
        AppDriver.installCar(1);
        AppDriver.installCar(3);
        driver.launch(HomeActivity.class);
        // With cars 1 and 3 installed, the second row of the car list is hidden.
        assertEquals(View.GONE, driver.view(R.id.rl2_carlist).getVisibility());

        driver.tap(R.id.home_button1);
        assertTrue(driver.current() instanceof MenuActivity);
        // Each car button stores that car's folder in Values.car_path; the first car's menu hides
        // the AR entry.
        assertEquals(Values.q30_folder, Values.car_path);
        assertEquals(View.GONE, driver.view(R.id.menu_ar).getVisibility());
        driver.tap(R.id.menu_lights);
        assertTrue(driver.current() instanceof CombimeterActivity1);
        driver.back();
        // The first back returns from the lights screen to the menu and the second returns to
        // Home.
        driver.back();

        driver.tap(R.id.home_button3);
        assertEquals(Values.q60_folder, Values.car_path);
        driver.tap(R.id.menu_tyre);
        assertTrue(driver.current() instanceof Chapters);
        // Both menu_tyre and menu_guide open Chapters and differ only in the static if_tyre flag
        // they set.
        assertTrue(Values.if_tyre);
        driver.back();
        driver.tap(R.id.menu_guide);
        assertFalse(Values.if_tyre);
        driver.back();
        driver.tap(R.id.menu_lights);
        assertTrue(driver.current() instanceof CombimeterActivity3);
        driver.back();
        driver.tap(R.id.menu_ar);
        assertTrue(driver.current() instanceof ImageTargets);
        // The AR screen is closed with finish(), since back at its top level raises an exit alert;
        // the settle lets the menu come back before the next tap.
        driver.current().finish();
        driver.settle(100);
        driver.tap(R.id.menu_info);
        assertTrue(driver.current() instanceof ChapterContent);
    }
}
