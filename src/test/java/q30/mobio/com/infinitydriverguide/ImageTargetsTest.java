/*
 * Tests for the AR screen on the third car. driver.arFrame(name) presents one recognised target; a
 * known target inflates a popup into layoutCameraView and stops the camera, and tracking() reads
 * that camera state. Back and refresh remove popups and restart the camera, while leaving for a
 * chapter with a popup open keeps it stopped. The tests also follow sub-popups, chapter links and
 * the exit alert.
 */
package q30.mobio.com.infinitydriverguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.infiniti.idg.R;
import com.vuforia.CameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;

/** AR on the Q60. */
public class ImageTargetsTest extends AppTestBase {

    /**
     * The activity returned by launch, kept so the tests can read its popup fields directly.
     */
    private ImageTargets ar;

    @Before
    public void setUp() throws Exception {
        AppDriver.installCar(3);
        ar = driver.launch(ImageTargets.class);
    }

    private boolean tracking() {
        // A started camera stands for active tracking; it is stopped while a popup is shown.
        return CameraDevice.getInstance().isStarted();
    }

    @Test
    public void aTargetInViewShowsItsPopupAndPausesTrackingUntilBack() throws Exception {
        // A dialog from the launch must exist here, and it must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(tracking());
        driver.arFrame("TRIP_2");
        assertTrue(ar.isDetected);
        assertFalse(tracking());
        assertEquals(1, ar.layoutCameraView.getChildCount());
        // The target "TRIP_2" gives a popup tagged "12" with a background.
        assertEquals("12", ar.inflatedLayout.getTag());
        assertNotNull(ar.inflatedLayout.getBackground());

        driver.arFrame("combimeter_1");
        // A second target seen while a popup is open leaves clickARName at "Trip".
        assertEquals("Trip", ar.clickARName);

        // Back removes the popup, clears isDetected and starts the camera again.
        driver.tap(R.id.back);
        assertEquals(0, ar.layoutCameraView.getChildCount());
        assertFalse(ar.isDetected);
        assertTrue(tracking());
    }

    @Test
    public void backGoesFromSubPopupToPopupToTheExitAlert() throws Exception {
        driver.arFrame("ac_1");
        driver.tap(ar.inflatedLayout.findViewById(R.id.btn_ac_radio_right));
        // The right radio button replaces the popup with a sub-popup tagged "3" as the only child;
        // back returns to the first popup and nulls inflatedLayout_second.
        assertSame(ar.inflatedLayout_second, ar.layoutCameraView.getChildAt(0));
        assertEquals("3", ar.inflatedLayout_second.getTag());

        driver.tap(R.id.back);
        assertSame(ar.inflatedLayout, ar.layoutCameraView.getChildAt(0));
        assertNull(ar.inflatedLayout_second);
        driver.tap(ar.inflatedLayout.findViewById(R.id.btn_ac_radio_center));
        // The centre button opens the sub-popup tagged "2".
        assertEquals("2", ar.inflatedLayout_second.getTag());
        driver.tap(R.id.back);
        // Two backs close the sub-popup and then the popup, and tracking resumes.
        driver.tap(R.id.back);
        assertEquals(0, ar.layoutCameraView.getChildCount());
        assertTrue(tracking());

        // A back with nothing open asks to exit, and the positive answer closes the screen.
        driver.tap(R.id.back);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(driver.current());
    }

    @Test
    public void refreshClosesThePopupAndAPopupLeftOpenKeepsTrackingPaused() throws Exception {
        driver.arFrame("drive_mode_3");
        driver.tap(R.id.info);
        assertTrue(driver.current() instanceof ChapterContent);
        Intent info = driver.current().getIntent();
        assertEquals(EpubContent.InfoEpub, info.getIntExtra("epubtype", -1));
        // The info button opens the info epub scrolled to the AR part; on return the popup is
        // still open, so the camera stays stopped.
        assertEquals(ChapterContent.InfoScrollToAR, info.getIntExtra("infoscrollto", -1));
        driver.back();
        assertSame(ar, driver.current());
        assertFalse(tracking());

        // Refresh closes the popup and restarts tracking, just as back does.
        driver.tap(R.id.refresh);
        assertEquals(0, ar.layoutCameraView.getChildCount());
        assertFalse(ar.isDetected);
        assertTrue(tracking());
    }

    @Test
    public void aTapOnAPopupOpensThatControlsChapter() throws Exception {
        driver.arFrame("steering_right_1");
        // Tapping the popup opens the button epub at index 10 with the control's name as
        // "ar_name".
        driver.tap(ar.inflatedLayout);
        Intent chapter = driver.current().getIntent();
        assertEquals(EpubContent.ButtonEpub, chapter.getIntExtra("epubtype", -1));
        assertEquals(10, chapter.getIntExtra("index", -1));
        assertEquals("Steering wheel", chapter.getStringExtra("ar_name"));
    }

    @Test
    public void anUnknownTargetShowsNothingAndKeepsTracking() throws Exception {
        // An unknown target inflates nothing and leaves the camera running.
        driver.arFrame("door_1");
        assertFalse(ar.isDetected);
        assertEquals(0, ar.layoutCameraView.getChildCount());
        assertTrue(tracking());
    }
}
