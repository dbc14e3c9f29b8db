/*
 * Tests the chapter page against the Q30 content installed before each test. ChapterContent is
 * launched with an epub type and extras, and each test checks which OEBPS page the web view last
 * loaded, which alert shows, or what the analytics log holds.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.infiniti.idg.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;

/** The chapter page. */
public class ChapterContentTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Unpacks the Q30 archive into the fresh root and keeps or sets m2_lang to en, so pages
        // open in English unless a test changes the language.
        AppDriver.installCar(1);
    }

    private ChapterContent open(int epubType, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChapterContent.class).putExtras(extras);
        // Added after the extras are copied, so an epubtype inside extras is replaced.
        intent.putExtra("epubtype", epubType);
        return driver.launch(ChapterContent.class, intent);
    }

    /** The page shown, as a file that must exist. */
    private File page() {
        String url = shadowOf((WebView) driver.view(R.id.web)).getLastLoadedUrl();
        // Only the URL's path is kept, and it must exist, so the assertions test a page that was
        // really unpacked.
        File file = new File(Uri.parse(url).getPath());
        assertTrue(url, file.exists());
        return file;
    }

    @Test
    public void eachEpubTypeShowsTheEntrysPage() {
        open(EpubContent.HomeEpub, new Intent().putExtra("index", 2));
        assertTrue(page().getPath().endsWith("/q30/m2_epub/.ar_homepage_en/OEBPS/page_3.xhtml"));
        open(EpubContent.TyreEpub, new Intent().putExtra("index", 6));
        assertTrue(page().getPath().endsWith("/.tyre_en/OEBPS/page_7.xhtml"));
        open(EpubContent.CombiEpub, new Intent().putExtra("index", 19));
        assertTrue(page().getPath().endsWith("/.combi_en/OEBPS/page_20.xhtml"));
        open(EpubContent.ButtonEpub, new Intent().putExtra("index", 12).putExtra("ar_name", "Trip"));
        assertTrue(page().getPath().endsWith("/.ar_button_en/OEBPS/page_13.xhtml"));
        // The button page with ar_name Trip is expected to log the analytics screen q30.ar.trip.
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("q30.ar.trip"));
    }

    @Test
    public void infoOpensAtTheEntryItIsAskedToScrollTo() {
        open(EpubContent.InfoEpub, new Intent().putExtra("infoscrollto", ChapterContent.InfoScrollToQR));
        assertTrue(page().getPath().endsWith("/.info_en/OEBPS/page_5.xhtml"));
        driver.current().findViewById(R.id.info).performClick();
        driver.settle(200);
        assertTrue(page().getPath().endsWith("/.info_en/OEBPS/page_5.xhtml"));
        // Two back taps are expected to close the page entirely, leaving no activity on the
        // driver's stack.
        driver.tap(R.id.back);
        driver.tap(R.id.back);
        assertEquals(null, driver.current());
    }

    @Test
    public void anIndexPastTheListShowsTheContentAlertThatClosesThePage() {
        // Index 10 is expected to lie past the homepage list, so the content alert shows and its
        // positive answer finishes the page.
        open(EpubContent.HomeEpub, new Intent().putExtra("index", 10));
        assertEquals(string(R.string.alert_msg36), alertMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, driver.current());
    }

    @Test
    public void polishIsDownloadedFromThePolishArchive() {
        ChapterContent content = open(EpubContent.HomeEpub, new Intent());
        // Called directly with a null view; checking the Polish button in the latest dialog is
        // expected to set contentUrl to the q30_pl archive.
        content.onLangClick(null);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.menu_pl)).setChecked(true);
        driver.settle(300);
        assertTrue(content.contentUrl.endsWith("/q30_pl.zip"));
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(() -> "pl".equals(AppDriver.prefs().getString("m2_lang", ""))));
        assertTrue(page().getPath().endsWith("/.ar_homepage_pl/OEBPS/page_1.xhtml"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("q30.pl"));
    }
}
