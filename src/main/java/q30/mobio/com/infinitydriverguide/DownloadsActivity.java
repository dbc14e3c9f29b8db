/*
 * Lets the user download, unpack or delete the content folder of each of three cars, one button
 * per car. Button index i is tied to folder Values.path + Values.getCarFolder(i + 1) and to
 * carUrl(i). A tap picks delete or download by whether that folder exists and stores the index in
 * car, which the later dialog callbacks read. A download runs as a chain: confirmation, connection
 * check, reachability check on a worker thread, an Ion write to car.zip, then unzipping on another
 * worker thread. Each step's result is posted back to the main thread through a Handler, and
 * checkCars repaints the icons on every resume, delete and extraction.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.infiniti.idg.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * Downloads: a row per car with the download image, or the delete image once the car's folder is
 * there. A car's archive unpacks into Values.path as the car's folder.
 */
public class DownloadsActivity extends Activity implements View.OnClickListener {

    /**
     * The order here fixes the car index used everywhere else: index i pairs with carUrl(i) and
     * getCarFolder(i + 1), so the three lists must stay in the same order.
     */
    private static final int[] BUTTONS = {R.id.download_q30, R.id.download_qx30, R.id.download_q60};

    /**
     * Index of the car last tapped, set in onClick before any dialog opens; the delete and
     * download callbacks read it when their button is pressed.
     */
    private int car;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_downloads);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repainting on every resume makes the icons match the folders on disk even when they
        // changed while this screen was in the background.
        checkCars();
    }

    private File carFolder(int i) {
        // getCarFolder takes a 1-based car number while i is 0-based, e.g. i = 2 asks for
        // getCarFolder(3).
        return new File(Values.path + Values.getCarFolder(i + 1));
    }

    private String carUrl(int i) {
        String[] urls = {Values.q30_car, Values.qx30_car, Values.q60_car};
        // Only valid for i in 0..2; it is called with car, which onClick only ever sets to a
        // BUTTONS index.
        return urls[i];
    }

    public void checkCars() {
        for (int i = 0; i < BUTTONS.length; i++) {
            ((ImageView) findViewById(BUTTONS[i])).setImageResource(
                    carFolder(i).exists() ? R.drawable.delete : R.drawable.download);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == v.getId()) {
                car = i;
                if (carFolder(i).exists()) {
                    showDeleteAlert();
                } else {
                    showDownloadAlert();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If at least one car folder exists, HomeActivity is brought forward with CLEAR_TOP |
        // SINGLE_TOP, which reuses an existing instance and drops the screens above it. Either way
        // this screen then finishes.
        for (int i = 0; i < BUTTONS.length; i++) {
            if (carFolder(i).exists()) {
                startActivity(new Intent(this, HomeActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            }
        }
        finish();
    }

    /**
     * Shared builder that reads the title and message from string resources; callers add their own
     * buttons.
     */
    private AlertDialog.Builder alert(int title, int message) {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getString(title))
                .setMessage(getResources().getString(message));
    }

    public void showDeleteAlert() {
        alert(R.string.alert_title10, R.string.alert_msg38)
                .setPositiveButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // A failed delete is only printed. The checkCars call that follows
                            // then shows the true state, so the delete icon stays if the folder
                            // survived.
                            FileUtils.deleteDirectory(carFolder(car));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        checkCars();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_msg34), null)
                .show();
    }

    public void showDownloadAlert() {
        alert(R.string.alert_title10, R.string.alert_msg13)
                .setPositiveButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Three outcomes: no connection shows alert_msg23, a fast connection
                        // downloads at once, and anything slower asks the user first.
                        if (!DetectConnection.checkInternetConnection(DownloadsActivity.this)) {
                            showAlert(R.string.alert_msg23);
                        } else if (Connectivity.isConnectedFast(DownloadsActivity.this)) {
                            startDownload();
                        } else {
                            showConnectionTypeAlert();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_msg34), null)
                .show();
    }

    public void showConnectionTypeAlert() {
        // Here the positive button (alert_msg16) only closes the dialog, and the negative button
        // (alert_msg14) starts the download.
        alert(R.string.alert_title10, R.string.alert_msg35)
                .setPositiveButton(getResources().getString(R.string.alert_msg16), null)
                .setNegativeButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startDownload();
                    }
                })
                .show();
    }

    /** The internet alert (alert_msg23) or the content alert (alert_msg36). */
    private void showAlert(int message) {
        alert(R.string.alert_title9, message)
                .setPositiveButton(getResources().getString(R.string.alert_msg11), null)
                .show();
    }

    public void startDownload() {
        // Created on the main thread, so runnables posted to it run there and can show dialogs.
        final Handler mHandler = new Handler();
        // The URL is captured before the thread starts, so a later tap that changes car cannot
        // change this download.
        final String url = carUrl(car);
        new Thread() {
            public void run() {
                // The check runs on the worker thread; only the boolean result is posted back to
                // the main thread.
                final boolean reachable = LanguageActivity.isURLReachable(DownloadsActivity.this, url);
                mHandler.post(new Runnable() {
                    public void run() {
                        if (reachable) {
                            // mkdirs makes sure Values.path exists before the archive is written
                            // into it. Every car uses the same file name, car.zip.
                            new File(Values.path).mkdirs();
                            downloadCar(url, Values.path + "/car.zip");
                        } else {
                            showAlert(R.string.alert_msg36);
                        }
                    }
                });
            }
        }.start();
    }

    public void downloadCar(String src, String dest) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.alert_title11));
        progressDialog.setMessage(getResources().getString(R.string.alert_msg24));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Ion.with(this).load(src).progressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Percentage as a float, e.g. 512 of 2048 bytes gives 25.0. With total 0 the float
                // division gives NaN or Infinity, not an exception.
                float p = (float) downloaded / total * 100;
                progressDialog.setMessage(getResources().getString(R.string.alert_msg25) + " "
                        + LanguageActivity.round(p, 2) + "%");
            }
        }).write(new File(dest)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                // The dialog is closed first. The outcome is chosen by file alone: a non-null file
                // goes on to extraction, and null shows the content alert.
                progressDialog.dismiss();
                if (e != null) {
                    e.printStackTrace();
                }
                if (file != null) {
                    extractCar(file);
                } else {
                    showAlert(R.string.alert_msg36);
                }
            }
        });
    }

    public void extractCar(final File archive) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.alert_title8));
        progressDialog.setMessage(getResources().getString(R.string.alert_msg5));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Bound to the main thread, so the dialog dismissal and the alerts below run on the UI
        // thread.
        final Handler mHandler = new Handler();
        new Thread() {
            public void run() {
                boolean success = false;
                try {
                    // Only ZipException is caught; if it is thrown, success stays false and the
                    // content alert follows.
                    new ZipFile(archive).extractAll(Values.path);
                    success = true;
                } catch (ZipException e) {
                    e.printStackTrace();
                }
                // The archive is deleted whether or not extraction worked, so car.zip does not
                // remain after this thread.
                archive.delete();
                final boolean done = success;
                mHandler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        if (done) {
                            SharedPreferences pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
                            // On success, m2_lang is set to "en" only when it is missing or empty;
                            // an existing choice is kept.
                            if (pref.getString("m2_lang", "").equals("")) {
                                pref.edit().putString("m2_lang", "en").commit();
                            }
                        } else {
                            showAlert(R.string.alert_msg36);
                        }
                        // Runs after both success and failure so the icons match whatever folders
                        // the extraction left behind.
                        checkCars();
                    }
                });
            }
        }.start();
    }
}
