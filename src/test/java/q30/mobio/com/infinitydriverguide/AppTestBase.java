package q30.mobio.com.infinitydriverguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.ImageView;

import com.infiniti.idg.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What every test starts from: the content server stand-in, an empty content root, Wi-Fi, and the
 * start's screen size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {

    protected final AppDriver driver = new AppDriver();
    private File brokenArchive;

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer();
    }

    @Before
    public void freshDevice() throws Exception {
        AppDriver.freshContent();
        AppDriver.wifi();
    }

    @After
    public void removeBrokenArchive() {
        if (brokenArchive != null) {
            brokenArchive.delete();
        }
    }

    /** Has the content server stand-in serve /NAME.zip as a broken archive, until the test ends. */
    protected void serveBrokenArchive(String name) throws IOException {
        brokenArchive = new File("stubs/content/" + name + ".zip");
        Files.write(brokenArchive.toPath(), "PK\3\4 cut off".getBytes());
    }

    /** Runs the app until a downloaded archive has been unpacked, or has failed to. */
    protected boolean unpacked() {
        return driver.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && string(R.string.alert_title8).equals(String.valueOf(shadowOf(d).getTitle())) && !d.isShowing()));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the showing alert, or null. */
    protected String alertMessage() {
        return driver.alert() == null ? null : shadowOf(driver.alert()).getMessage().toString();
    }

    /** The drawable resource an image view shows. */
    protected int image(int id) {
        return shadowOf(((ImageView) driver.view(id)).getDrawable()).getCreatedFromResId();
    }
}
