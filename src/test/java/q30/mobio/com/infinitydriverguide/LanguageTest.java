/*
 * Tests for the language settings of the first car, installed before each test. The helper goes
 * from Home to that car's settings and waits until the installed English shows its delete icon.
 * Each language has a button whose icon shows download or delete and a checkbox for the chosen
 * language, which the "m2_lang" preference mirrors. The tests cover download, switching, deletion
 * with its unpacked folders, a slow network, a broken archive, being offline and a language the
 * server lacks.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.infiniti.idg.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/** Settings and languages. */
public class LanguageTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        AppDriver.installCar(1);
    }

    private void openLanguagesOfTheFirstCar() {
        driver.launch(HomeActivity.class);
        driver.tap(R.id.homebutton2);
        // Only installed cars get a settings entry, so the first car's is visible and the third
        // car's is hidden.
        assertEquals(View.VISIBLE, driver.view(R.id.settings_q30).getVisibility());
        assertEquals(View.GONE, driver.view(R.id.settings_q60).getVisibility());
        driver.tap(R.id.settings_q30);
        assertTrue(driver.current() instanceof LanguageActivity);
        // Opening the first car's settings sets Values.type to 1.
        assertEquals(1, Values.type);
        // The button icons are set after the screen opens, so the helper waits for English to show
        // delete.
        assertTrue(driver.waitFor(() -> image(R.id.button_en) == R.drawable.delete));
    }

    @Test
    public void aLanguageIsDownloadedChosenAndDeletedWithItsUnpackedFolders() {
        openLanguagesOfTheFirstCar();
        assertEquals(R.drawable.download, image(R.id.button_ge));
        driver.tap(R.id.button_ge);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // A finished German download flips its icon to delete, stores "de", checks its box and
        // logs the "settings.q30.de" screen.
        assertTrue(driver.waitFor(() -> image(R.id.button_ge) == R.drawable.delete));
        File epubs = new File(Values.path + Values.q30_folder + "/m2_epub");
        assertTrue(new File(epubs, "tyre_de.epub").exists());
        assertEquals("de", AppDriver.prefs().getString("m2_lang", ""));
        assertTrue(((CheckBox) driver.view(R.id.ge_checkBox1)).isChecked());
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("settings.q30.de"));

        // The static folder is pointed at the first car before the tyre epub is parsed; parsing
        // unpacks the hidden ".tyre_de" folder, so the deletion below can be checked against it.
        EpubContent.MainFolderName = Values.path + Values.q30_folder;
        EpubContent.getInstance(driver.current(), EpubContent.TyreEpubFile, EpubContent.TyreEpubDir).parseXml();
        assertTrue(new File(epubs, ".tyre_de").exists());

        ((CheckBox) driver.view(R.id.en_checkBox1)).setChecked(true);
        // Checking English switches the language at once and unchecks German, so only one box
        // stays checked.
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
        assertFalse(((CheckBox) driver.view(R.id.ge_checkBox1)).isChecked());

        driver.tap(R.id.button_ge);
        // Deleting asks with alert_msg37, and two dialogs in a row are answered positively before
        // the files go.
        assertEquals(string(R.string.alert_msg37), alertMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(() -> image(R.id.button_ge) == R.drawable.download));
        // The deletion removes both the epubs and the unpacked hidden folder and leaves English
        // installed.
        assertFalse(new File(epubs, "homepage_de.epub").exists());
        assertFalse(new File(epubs, ".tyre_de").exists());
        assertEquals(R.drawable.delete, image(R.id.button_en));
    }

    @Test
    public void onASlowNetworkTheChosenLanguageIsDownloadedAfterAskingAgain() {
        openLanguagesOfTheFirstCar();
        // The slow network is set after the helper, so opening the screen runs on the normal
        // network.
        AppDriver.slowMobile();
        driver.tap(R.id.button_fr);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_msg35), alertMessage());
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(driver.waitFor(() -> image(R.id.button_fr) == R.drawable.delete));
        assertEquals("fr", AppDriver.prefs().getString("m2_lang", ""));
    }

    @Test
    public void aBrokenLanguageArchiveKeepsTheDefaultLanguageAndIsRemoved() throws Exception {
        openLanguagesOfTheFirstCar();
        serveBrokenArchive("q30_es");
        driver.tap(R.id.button_sp);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unpacked());
        // After the broken Spanish archive is unpacked, English stays chosen and checked, Spanish
        // shows download again and the temporary lang.zip is gone.
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
        assertTrue(((CheckBox) driver.view(R.id.en_checkBox1)).isChecked());
        assertEquals(R.drawable.download, image(R.id.button_sp));
        assertFalse(new File(Values.path + Values.q30_folder + "/m2_epub/lang.zip").exists());
    }

    @Test
    public void withoutNetworkALanguageDownloadShowsTheInternetAlert() {
        openLanguagesOfTheFirstCar();
        // Offline, a confirmed language download shows the internet alert (alert_msg23).
        AppDriver.offline();
        driver.tap(R.id.button_fr);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.alert_msg23), alertMessage());
    }

    @Test
    public void aLanguageTheServerDoesNotHaveShowsTheContentAlert() {
        openLanguagesOfTheFirstCar();
        driver.tap(R.id.button_it);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // Italian is missing on the server, so the content alert comes later; the test checks that
        // an alert exists before reading its message, and the button keeps the download icon.
        assertTrue(driver.waitFor(() -> driver.alert() != null
                && string(R.string.alert_msg36).equals(alertMessage())));
        assertEquals(R.drawable.download, image(R.id.button_it));
    }
}
