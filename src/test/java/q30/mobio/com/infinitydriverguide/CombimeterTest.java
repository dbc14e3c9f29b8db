/*
 * Tests for the warning-light screens (CombimeterActivity1 to 3), where icons sit on a rotating
 * CircleLayout, and for the grey-icon search grids. touch() moves coordinates from the circle's
 * frame into window coordinates before the driver sends them. panelPage() reads the URL last
 * loaded into the panel's WebView and asserts that the file exists on disk. greyGridOf runs the
 * same grid checks for one car type, and the last test calls it for all three.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.infiniti.idg.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import q30.mobio.com.infinitydriverguide.circleview.CircleImageView;
import q30.mobio.com.infinitydriverguide.circleview.CircleLayout;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/** The warning lights and the grey grid. */
public class CombimeterTest extends AppTestBase {

    private CircleLayout circle() {
        return driver.view(R.id.circle_layout);
    }

    /** A touch through the given points of the circle, as the driver's finger on the screen. */
    private void touch(float... xy) {
        // getLocationInWindow gives the circle's left and top, and at[i % 2] adds left to even
        // entries (x) and top to odd entries (y). For example, a circle at (0, 120) turns the
        // point (50, 30) into (50, 150).
        int[] at = new int[2];
        circle().getLocationInWindow(at);
        for (int i = 0; i < xy.length; i++) {
            xy[i] += at[i % 2];
        }
        driver.touch(xy);
    }

    private String panelPage() {
        String url = shadowOf((WebView) driver.view(R.id.web)).getLastLoadedUrl();
        assertTrue(url, new File(Uri.parse(url).getPath()).exists());
        return url;
    }

    @Test
    public void warningLightsShowTheSelectedIconItsChapterAndOpenATappedOne() throws Exception {
        AppDriver.installCar(3);
        driver.launch(CombimeterActivity3.class);
        // The third car's circle holds 26 icons.
        assertEquals(26, circle().getChildCount());
        CircleImageView first = (CircleImageView) circle().getSelectedItem();
        assertNotNull(((ImageView) driver.view(R.id.selected_imageView)).getBackground());

        ((CombimeterActivity3) driver.current()).slideUpDown(null);
        // slideUpDown shows the hidden panel and loads the English page named after the selected
        // icon's id. Back then closes the panel (GONE) instead of leaving the screen.
        assertEquals(View.VISIBLE, driver.view(R.id.hidden_panel).getVisibility());
        assertTrue(panelPage().endsWith("/.combi_en/OEBPS/page_" + first.getId() + ".xhtml"));
        driver.back();
        assertEquals(View.GONE, driver.view(R.id.hidden_panel).getVisibility());

        View icon = circle().getChildAt(7);
        // A touch that goes down and up at the same point, one pixel inside icon 7, acts as a tap.
        // The offsets are relative to the circle because touch() adds its position.
        touch(icon.getLeft() + 1, icon.getTop() + 1, icon.getLeft() + 1, icon.getTop() + 1);
        assertTrue(driver.current() instanceof ChapterContent);
        assertEquals(EpubContent.CombiEpub, driver.current().getIntent().getIntExtra("epubtype", -1));
        // The chapter index is the icon's id minus one.
        assertEquals(icon.getId() - 1, driver.current().getIntent().getIntExtra("index", -1));
        driver.back();
        // The first back leaves the chapter and the second closes the lights screen, so no
        // activity is left.
        driver.back();
        assertEquals(null, driver.current());
    }

