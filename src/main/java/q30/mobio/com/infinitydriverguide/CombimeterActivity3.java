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
 * Acts as click listener for the circle's children and as the listener for the CircleLayout's item
 * selection, item click, rotation and centre click callbacks, all registered in onCreate.
 */
public class CombimeterActivity3 extends Activity implements View.OnClickListener, CircleLayout.OnItemSelectedListener, CircleLayout.OnItemClickListener,
		CircleLayout.OnRotationFinishedListener, CircleLayout.OnCenterClickListener {

	protected ImageView selectedImageView;
	protected CircleLayout circleLayout;
	private ImageButton backBtn;
	private ImageButton infoBtn;
	private WebView webview;

	private LinearLayout mainLayout, mainLinearLayout;

	private int width;
	private int height;
	private PopupWindow aWindowpopup;
	/**
	 * Id of the item last reported to onItemSelected, which equals that icon's number from 1 to
	 * 26. It stays 0 until a selection arrives, and loadWebView subtracts one from it to get the
	 * chapter index.
	 */
	int id;

	private View hiddenPanel;
	private int index;

	/**
	 * Built when the field is initialised, so Values.path and Values.car_path must already hold
	 * their values when this activity is constructed. Icons and previews are read from this folder
	 * as combimeter_<number>_<colour suffix>.png.
	 */
	String drawable_folder = Values.path + Values.car_path + "/drawables";
	private int epubType;

	/**
	 * List of parsed chapters, filled again by loadXML each time the panel opens; it is null until
	 * then.
	 */
	private ArrayList<EpubContent.Epub> epubs = null;
	private String pageUrl = "";

	private int layout_height;
	private int top;

	private ScrollView sc;

	private Dialog custom;
	/**
	 * Language code picked in the dialog. LanguageUpdateTask reads it to build epub file names and
	 * to choose the download URL, and saves it to the "m2_lang" preference once the files are
	 * present.
	 */
	public String lang2 = "";
	/**
	 * Boxed flag that onPostExecute unboxes, so languageButtonEvent must set it before any
	 * LanguageUpdateTask runs. The run started by extractFile reuses the value left by the last
	 * radio button event.
	 */
	public Boolean isChecked;
	private SharedPreferences m2_shared_pref;
	private SharedPreferences.Editor editor;
	/**
	 * Download URL and the local zip target, set by LanguageUpdateTask and read later by
	 * initDownload, downloadFile and the error path of the download callback.
	 */
	public String contentUrl = "";
	public String contentPath = "";
	/**
	 * Written by the extraction worker thread and read by the runnable that is posted to the main
	 * thread afterwards. The runnable resets it to false after a successful pass.
	 */
	private boolean success = false;
	/**
	 * Result of the reachability check, written on a worker thread and read by the runnable posted
	 * back to the main thread.
	 */
	public boolean con;
	private GoogleApiClient client;
	/**
	 * Number of icons and loop bound for every load method. It also divides the screen width to
	 * size each icon, so 1080 pixels gives icons 41 wide.
	 */
	private int totalColorNo=26;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.combimeter_colors);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.combibg);
		
		// The "m2_pref" store holds the chosen language under "m2_lang", which loadXML,
		// onLangClick and the download callback read back.
		m2_shared_pref = CombimeterActivity3.this.getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
		
		// backBtn must be looked up before loadViews runs, because loadViews reads the size of the
		// button's bitmap.
		backBtn = (ImageButton) findViewById(R.id.back);
		infoBtn = (ImageButton) findViewById(R.id.info);
		webview = (WebView) findViewById(R.id.web);
		epubType = EpubContent.CombiEpub;
		

		hiddenPanel = findViewById(R.id.hidden_panel);

		aWindowpopup = new PopupWindow(CombimeterActivity3.this);
		mainLayout = new LinearLayout(CombimeterActivity3.this);

		
		circleLayout = (CircleLayout) findViewById(R.id.circle_layout);
		circleLayout.setOnItemSelectedListener(this);
		circleLayout.setOnItemClickListener(this);
		circleLayout.setOnRotationFinishedListener(this);
		circleLayout.setOnCenterClickListener(this);

		selectedImageView = (ImageView) findViewById(R.id.selected_imageView);
		// The circle's current selection is looked at once here; later selections reach
		// onItemSelected.
		View view = circleLayout.getSelectedItem();


		if (view instanceof CircleImageView) {
			String text = ((CircleImageView) view).getName();
		}

		mainLinearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setLayoutParams(llp);

		// The four colour passes below add the icons in the order red, yellow, green, blue, so the
		// order of the children follows colour, not icon number.
		loadViews();
		/*******************COMBIMETER RED BUTTONS LOAD********************************************************/
		loadCombiRedButtons();
		
		/*******************COMBIMETER YELLOW BUTTONS LOAD********************************************************/
		loadCombiYellowButtons();
		
		
		/*******************COMBIMETER GREEN BUTTONS LOAD********************************************************/
		loadCombiGreenButtons();
		
		
		/*******************COMBIMETER BLUE BUTTONS LOAD********************************************************/
		loadCombiBlueButtons();
		// Runs after every load method, so each child present now, including all 26 added icons,
		// opens its ChapterContent chapter through onClick when tapped.
		for (int i = 0; i < circleLayout.getChildCount(); i++) circleLayout.getChildAt(i).setOnClickListener(this);
		
		// Client for the app indexing API, built here; no connect call appears in this file.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		
	}
	

	private void loadViews() {
		
		sc = (ScrollView) findViewById(R.id.scrollview);


		DisplayMetrics displaymetrics = new DisplayMetrics();
		// Screen size in pixels; the same height and width fields are read again by each load
		// method.
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;

		// The back button's image must be a BitmapDrawable, otherwise this cast throws; its pixel
		// size serves as the button size in the margin math below.
		Bitmap b = ((BitmapDrawable)backBtn.getDrawable()).getBitmap();		
		int w = b.getWidth();
		int h = b.getHeight();

		LinearLayout.LayoutParams llpsc = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				(int)(height*0.78));

		LinearLayout.LayoutParams llBackButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams llInfoButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);


		llInfoButton.setMargins(570, 4, 0, 0);
		llBackButton.setMargins(30, 4, 0, 0);
		// These first values for top and layout_height are replaced below: top stays at 15% of the
		// height and layout_height ends at 75%, for example 288 and 1440 on a 1920-pixel screen.
		top=(int)(height*0.15);
		layout_height=(int)(height*0.3828);
		llpsc.setMargins(0, top, 0, 0);


		System.out.println("layout: "+width+":"+height+":"+getResources().getDisplayMetrics().densityDpi);
		top=(int)(height*0.15);
		llpsc.setMargins(0, top, 0, 0);
		layout_height=(int)(height*0.75);
		llpsc.height=layout_height;

		// Worked example for a width of 1080, a height of 1920 and a 100x100 button: left1 is 40,
		// the second button's offset is 1080-80-200=800 and the info button's offset is
		// 400-50=350.
		int left1 = (int)(width * 0.0375);
		int button_width = w;
		int button_height = h;
		int distance_of_second_button=width - 2*left1 - 2*button_width;
		int distance_of_info_button=(width-(2 * left1) - (2 * button_width)) / 2-button_width/2;
		// The cast covers the difference before the integer halving, so 192.0-100 gives 92 and
		// then 46, which centres the button in the top tenth of the screen.
		int button_top_margin=(int)(0.1 *height -button_height)/2;
		llBackButton.setMargins(left1, button_top_margin, 0, 0);
		llInfoButton.setMargins(distance_of_second_button, button_top_margin, 0, 0);

	}

	/***********************Combimeter RED BUTTONS*********************/

	private void loadCombiRedButtons() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		int counter = 0;
		int column = 0;

		// The counter goes up once per pass before the test, so it runs from 1 to 26 alongside j.
		// The red set is 2, 3, 10, 11 and 22; across the four colour lists every number from 1 to
		// 26 appears exactly once, so each icon is created exactly once.
		for (int j = 0; j < totalColorNo; j++) {
			 if (++counter==2 || counter==3 || counter==10 || counter==11 || counter==22){
				
				
				++column;
				// The PNG for this number and colour must exist and decode; a null result from
				// createFromPath makes the getBitmap call below fail.
				Drawable d = Drawable.createFromPath(drawable_folder+"/combimeter_" + counter+"_r.png");

				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

				// Integer division gives the icon size, then 80% of it for the height: 1080/26 is
				// 41, and 41*0.8 is truncated to 32, so the bitmap is scaled to 41x32.
				Drawable dr = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, width/totalColorNo, (int)((width/totalColorNo)*.8), true));
				
				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				// The name matches the icon's file name without the extension; onItemClick and
				// onItemSelected use it to load the same image as the large preview.
				newMenu.setName("combimeter_" + counter+"_r");
				// Tag and id both hold the icon number. onClick parses the tag and loadWebView
				// uses the id, and each subtracts one to get a zero-based chapter index.
				newMenu.setTag(counter);
				newMenu.setId(counter);
				circleLayout.addView(newMenu);
			 }				
		}
		LinearLayout l_layout=new LinearLayout(this);
		
		l_layout.setBackgroundColor(Color.RED);
	}
	
	/***********************************************************************************/	
	/***********************Combimeter YELLOW BUTTONS*********************/

	private void loadCombiYellowButtons() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		int counter = 0;
		int column = 0;

		for (int j = 0; j < totalColorNo; j++) {
			// The yellow set has fifteen numbers, from 1 through 26; the loop, the scaling and the
			// naming work as in the red pass, with the "_y" suffix.
			if (++counter==1 || counter==4 || counter==5 || counter==6 || counter==7 || counter==8 || counter==9 || counter==12 
				 || counter==14 || counter==17 || counter==18 || counter==20 || counter==21 || counter==24 || counter==26){
				
				++column;
				Drawable d = Drawable.createFromPath(drawable_folder+"/combimeter_" + counter+"_y.png");

				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

				Drawable dr = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, width/totalColorNo, (int)((width/totalColorNo)*.8), true));
				
				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter+"_y");
				newMenu.setTag(counter);
				newMenu.setId(counter);
				circleLayout.addView(newMenu);
			 }				
		}
		LinearLayout l_layout=new LinearLayout(this);
		
		l_layout.setBackgroundColor(Color.YELLOW);
	}
	
	/***********************************************************************************/
	/***********************Combimeter GREEN BUTTONS*********************/

	private void loadCombiGreenButtons() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		int counter = 0;
		int column = 0;

		for (int j = 0; j < totalColorNo; j++) {
			// The green set is 13, 15, 16, 23 and 25, and its files use the "_grn" suffix.
			if (++counter==13 || counter==15 || counter==16 || counter==23 || counter==25){
				
				++column;
				Drawable d = Drawable.createFromPath(drawable_folder+"/combimeter_" + counter+"_grn.png");

				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

				Drawable dr = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, width/totalColorNo, (int)((width/totalColorNo)*.8), true));
				
				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter+"_grn");
				newMenu.setTag(counter);
				newMenu.setId(counter);
				circleLayout.addView(newMenu);
			 }				
		}
		LinearLayout l_layout=new LinearLayout(this);
		
		l_layout.setBackgroundColor(Color.GREEN);
	}

	/***********************************************************************************/
	/***********************Combimeter Blue BUTTONS*********************/

	private void loadCombiBlueButtons() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		int counter = 0;
		int column = 0;

		for (int j = 0; j < totalColorNo; j++) {
			// Only icon 19 is blue, and its file uses the "_b" suffix.
			if (++counter==19){
				
				++column;
				Drawable d = Drawable.createFromPath(drawable_folder+"/combimeter_" + counter+"_b.png");

				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

				Drawable dr = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, width/totalColorNo, (int)((width/totalColorNo)*.8), true));
				
				CircleImageView newMenu = new CircleImageView(this);
				newMenu.setImageResource(R.drawable.circle);
				newMenu.setImageDrawable(dr);
				newMenu.setName("combimeter_" + counter+"_b");
				newMenu.setTag(counter);
				newMenu.setId(counter);
				circleLayout.addView(newMenu);
			 }				
		}
		LinearLayout l_layout=new LinearLayout(this);
		
		l_layout.setBackgroundColor(Color.BLUE);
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

		// While the panel is open, Back slides it down and keeps the activity; only a second Back
		// finishes it.
		if (hiddenPanel.getVisibility() == View.VISIBLE) {
			Log.e("View is down", "______");
			Animation bottomDown = AnimationUtils.loadAnimation(
					CombimeterActivity3.this, R.anim.bottom_down);

			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.GONE);
		} else
			finish();
	}

	public void onButtonClick(View v) {
		finish();
	}
	
	public void onGrayCombimeterLoad(View v) {
		// Opens the separate gray combimeter search screen on top of this one.
		Intent intent = new Intent(this, CombimeterActivityGraySearch3.class);
		startActivity(intent);
	}

	public void onInfoClick(View v) {

		Intent intent = new Intent(this, ChapterContent.class);
		// Opens the info epub and passes a scroll target constant that ChapterContent defines.
		intent.putExtra("epubtype", EpubContent.InfoEpub);
		intent.putExtra("infoscrollto", ChapterContent.InfoScrollToWL);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(CombimeterActivity3.this, ChapterContent.class);
		intent.putExtra("epubtype", EpubContent.CombiEpub);
		// The tag holds the icon number, so icon 19 opens chapter index 18. The tag must be a
		// number string, or parseInt throws.
		intent.putExtra("index", Integer.parseInt(v.getTag().toString()) - 1);
		startActivity(intent);
	}

	@Override
	public void onCenterClick() {
		// Shows the popup at the bottom of the screen, anchored through mainLayout, and then moves
		// and resizes it to x=50, y=50 with a size of 300x80 pixels.
		aWindowpopup.showAtLocation(mainLayout, Gravity.BOTTOM, 10, 10);
		aWindowpopup.update(50, 50, 300, 80);
	}

	@Override
	public void onItemClick(View view) {

		String text = null;
		
		// If the view is not a CircleImageView, text stays null and the path below ends in
		// "/null.png".
		if (view instanceof CircleImageView) {
			text = ((CircleImageView) view).getName();

		}
		
		Drawable d = Drawable.createFromPath(drawable_folder+"/" + text + ".png");
		Log.e("Drawable path", ""+d);
		selectedImageView.setBackgroundDrawable(d);
		getResources().getString(R.string.start_app,text);

	}

	@Override
	public void onItemSelected(View view) {
		String text = null;

		if (view instanceof CircleImageView) {
			text = ((CircleImageView) view).getName();
			// Only place that sets id, so the panel shows the chapter of whichever icon was last
			// selected, not the one last tapped.
			id = ((CircleImageView) view).getId();

		}

		// Loads the same PNG as the icon itself at full size for the preview area. If the file
		// cannot be decoded, a null drawable is set, which leaves the preview without a
		// background.
		Drawable d = Drawable.createFromPath(drawable_folder+"/" + text + ".png");
		Log.e("Drawable path", ""+d);
		selectedImageView.setBackgroundDrawable(d);

	}

	@Override
	public void onRotationFinished(View view) {

		RotateAnimation animation = new RotateAnimation(0, 360,
				view.getWidth() / 2, view.getHeight() / 2);
		animation.setDuration(250);

	}

	public void slideUpDown(final View view) {
		
		// Opening the panel also reloads the web page for the current id, so the panel always
		// matches the latest selection; closing it leaves the page as it is.
		if (!isPanelShown()) {
			// Show the panel
			Animation bottomUp = AnimationUtils.loadAnimation(
					CombimeterActivity3.this, R.anim.bottom_up);

			hiddenPanel.startAnimation(bottomUp);
			hiddenPanel.setVisibility(View.VISIBLE);
			loadWebView();
		} else {
			// Hide the Panel
			Animation bottomDown = AnimationUtils.loadAnimation(
					CombimeterActivity3.this, R.anim.bottom_down);

			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * @return true if the panel is shown
	 */
	private boolean isPanelShown() {
		return hiddenPanel.getVisibility() == View.VISIBLE;
	}

	public void loadWebView() {



		Log.e("index number", "="+id);
		// Turns the one-based icon id into a list index, so id 19 gives 18. Before any selection
		// id is 0, so the index becomes -1 and loadXML fails inside its try block.
		index=id-1;
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.setWebChromeClient(new WebChromeClient());


		// Static path shared with EpubContent. LanguageUpdateTask, downloadFile and extractFile
		// build their m2_epub paths from whatever value it holds when they run.
		EpubContent.MainFolderName = Values.path+"/"+Values.car_path;
		System.out.println("EPUB:::"+EpubContent.MainFolderName);

		loadXML();


	}
	public void loadXML() {
		try {

			if (epubType == EpubContent.CombiEpub) {
				// Parses the combimeter epub's chapter list again on every call; epubType is set
				// to CombiEpub in onCreate, so this branch is the one taken.
				epubs = EpubContent.getInstance(CombimeterActivity3.this, EpubContent.CombiEpubFile, EpubContent.CombiEpubDir).parseXml();
				pageUrl = "file://"+EpubContent.MainFolderName+"/"+ EpubContent.CombiEpubDir+"_"+m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubs.get(index).html_link);

			}

			webview.loadUrl(pageUrl);
			webview.invalidate();

		} catch (Exception e) {
			e.printStackTrace();


		}
	}


	@SuppressLint("DefaultLocale")
	public void onLangClick(View v) {

		custom = new Dialog(CombimeterActivity3.this);
		custom.setContentView(R.layout.lang_alert);

		// Builds a separate Resources object from the saved language only to localise the dialog
		// title. An empty preference leaves the current locale in place.
		Configuration conf = getResources().getConfiguration(); 
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
		Log.i("llllr", m2_shared_pref.getString("m2_lang", ""));
		if(!m2_shared_pref.getString("m2_lang", "").equals("")){
			if(m2_shared_pref.getString("m2_lang", "").contentEquals("ru")){
				conf.locale = new Locale("ru");
			}else{
				conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
			}
		}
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

		// Values.type 5 or 6 hides the "ru" choice.
		if(Values.type==5||Values.type==6){
			buttonRs.setVisibility(View.GONE);
		}
		// Defaults to "en" when nothing is saved. "sv" is accepted but has no radio button, so no
		// button is pre-checked in that case.
		lang2 = (m2_shared_pref.getString("m2_lang", "en").toLowerCase());

		if(lang2.equals("en")){
			buttonEng.setChecked(true );
		}else if(lang2.equals("de")){
			buttonDe.setChecked(true);
		}else if(lang2.equals("es")){
			buttonEs.setChecked(true);
		}else if(lang2.equals("fr")){
			buttonFr.setChecked(true);
		}else if(lang2.equals("it")){
			buttonIt.setChecked(true);
		}else if(lang2.equals("nl")){
			buttonNl.setChecked(true);
		}else if(lang2.equals("ru")){
			buttonRs.setChecked(true);
		}else if(lang2.equals("sv")){

		}else if(lang2.equals("cs")){
			buttonCze.setChecked(true);
		}else if(lang2.equals("hu")){
			buttonHung.setChecked(true);
		}else if(lang2.equals("pl")){
			buttonPol.setChecked(true);
		}else if(lang2.equals("bg")){
			buttonBg.setChecked(true);
		}


		// The listeners are attached only after the pre-check above, so marking the saved language
		// does not start a task. Each listener reacts only when its button becomes checked, and
		// unchecking calls with false and is ignored.
		buttonHung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("hu", isChecked);
				}
			}
		});
		buttonBg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("bg", isChecked);
				}
			}
		});
		buttonEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("en", isChecked);
				}
			}
		});

		buttonCze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("cs", isChecked);
				}
			}
		});
		buttonDe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("de", isChecked);
				}
			}
		});
		buttonEs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("es", isChecked);
				}
			}
		});
		buttonFr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("fr", isChecked);
				}
			}
		});
		buttonIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("it", isChecked);
				}
			}
		});
		buttonNl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("nl", isChecked);
				}
			}
		});
		buttonRs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("ru", isChecked);
				}
			}
		});
		buttonPol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("pl", isChecked);
				}
			}
		});
		// Any exception from showing the dialog is swallowed, so the dialog may simply not appear.
		try {
			custom.show();

		} catch (Exception e) {

		}

	}

	public void languageButtonEvent(String lang,Boolean Checked){
		lang2 = lang;
		isChecked = Checked;
		// The task reads lang2 in onPreExecute, so the value stored here decides which epub files
		// it checks. The empty string passed in comes back unchanged as the task's result.
		new LanguageUpdateTask(CombimeterActivity3.this).execute("");

	}
	class LanguageUpdateTask extends AsyncTask<String, String, String> {

		Context context;
		File homeEpubFile;
		File infoEpubFile; 
		File combiEpubFile; 
		File buttonEpubFile; 

		public LanguageUpdateTask(Activity context){
			this.context=context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Closes the language dialog before the file checks; when the task is started again by
			// extractFile, custom is the dialog from the earlier language click.
			custom.dismiss();
			// Each file path is <MainFolderName>/m2_epub/<epub base name>_<lang>.epub, so "fr"
			// looks for names ending in "_fr.epub".
			homeEpubFile = new File(EpubContent.MainFolderName+"/m2_epub/"+EpubContent.HomeEpubFile+"_"+lang2+".epub");
			infoEpubFile = new File(EpubContent.MainFolderName+"/m2_epub/"+EpubContent.InfoEpubFile+"_"+lang2+".epub");
			combiEpubFile = new File(EpubContent.MainFolderName+"/m2_epub/"+EpubContent.CombiEpubFile+"_"+lang2+".epub");
			buttonEpubFile = new File(EpubContent.MainFolderName+"/m2_epub/"+EpubContent.ButtonEpubFile+"_"+lang2+".epub");

			Log.i("file exists", " "+homeEpubFile+":"+infoEpubFile.exists()+"::"
					+combiEpubFile.exists()+"::"
					+buttonEpubFile.exists()+":");

			if(homeEpubFile.exists()&&infoEpubFile.exists()&&combiEpubFile.exists()&&!buttonEpubFile.exists()){

			}		

		}

		@Override
		protected String doInBackground(String... f_url) {
			Log.i("file exists", " "+homeEpubFile.exists()+":"+infoEpubFile.exists()+"::"
					+combiEpubFile.exists()+"::"
					+buttonEpubFile.exists()+":");
			// Only logs the file state and returns its argument; every decision happens in
			// onPostExecute on the main thread.
			if((!(homeEpubFile.exists()&&infoEpubFile.exists()&&combiEpubFile.exists()&&buttonEpubFile.exists()))){
				((Activity) context).runOnUiThread(new Runnable() { 
					public void run() {
					}
				});
			}
			return f_url[0];
		}



		@Override
		protected void onPostExecute(String lang) {

			// Only the home, info and combi files decide the result; the button epub is not
			// required. When they exist and the change came from a checked radio button, the
			// language is saved and the panel page is reloaded.
			if(homeEpubFile.exists()&&infoEpubFile.exists()&&combiEpubFile.exists()){

				if(isChecked){
					editor = m2_shared_pref.edit();
					editor.putString("m2_lang", lang2);
					editor.commit();
					loadWebView();
				}
			}else{

				// If extraction ran but did not produce the three files, this branch offers the
				// download again.
				if(DetectConnection.checkInternetConnection(CombimeterActivity3.this)){


					// Each language picks one of three URL constants by Values.type 1, 2 or 3. Any
					// other type leaves contentUrl empty, and an unlisted language falls back to
					// the English constants.
					if(lang2.contentEquals("en")){
						if(Values.type==1)contentUrl=Values.q30_en;
						else if(Values.type==2)contentUrl=Values.qx30_en;
						else if(Values.type==3)contentUrl=Values.q60_en;
						else contentUrl="";
					}else if(lang2.contentEquals("es")){
						if(Values.type==1)contentUrl=Values.q30_es;
						else if(Values.type==2)contentUrl=Values.qx30_es;
						else if(Values.type==3)contentUrl=Values.q60_es;
						else contentUrl="";
					}else if(lang2.contentEquals("de")){
						if(Values.type==1)contentUrl=Values.q30_de;
						else if(Values.type==2)contentUrl=Values.qx30_de;
						else if(Values.type==3)contentUrl=Values.q60_de;
						else contentUrl="";
					}else if(lang2.contentEquals("fr")){
						if(Values.type==1)contentUrl=Values.q30_fr;
						else if(Values.type==2)contentUrl=Values.qx30_fr;
						else if(Values.type==3)contentUrl=Values.q60_fr;
						else contentUrl="";
					}else if(lang2.contentEquals("nl")){
						if(Values.type==1)contentUrl=Values.q30_nl;
						else if(Values.type==2)contentUrl=Values.qx30_nl;
						else if(Values.type==3)contentUrl=Values.q60_nl;
						else contentUrl="";

					}else if(lang2.contentEquals("ru")){
						if(Values.type==1)contentUrl=Values.q30_ru;
						else if(Values.type==2)contentUrl=Values.qx30_ru;
						else if(Values.type==3)contentUrl=Values.q60_ru;
						else contentUrl="";
					}else if(lang2.contentEquals("it")){
						if(Values.type==1)contentUrl=Values.q30_it;
						else if(Values.type==2)contentUrl=Values.qx30_it;
						else if(Values.type==3)contentUrl=Values.q60_it;
						else contentUrl="";
					}else if(lang2.contentEquals("sv")){
						if(Values.type==1)contentUrl=Values.q30_sv;
						else if(Values.type==2)contentUrl=Values.qx30_sv;
						else if(Values.type==3)contentUrl=Values.q60_sv;
						else contentUrl="";
					}else if(lang2.contentEquals("bg")){
						if(Values.type==1)contentUrl=Values.q30_bg;
						else if(Values.type==2)contentUrl=Values.qx30_bg;
						else if(Values.type==3)contentUrl=Values.q60_bg;
						else contentUrl="";
					}else if(lang2.contentEquals("cs")){
						if(Values.type==1)contentUrl=Values.q30_cs;
						else if(Values.type==2)contentUrl=Values.qx30_cs;
						else if(Values.type==3)contentUrl=Values.q60_cs;
						else contentUrl="";
					}else if(lang2.contentEquals("hu")){
						if(Values.type==1)contentUrl=Values.q30_hu;
						else if(Values.type==2)contentUrl=Values.qx30_hu;
						else if(Values.type==3)contentUrl=Values.q60_hu;
						else contentUrl="";
					}else if(lang2.contentEquals("pl")){
						if(Values.type==1)contentUrl=Values.q30_pl;
						else if(Values.type==2)contentUrl=Values.qx30_pl;
						else if(Values.type==3)contentUrl=Values.q60_pl;
						else contentUrl="";
					}else{
						if(Values.type==1)contentUrl=Values.q30_en;
						else if(Values.type==2)contentUrl=Values.qx30_en;
						else if(Values.type==3)contentUrl=Values.q60_en;
						else contentUrl="";
					}

					// The archive for every language is written to the same lang.zip under
					// m2_epub, and extractFile unpacks it into that folder.
					contentPath = EpubContent.MainFolderName+"/m2_epub/lang.zip";
					showDownloadAlert();

				}else {
					// Without a connection, only a single-button notice is shown and the language
					// is not saved.
					showInternetAlert();
				}

			}
		}
	}		

	private void showInternetAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CombimeterActivity3.this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));

		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg23));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
			}
		});



		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private void showDownloadAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CombimeterActivity3.this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));

		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg13));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg14),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
				// A fast connection, as judged by Connectivity, starts the download at once;
				// otherwise the user is asked first.
				if(Connectivity.isConnectedFast(CombimeterActivity3.this)){

					initDownload();

				}else{
					showConnectionTypeAlert();
				}		
			}
		});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg34),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private void showConnectionTypeAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CombimeterActivity3.this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));

		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg35));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg16),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
			}
		});
		// The negative button carries the same label string as the download alert's confirm button
		// and starts the download anyway; the positive button only closes the dialog.
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg14),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
				initDownload();
			}
		});



		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private void initDownload() {

		final ProgressDialog progressDialog3 = new ProgressDialog(CombimeterActivity3.this);
		progressDialog3.setTitle(getResources().getString(R.string.alert_title8));
		progressDialog3.setMessage(getResources().getString(R.string.alert_msg5));
		progressDialog3.show();
		progressDialog3.setIndeterminate(true);
		progressDialog3.setCancelable(false);

		// Created on the main thread, so the posted runnable dismisses the dialog and shows alerts
		// on the UI thread after the network check finishes.
		Handler mHandler = new Handler();
		final Runnable mUpdateResults = new Runnable() {

			public void run() {
				progressDialog3.dismiss();

				if (con) {
					downloadFile(contentUrl, contentPath);
				} else {
					showContentAlert();
				}

			}
		};

		new Thread() {
			public void run() {
				try {
					// An empty contentUrl makes new URL throw MalformedURLException inside
					// isURLReachable, so con becomes false and showContentAlert appears. If an
					// exception escapes, con keeps its previous value.
					con = isURLReachable(CombimeterActivity3.this, contentUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(mUpdateResults);
			}
		}.start();

	}

	public void downloadFile(String src, String dest) {
		final ProgressDialog progressDialog = new ProgressDialog(CombimeterActivity3.this);
		progressDialog.setTitle(getResources().getString(R.string.alert_title11));
		progressDialog.setMessage(getResources().getString(R.string.alert_msg24));
		progressDialog.show();
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		Ion.with(CombimeterActivity3.this).load(src).progressHandler(new ProgressCallback() {
			@Override
			public void onProgress(long downloaded, long total) {
				System.out.println("" + downloaded + " / " + total);

				float d=Float.parseFloat(downloaded+"");
				float t=Float.parseFloat(total+"");
				// Percentage of bytes received: 512000 of 2048000 gives 25.0, which is shown
				// through round as "25.0%".
				float p=(d/t)*100;
				System.out.println(""+p);
				progressDialog.setMessage(getResources().getString(R.string.alert_msg25)+" "+round(p, 2)+"%");
			}
		}).write(new File(dest)).setCallback(new FutureCallback<File>() {
			@Override
			public void onCompleted(Exception e, File file) {

				String lang = m2_shared_pref.getString("m2_lang", "");
				System.out.println("Done");
				if(e!=null){
					e.printStackTrace();
					try{
						// A failed transfer removes the partial zip; errors from the delete are
						// ignored.
						FileUtils.forceDelete(new File(contentPath));	
					}catch(Exception e1){

					}

				}

				if(file==null){
					System.out.println("DoneError");

				}
				else{
					System.out.println("Done"+file.getAbsolutePath());

					// Extraction runs only when a file object is returned.
					extractFile(file);

				}

				progressDialog.dismiss();
			}
		});
	}

	public void showContentAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CombimeterActivity3.this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));

		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg36));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {
				// Confirming the content error closes the whole activity, not just the dialog.
				finish();
			}
		});



		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	public boolean isURLReachable(Context context, String address) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns true only when an active network is connected and the server answers with HTTP
		// 200 within the 30-second connect timeout; other codes, bad URLs and I/O errors all
		// return false.
		if (netInfo != null && netInfo.isConnected()) {


			try {
				URL url = new URL(address);
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setConnectTimeout(30 * 1000);
				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.wtf("Connection", "Success !");
					return true;
				} else {
					return false;
				}
			} catch (MalformedURLException e1) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	public void extractFile(final File f){

		final ProgressDialog progressDialog2 = new ProgressDialog(CombimeterActivity3.this);
		progressDialog2.setTitle(getResources().getString(R.string.alert_title8));
		progressDialog2.setMessage(getResources().getString(R.string.alert_msg5));
		progressDialog2.show();
		progressDialog2.setIndeterminate(true);
		progressDialog2.setCancelable(false);

		// Created on the calling main thread so that the result runnable runs there after the
		// worker finishes unzipping.
		Handler mHandler = new Handler();
		final Runnable mUpdateResults = new Runnable() {

			public void run() {

				progressDialog2.dismiss();



				// On success the task runs again; this time the files exist, so it saves the
				// language, if isChecked is set, and reloads the page.
				if(success){
					success=false;
					new LanguageUpdateTask(CombimeterActivity3.this).execute("");

				}else{
					showContentAlert();
				}

			}
		};

		new Thread() {
			public void run() {

				String source = f.getAbsolutePath();
				String destination = EpubContent.MainFolderName+"/m2_epub/";
				try {
					ZipFile zipFile = new ZipFile(source);
					// Extracts only when every entry resolves inside the m2_epub folder. The zip
					// is deleted only after a full extraction, and only ZipException is caught
					// here.
					if (entriesWithinFolder(zipFile, destination)) {
						zipFile.extractAll(destination);
						System.out.println("Unzip Done");
						f.delete();	
						success=true;
					} else {
						success=false;
					}
				} catch (ZipException e) {
					e.printStackTrace();
					success=false;
				}


				mHandler.post(mUpdateResults);
			}
		}.start();



	}
	private static boolean entriesWithinFolder(ZipFile zipFile, String destination) throws ZipException {
		try {
			// Canonical paths remove "..", "." and symbolic links, so a plain prefix test is
			// enough. The separator added to base keeps a sibling folder such as "m2_epub2" from
			// matching "m2_epub".
			String base = new File(destination).getCanonicalPath() + File.separator;
			for (Object header : zipFile.getFileHeaders()) {
				String target = new File(destination, ((FileHeader) header).getFileName()).getCanonicalPath();
				// Example with the destination /x/m2_epub: the entry "a/b.html" becomes
				// /x/m2_epub/a/b.html and passes, while "../c.txt" becomes /x/c.txt and rejects
				// the whole archive. An entry that resolves to the folder itself passes through
				// the second test.
				if (!target.startsWith(base) && !(target + File.separator).equals(base)) {
					return false;
				}
			}
		} catch (IOException e) {
			// Any failure to resolve a path counts as outside, so nothing is extracted. An archive
			// with no entries returns true.
			return false;
		}
		return true;
	}

	public static float round(float d, int decimal) {
		// Going through Float.toString rounds the decimal text that is shown, not the binary
		// value, so 12.345f gives 12.35 with half-up rounding and 33.33333f gives 33.33.
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

}
