/*
 * Robolectric tests for the Chapters list screen, driven through the shared test driver.
 * Values.if_tyre is static, so each test sets it before launching to choose between the quick
 * reference guide and the tyre guide. The tests read rows straight from the list adapter and check
 * search filtering, what a tapped row opens, and the language picker. A language switch is judged
 * by the "m2_lang" preference and by the title of the first row.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.infiniti.idg.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/** The quick reference guide and the tyre guide. */
public class ChaptersTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Every test below launches Chapters on the first car, so that car must be installed
        // before each one.
        AppDriver.installCar(1);
    }

    private ListView list() {
        return driver.view(android.R.id.list);
    }

    /**
     * The adapter's items are cast to EpubContent.Epub, so this fails with a ClassCastException if
     * the list ever holds something else.
     */
    private String title(int row) {
        return ((EpubContent.Epub) list().getAdapter().getItem(row)).title;
    }

    private void tapRow(int row) {
        // The row is passed as both position and id, with no view; the settle lets a started
        // activity or a dialog appear before the test reads driver.current().
        list().performItemClick(null, row, row);
        driver.settle(200);
    }

    /**
     * onLangClick is called directly with a null view. Checking the radio button is itself the
     * choice, so no OK button is pressed; the settle gives the selection time to take effect.
     */
    private void chooseLanguage(int radio) {
        ((Chapters) driver.current()).onLangClick(null);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(radio)).setChecked(true);
        driver.settle(300);
    }

    @Test
    public void guideListsSearchesAndOpensTheTappedChapter() {
        Values.if_tyre = false;
        driver.launch(Chapters.class);
        // The unfiltered quick reference guide has 10 chapters, starting with "Getting started".
        assertEquals(10, list().getAdapter().getCount());
        assertEquals("Getting started", title(0));
        // Opening the screen logs a screen view under the "Analytics" tag, and its name must
        // contain "q30.eqrg".
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("q30.eqrg"));

        ((EditText) driver.view(R.id.ed_txt_search)).setText("  LIGHTS ");
        // The query "  LIGHTS " has surrounding spaces and is in upper case, yet it still matches
        // one row, so the search trims and ignores case; the cross appears while there is text.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, driver.view(R.id.img_view_cross).getVisibility());
        tapRow(0);
        Intent opened = driver.current().getIntent();
        assertEquals(EpubContent.HomeEpub, opened.getIntExtra("epubtype", -1));
        // The filtered row 0 opens chapter index 4, so the intent carries the chapter's index in
        // the full list and not its position in the filtered list.
        assertEquals(4, opened.getIntExtra("index", -1));
        driver.back();

        ((EditText) driver.view(R.id.ed_txt_search)).setText("no such chapter");
        assertEquals(0, list().getAdapter().getCount());
        // The cross clears the query, which brings back all 10 rows and hides the cross as
        // INVISIBLE, not GONE.
        driver.tap(R.id.img_view_cross);
        assertEquals(10, list().getAdapter().getCount());
        assertEquals(View.INVISIBLE, driver.view(R.id.img_view_cross).getVisibility());
    }

    @Test
    public void tyreGuideOpensTheEndOfLifeDialogOnRowsTwoAndSix() {
        Values.if_tyre = true;
        driver.launch(Chapters.class);
        assertEquals("Tyre basics", title(0));
        // In the tyre guide, rows 2 and 6 show an alert dialog instead of opening a chapter, each
        // with its own message; button1 closes the first.
        tapRow(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.alert_msg42),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        tapRow(6);
        assertEquals(string(R.string.alert_msg39),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
        // Row 6 also leaves Values.gif_index at 6.
        assertEquals(6, Values.gif_index);
        ShadowDialog.getLatestDialog().dismiss();

        // Any other row, such as row 1, opens ChapterContent with the tyre epub.
        tapRow(1);
        assertTrue(driver.current() instanceof ChapterContent);
        assertEquals(EpubContent.TyreEpub, driver.current().getIntent().getIntExtra("epubtype", -1));
    }

    @Test
    public void aMissingLanguageIsDownloadedAndAnInstalledOneLoadsAtOnce() {
        Values.if_tyre = false;
        driver.launch(Chapters.class);
        // German is not installed, so choosing it asks to download; after a positive answer,
        // waitFor polls until the stored language becomes "de".
        chooseLanguage(R.id.menu_de);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(() -> "de".equals(AppDriver.prefs().getString("m2_lang", ""))));
        driver.settle(200);
        // The "DE " prefix on the first title shows that the German content was loaded once the
        // download finished.
        assertEquals("DE Getting started", title(0));

        // English is already installed, so choosing it switches at once, with no prompt and no
        // waiting.
        chooseLanguage(R.id.menu_en);
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
        assertEquals("Getting started", title(0));
    }

    @Test
    public void aBrokenLanguageArchiveKeepsTheStoredLanguage() throws Exception {
        Values.if_tyre = false;
        driver.launch(Chapters.class);
        // The Spanish archive is served broken; unpacked() waits until it has been unpacked, and
        // afterwards the stored language, the screen and the English titles must all be unchanged.
        serveBrokenArchive("q30_es");
        chooseLanguage(R.id.menu_es);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unpacked());
        driver.settle(200);
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
        assertTrue(driver.current() instanceof Chapters);
        assertEquals("Getting started", title(0));
    }

    @Test
    public void aMissingLanguageWithoutNetworkShowsTheInternetAlert() {
        Values.if_tyre = false;
        driver.launch(Chapters.class);
        // Going offline before choosing a missing language makes the internet alert (alert_msg23)
        // appear with no download prompt, and the language stays "en".
        AppDriver.offline();
        chooseLanguage(R.id.menu_fr);
        assertEquals(string(R.string.alert_msg23), alertMessage());
        assertEquals("en", AppDriver.prefs().getString("m2_lang", ""));
    }
}
