/*
 * Draws the camera image for each rendered frame and, when a recognised image target is in view,
 * pauses tracking and lays a popup over the camera view that matches the target's user-data
 * string. The GL thread calls onSurfaceCreated, which runs initRendering, and then onDrawFrame,
 * which runs renderFrame. Popup work is posted to the main looper so that views are only changed
 * there. State is shared with the activity through isDetected, clickARName, inflatedLayout,
 * inflatedLayout_second and layoutCameraView; the refresh and back buttons clear that state and
 * resume tracking. Tapping any popup opens ChapterContent at the index held in the tapped view's
 * tag.
 */
package q30.mobio.com.infinitydriverguide;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.infiniti.idg.R;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Trackable;
import com.vuforia.TrackableResult;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;
import q30.mobio.com.infinitydriverguide.vuforia.SampleApplicationException;
import q30.mobio.com.infinitydriverguide.vuforia.SampleApplicationSession;
import q30.mobio.com.infinitydriverguide.vuforia.Texture;

/**
 * Acts as both the GL renderer and the click listener for every popup, because setBackground
 * registers this object on each view it decorates.
 */
public class ARDetectionQ60 implements GLSurfaceView.Renderer, View.OnClickListener
{
    private static final String LOGTAG = "ImageTargetRenderer";

    /**
     * Used to pause and resume tracking, and receives the surface events forwarded from the GL
     * callbacks.
     */
    private SampleApplicationSession vuforiaAppSession;
    /**
     * Holds the UI state shared with the listeners below; the main-thread tasks read and write its
     * fields.
     */
    private ImageTargets mActivity;
    public static ImageView iv;

    private Vector<Texture> mTextures;
    /**
     * Null until initRendering runs from onSurfaceCreated, so renderFrame depends on that callback
     * having happened first.
     */
    private Renderer mRenderer;
    /**
     * Assigned at the end of initRendering and used by the posted tasks and the button listeners
     * to build popups.
     */
    private LayoutInflater inflater;
    /**
     * Popup image file names are appended directly to this, which works because the literal ends
     * with a slash: path A and car path B give A + B + "/drawables/" + "q60_popup_trip.png".
     */
    private String drawable_folder ="";
    /**
     * Values.path and Values.car_path are read once here, so later changes to them do not affect
     * this renderer.
     */
    public ARDetectionQ60(ImageTargets activity, SampleApplicationSession session)
    {
        mActivity = activity;
        vuforiaAppSession = session;
        drawable_folder = Values.path + Values.car_path + "/drawables/";
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.d(LOGTAG, "GLRenderer.onSurfaceCreated");
        initRendering();
        vuforiaAppSession.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Passes the new surface width and height straight to the session.
        Log.d(LOGTAG, "GLRenderer.onSurfaceChanged");
        vuforiaAppSession.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // While the activity is inactive the method returns before Renderer.begin, so no frame is
        // drawn and no popup tasks are posted.
        if (!mActivity.mIsActive)
            return;
        renderFrame();
    }

    @Override
    public void onClick(View v)
    {
        startChapterContent(v);
    }

