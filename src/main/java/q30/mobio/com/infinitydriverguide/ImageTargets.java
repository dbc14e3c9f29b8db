/*
 * Runs the augmented-reality screen. ARDetectionQ60 draws into an OpenGL ES 2 GLSurfaceView and
 * shares one SampleApplicationSession with this activity; the camera_overlay layout is stacked on
 * top. A loading dialog shows from creation until message 0 reaches loadingDialogHandler. onResume
 * and onPause start and stop the GL view and the AR session together, and the public fields are
 * open to the renderer, which is given this activity.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.infiniti.idg.R;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.vuforia.SampleApplicationException;
import q30.mobio.com.infinitydriverguide.vuforia.SampleApplicationSession;

/**
 * The AR screen: the camera view drawn by ARDetectionQ60, with the popups of the detected
 * controls over it and the refresh, back and info buttons.
 */
public class ImageTargets extends Activity {

    /** True while the AR session runs. */
    public boolean mIsActive = false;
    /** True while a detected target's popup is shown; tracking stays paused then. */
    public boolean isDetected = false;
    public String clickARName = "";
    public View inflatedLayout;
    public View inflatedLayout_second;
    public RelativeLayout layoutCameraView;
    public ViewGroup layoutBackRefreshView;

    private ProgressDialog loadingDialog;
    private SampleApplicationSession vuforiaAppSession;
    private GLSurfaceView mGlView;
    private ARDetectionQ60 mRenderer;

    /** Message 0 hides the loading dialog. */
    public final Handler loadingDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler uses the main looper, so other threads such as the GL render thread can
            // send message 0. The null check covers a message that arrives before onCreate has
            // built the dialog.
            if (msg.what == 0 && loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Shown before the AR setup; only message 0 on loadingDialogHandler closes it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getResources().getString(R.string.alert_msg5));
        loadingDialog.show();

        vuforiaAppSession = new SampleApplicationSession();
        mRenderer = new ARDetectionQ60(this, vuforiaAppSession);
        mGlView = new GLSurfaceView(this);
        // GLSurfaceView requires the client version to be set before setRenderer.
        mGlView.setEGLContextClientVersion(2);
        mGlView.setRenderer(mRenderer);
        setContentView(mGlView);
        // addContentView stacks the overlay over the GL view at full size instead of replacing it.
        addContentView(getLayoutInflater().inflate(R.layout.camera_overlay, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlView.onResume();
        // While a popup is shown, resuming skips resumeAR, so tracking stays paused, for example
        // after coming back from the info pages.
        if (!isDetected) {
            try {
                vuforiaAppSession.resumeAR();
            } catch (SampleApplicationException e) {
                e.printStackTrace();
            }
        }
        // Set even when resumeAR threw or was skipped.
        mIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        mGlView.onPause();
        try {
            // pauseAR runs on every pause, including when tracking was already paused for a popup.
            vuforiaAppSession.pauseAR();
        } catch (SampleApplicationException e) {
            e.printStackTrace();
        }
    }

    /** Opens the info pages at the AR entry. */
    public void showInfo() {
        Intent intent = new Intent(this, ChapterContent.class);
        // Both extras are read by ChapterContent: the info epub, scrolled to its AR entry.
        intent.putExtra("epubtype", EpubContent.InfoEpub);
        intent.putExtra("infoscrollto", ChapterContent.InfoScrollToAR);
        startActivity(intent);
    }

    /** Asks before leaving the AR screen. */
    public void backButtonAlert() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alert_title10))
                .setMessage(getResources().getString(R.string.exit_ar))
                .setPositiveButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity closes only on confirmation; the negative button just
                        // dismisses the dialog.
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_msg34), null)
                .show();
    }
}
