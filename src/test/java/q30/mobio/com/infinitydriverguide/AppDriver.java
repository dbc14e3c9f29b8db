package q30.mobio.com.infinitydriverguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.vuforia.CameraDevice;

import net.lingala.zip4j.core.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import q30.mobio.com.infinitydriverguide.utility.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host for the app under Robolectric, as a user's device would: it starts the
 * activities that the app starts, closes the ones it finishes, taps views and answers dialogs.
 * Tests and the start (AppHost) use it; it can also run the content server stand-in.
 */
public class AppDriver {

    public static final int PORT = 8642;
    private static Process server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<ARDetectionQ60> surfaces = new HashSet<>();

    /** Starts stubs/content_server.py on PORT, unless something answers there already. */
    public static void startServer() throws Exception {
        if (answers()) {
            return;
        }
        server = new ProcessBuilder("python3", "stubs/content_server.py", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/content_server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 20000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("content server stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    /** A new empty content root. */
    public static void freshContent() throws IOException {
        Values.path = Files.createTempDirectory("idg").toString();
    }

    /** Puts a car's archive from the stand-in's content in place, as a download does, and opens it. */
    public static void installCar(int type) throws Exception {
        String folder = Values.getCarFolder(type);
        new ZipFile("stubs/content" + folder + ".zip").extractAll(Values.path);
        RuntimeEnvironment.getApplication().getSharedPreferences("nissan", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        prefs().edit().putString("m2_lang", prefs().getString("m2_lang", "en")).commit();
        Values.type = type;
        Values.car_path = folder;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Puts the device on Wi-Fi (Robolectric's default network is a slow mobile one). */
    public static void wifi() {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Puts the device on a slow (EDGE) mobile network. */
    public static void slowMobile() {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
    }

    public static void offline() {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        settle(300);
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for a while, the main looper's clock moving on with the time. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs the main looper until the condition holds; false if it did not within 15 s. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /**
     * Moves the main looper's clock on by a frame and runs what is due (posted tasks, layout and
     * drawing), follows the activities started and finished, and makes the AR screen's surface.
     */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        follow();
        arSurface();
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.get(i).get().getClass().getName().equals(next.getComponent().getClassName())) {
                        for (int j = i + 1; j < stack.size(); j++) {
                            stack.get(j).get().finish();
                        }
                        next = null;
                        break;
                    }
                }
                if (next == null) {
                    continue;
                }
            }
            if (!stack.isEmpty() && !current().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next);
                stack.add(controller);
                controller.setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        boolean topClosed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> closed = stack.remove(i);
                topClosed |= i == stack.size();
                closed.pause().stop().destroy();
            }
        }
        if (topClosed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    public <V extends View> V view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return current().findViewById(id);
    }

    public void tap(int id) {
        tap(view(id));
    }

    public void tap(View view) {
        view.performClick();
        settle(200);
    }

    /** The latest alert, if it is showing. */
    public AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the latest alert. */
    public void answer(int which) {
        alert().getButton(which).performClick();
        settle(200);
    }

    public void back() {
        current().onBackPressed();
        settle(200);
    }

    /** The screen showing and the latest dialog, if it is showing. */
    public String describe() {
        StringBuilder text = new StringBuilder("Screen: " + current().getClass().getSimpleName());
        View web = current().findViewById(com.infiniti.idg.R.id.web);
        if (web != null && web.isShown() && shadowOf((WebView) web).getLastLoadedUrl() != null) {
            text.append("\nPage: ").append(shadowOf((WebView) web).getLastLoadedUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("\nDialog: ").append(shadowOf(dialog).getTitle());
            if (dialog instanceof AlertDialog) {
                text.append(" - ").append(shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        return text.toString();
    }

    /** Saves a picture of the screen, with the showing dialog drawn over its middle. */
    public void screenshot(File png) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The AR screen's renderer, once its surface is made: the GL thread does that on a device as
     * soon as the screen shows, but can't run here. Null when another screen shows.
     */
    private ARDetectionQ60 arSurface() {
        if (!(current() instanceof ImageTargets)) {
            return null;
        }
        try {
            Field field = ImageTargets.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            ARDetectionQ60 renderer = (ARDetectionQ60) field.get(current());
            if (surfaces.add(renderer)) {
                View screen = current().getWindow().getDecorView();
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, screen.getWidth(), screen.getHeight());
            }
            return renderer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Draws AR frames with the target (or none, if null) in front of the stand-in camera: two, as
     * a target in view stays there for more than one frame before the main thread runs.
     */
    public void arFrame(String target) {
        ARDetectionQ60 renderer = arSurface();
        if (target != null) {
            CameraDevice.getInstance().show(target);
        }
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        CameraDevice.getInstance().clear();
        settle(200);
    }

    /**
     * A finger on the screen: down at the first point, through the others, up at the last; the
     * points are pixels of the screen's picture, x then y.
     */
    public void touch(float... xy) {
        View screen = current().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
        }
        settle(200);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
