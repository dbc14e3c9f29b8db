package q30.mobio.com.infinitydriverguide;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The start: runs the content server stand-in, launches the launcher activity under Robolectric
 * from a clean state, prints the screen and saves it as target/screen.png. Then it takes a
 * command a line from standard input, and shows the screen again after each:
 *   tap ID          tap the view of that id (an R.id name, or a number: the warning-light icons)
 *   yes | no        answer the showing alert
 *   back            the back key
 *   type ID TEXT    type into a text box
 *   row N           tap row N of the list or grid
 *   touch X Y       a finger's tap at that point of the picture (pixels)
 *   drag X1 Y1 X2 Y2  a finger drawn from the first point to the second
 *   target NAME     put an AR target (e.g. ac_1) in front of the stand-in camera for two frames
 *   wait MS         let the app run a while (downloads)
 *   quit
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) throws Exception {
        AppDriver.startServer();
        System.exit(JUnitCore.runClasses(AppHost.class).getFailureCount());
    }

    @Test
    public void run() throws Exception {
        AppDriver.wifi();
        AppDriver driver = new AppDriver();
        driver.launch(HomeActivity.class);
        show(driver);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] word = line.trim().split(" ", 3);
            try {
                switch (word[0]) {
                    case "tap": driver.tap(id(word[1])); break;
                    case "yes": driver.answer(AlertDialog.BUTTON_POSITIVE); break;
                    case "no": driver.answer(AlertDialog.BUTTON_NEGATIVE); break;
                    case "back": driver.back(); break;
                    case "type": ((EditText) driver.view(id(word[1]))).setText(word.length > 2 ? word[2] : ""); break;
                    case "row": row(driver, Integer.parseInt(word[1])); break;
                    case "touch": driver.touch(fingerPath(line, 1)); break;
                    case "drag": driver.touch(fingerPath(line, 10)); break;
                    case "target": driver.arFrame(word[1]); break;
                    case "wait": driver.settle(Long.parseLong(word[1])); break;
                    default: System.out.println("unknown command: " + line); continue;
                }
                driver.settle(1000);
            } catch (Exception e) {
                System.out.println("cannot: " + line + " (" + e + ")");
            }
            if (driver.current() == null) {
                System.out.println("The app has closed.");
                return;
            }
            show(driver);
        }
    }

    private static int id(String name) {
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.infiniti.idg");
    }

    private static void row(AppDriver driver, int n) {
        AbsListView list = driver.current().findViewById(android.R.id.list);
        if (list == null) {
            list = driver.current().findViewById(id("grid_view"));
        }
        View row = list.getAdapter().getView(n, null, list);
        if (list instanceof ListView) {
            list.performItemClick(row, n, n);
        } else {
            row.performClick();
        }
    }

    /** The points of a finger drawn in the given steps between the line's two points (one for a tap). */
    private static float[] fingerPath(String line, int steps) {
        String[] word = line.trim().split("\\s+");
        float x1 = Float.parseFloat(word[1]), y1 = Float.parseFloat(word[2]);
        float x2 = word.length > 4 ? Float.parseFloat(word[3]) : x1, y2 = word.length > 4 ? Float.parseFloat(word[4]) : y1;
        float[] xy = new float[2 * steps + 2];
        for (int i = 0; i <= steps; i++) {
            xy[2 * i] = x1 + (x2 - x1) * i / steps;
            xy[2 * i + 1] = y1 + (y2 - y1) * i / steps;
        }
        return xy;
    }

    private static void show(AppDriver driver) throws Exception {
        File png = new File("target/screen.png");
        driver.screenshot(png);
        System.out.println(driver.describe() + "\n(picture: " + png.getPath() + ")");
    }
}
