package q30.mobio.com.infinitydriverguide;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What every test starts from: the content server stand-in, an empty content root, Wi-Fi, and the
 * start's screen size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {

    protected final AppDriver driver = new AppDriver();

    @BeforeClass
    public static void startServer() throws Exception {
        AppDriver.startServer();
    }

    @Before
    public void freshDevice() throws Exception {
        AppDriver.freshContent();
        AppDriver.wifi();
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
