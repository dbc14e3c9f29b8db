/*
 * Shows a ring of combimeter warning-light icons on a rotatable CircleLayout and links each icon
 * to a chapter of the combimeter epub. Each icon is read as a PNG from a per-car folder on
 * storage. Selecting an icon shows its full image and records its id, and tapping one opens
 * ChapterContent at that chapter. The slide-up panel loads the same chapter's extracted HTML into
 * a WebView, in the language stored under "m2_lang" in the "m2_pref" preferences. Picking a
 * language runs LanguageUpdateTask: if the home, info and combimeter epubs for it are on disk, it
 * saves the choice and reloads; otherwise it goes through confirm dialogs, a reachability check,
 * an Ion download of a zip and a zip4j extraction, then runs again.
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
import android.view.ViewGroup;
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

import org.apache.commons.io.FileUtils;

import q30.mobio.com.infinitydriverguide.circleview.CircleImageView;
import q30.mobio.com.infinitydriverguide.circleview.CircleLayout;
import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

public class CombimeterActivity2 extends Activity implements
		View.OnClickListener, CircleLayout.OnItemSelectedListener,
		CircleLayout.OnItemClickListener,
		CircleLayout.OnRotationFinishedListener,
		CircleLayout.OnCenterClickListener {

	/**
	 * Folder holding the icon PNGs, each named combimeter_<number>_<colour suffix>.png; the same
	 * base name is stored on every CircleImageView so the selection handlers can rebuild the path
	 * by appending ".png".
	 */
	private String drawable_folder = Values.path + Values.car_path
			+ "/drawables";
	protected CircleLayout circleLayout;
	protected ImageView selectedImageView;
	private ImageButton backBtn, infoBtn;
	private View hiddenPanel;

	private WebView webview;

	private PopupWindow aWindowpopup;
	private LinearLayout mainLinearLayout;
	private LinearLayout mainLayout;
	private ScrollView sc;
	/**
	 * id keeps the id of the last selected icon (1 to 20) and loadWebView derives index as id - 1;
	 * height and width are overwritten with the screen size in pixels by loadViews and by each
	 * icon loader.
	 */
	private int index, id, height, width, top, layout_height, epubType;

	private SharedPreferences m2_shared_pref;
	/**
	 * Chapter list parsed from the combimeter epub on every loadXML call; index picks the entry
	 * whose html_link becomes the page.
	 */
	private ArrayList<EpubContent.Epub> epubList = null;
	private String pageUrl = "";
	/**
	 * Language code chosen in the dialog; LanguageUpdateTask reads it to name the epub files, pick
	 * the download URL and, once the files exist, store it as "m2_lang".
	 */
	public String lang2 = "";
	private SharedPreferences.Editor editor;
	/**
	 * Set together with lang2 by languageButtonEvent; LanguageUpdateTask saves the language and
	 * reloads the page only when it is true.
	 */
	public Boolean isChecked;
	private Dialog custom;
	private GoogleApiClient client;

	/**
	 * Both are filled by LanguageUpdateTask just before the download prompt, then read by
	 * initDownload, downloadFile and the download error path.
	 */
	public String contentUrl = "";
	public String contentPath = "";
	/**
	 * Written by the reachability thread in initDownload and read on the UI thread once the
	 * Handler runs the result Runnable.
	 */
	public boolean con;
	/**
	 * Set by the extraction thread, then read and reset to false in the Runnable posted back to
	 * the UI thread.
	 */
	private boolean success = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be inflated first because every findViewById below, and loadViews
		// reading the back button's bitmap, depend on it.
		setContentView(R.layout.combimeter_colors);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.combibg);

		m2_shared_pref = getSharedPreferences("m2_pref",
				Context.MODE_PRIVATE);
		backBtn = (ImageButton) findViewById(R.id.back);
		infoBtn = (ImageButton) findViewById(R.id.info);
		webview = (WebView) findViewById(R.id.web);
		epubType = EpubContent.CombiEpub;

		hiddenPanel = findViewById(R.id.hidden_panel);
		aWindowpopup = new PopupWindow(this);
		mainLayout = new LinearLayout(this);
		circleLayout = (CircleLayout) findViewById(R.id.circle_layout);
		// The activity handles all four CircleLayout callbacks itself; onItemSelected is the one
		// that records id for the web panel.
		circleLayout.setOnItemSelectedListener(this);
		circleLayout.setOnItemClickListener(this);
		circleLayout.setOnRotationFinishedListener(this);
		circleLayout.setOnCenterClickListener(this);
		selectedImageView = (ImageView) findViewById(R.id.selected_imageView);

		final View view = circleLayout.getSelectedItem();
		String sTempText = "";

		if (view instanceof CircleImageView) {
			sTempText = ((CircleImageView) view).getName();
		}

		mainLinearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setLayoutParams(llp);

		// loadViews needs backBtn, so it runs after the lookups above. The four loaders append
		// icons grouped by colour (red, yellow, green, blue), so the order of children in the ring
		// follows colour, not number. Together they cover numbers 1 to 20, with 6 in both the red
		// and yellow lists, giving 21 icons of which two share tag and id 6.
		loadViews();
		loadCombiRedButtons();
		loadCombiYellowButtons();
		loadCombiGreenButtons();
		loadCombiBlueButtons();
		// Runs after all loaders so every icon child, including those just added, sends taps to
		// onClick; a child added later would need its own listener.
		for (int i = 0; i < circleLayout.getChildCount(); i++) circleLayout.getChildAt(i).setOnClickListener(this);
		// Builds a client for the App Indexing API and keeps it in client.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	/**
	 * Reads the screen size and the back button's bitmap size, and derives from them margins for
	 * the scroll area and for the back and info buttons.
	 */
	private void loadViews() {

		sc = (ScrollView) findViewById(R.id.scrollview);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		// The back button's drawable must be a BitmapDrawable, otherwise this cast throws
		// ClassCastException.
		Bitmap b = ((BitmapDrawable) backBtn.getDrawable()).getBitmap();
		int w = b.getWidth();
		int h = b.getHeight();

		LinearLayout.LayoutParams llpsc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				(int) (height * .78));

		LinearLayout.LayoutParams llBackButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llInfoButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llInfoButton.setMargins(570, 4, 0, 0);
		llBackButton.setMargins(30, 4, 0, 0);

		// For a 1920-pixel-high screen, top is 288 and layout_height is first 734 (1920 × 0.3828 =
		// 734.98, truncated), then 1440 below at 75%.
		top = (int) (height * .15);
		layout_height = (int) (height * .3828);
		llpsc.setMargins(0, top, 0, 0);
		System.out.println("layout: " + width + ":" + height + ":"
				+ getResources().getDisplayMetrics().densityDpi);
			top = (int) (height * .15);
			llpsc.setMargins(0, top, 0, 0);
			layout_height = (int) (height * .75);
			llpsc.height = layout_height;
		// Example with width 1080 and a 100-pixel button: left1 = 40 (40.5 truncated),
		// distance_of_second_button = 1080 - 80 - 200 = 800, and distance_of_info_button = 400 -
		// 50 = 350.
		int left1 = (int) (width * .0375);
		int button_width = w;
		int distance_of_second_button = (width - (2 * left1) - 2 * (button_width));
		int distance_of_info_button = ((width - (2 * left1) - 2 * (button_width)) / 2)
				- (button_width / 2);
		// The int cast applies before the division: with height 1920 and h 100, 192.0 - 100 = 92.0
		// becomes 92, and 92 / 2 = 46.
		int button_top_margin = (int) ((float) (height * 0.10) - h) / 2;
		llBackButton.setMargins(left1, button_top_margin, 0, 0);
		llInfoButton.setMargins(distance_of_second_button, button_top_margin, 0, 0);
	}

	/**
	 * Walks counter from 1 to 135, but only numbers in the red list produce an icon, each loaded
	 * from combimeter_<n>_r.png.
	 */
	private void loadCombiRedButtons() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		int level = 0;
		int counter = 0;

		while (level < 135) {
			counter++;
			level++;
			// THis is for RED
			if (counter == 2 || counter == 5 || counter == 6 || counter == 7
					|| counter == 8 || counter == 9) {

				Drawable dr;
				// Drawable.createFromPath returns null when the file is absent or cannot be
				// decoded, and the cast and getBitmap below then throw, so every listed file has
				// to exist in drawable_folder.
				Drawable d = Drawable.createFromPath(drawable_folder
						+ "/combimeter_" + counter + "_r.png");
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				// width / 20 is integer division done before the 0.8 factor: a 1080-pixel-wide
				// screen gives icons of 54 × 43 pixels (54 × 0.8 = 43.2, truncated).
				dr = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, width / 20,
								(int) (width / 20 * 0.8), true));

				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				// The name repeats the file's base name so onItemClick and onItemSelected can
				// reload the unscaled PNG.
				newMenu.setName("combimeter_" + counter + "_r");
				// onClick reads the tag to pick the chapter (tag - 1), and onItemSelected reads
				// the id for the web panel; both hold the icon number.
				newMenu.setTag(counter);
				newMenu.setId(counter);

				circleLayout.addView(newMenu);
			}

		}

		// set background colors
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.RED);
	}

	/**
	 * Same loop as the red loader, for the yellow list, with files ending in _y.png.
	 */
	private void loadCombiYellowButtons() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		int level = 0;
		int counter = 0;

		while (level < 135) {
			counter++;
			level++;
			// THis is for YELLOW
			if (counter == 1 || counter == 3 || counter == 4 || counter == 6
					|| counter == 10 || counter == 13 || counter == 15
					|| counter == 16 || counter == 18 || counter == 20) {

				Drawable dr;
				Drawable d = Drawable.createFromPath(drawable_folder
						+ "/combimeter_" + counter + "_y.png");
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				dr = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, width / 20,
								(int) (width / 20 * 0.8), true));

				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter + "_y");
				newMenu.setTag(counter);
				newMenu.setId(counter);

				circleLayout.addView(newMenu);
			}

		}

		// set background colors
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.YELLOW);
	}

	/**
	 * Same loop for the green list, with files ending in _grn.png.
	 */
	private void loadCombiGreenButtons() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		int level = 0;
		int counter = 0;

		while (level < 135) {
			counter++;
			level++;
			// THis is for GREEN
			if (counter == 11 || counter == 12 || counter == 14
					|| counter == 19) {

				Drawable dr;
				Drawable d = Drawable.createFromPath(drawable_folder
						+ "/combimeter_" + counter + "_grn.png");
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				dr = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, width / 20,
								(int) (width / 20 * 0.8), true));

				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter + "_grn");
				newMenu.setTag(counter);
				newMenu.setId(counter);

				circleLayout.addView(newMenu);
			}

		}

		// set background colors
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.GREEN);

	}

	/**
	 * Same loop for the single blue icon 17, with its file ending in _b.png.
	 */
	private void loadCombiBlueButtons() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		int level = 0;
		int counter = 0;

		while (level < 135) {
			counter++;
			level++;

			// THis is for BLUE
			if (counter == 17) {
				Drawable dr;
				Drawable d = Drawable.createFromPath(drawable_folder
						+ "/combimeter_" + counter + "_b.png");
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				dr = new BitmapDrawable(getResources(),
						Bitmap.createScaledBitmap(bitmap, width / 20,
								(int) (width / 20 * 0.8), true));
				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter + "_b");
				newMenu.setTag(counter);
				newMenu.setId(counter);

				circleLayout.addView(newMenu);
			}

		}

		// set background colors
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.BLUE);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// 0 is the value of View.VISIBLE, so a back press with the panel open only slides it down,
		// and a later one finishes the activity.
		if (hiddenPanel.getVisibility() == 0) {
			Animation bottomDown = AnimationUtils.loadAnimation(this,
					R.anim.bottom_down);
			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	/**
	 * Closes the activity, returning to the screen beneath it in the back stack.
	 */
	public void onButtonClick(View v) {
		finish();
	}

	public void onGrayCombimeterLoad(View v) {
		Intent i = new Intent(this, CombimeterActivityGraySearch2.class);
		startActivity(i);
	}

	// Link to Info Activity
	public void onInfoClick(View v) {
		// Opens the info epub instead of the combimeter one, passing ChapterContent.InfoScrollToWL
		// under "infoscrollto".
		Intent i = new Intent(this, ChapterContent.class);
		i.putExtra("epubtype", EpubContent.InfoEpub);
		i.putExtra("infoscrollto", ChapterContent.InfoScrollToWL);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {
		// The tag is the icon number stored as an Integer, so parsing its text and subtracting one
		// gives the zero-based chapter index; icon 17 opens index 16, and both icons numbered 6
		// open index 5.
		Intent i = new Intent(this, ChapterContent.class);
		i.putExtra("epubtype", EpubContent.CombiEpub);
		i.putExtra("index", Integer.parseInt(v.getTag().toString()) - 1);
		startActivity(i);
	}

	@Override
	public void onCenterClick() {

		// PopUpWindow shown at the bottom of the layout
		aWindowpopup.showAtLocation(mainLayout, Gravity.BOTTOM, 10, 10);
		// PopUpWindow with length and height fixed
		aWindowpopup.update(50, 50, 300, 80);
	}

	@Override
	public void onItemClick(View view) {
		// When the view is not a CircleImageView, name stays null and the path ends in "null.png";
		// if createFromPath cannot decode that path it returns null and the background is cleared.
		String name = null;
		if (view instanceof CircleImageView) {
			name = ((CircleImageView) view).getName();
		}

		Drawable d = Drawable.createFromPath(drawable_folder + "/" + name
				+ ".png");
		Log.e("Drawable path", d + "");
		selectedImageView.setBackgroundDrawable(d);

		String tutorialName = getResources().getString(R.string.start_app,
				name);
	}

	@Override
	public void onItemSelected(View view) {
		// Unlike onItemClick, this also stores the view id, which decides the chapter loaded the
		// next time the panel opens.
		String name = null;
		if (view instanceof CircleImageView) {
			name = ((CircleImageView) view).getName();
			id = ((CircleImageView) view).getId();
		}

		Drawable d = Drawable.createFromPath(drawable_folder + "/" + name
				+ ".png");

		Log.e("Drawable path", d + "");

		selectedImageView.setBackgroundDrawable(d);
	}

	@Override
	public void onRotationFinished(View view) {
		// A full turn pivoting on the view's centre, given in pixels relative to the view, lasting
		// 250 ms.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
				view.getWidth() / 2, view.getHeight() / 2);
		anim.setDuration(250);
	}

	/**
	 * Toggles the bottom panel; the page is loaded only when the panel opens, so each opening
	 * shows the chapter of the icon selected at that moment.
	 */
	public void slideUpDown(View view) {

		if (!isPanelShown()) {
			// Show the panel
			Animation bottomUp = AnimationUtils.loadAnimation(this,
					R.anim.bottom_up);

			hiddenPanel.startAnimation(bottomUp);
			hiddenPanel.setVisibility(View.VISIBLE);
			loadWebView();
		} else {
			// Hide the Panel
			Animation bottomDown = AnimationUtils.loadAnimation(this,
					R.anim.bottom_down);

			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.GONE);
		}
	}

	private boolean isPanelShown() {
		return hiddenPanel.getVisibility() == View.VISIBLE;
	}

	public void loadWebView() {
		// Before any selection id is 0, giving index -1; epubList.get then throws inside loadXML,
		// which only prints the exception, so no page loads.
		index = id - 1;
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.setWebChromeClient(new WebChromeClient());
		// Sets a static path shared through EpubContent; the epub file paths in LanguageUpdateTask
		// and the zip paths in the download and extraction steps are built from this same value.
		EpubContent.MainFolderName = Values.path + "/" + Values.car_path;
		loadXML();
	}

	public void loadXML() {
		try {
			if (epubType == EpubContent.CombiEpub) {
				epubList = EpubContent.getInstance(this,
						EpubContent.CombiEpubFile, EpubContent.CombiEpubDir)
						.parseXml();
				// html_link is passed through Uri.decode so percent escapes such as %20 become the
				// characters used in the file name on disk.
				pageUrl = "file://"
						+ EpubContent.MainFolderName
						+ "/"
						+ EpubContent.CombiEpubDir
						+ "_"
						+ m2_shared_pref.getString("m2_lang", "").toLowerCase()
								.trim() + "/OEBPS/"
						+ Uri.decode(epubList.get(index).html_link);
			}
			System.out.println("URL:::"
					+ Uri.decode(epubList.get(index).html_link) + ":"
					+ epubList.get(index).html_link);
			webview.loadUrl(pageUrl);
			webview.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the language dialog on each call and keeps it in custom, which LanguageUpdateTask
	 * dismisses once a language is picked.
	 */
	@SuppressLint("DefaultLocale")
	public void onLangClick(View v) {
		custom = new Dialog(this);
		custom.setContentView(R.layout.lang_alert);
		Configuration conf = getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences m2_shared_pref = getSharedPreferences("m2_pref",
				Context.MODE_PRIVATE);
		Log.i("llllr", "" + m2_shared_pref.getString("m2_lang", ""));

		// With no stored language, conf keeps the current locale; otherwise its locale is set from
		// the stored code, so the dialog title below comes out in the guide's language rather than
		// the device's.
		if (!m2_shared_pref.getString("m2_lang", "").equals("")) {
			if (m2_shared_pref.getString("m2_lang", "").contentEquals("ru")) {
				conf.locale = new Locale("ru");
			} else {
				conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
			}
		}
		// A Resources built from the app's assets, the display metrics and conf resolves
		// alert_title7 for the locale set above.
		Resources resources = new Resources(getAssets(), metrics, conf);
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

		// The Russian option is hidden when Values.type is 5 or 6.
		if (Values.type == 5 || Values.type == 6) {
			buttonRs.setVisibility(View.GONE);
		}

		// Defaults to "en" here, unlike the other reads of "m2_lang", so with no saved choice
		// English is preselected.
		lang2 = m2_shared_pref.getString("m2_lang", "en").toLowerCase();
		// The current choice is checked before any listener is attached, so preselecting it does
		// not start LanguageUpdateTask; "sv" has no button and leaves every option unchecked.
		if (lang2.equals("en")) {
			buttonEng.setChecked(true);
		} else if (lang2.equals("de")) {
			buttonDe.setChecked(true);
		} else if (lang2.equals("es")) {
			buttonEs.setChecked(true);
		} else if (lang2.equals("fr")) {
			buttonFr.setChecked(true);
		} else if (lang2.equals("it")) {
			buttonIt.setChecked(true);
		} else if (lang2.equals("nl")) {
			buttonNl.setChecked(true);
		} else if (lang2.equals("ru")) {
			buttonRs.setChecked(true);
		} else if (lang2.equals("sv")) {
			// no button for Swedish
		} else if (lang2.equals("cs")) {
			buttonCze.setChecked(true);
		} else if (lang2.equals("hu")) {
			buttonHung.setChecked(true);
		} else if (lang2.equals("pl")) {
			buttonPol.setChecked(true);
		} else if (lang2.equals("bg")) {
			buttonBg.setChecked(true);
		}

		// Each listener acts only when its option becomes checked; uncheck events are ignored, and
		// tapping the option that is already checked raises no change, so it does nothing.
		buttonHung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("hu", isChecked);
				}
			}
		});

		buttonBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("bg", isChecked);
				}
			}
		});
		buttonEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("en", isChecked);
				}
			}
		});
		buttonCze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("cs", isChecked);
				}
			}
		});
		buttonDe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("de", isChecked);
				}
			}
		});
		buttonEs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("es", isChecked);
				}
			}
		});
		buttonFr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("fr", isChecked);
				}
			}
		});
		buttonIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("it", isChecked);
				}
			}
		});
		buttonNl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("nl", isChecked);
				}
			}
		});
		buttonRs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("ru", isChecked);
				}
			}
		});
		buttonPol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("pl", isChecked);
				}
			}
		});

		// Any exception from show is swallowed, and the dialog then does not appear.
		try {
			custom.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The task reads the language and flag from these fields, not from its argument, which
	 * doInBackground returns unchanged.
	 */
	public void languageButtonEvent(String lang3, Boolean Checked) {
		lang2 = lang3;
		isChecked = Checked;
		new LanguageUpdateTask(this).execute("");
	}

	/**
	 * Checks whether the epub files for lang2 are present, and either applies the language or
	 * starts the download flow. It runs after a pick in the dialog and again after an extraction
	 * succeeds, so the second run checks the unpacked files.
	 */
	class LanguageUpdateTask extends AsyncTask<String, String, String> {
		File f, f2, f3, f4;
		Context context;

		public LanguageUpdateTask(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// custom is the dialog created by onLangClick; dismissing it here, on the UI thread,
			// closes it as soon as a language is picked.
			custom.dismiss();
			f = new File(EpubContent.MainFolderName + "/m2_epub/"
					+ EpubContent.HomeEpubFile + "_" + lang2 + ".epub");
			f2 = new File(EpubContent.MainFolderName + "/m2_epub/"
					+ EpubContent.InfoEpubFile + "_" + lang2 + ".epub");
			f3 = new File(EpubContent.MainFolderName + "/m2_epub/"
					+ EpubContent.CombiEpubFile + "_" + lang2 + ".epub");
			f4 = new File(EpubContent.MainFolderName + "/m2_epub/"
					+ EpubContent.ButtonEpubFile + "_" + lang2 + ".epub");

			Log.i("file exists", " " + f.exists() + ":" + f2.exists() + "::"
					+ f3.exists() + "::" + f4.exists() + ":");
			if (f.exists() && f2.exists() && f3.exists() && !f4.exists()) {
			}
		}

		@Override
		protected String doInBackground(String... f_url) {

			Log.i("file exists", " " + f.exists() + ":" + f2.exists() + "::"
					+ f3.exists() + "::" + f4.exists() + ":");
			if (!(f.exists() && f2.exists() && f3.exists() && f4.exists())) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
			// Returns its argument unchanged; onPostExecute ignores it and reads lang2 instead.
			return f_url[0];
		}

		@Override
		protected void onPostExecute(String lang) {
			// Only the home, info and combimeter epubs decide the path here; the button epub f4 is
			// not required.
			if (!(f.exists() && f2.exists() && f3.exists())) {
				// Without a connection, only an alert is shown and nothing is saved.
				if (DetectConnection.checkInternetConnection(CombimeterActivity2.this)) {

					// Chooses the zip URL from a table of Values constants by lang2 and
					// Values.type: types 1, 2 and 3 map to the q30, qx30 and q60 entries, and any
					// other type to an empty URL. An unlisted language falls back to English; for
					// example "fr" with type 2 gives Values.qx30_fr.
					if (lang2.contentEquals("en")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_en;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_en;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_en;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("es")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_es;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_es;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_es;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("de")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_de;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_de;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_de;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("fr")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_fr;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_fr;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_fr;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("nl")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_nl;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_nl;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_nl;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("ru")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_ru;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_ru;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_ru;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("it")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_it;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_it;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_it;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("sv")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_sv;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_sv;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_sv;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("bg")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_bg;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_bg;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_bg;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("cs")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_cs;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_cs;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_cs;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("hu")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_hu;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_hu;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_hu;
						} else {
							contentUrl = "";
						}
					} else if (lang2.contentEquals("pl")) {
						if (Values.type == 1) {
							contentUrl = Values.q30_pl;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_pl;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_pl;
						} else {
							contentUrl = "";
						}
					} else {
						if (Values.type == 1) {
							contentUrl = Values.q30_en;
						} else if (Values.type == 2) {
							contentUrl = Values.qx30_en;
						} else if (Values.type == 3) {
							contentUrl = Values.q60_en;
						} else {
							contentUrl = "";
						}
					}

					// The zip is always written to m2_epub/lang.zip, inside the same folder it is
					// later extracted into.
					contentPath = EpubContent.MainFolderName
							+ "/m2_epub/lang.zip";
					showDownloadAlert();
				} else {
					showInternetAlert();
				}
			} else {
				// isChecked is false only if languageButtonEvent was called with false, which the
				// dialog listeners never do.
				if (isChecked) {
					// commit writes synchronously, so loadXML inside loadWebView already reads the
					// new "m2_lang" value.
					editor = m2_shared_pref.edit();
					editor.putString("m2_lang", lang2);
					editor.commit();

					// Reloads the panel page in the new language for the icon currently recorded
					// in id.
					loadWebView();
				}
			}
		}
	}

	/**
	 * Single-button alert shown when a download is needed but no connection is detected; the
	 * button only closes it.
	 */
	private void showInternetAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				CombimeterActivity2.this);
		alertDialogBuilder.setTitle(getResources()
				.getString(R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg23));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg11),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Asks before downloading: on a connection that Connectivity.isConnectedFast accepts it
	 * downloads straight away, otherwise it asks again through showConnectionTypeAlert.
	 */
	private void showDownloadAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				CombimeterActivity2.this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg13));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg14),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (Connectivity.isConnectedFast(CombimeterActivity2.this)) {
							initDownload();
						} else {
							showConnectionTypeAlert();
						}
					}

				});
		alertDialogBuilder.setNegativeButton(
				getResources().getString(R.string.alert_msg34),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						return;

					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Second confirmation, for a connection that isConnectedFast did not accept. Here the negative
	 * button, labelled with the same string as the earlier download button, starts the download;
	 * the positive one only closes.
	 */
	private void showConnectionTypeAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				CombimeterActivity2.this);
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg35));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg16),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		alertDialogBuilder.setNegativeButton(
				getResources().getString(R.string.alert_msg14),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						initDownload();
					}

				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Shows a non-cancelable spinner while a plain thread calls isURLReachable, because network
	 * I/O is not allowed on the main thread. The Handler, created here on the UI thread, then runs
	 * the Runnable that hides the spinner and either downloads or calls showContentAlert.
	 */
	private void initDownload() {
		final ProgressDialog progressDialog3 = new ProgressDialog(this);
		progressDialog3.setTitle(getResources()
				.getString(R.string.alert_title8));
		progressDialog3.setMessage(getResources().getString(
				R.string.alert_msg5));
		progressDialog3.show();
		progressDialog3.setIndeterminate(true);
		progressDialog3.setCancelable(false);

		final Handler mHandler = new Handler();

		// runs on the UI thread once the reachability check is done
		final Runnable mUpdateResults = new Runnable() {
			public void run() {

				progressDialog3.dismiss();
				// con is false when the server does not answer 200; it keeps its previous value if
				// isURLReachable throws something it does not catch itself.
				if (con) {
					System.out.println("Server:::Yes" + contentUrl);
					downloadFile(contentUrl, contentPath);
				} else {
					System.out.println("Server:::No");
					showContentAlert();
				}
			}
		};

		Thread checkContent = new Thread() {
			public void run() {
				try {
					con = isURLReachable(CombimeterActivity2.this, contentUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}

				mHandler.post(mUpdateResults);
			}
		};

		checkContent.start();
	}

	/**
	 * Streams src into the file dest through Ion, updating the dialog with the percentage
	 * received, and hands the finished file to extractFile.
	 */
	public void downloadFile(String src, String dest) {

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources()
				.getString(R.string.alert_title11));
		progressDialog.setMessage(getResources()
				.getString(R.string.alert_msg24));
		progressDialog.show();
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		Ion.with(this)
				.load(src)
				.progressHandler(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						System.out.println("" + downloaded + " / " + total);
						float d = Float.parseFloat(downloaded + "");
						float t = Float.parseFloat(total + "");
						// Example: 1,234,567 of 5,000,000 bytes gives 24.69134, shown as 24.69%
						// after round(p, 2).
						float p = (d / t) * 100;
						System.out.println("" + p);
						progressDialog.setMessage(getResources().getString(
								R.string.alert_msg25)
								+ " "
								+ round(p, 2) + "%");
					}
				}).write(new File(dest))
				.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {
						String lang = m2_shared_pref.getString("m2_lang", "");
						System.out.println("Done");

						// On an error the partial zip at contentPath is force-deleted, and a
						// failure of that delete is ignored.
						if (e != null) {
							// Error downloading file
							e.printStackTrace();
							try {
								FileUtils.forceDelete(new File(contentPath));
							} catch (Exception e2) {
							}
						}

						// Extraction starts only when Ion supplies a file; either way the progress
						// dialog is dismissed afterwards.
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
	 * Shown when the server check or the extraction fails; its only button finishes this activity.
	 */
	public void showContentAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				CombimeterActivity2.this);
		alertDialogBuilder.setTitle(getResources()
				.getString(R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg36));
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg11),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Returns true only when an active network is connected and a request to address is answered
	 * with HTTP 200; any other status, a malformed address or an I/O error gives false. It can
	 * block for up to 30 seconds on connect, so it must run off the main thread, as initDownload
	 * does.
	 */
	public boolean isURLReachable(Context context, String address) {
		boolean flag = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) {
			try {
				URL url = new URL(address);
				HttpURLConnection urlc = (HttpURLConnection) url
						.openConnection();
				urlc.setConnectTimeout(30 * 1000); // 30 s.
				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) { // Successful response.
					Log.wtf("Connection", "Success !");
					flag = true;
				}
			} catch (MalformedURLException e1) {
			} catch (IOException e) {
			}
		}

		return flag;
	}

	/**
	 * Unpacks the downloaded zip into m2_epub/ on a worker thread, deletes the zip, and reports
	 * through success. Back on the UI thread, a success reruns LanguageUpdateTask, which checks
	 * the unpacked files again, while a failure calls showContentAlert.
	 */
	public void extractFile(final File f) {
		final ProgressDialog progressDialog2 = new ProgressDialog(this);
		progressDialog2.setTitle(getResources()
				.getString(R.string.alert_title8));
		progressDialog2.setMessage(getResources().getString(
				R.string.alert_msg5));
		progressDialog2.show();
		progressDialog2.setIndeterminate(true);
		progressDialog2.setCancelable(false);

		final Handler mHandler = new Handler();

		// runs on the UI thread once extraction is done
		final Runnable mUpdateResults = new Runnable() {
			public void run() {

				progressDialog2.dismiss();

				if (success) {
					// The flag is cleared before rerunning the task so a later extraction starts
					// from false.
					success = false;
					new LanguageUpdateTask(CombimeterActivity2.this).execute("");
				} else {
					showContentAlert();

				}

			}
		};

		Thread p = new Thread() {
			public void run() {

				String source = f.getAbsolutePath();
				String destination = EpubContent.MainFolderName + "/m2_epub/";
				try {
					ZipFile zipFile = new ZipFile(source);
					zipFile.extractAll(destination);
					System.out.println("Unzip Done");
					f.delete();
					success = true;
				} catch (ZipException e) {
					e.printStackTrace();
					success = false;
				}

				mHandler.post(mUpdateResults);

			}
		};
		p.start();

	}

	/**
	 * Rounds half up to decimalPlace digits by going through Float.toString, so the decimal text
	 * is rounded rather than the binary value: 2.345f becomes 2.35 and 24.69134f becomes 24.69.
	 */
	public static float round(float d, int decimalPlace) {
		return new BigDecimal(Float.toString(d)).setScale(decimalPlace,
				BigDecimal.ROUND_HALF_UP).floatValue();
	}

}