    @Test
    public void aDragTurnsTheCircleAndSelectsTheIconNearestTheTop() throws Exception {
        AppDriver.installCar(1);
        driver.launch(CombimeterActivity1.class);
        // The first car's circle holds 21 icons.
        assertEquals(21, circle().getChildCount());
        View before = circle().getSelectedItem();
        float cx = circle().getWidth() / 2f;
        float cy = circle().getHeight() / 2f;
        float r = cy * 0.8f;
        // The drag starts at the top of a radius of 0.8 of the half-height, passes the upper-right
        // diagonal and ends level with the centre on the right. With a height of 500: cy 250, r
        // 200, points (cx, 50), (cx+140, 110), (cx+200, 250).
        touch(cx, cy - r, cx + r * 0.7f, cy - r * 0.7f, cx + r, cy);
        View after = circle().getSelectedItem();
        assertNotSame(before, after);
        // After the turn, the new selection's horizontal centre is within 2 px of cx and it sits
        // above the centre, so it is the icon nearest the top.
        assertEquals(cx, (after.getLeft() + after.getRight()) / 2f, 2);
        assertTrue(after.getTop() < cy);

        ((CombimeterActivity1) driver.current()).slideUpDown(null);
        assertTrue(panelPage().endsWith("/page_" + after.getId() + ".xhtml"));

        // A one-element array lets the lambda record the call.
        boolean[] centre = {false};
        circle().setOnCenterClickListener(() -> centre[0] = true);
        // A tap at the exact centre fires the centre listener, and the selection and the screen
        // stay as they were.
        touch(cx, cy, cx, cy);
        assertTrue(centre[0]);
        assertTrue(driver.current() instanceof CombimeterActivity1);
        assertEquals(after, circle().getSelectedItem());
    }

    @Test
    public void aLanguageChosenOnTheWarningLightsLandsInTheOpenCarsFolder() throws Exception {
        AppDriver.installCar(2);
        driver.launch(MenuActivity.class);
        driver.tap(R.id.menu_lights);
        driver.tap(R.id.lang);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.menu_pl)).setChecked(true);
        driver.settle(300);
        // Before the download is confirmed, the content URL built for Polish already points at the
        // archive of the open car (the second car).
        assertTrue(((CombimeterActivity2) driver.current()).contentUrl.endsWith("/qx30_pl.zip"));
        driver.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(() -> "pl".equals(AppDriver.prefs().getString("m2_lang", ""))));
        assertTrue(new File(Values.path + "/qx30/m2_epub/combimeter_pl.epub").exists());
        // Tapping the view with id 7 loads that icon's page from the unpacked Polish folder. The
        // expected string keeps the doubled slash after Values.path, so any change in how the path
        // is joined fails this check.
        driver.tap(7);
        String page = shadowOf((WebView) driver.view(R.id.web)).getLastLoadedUrl();
        assertEquals("file://" + Values.path + "//qx30/m2_epub/.combi_pl/OEBPS/page_7.xhtml", page);
    }

    private GridView grid() {
        return driver.view(R.id.grid_view);
    }

    /**
     * Each car's grey grid holds 6 items; the first carries index firstGrey, and the single "FOG"
     * match opens chapter firstGrey + 5 (26 + 5 = 31 for the third car).
     */
    private void greyGridOf(int type, Class<? extends android.app.Activity> lights, int firstGrey) throws Exception {
        AppDriver.installCar(type);
        driver.launch(lights);
        driver.tap(R.id.gray_button);
        assertEquals(6, grid().getAdapter().getCount());
        assertEquals(firstGrey, ((EpubContent.Epub) grid().getAdapter().getItem(0)).index);
        ((EditText) driver.view(R.id.ed_txt_search)).setText("FOG");
        assertEquals(1, grid().getAdapter().getCount());
        // The test clicks the view that the adapter builds instead of sending an item click to the
        // grid.
        grid().getAdapter().getView(0, null, grid()).performClick();
        driver.settle(200);
        assertEquals(firstGrey + 5, driver.current().getIntent().getIntExtra("index", -1));
        driver.back();
        ((EditText) driver.view(R.id.ed_txt_search)).setText("nothing like this");
        assertEquals(0, grid().getAdapter().getCount());
        driver.tap(R.id.img_view_cross);
        assertEquals(6, grid().getAdapter().getCount());
    }

    @Test
    public void greyGridOfEachCarStartsAfterItsColourIcons() throws Exception {
        // For the first two cars the grey indexes start at 20, and for the third at 26. Each call
        // installs and launches anew and leaves that car's grey search screen open.
        greyGridOf(1, CombimeterActivity1.class, 20);
        assertTrue(driver.current() instanceof CombimeterActivityGraySearch1);
        greyGridOf(2, CombimeterActivity2.class, 20);
        assertTrue(driver.current() instanceof CombimeterActivityGraySearch2);
        greyGridOf(3, CombimeterActivity3.class, 26);
        assertTrue(driver.current() instanceof CombimeterActivityGraySearch3);
    }
}