    /**
     * Everything between begin and end uses the State returned by begin. Each trackable result in
     * that state posts one Runnable to the main thread, which decides whether to show a popup.
     */
    private void renderFrame()
    {
        State state = mRenderer.begin();

        // The camera image is drawn first so that any later GL drawing in the frame lands on top
        // of it.
        mRenderer.drawVideoBackground();

        // reflection value 1 means the video background is mirrored
        if (Renderer.getInstance().getVideoBackgroundConfig().getReflection() == 1)
            GLES20.glFrontFace(GLES20.GL_CW);
        else
            GLES20.glFrontFace(GLES20.GL_CCW);

        // With two targets in view, two tasks are posted; the first one that matches sets
        // isDetected, and the second then returns at the guard without adding a popup.
        for (int tIdx = 0; tIdx < state.getNumTrackableResults(); tIdx++)
        {
            TrackableResult result = state.getTrackableResult(tIdx);
            Trackable trackable = result.getTrackable();
            printUserData(trackable);

            // Captured as a final local so the Runnable uses the user data of this trackable, even
            // though it runs later on another thread.
            final String userDataToCompare = (String)trackable.getUserData();
            // Bound to the main looper because inflating views and calling addView must happen on
            // the UI thread, not on the GL thread that runs this loop.
            Handler handler = new Handler(mActivity.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // A target stays in view for several frames before tracking pauses, and each
                    // frame posts a task: once a popup is shown, the later tasks do nothing.
                    if (mActivity.isDetected)
                        return;

                    // Matching uses equalsIgnoreCase, so "AC_LEFT_1" selects the same popup as
                    // "ac_left_1"; each group of numbered names maps to one layout and one image.
                    if (userDataToCompare.equalsIgnoreCase("ac_left_1") ||
                            userDataToCompare.equalsIgnoreCase("ac_left_2") ||
                            userDataToCompare.equalsIgnoreCase("ac_left_3")) {

                        try {
                            // The flag is set before pauseAR, so even when pauseAR throws, the
                            // flag stays true and the popup below is still shown.
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        // Stored for startChapterContent, which sends it to ChapterContent as
                        // "ar_name".
                        mActivity.clickARName = "AC Radio";
                        // With a null root, the layout_ attributes on the inflated root are not
                        // applied; layoutCameraView gives the view default parameters when it is
                        // added.
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_ac_radio_left, null, false);
                        // Also makes the whole popup tappable, because setBackground registers
                        // this class as the click listener.
                        setBackground(drawable_folder + "q60_popup_ac_radio_left.png", mActivity.inflatedLayout);
                        // Earlier children of layoutCameraView are not removed here; the
                        // isDetected guard keeps a second popup out until refresh or back clears
                        // the flag.
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("radio_1") ||
                            userDataToCompare.equalsIgnoreCase("radio_2") ||
                            userDataToCompare.equalsIgnoreCase("radio_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Radio";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_ac_radio_middle, null, false);
                        setBackground(drawable_folder + "q60_popup_ac_radio_middle.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("ac_right_1") ||
                            userDataToCompare.equalsIgnoreCase("ac_right_2") ||
                            userDataToCompare.equalsIgnoreCase("ac_right_3") ||
                            userDataToCompare.equalsIgnoreCase("ac_right_4")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "AC Radio";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_ac_radio_right, null, false);
                        setBackground(drawable_folder + "q60_popup_ac_radio_right.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("ac_1") ||
                            userDataToCompare.equalsIgnoreCase("ac_2") ||
                            userDataToCompare.equalsIgnoreCase("ac_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "AC Radio";
                        // This overview popup is the only one whose buttons lead to further
                        // popups.
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_ac_radio, null, false);
                        setBackground(drawable_folder + "q60_popup_ac_radio.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);
                        // The three button listeners swap this popup for inflatedLayout_second.
                        // inflatedLayout keeps its reference, so the back button can put it back.
                        buttonEventInitial(mActivity.inflatedLayout.findViewById(R.id.btn_ac_radio_left));
                        buttonEventInitial(mActivity.inflatedLayout.findViewById(R.id.btn_ac_radio_center));
                        buttonEventInitial(mActivity.inflatedLayout.findViewById(R.id.btn_ac_radio_right));

                    }else if (userDataToCompare.equalsIgnoreCase("combimeter_1") ||
                            userDataToCompare.equalsIgnoreCase("combimeter_2") ||
                            userDataToCompare.equalsIgnoreCase("combimeter_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Combination Meter";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_combimeter, null, false);
                        setBackground(drawable_folder + "q60_popup_combimeter.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("infiniti_control_1") ||
                            userDataToCompare.equalsIgnoreCase("infiniti_control_2") ||
                            userDataToCompare.equalsIgnoreCase("infiniti_control_3") ||
                            userDataToCompare.equalsIgnoreCase("infiniti_control_4")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Infiniti Control";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_infiniti_control, null, false);
                        setBackground(drawable_folder + "q60_popup_infiniti_control.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("drive_mode_1") ||
                            userDataToCompare.equalsIgnoreCase("drive_mode_2") ||
                            userDataToCompare.equalsIgnoreCase("drive_mode_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Drive Mode";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_drive_mode, null, false);
                        setBackground(drawable_folder + "q60_popup_drive_mode.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("steering_left_1") ||
                            userDataToCompare.equalsIgnoreCase("steering_left_2") ||
                            userDataToCompare.equalsIgnoreCase("steering_left_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Steering wheel";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_steering_left, null, false);
                        setBackground(drawable_folder + "q60_popup_steering_wheel_left.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("steering_right_1") ||
                            userDataToCompare.equalsIgnoreCase("steering_right_2") ||
                            userDataToCompare.equalsIgnoreCase("steering_right_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Steering wheel";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_steering_right_1, null, false);
                        setBackground(drawable_folder + "q60_popup_steering_wheel_right.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("switch_1") ||
                            userDataToCompare.equalsIgnoreCase("switch_2") ||
                            userDataToCompare.equalsIgnoreCase("switch_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Switch Panel";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_switch_panel, null, false);
                        setBackground(drawable_folder + "q60_popup_switch_panel.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("trip_1") ||
                            userDataToCompare.equalsIgnoreCase("trip_2") ||
                            userDataToCompare.equalsIgnoreCase("trip_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Trip";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_trip, null, false);
                        setBackground(drawable_folder + "q60_popup_trip.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("interior_lights_1") ||
                            userDataToCompare.equalsIgnoreCase("interior_lights_2") ||
                            userDataToCompare.equalsIgnoreCase("interior_lights_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        mActivity.clickARName = "Interior Lights";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_interior_lights, null, false);
                        setBackground(drawable_folder + "q60_popup_interior_lights.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }else if (userDataToCompare.equalsIgnoreCase("start_stop_ignition_1") ||
                            userDataToCompare.equalsIgnoreCase("start_stop_ignition_2") ||
                            userDataToCompare.equalsIgnoreCase("start_stop_ignition_3")) {

                        try {
                            mActivity.isDetected = true;
                            vuforiaAppSession.pauseAR();
                        } catch (SampleApplicationException e) {
                            e.printStackTrace();
                        }
                        // The string is passed unchanged to ChapterContent as "ar_name".
                        mActivity.clickARName = "Start Stop Ingition";
                        mActivity.inflatedLayout = inflater.inflate(R.layout.q60_start_stop, null, false);
                        setBackground(drawable_folder + "q60_popup_start_stop.png", mActivity.inflatedLayout);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                    }
                    else {
                        // Reached only when isDetected was already false, because of the guard at
                        // the top, so an unrecognised target leaves tracking running and shows
                        // nothing.
                        mActivity.isDetected = false;
                    }
                }
            });
        }
        // Closes the frame opened by begin at the top of this method; every begin needs this
        // matching call.
        mRenderer.end();
    }

    private void printUserData(Trackable trackable)
    {
        String userData = (String) trackable.getUserData();
    }

    /**
     * Keeps a reference to the caller's vector, not a copy.
     */
    public void setTextures(Vector<Texture> textures)
    {
        mTextures = textures;
    }

    /**
     * Runs on the GL thread from onSurfaceCreated. It hides the loading dialog, finds the overlay
     * containers, wires the refresh, info and back buttons, and finally creates the inflater.
     */
    private void initRendering()
    {
        mRenderer = Renderer.getInstance();
        // message 0 hides the loading dialog
        mActivity.loadingDialogHandler.sendEmptyMessage(0);

        // layoutCameraView receives the popups; layoutBackRefreshView holds the refresh, back and
        // info buttons.
        mActivity.layoutCameraView = (RelativeLayout) mActivity.findViewById(R.id.camera_overlay_layout_2);
        mActivity.layoutBackRefreshView = (ViewGroup) mActivity.findViewById(R.id.camera_overlay_layout);

        ImageButton ibRefresh = (ImageButton) mActivity.layoutBackRefreshView.findViewById(R.id.refresh);
        ImageButton ibBack = (ImageButton) mActivity.layoutBackRefreshView.findViewById(R.id.back);
        ImageButton ibInfo = (ImageButton) mActivity.layoutBackRefreshView.findViewById(R.id.info);

        ibRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is cleared first, so once tracking resumes, the next recognised target
                // opens a popup again.
                mActivity.isDetected = false;
                try {
                    // Removes the popup and any sub-popup in one call before tracking restarts.
                    mActivity.layoutCameraView.removeAllViews();
                    vuforiaAppSession.resumeAR();
                } catch (SampleApplicationException e) {
                    e.printStackTrace();
                }
            }
        });

        ibInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a target is already detected, tracking was paused at detection, so it is
                // only paused here when nothing is showing.
                if(!mActivity.isDetected){
                    try {
                        vuforiaAppSession.pauseAR();
                    } catch (SampleApplicationException e) {
                        e.printStackTrace();
                    }
                }
                // The info screen is shown in either case, after tracking has been paused.
                mActivity.showInfo();
            }
        });

        // Back steps out one level at a time: from a sub-popup to the overview popup, from a popup
        // to live tracking, and from live tracking to the activity's exit alert.
        ibBack.setOnClickListener(new View.OnClickListener() {
            // isAttachedToWindow was added in API level 19; the NewApi lint check is suppressed
            // for this method.
            @SuppressLint("NewApi")
            public void onClick(View v) {
                if(mActivity.inflatedLayout_second != null && mActivity.inflatedLayout_second.isAttachedToWindow()){
                    mActivity.layoutCameraView.removeView(mActivity.inflatedLayout_second);
                    mActivity.inflatedLayout_second = null;
                    // Puts back the overview popup that buttonEventInitial removed with
                    // removeAllViews, which returns the user to the three-button screen.
                    mActivity.layoutCameraView.addView(mActivity.inflatedLayout);

                }else if(mActivity.inflatedLayout != null && mActivity.inflatedLayout.isAttachedToWindow()){
                    try {
                        // After this, inflatedLayout still holds its view but that view is
                        // detached, so the next back press falls through to backButtonAlert.
                        mActivity.layoutCameraView.removeAllViews();
                        mActivity.isDetected = false;
                        vuforiaAppSession.resumeAR();
                    } catch (SampleApplicationException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    mActivity.backButtonAlert();
                }
            }
        });

        // Built from the activity, so the inflated popups use that context.
        inflater=LayoutInflater.from(mActivity);

    }

    /**
     * Handles only the three ac_radio button ids; a view with any other id gets a listener whose
     * switch matches no case and does nothing.
     */
    public void buttonEventInitial(View img_view){
        img_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.btn_ac_radio_left:{
                        // Removes the overview popup from the screen, but mActivity.inflatedLayout
                        // still refers to it, so back can restore it.
                        mActivity.layoutCameraView.removeAllViews();
                        // Stored as the second layer so the back handler can detect it with
                        // isAttachedToWindow and remove it.
                        mActivity.inflatedLayout_second = inflater.inflate(R.layout.q60_ac_radio_left, null, false);
                        // setBackground also makes the sub-popup tappable, so tapping it opens the
                        // chapter, just like tapping a first-level popup.
                        setBackground(drawable_folder + "q60_popup_ac_radio_left.png", mActivity.inflatedLayout_second);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout_second);
                        break;
                    }
                    case R.id.btn_ac_radio_center:{
                        mActivity.layoutCameraView.removeAllViews();
                        mActivity.inflatedLayout_second = inflater.inflate(R.layout.q60_ac_radio_middle, null, false);
                        setBackground(drawable_folder + "q60_popup_ac_radio_middle.png", mActivity.inflatedLayout_second);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout_second);
                        break;
                    }
                    case R.id.btn_ac_radio_right:{
                        mActivity.layoutCameraView.removeAllViews();
                        mActivity.inflatedLayout_second = inflater.inflate(R.layout.q60_ac_radio_right, null, false);
                        setBackground(drawable_folder + "q60_popup_ac_radio_right.png", mActivity.inflatedLayout_second);
                        mActivity.layoutCameraView.addView(mActivity.inflatedLayout_second);
                        break;
                    }
                }
            }
        });
    }

    /**
     * The tag must hold an integer string: a tag of "12" sends index 12. A missing tag or a
     * non-numeric tag makes the call throw before the activity starts.
     */
    private void startChapterContent(View v){
        Intent intent = new Intent(mActivity, ChapterContent.class);
        intent.putExtra("index", Integer.parseInt(v.getTag().toString()));
        // Parses the tag a second time, only to log it.
        Log.e("Button Tag", "" + Integer.parseInt(v.getTag().toString()));
        intent.putExtra("epubtype", EpubContent.ButtonEpub);
        // ChapterContent reads index, epubtype, infoscrollto and ar_name; ar_name carries the name
        // of the last target detected.
        intent.putExtra("infoscrollto", ChapterContent.InfoScrollToAR);
        intent.putExtra("ar_name", mActivity.clickARName);
        mActivity.startActivity(intent);
    }

    /**
     * Inflates the layout into inflatedLayout_second without attaching it to layoutCameraView.
     */
    private void createPopup(int layout, int value){
        mActivity.inflatedLayout_second = inflater.inflate(layout, null, false);
    }

    /**
     * Loads the image file from disk and sets it as the view's background, then makes this class
     * the view's click listener.
     */
    public void setBackground(String imagePath, View view){
        try{
            // Drawable.createFromPath returns null when the file cannot be decoded; the view then
            // has no background but is still tappable.
            Drawable d = Drawable.createFromPath(imagePath);
            view.setBackgroundDrawable(d);
            // The listener is set after the background, so an exception thrown above leaves the
            // view without a click handler.
            view.setOnClickListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
