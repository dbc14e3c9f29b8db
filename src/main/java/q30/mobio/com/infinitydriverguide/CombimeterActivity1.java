/*
 * Shows a rotating circle of icons, read as PNG files from the car content folder, and opens the
 * EPUB chapter that belongs to the chosen icon. onCreate fills the CircleLayout in red, yellow,
 * green, blue order. Each icon's counter becomes its tag and id: onClick opens ChapterContent at
 * tag minus one, and onItemSelected stores the id that loadWebView turns into a chapter index for
 * the slide-up panel. The language dialog starts LanguageUpdateTask. If a language's EPUB files
 * are missing, it downloads a zip with Ion, unzips it with zip4j, then reruns the task, which
 * saves the language and reloads the page.
 */
package q30.mobio.com.infinitydriverguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.infiniti.idg.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;

import q30.mobio.com.infinitydriverguide.circleview.CircleImageView;
import q30.mobio.com.infinitydriverguide.circleview.CircleLayout;
import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * The activity is its own click listener for every circle item and receives the CircleLayout
 * callbacks for selection, item click, end of rotation and centre click.
 */
public class CombimeterActivity1 extends Activity implements View.OnClickListener, CircleLayout.OnItemSelectedListener,
        CircleLayout.OnItemClickListener, CircleLayout.OnRotationFinishedListener, CircleLayout.OnCenterClickListener {

    protected ImageView selectedImageView;
    protected CircleLayout circleLayout;
    private ImageButton infoBtn;
    private ImageButton backBtn;
    private View hiddenPanel;
    private int top;
    private int height;
    private int width;
    private int layout_height;
    /**
     * The "m2_pref" store whose "m2_lang" key holds the saved language code. loadXML reads it to
     * build the page path, and LanguageUpdateTask writes it once the files for a language exist.
     */
    private SharedPreferences m2_shared_pref;
    private SharedPreferences.Editor editor;
    /**
     * The language dialog built by onLangClick; LanguageUpdateTask dismisses it in onPreExecute,
     * so a task must not start before onLangClick has created it.
     */
    private Dialog custom;
    /**
     * Set to EpubContent.CombiEpub in onCreate, which is the only value that makes loadXML build a
     * page URL.
     */
    private int epubType;
    private WebView webview;
    /**
     * Zero-based chapter index that loadWebView derives from id and loadXML uses to pick an entry
     * from chapters.
     */
    private int index;
    /**
     * Id of the most recently selected circle item, set by onItemSelected. Ids are the 1-based
     * counters given when the buttons are loaded.
     */
    private int id;
    private PopupWindow aWindowpopup;
    private LinearLayout mainLayout;
    private LinearLayout mainLinearLayout;
    private ScrollView sc;
    /**
     * Folder the icon PNGs are read from, built once from Values.path and Values.car_path, so
     * those must be set before the activity is constructed.
     */
    private String drawable_folder = Values.path + Values.car_path + "/drawables";
    /**
     * Chapter list parsed by loadXML from the combi EPUB; each entry's html_link names the page
     * inside OEBPS.
     */
    private ArrayList<EpubContent.Epub> chapters = null;
    private String pageUrl = "";
    /**
     * Language code currently being applied. The radio listeners set it through
     * languageButtonEvent, and LanguageUpdateTask uses it for file names, the download URL and the
     * saved preference.
     */
    public String lang2 = "";
    /**
     * Download address chosen in LanguageUpdateTask.onPostExecute from lang2 and Values.type; it
     * stays empty when Values.type is not 1, 2 or 3.
     */
    public String contentUrl = "";
    /**
     * Local path the language zip is written to; downloadFile deletes it again if the download
     * reports an error.
     */
    public String contentPath = "";
    /**
     * Result of the reachability check, written by the background thread in initDownload and read
     * on the UI thread after the handler post.
     */
    public boolean con;
    /**
     * Whether the radio button that started the update was checked; onPostExecute saves the
     * language and reloads only when it is true.
     */
    public Boolean isChecked;
    private GoogleApiClient client;
    /**
     * Unzip result, written by the extraction thread and read, then reset to false, by the posted
     * runnable in extractFile.
     */
    private boolean success = false;

    /**
     * Wires the layout and the circle callbacks, then builds the circle items. Click listeners are
     * attached only after all four loaders have added their views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.combimeter_colors);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.combibg);

        m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);

        backBtn = (ImageButton) findViewById(R.id.back);
        infoBtn = (ImageButton) findViewById(R.id.info);
        webview = (WebView) findViewById(R.id.web);

        epubType = EpubContent.CombiEpub;
        hiddenPanel = findViewById(R.id.hidden_panel);

        aWindowpopup = new PopupWindow(CombimeterActivity1.this);

        mainLayout = new LinearLayout(CombimeterActivity1.this);

        // Listeners are registered before any child exists, so the layout can report selection as
        // soon as items are added.
        circleLayout = (CircleLayout) findViewById(R.id.circle_layout);
        circleLayout.setOnItemSelectedListener(this);
        circleLayout.setOnItemClickListener(this);
        circleLayout.setOnRotationFinishedListener(this);
        circleLayout.setOnCenterClickListener(this);

        selectedImageView = (ImageView) findViewById(R.id.selected_imageView);

        View view = circleLayout.getSelectedItem();
        if (view instanceof CircleImageView) {
            String name = ((CircleImageView) view).getName();
        }

        mainLinearLayout = new LinearLayout(CombimeterActivity1.this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mainLinearLayout.setLayoutParams(llp);

        // The four loaders run in this order, which fixes the order of the children in the circle:
        // red, then yellow, green and blue.
        loadViews();
        loadCombiRedButtons();
        loadCombiYellowButtons();
        loadCombiGreenButtons();
        loadCombiBlueButtons();
        // Runs after every loader so that each added item, whatever its colour, sends clicks to
        // onClick.
        for (int i = 0; i < circleLayout.getChildCount(); i++) circleLayout.getChildAt(i).setOnClickListener(this);

        // The client is built here but onStart and onStop only call the superclass, so it is never
        // connected in this class.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Works out screen-relative sizes and margins for the scroll area and the two header buttons.
     * It also sets the height and width fields that later code reuses.
     */
    private void loadViews() {
        sc = (ScrollView) findViewById(R.id.scrollview);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        // The back button's own bitmap gives the button size used in the margin arithmetic below.
        // The cast requires its drawable to be a BitmapDrawable.
        Bitmap b = ((BitmapDrawable) backBtn.getDrawable()).getBitmap();
        int w = b.getWidth();
        int h = b.getHeight();

        LinearLayout.LayoutParams llpsc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (height * 0.78));
        LinearLayout.LayoutParams llBackButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llInfoButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        llInfoButton.setMargins(570, 4, 0, 0);
        llBackButton.setMargins(30, 4, 0, 0);
        // top and the scroll margin are assigned twice below, and layout_height is overwritten.
        // The values that stand are a top margin of 15% of the screen height and a height of 75%:
        // on a 1920 px screen that is 288 and 1440.
        top = (int) (height * 0.15);
        layout_height = (int) (height * 0.3828);
        llpsc.setMargins(0, top, 0, 0);
        System.out.println("layout: " + width + ":" + height + ":" + getResources().getDisplayMetrics().densityDpi);
        top = (int) (height * 0.15);
        llpsc.setMargins(0, top, 0, 0);
        layout_height = (int) (height * 0.75);
        llpsc.height = layout_height;


        // Side inset of 3.75% of the width, truncated: a 1080 px width gives 40.
        int left1 = (int) (width * 0.0375);

        int button_width = w;
        // Space left for the second button after both insets and both button widths. With width
        // 1080, left1 40 and a 100 px button: 1080 - 80 - 200 = 800.
        int distance_of_second_button = width - (left1 * 2) - (button_width * 2);
        // Half of that remaining space less half a button, centring a third button between the
        // two: (800 / 2) - 50 = 350 for the same numbers.
        int distance_of_info_button = ((width - (left1 * 2) - (button_width * 2)) / 2) - (button_width / 2);
        // Vertically centres a button of height h in a bar that is 10% of the screen height. The
        // cast truncates before the integer halving: height 1920 and h 100 give (192 - 100) / 2 =
        // 46.
        int button_top_margin = (int) (0.1 * height - h) / 2;

        llBackButton.setMargins(left1, button_top_margin, 0, 0);
        llInfoButton.setMargins(distance_of_second_button, button_top_margin, 0, 0);
    }

    /**
     * Adds the red-group icons to the circle. Counters 1 to 135 are scanned, and only the listed
     * ones produce a view.
     */
    private void loadCombiRedButtons() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        int counter = 0;
        int column = 0;
        // counter is j + 1, so the loop visits counters 1 through 135.
        for (int j = 0; j < 135; j++) {
            counter++;

            // Only these counters have a red image, so each needs a file named
            // combimeter_<counter>_r.png in drawable_folder.
            if(counter == 2 || counter == 5 || counter == 6 || counter == 7 || counter == 8 || counter == 9) {
                column++;
                final Drawable d =
                        Drawable.createFromPath(drawable_folder + "/combimeter_" + counter + "_r.png");

                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                // Scales the image to a twentieth of the screen width and 80% of that as its
                // height. A 1080 px width gives 54 by 43 (43.2 truncated).
                Drawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width / 20, (int)((width / 20)*0.8), true));

                CircleImageView newMenu = new CircleImageView(this);
                newMenu.setImageResource(R.drawable.circle);
                newMenu.setImageDrawable(dr);
                newMenu.setName("combimeter_" + counter + "_r");
                // The counter is stored as both tag and id. onClick parses the tag and
                // onItemSelected reads the id, and both subtract one to get a chapter index.
                newMenu.setTag(counter);
                newMenu.setId(counter);

                // The new view is given to CircleLayout, which arranges and rotates it with the
                // others.
                circleLayout.addView(newMenu);

            }
        }

        LinearLayout popuptext = new LinearLayout(CombimeterActivity1.this);
        popuptext.setBackgroundColor(Color.RED);
    }

    /**
     * Adds the yellow-group icons in the same way, using files ending in _y.png.
     */
    private void loadCombiYellowButtons() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        int counter = 0;
        int column = 0;
        for (int j = 0; j < 135; j++) {
            counter++;

            // Counter 6 also appears in the red set, so two items carry tag and id 6 and both open
            // chapter index 5.
            if(counter == 1 || counter == 3 || counter == 4 || counter == 6 || counter == 10 || counter == 13 || counter == 15 || counter == 16 || counter == 18 || counter == 20) {
                column++;

                final Drawable d =
                        Drawable.createFromPath(drawable_folder + "/combimeter_" + counter + "_y.png");

                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                Drawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width / 20, (int)((width / 20)*0.8), true));

                CircleImageView newMenu = new CircleImageView(this);
                newMenu.setImageResource(R.drawable.circle);
                newMenu.setImageDrawable(dr);
                newMenu.setName("combimeter_" + counter + "_y");
                newMenu.setTag(counter);
                newMenu.setId(counter);

                circleLayout.addView(newMenu);

            }
        }

        LinearLayout popuptext = new LinearLayout(CombimeterActivity1.this);
        popuptext.setBackgroundColor(Color.YELLOW);
    }

    /**
     * Adds the green-group icons using files ending in _grn.png, for the four listed counters.
     */
    private void loadCombiGreenButtons() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        int counter = 0;
        int column = 0;
        for (int j = 0; j < 135; j++) {
            counter++;

            if(counter == 11 || counter == 12 || counter == 14 || counter == 19) {
                column++;

                final Drawable d =
                        Drawable.createFromPath(drawable_folder + "/combimeter_" + counter + "_grn.png");

                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                Drawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width / 20, (int)((width / 20)*0.8), true));

                CircleImageView newMenu = new CircleImageView(this);
                newMenu.setImageResource(R.drawable.circle);
                newMenu.setImageDrawable(dr);
                newMenu.setName("combimeter_" + counter + "_grn");
                newMenu.setTag(counter);
                newMenu.setId(counter);

                circleLayout.addView(newMenu);

            }
        }

        LinearLayout popuptext = new LinearLayout(CombimeterActivity1.this);
        popuptext.setBackgroundColor(Color.GREEN);
    }

    /**
     * Adds the single blue icon, counter 17, from a file ending in _b.png.
     */
    private void loadCombiBlueButtons() {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        int counter = 0;
        int column = 0;
        for (int j = 0; j < 135; j++) {
            counter++;

            if(counter == 17) {
                column++;

                final Drawable d =
                        Drawable.createFromPath(drawable_folder + "/combimeter_" + counter + "_b.png");

                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                Drawable dr = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, width / 20, (int)((width / 20)*0.8), true));

                CircleImageView newMenu = new CircleImageView(this);
                newMenu.setImageResource(R.drawable.circle);
                newMenu.setImageDrawable(dr);
                newMenu.setName("combimeter_" + counter + "_b");
                newMenu.setTag(counter);
                newMenu.setId(counter);

                circleLayout.addView(newMenu);

            }
        }

        LinearLayout popuptext = new LinearLayout(CombimeterActivity1.this);
        popuptext.setBackgroundColor(Color.BLUE);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Back first closes the slide-up panel with its down animation, and only finishes the activity
     * when the panel is already hidden.
     */
    public void onBackPressed() {
        if (hiddenPanel.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);

            hiddenPanel.startAnimation(bottomDown);
            hiddenPanel.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Click handler for the back button that closes the activity.
     */
    public void onButtonClick(View v) {
        finish();
    }

    /**
     * Click handler that opens the gray search screen.
     */
    public void onGrayCombimeterLoad(View v) {
        Intent intent = new Intent(this, CombimeterActivityGraySearch1.class);
        startActivity(intent);

    }

    /**
     * Opens the info EPUB in ChapterContent and asks it to scroll to the InfoScrollToWL position.
     */
    public void onInfoClick(View v) {
        Intent intent = new Intent(this, ChapterContent.class);
        intent.putExtra("epubtype", EpubContent.InfoEpub);
        intent.putExtra("infoscrollto", ChapterContent.InfoScrollToWL);
        startActivity(intent);
    }

    /**
     * Handles a tap on any circle item by opening the combi EPUB at that item's chapter.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, ChapterContent.class);
        intent.putExtra("epubtype", EpubContent.CombiEpub);
        // The tag holds the 1-based counter set by the loaders, so the tag 12 item opens chapter
        // index 11.
        intent.putExtra("index", Integer.parseInt(v.getTag().toString()) - 1);
        startActivity(intent);
    }

    /**
     * Shows the popup anchored at the bottom of the screen, then moves and resizes it to 300 by 80
     * px at 50, 50.
     */
    @Override
    public void onCenterClick() {
        aWindowpopup.showAtLocation(mainLayout, Gravity.BOTTOM, 10, 10);
        // this is to place the popup window
        // on a desire location on screen.
        aWindowpopup.update(50, 50, 300, 80);
    }

    /**
     * Shows the tapped item's image in the large preview. Unlike onItemSelected it leaves id
     * unchanged, so the panel keeps the last selected chapter.
     */
    @Override
    public void onItemClick(View view) {
        String name = null;

        if (view instanceof CircleImageView) {
            name = ((CircleImageView) view).getName();
        }

        final Drawable d =
                Drawable.createFromPath(drawable_folder + "/" + name + ".png");
        Log.e("Drawable path", d + "");
        selectedImageView.setBackgroundDrawable(d);

        getResources().getString(R.string.start_app, name);
    }

    /**
     * Called when the circle settles on an item. It updates the preview image and stores the
     * item's id for the next loadWebView.
     */
    @Override
    public void onItemSelected(View view) {
        String name = null;
        if (view instanceof CircleImageView) {
            name = ((CircleImageView) view).getName();
            // Only CircleImageView items update id. For any other view the previous id is kept and
            // the name stays null.
            id = ((CircleImageView) view).getId();
        }

        final Drawable d =
                Drawable.createFromPath(drawable_folder + "/" + name + ".png");
        Log.e("Drawable path", d + "");
        selectedImageView.setBackgroundDrawable(d);
    }

    /**
     * Builds a 250 ms full turn pivoting on the view's centre, in the view's local coordinates.
     */
    @Override
    public void onRotationFinished(View view) {
        Animation rotateAnimation1 = new RotateAnimation(0, 360,
                view.getWidth() / 2, view.getHeight() / 2);
        rotateAnimation1.setDuration(250);
    }

    /**
     * Toggles the bottom panel. Opening it also loads the page for the current id, while closing
     * it only animates it away.
     */
    public void slideUpDown(View view) {
        if (!isPanelShown()) {
            // Show the panel
            Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);

            hiddenPanel.startAnimation(bottomUp);
            hiddenPanel.setVisibility(View.VISIBLE);
            // The page is loaded after the panel is made visible, so each opening reloads the
            // chapter of the item selected at that moment.
            loadWebView();

        } else {
            // Hide the Panel
            Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);

            hiddenPanel.startAnimation(bottomDown);
            hiddenPanel.setVisibility(View.GONE);
        }
    }

    private boolean isPanelShown() {
        return hiddenPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Configures the web view for EPUB pages and sets the shared EPUB root folder before loadXML
     * reads it.
     */
    public void loadWebView() {
        Log.e("index number", "="+id);
        // A selected id of 12 gives index 11. If nothing has been selected, id is 0 and index -1,
        // and loadXML's catch absorbs the failed lookup.
        index = id - 1;
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.setWebChromeClient(new WebChromeClient());

        // A static value: LanguageUpdateTask and extractFile also build their paths from it, so
        // they depend on this having been set.
        EpubContent.MainFolderName = Values.path + "/" + Values.car_path;
        System.out.println("EPUB:::" + EpubContent.MainFolderName);

        loadXML();
    }

    /**
     * Parses the combi EPUB's chapter list and loads the page for index from the language folder.
     * Any exception is printed and the web view keeps its old page.
     */
    public void loadXML() {

        try {
            if (epubType == EpubContent.CombiEpub) {
                chapters = EpubContent.getInstance(this, EpubContent.CombiEpubFile, EpubContent.CombiEpubDir).parseXml();
                pageUrl = "file://" + EpubContent.MainFolderName + "/" + EpubContent.CombiEpubDir + "_" + m2_shared_pref.getString("m2_lang", "").toLowerCase().trim() + "/OEBPS/" + Uri.decode(chapters.get(index).html_link);
            }


            System.out.println("URL:::" + Uri.decode(chapters.get(index).html_link) + ":" + chapters.get(index).html_link);
            webview.loadUrl(pageUrl);
            webview.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the language dialog, with its title in the saved language and the saved
     * choice preselected.
     */
    @SuppressLint("DefaultLocale")
    public void onLangClick(View v) {
        custom = new Dialog(CombimeterActivity1.this);
        custom.setContentView(R.layout.lang_alert);
        Configuration conf = getResources().getConfiguration();

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        SharedPreferences m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);

        Log.i("llllr", m2_shared_pref.getString("m2_lang", ""));

        // An empty saved language leaves the device configuration locale unchanged.
        if (!m2_shared_pref.getString("m2_lang", "").equals("")) {
            if (m2_shared_pref.getString("m2_lang", "").contentEquals("ru")) {
                conf.locale = new Locale("ru");
            } else {
                conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
            }
        }
        // A separate Resources object with the chosen locale, so the dialog title can use the
        // saved language without changing the activity's own resources.
        final Resources resources = new Resources(getAssets(), metrics, conf);

        custom.setTitle(resources.getString(R.string.alert_title7));

        RadioButton buttonEng = (RadioButton) custom.findViewById(R.id.menu_en);
        RadioButton buttonCze = (RadioButton) custom.findViewById(R.id.menu_cs);
        RadioButton buttonBg = (RadioButton) custom.findViewById(R.id.menu_bg);
        RadioButton buttonFr = (RadioButton) custom.findViewById(R.id.menu_fr);
        RadioButton buttonDe = (RadioButton) custom.findViewById(R.id.menu_de);
        RadioButton buttonHung = (RadioButton) custom.findViewById(R.id.menu_hu);
        RadioButton buttonIt = (RadioButton) custom.findViewById(R.id.menu_it);
        RadioButton buttonPol = (RadioButton) custom.findViewById(R.id.menu_pl);
        RadioButton buttonEs = (RadioButton) custom.findViewById(R.id.menu_es);
        RadioButton buttonNl = (RadioButton) custom.findViewById(R.id.menu_nl);
        RadioButton buttonRs = (RadioButton) custom.findViewById(R.id.menu_rs);

        // For Values.type 5 or 6 the "ru" choice is hidden.
        if (Values.type == 5 || Values.type == 6) {
            buttonRs.setVisibility(View.GONE);
        }

        // Defaults to "en" when nothing is saved. "sv" has no radio button, so a saved "sv" leaves
        // all of them unchecked.
        lang2 = m2_shared_pref.getString("m2_lang", "en").toLowerCase();
        if (lang2.equals("en"))
            buttonEng.setChecked(true);
        else if (lang2.equals("de"))
            buttonDe.setChecked(true);
        else if (lang2.equals("es"))
            buttonEs.setChecked(true);
        else if (lang2.equals("fr"))
            buttonFr.setChecked(true);
        else if (lang2.equals("it"))
            buttonIt.setChecked(true);
        else if (lang2.equals("nl"))
            buttonNl.setChecked(true);
        else if (lang2.equals("ru"))
            buttonRs.setChecked(true);
        else if (lang2.equals("sv"))
            ;
        else if (lang2.equals("cs"))
            buttonCze.setChecked(true);
        else if (lang2.equals("hu"))
            buttonHung.setChecked(true);
        else if (lang2.equals("pl"))
            buttonPol.setChecked(true);
        else if (lang2.equals("bg"))
            buttonBg.setChecked(true);


        // The listeners are attached after the preselection above, so preselecting does not start
        // an update. Each listener reacts only when its button becomes checked.
        buttonHung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("hu", checked);
            }
        });

        buttonBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("bg", checked);
            }
        });

        buttonEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("en", checked);
            }
        });

        buttonCze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("cs", checked);
            }
        });

        buttonDe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("de", checked);
            }
        });

        buttonEs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("es", checked);
            }
        });


        buttonFr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("fr", checked);
            }
        });

        buttonIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("it", checked);

            }
        });

        buttonNl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("nl", checked);
            }
        });

        buttonRs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("ru", checked);

            }
        });

        buttonPol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked)
                    languageButtonEvent("pl", checked);
            }
        });



        // Exceptions from show are caught and ignored, so a failed show leaves the activity as it
        // was.
        try {
            custom.show();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the requested language and check state in fields, then starts LanguageUpdateTask,
     * which reads them instead of taking parameters.
     */
    public void languageButtonEvent(String lang3, Boolean Checked) {
        lang2 = lang3;
        isChecked = Checked;
        new LanguageUpdateTask(CombimeterActivity1.this).execute("");

    }
    /**
     * Decides whether a language can be applied from local files or has to be downloaded. It runs
     * twice on the download path: once to find the files missing, and again after extraction to
     * apply them.
     */
    class LanguageUpdateTask extends AsyncTask<String, String, String> {
        Context context;
        File homeEpubFile, infoEpubFile, combiEpubFile, buttonEpubFile;

        public LanguageUpdateTask(Activity context) {
            this.context = context;
        }

        /**
         * Closes the language dialog and works out the four EPUB paths,
         * <MainFolderName>/m2_epub/<name>_<lang2>.epub. For "de" the combi file is
         * <CombiEpubFile>_de.epub.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            custom.dismiss();

            homeEpubFile = new File(
                    EpubContent.MainFolderName + "/m2_epub/" + EpubContent.HomeEpubFile
                            + "_" + lang2 + ".epub");

            infoEpubFile = new File(
                    EpubContent.MainFolderName + "/m2_epub/" + EpubContent.InfoEpubFile
                            + "_" + lang2 + ".epub");

            combiEpubFile = new File(
                    EpubContent.MainFolderName + "/m2_epub/" + EpubContent.CombiEpubFile
                            + "_" + lang2 + ".epub");

            buttonEpubFile = new File(
                    EpubContent.MainFolderName + "/m2_epub/" + EpubContent.ButtonEpubFile
                            + "_" + lang2 + ".epub");

            Log.i("file exists", " " + homeEpubFile.exists() + ":" + infoEpubFile.exists() + "::" + combiEpubFile.exists() + "::" + buttonEpubFile.exists() + ":");

            if (homeEpubFile.exists() && infoEpubFile.exists()
                    && combiEpubFile.exists() && !buttonEpubFile.exists()) {
            }
        }

        /**
         * Repeats the existence check off the UI thread and returns the single argument, the empty
         * string passed by every caller here.
         */
        @Override
        protected String doInBackground(String... f_url) {
            Log.i("file exists", " " + homeEpubFile.exists() + ":" + infoEpubFile.exists() + "::" + combiEpubFile.exists() + "::" + buttonEpubFile.exists() + ":");

            if (!homeEpubFile.exists() || !infoEpubFile.exists()
                    || !combiEpubFile.exists() || !buttonEpubFile.exists()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                    }

                });
            }
            // Requires at least one argument, since execute("") supplies index 0.
            return f_url[0];

        }

        /**
         * Applies or fetches the language on the UI thread, depending on which files exist.
         */
        @Override
        protected void onPostExecute(String lang) {
            // Only the home, info and combi files decide this; the button EPUB is not required to
            // apply a language.
            if (homeEpubFile.exists() && infoEpubFile.exists() && combiEpubFile.exists()) {
                // isChecked is a Boolean, so it must have been set by languageButtonEvent before
                // the task runs.
                if (isChecked) {
                    editor = m2_shared_pref.edit();

                    editor.putString("m2_lang", lang2);
                    editor.commit();

                    loadWebView();
                }

            } else {

                // With files missing and a connection available, the URL is chosen from lang2 and
                // Values.type: types 1, 2 and 3 each have their own set of per-language addresses.
                if (DetectConnection.checkInternetConnection(CombimeterActivity1.this)) {
                    if (lang2.contentEquals("en")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_en;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_en;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_en;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("es")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_es;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_es;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_es;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("de")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_de;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_de;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_de;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("fr")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_fr;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_fr;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_fr;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("nl")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_nl;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_nl;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_nl;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("ru")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_ru;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_ru;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_ru;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("it")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_it;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_it;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_it;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("sv")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_sv;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_sv;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_sv;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("bg")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_bg;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_bg;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_bg;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("cs")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_cs;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_cs;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_cs;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("hu")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_hu;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_hu;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_hu;
                        } else {
                            contentUrl = "";
                        }
                    } else if (lang2.contentEquals("pl")) {
                        if (Values.type == 1) {
                            contentUrl = Values.q30_pl;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_pl;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_pl;
                        } else {
                            contentUrl = "";
                        }
                    } else {
                        // A language without its own branch falls back to the English address for
                        // the same type.
                        if (Values.type == 1) {
                            contentUrl = Values.q30_en;
                        } else if (Values.type == 2){
                            contentUrl = Values.qx30_en;
                        } else if (Values.type == 3) {
                            contentUrl = Values.q60_en;
                        }else {
                            contentUrl = "";
                        }
                    }
                    // Every language downloads to the same lang.zip, which extractFile unpacks
                    // into m2_epub.
                    contentPath = EpubContent.MainFolderName + "/m2_epub/lang.zip";
                    showDownloadAlert();

                } else {
                    showInternetAlert();
                }
            }
        }
    }

    /**
     * Tells the user there is no connection. Its only button does nothing more than close the
     * dialog.
     */
    private void showInternetAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));
        alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg23));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks before downloading. Confirming downloads at once on a fast connection and otherwise
     * shows a second warning first.
     */
    private void showDownloadAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));
        alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg13));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The Connectivity check decides which path runs; the slower path still allows the
                // download after the extra prompt.
                if (Connectivity.isConnectedFast(CombimeterActivity1.this)) {
                    initDownload();
                } else {
                    showConnectionTypeAlert();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg34), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Warns about the connection type. Here the negative button, labelled with the same text as
     * the confirm button above, starts the download.
     */
    private void showConnectionTypeAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));
        alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg35));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg16), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg14), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                initDownload();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks on a worker thread that contentUrl answers, then back on the UI thread either
     * downloads or shows the content alert.
     */
    private void initDownload() {
        final ProgressDialog progressDialog3 = new ProgressDialog(this);
        progressDialog3.setTitle(getResources().getString(R.string.alert_title8));
        progressDialog3.setMessage(getResources().getString(R.string.alert_msg5));
        progressDialog3.show();
        progressDialog3.setIndeterminate(true);
        progressDialog3.setCancelable(false);
        // The Handler is created on the UI thread that called this method, so the runnable posted
        // to it runs there and may touch the dialogs.
        final Handler mHandler = new Handler();
        final Runnable mUpdateResults = new Runnable() {
            public void run() {
                progressDialog3.dismiss();
                if (con) {
                    System.out.println("Server:::Yes" + contentUrl);
                    downloadFile(contentUrl, contentPath);
                } else {
                    System.out.println("Server:::No");
                    showContentAlert();
                }
            }
        };
        // The network check runs on its own thread because HttpURLConnection may not be used on
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // If the check throws, con keeps whatever value it held before.
                    con = isURLReachable(CombimeterActivity1.this, contentUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The post happens even after an exception, so the progress dialog is always
                // dismissed.
                mHandler.post(mUpdateResults);
            }
        }.start();
    }

    /**
     * Downloads src to dest with Ion, showing a percentage, then starts extraction when a file is
     * delivered.
     */
    public void downloadFile(String src, String dest) {
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(getResources().getString(R.string.alert_title11));
        progressDialog.setMessage(getResources().getString(R.string.alert_msg24));
        progressDialog.show();
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Ion runs the request itself, so this method returns at once and everything after the
        // download happens in the callbacks.
        Ion.with(this)
                .load(src)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        System.out.println("" + downloaded + " / " + total);
                        float d = Float.parseFloat(downloaded + "");
                        float t = Float.parseFloat(total + "");

                        // Example: 512000 of 2048000 bytes gives 25.0.
                        float p = (d / t) * 100;

                        System.out.println("" + p);

                        // The percentage is rounded to two places before display, so 33.33333
                        // shows as 33.33.
                        progressDialog.setMessage(getResources().getString(R.string.alert_msg25) + " " + round(p, 2) + "%");

                    }
                })
                .write(new File(dest))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        String lang = m2_shared_pref.getString("m2_lang", "");

                        System.out.println("Done");
                        // On error the partial zip at contentPath is force-deleted, and any
                        // failure of that delete is ignored.
                        if (e != null) {
                            e.printStackTrace();
                            try {
                                FileUtils.forceDelete(new File(contentPath));
                            } catch (Exception e2) {
                            }
                        }
                        // Extraction starts only when Ion hands back a file; the progress dialog
                        // is closed in both cases.
                        if (file == null) {
                            System.out.println("DoneError");
                        } else {
                            System.out.println("Done" + file.getAbsolutePath());
                            extractFile(file);

                        }
                        progressDialog.dismiss();

                    }
                });
    }

    /**
     * Rounds through the float's decimal string so that ties round up as written. For example
     * 0.125 becomes 0.13 and 45.6789 becomes 45.68 with two places.
     */
    public static float round(float d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(d));
        // ROUND_HALF_UP rounds a trailing 5 away from zero.
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Reports that the content is unavailable. Its button closes the whole activity, not just the
     * dialog.
     */
    public void showContentAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));
        alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg36));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true only when an active network is connected and a GET on the address answers HTTP
     * 200. Must run off the main thread.
     */
    public boolean isURLReachable(Context context, String address) {
        boolean test = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Without an active connected network no request is made and the result is false.
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(address);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // Waits up to 30 seconds for the connection to open; a timeout surfaces as an
                // IOException and gives false.
                urlc.setConnectTimeout(30000);
                urlc.connect();
                // Only exactly 200 counts; redirects and other success codes return false. An
                // empty address fails URL parsing and also gives false.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.wtf("Connection", "Success !");
                    test = true;

                }
            } catch (MalformedURLException e1) {
                test = false;

            } catch (IOException e) {
                test = false;

            }
        }
        return test;
    }

    /**
     * Unpacks the downloaded zip into m2_epub on a worker thread. On success it reruns
     * LanguageUpdateTask so the new files are found and the language is saved.
     */
    public void extractFile(final File archive) {
        final ProgressDialog progressDialog2 = new ProgressDialog(this);
        progressDialog2.setTitle(getResources().getString(R.string.alert_title8));
        progressDialog2.setMessage(getResources().getString(R.string.alert_msg5));
        progressDialog2.show();
        progressDialog2.setIndeterminate(true);
        progressDialog2.setCancelable(false);

        // Created on the UI thread, like the one in initDownload, so the result is handled there.
        final Handler mHandler = new Handler();
        final Runnable mUpdateResults = new Runnable() {
            public void run() {
                progressDialog2.dismiss();
                // success is reset before rerunning, so a later extraction starts from false.
                if (success) {
                    success = false;
                    // The rerun finds the freshly extracted EPUB files and takes the branch that
                    // saves m2_lang and reloads the web view.
                    new LanguageUpdateTask(CombimeterActivity1.this).execute("");
                } else {
                    showContentAlert();
                }
            }
        };
        // Runs the unzip off the UI thread, then always posts the result back, whether it
        // succeeded or failed.
        new Thread() {
            @Override
            public void run() {
                String source = archive.getAbsolutePath();
                String destination = EpubContent.MainFolderName + "/m2_epub/";

                try {
                    ZipFile zipFile = new ZipFile(source);
                    // Every entry is checked before any file is written, so one entry that
                    // resolves outside the folder stops the whole extraction.
                    if (entriesStayInside(zipFile, destination)) {
                        zipFile.extractAll(destination);
                        System.out.println("Unzip Done");
                        // The archive is deleted only after a full extraction; after a failure it
                        // stays at contentPath.
                        archive.delete();
                        success = true;
                    } else {
                        success = false;
                    }
                } catch (ZipException e) {
                    e.printStackTrace();
                    success = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                mHandler.post(mUpdateResults);
            }
        }.start();

    }

    /**
     * Returns true when every entry name, resolved against destination, lands inside the canonical
     * destination folder, and false at the first one that does not.
     */
    private static boolean entriesStayInside(ZipFile zipFile, String destination) throws ZipException, IOException {
        // The trailing separator stops a sibling folder that shares the prefix from matching:
        // /x/m2_epub_old does not start with /x/m2_epub/.
        String base = new File(destination).getCanonicalPath() + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            // getCanonicalPath resolves ".." and symbolic links. With destination /x/m2_epub/,
            // entry "a/b.epub" gives /x/m2_epub/a/b.epub, while "../c" gives /x/c.
            String target = new File(destination, name).getCanonicalPath();
            // The second test lets an entry that resolves to the destination folder itself pass,
            // such as ".", whose canonical path plus a separator equals base.
            if (!target.startsWith(base) && !(target + File.separator).equals(base)) {
                return false;
            }
        }
        return true;
    }
}
