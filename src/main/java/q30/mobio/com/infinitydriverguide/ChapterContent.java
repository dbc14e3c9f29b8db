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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.infiniti.idg.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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

import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.StringHelper;
import q30.mobio.com.infinitydriverguide.utility.Values;

public class ChapterContent extends Activity{

    /**
     * API level read once in onCreate and used to gate the WebView media setting, which only
     * exists on newer releases.
     */
    int SDK_INT;
	private WebView webview;
	private ImageButton infoBtn;
	private ImageButton langBtn;
	private ImageButton backBtn;
	private Configuration conf;
	private Resources resources;
	private SharedPreferences.Editor editor;
	private int epubType;
	private int index;
	private int layout_height;
	/**
	 * Entry positions in the info EPUB's list; onInfoClick passes one as the "infoscrollto" extra,
	 * and loadWebView uses it as the list index when no "index" extra is given.
	 */
	public static int InfoScrollToAR=1;
	public static int InfoScrollToWL=3;
	public static int InfoScrollToQR=4;
    /**
     * Set by the reachability thread in initDownload and read by the runnable it posts afterwards;
     * if the check throws, the value from an earlier check stays.
     */
    public boolean con;
    /**
     * Download address chosen in LanguageUpdateTask.onPostExecute from Values.type and lang2, then
     * used by initDownload for both the reachability check and the download.
     */
    public String contentUrl="";
    /**
     * Destination of the downloaded zip; downloadFile writes to it and deletes it again when the
     * download reports an error.
     */
    public String contentPath="";
    /**
     * Set by languageButtonEvent; onPostExecute stores the new language only when this is true,
     * and the task re-run after extraction reuses whatever value the last radio event left.
     */
    public Boolean isChecked;
    /**
     * Language code being switched to; LanguageUpdateTask builds its file names and download
     * choice from it, and initDownload sends it in the analytics screen name.
     */
    public String lang2="";
	/**
	 * Replaced on every loadXML call with the freshly parsed table of contents of the current EPUB
	 * type.
	 */
	ArrayList<EpubContent.Epub> epubList=null;
	Tracker tracker;
    int asset;
    /**
     * Last URL built by loadXML; if epubType matches no branch, the earlier value is loaded again.
     */
    String pageUrl="";
    boolean lang_check=false;
    Analytics analytics;
    /**
     * Written by the extraction thread and read by the runnable that thread posts; it is reset to
     * false before the task re-runs, so a later extraction starts from false.
     */
    private boolean success=false;
    /**
     * Language dialog built by onLangClick; LanguageUpdateTask.onPreExecute dismisses it, so the
     * task expects onLangClick to have run at least once in this activity.
     */
    private Dialog custom;

    SharedPreferences m2_shared_pref;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.epub);
		SDK_INT = android.os.Build.VERSION.SDK_INT;
        m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);

        infoBtn=(ImageButton)findViewById(R.id.info);
		langBtn=(ImageButton)findViewById(R.id.lang);
		backBtn=(ImageButton)findViewById(R.id.back);
		webview=(WebView)findViewById(R.id.web);
        // setMediaPlaybackRequiresUserGesture exists from API 17, hence the check for SDK_INT
        // above JELLY_BEAN (16).
        if(SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

		// A missing "epubtype" extra falls back to the home EPUB.
		epubType=getIntent().getIntExtra("epubtype", EpubContent.HomeEpub);
		setupViews();
		System.out.println("create");
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Hides the language button for each of the five EPUB types checked here; any other type keeps
	 * the visibility set in the layout.
	 */
	private void setupViews(){
		if(epubType==EpubContent.InfoEpub){
			langBtn.setVisibility(View.INVISIBLE);
		}
		if(epubType==EpubContent.HomeEpub){
			langBtn.setVisibility(View.INVISIBLE);
		}
		if(epubType==EpubContent.ButtonEpub){
			langBtn.setVisibility(View.INVISIBLE);
		}
		if(epubType==EpubContent.TyreEpub){
			langBtn.setVisibility(View.INVISIBLE);
		}
		if(epubType==EpubContent.CombiEpub){
			langBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	    super.onConfigurationChanged(newConfig);
		setContentView(R.layout.epub);
		infoBtn=(ImageButton)findViewById(R.id.info);
		langBtn=(ImageButton)findViewById(R.id.lang);
		backBtn=(ImageButton)findViewById(R.id.back);
		webview=(WebView)findViewById(R.id.web);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		epubType=getIntent().getIntExtra("epubtype", EpubContent.HomeEpub);
		setupViews();
		loadWebView();

	}
	
	/**
	 * Back button handler. WebView.onPause is called by reflection, and every reflection exception
	 * is swallowed so that finish always runs.
	 */
	public void onButtonClick(View v) {
		// pause the web view (stops media playback) before leaving
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
		} catch(ClassNotFoundException cnfe) {} catch(NoSuchMethodException nsme) {} catch(InvocationTargetException ite) {} catch (IllegalAccessException iae) {}
		finish();
	}
	
	/**
	 * Opens a new copy of this activity on the info EPUB at the InfoScrollToQR entry (4); the new
	 * copy has no "index" extra, so loadWebView falls back to this value.
	 */
	public void onInfoClick(View v) {
		Intent i = new Intent(this,ChapterContent.class);
    	i.putExtra("infoscrollto", InfoScrollToQR);
    	i.putExtra("epubtype", EpubContent.InfoEpub);
		startActivity(i);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	public void loadWebView() {

		
		// With no "index" extra the entry named by "infoscrollto" is shown, else the first one.
		index=getIntent().getIntExtra("index", getIntent().getIntExtra("infoscrollto", 0));
		
		webview.getSettings().setJavaScriptEnabled(true);;
		if(SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.setWebChromeClient(new WebChromeClient());

		// MainFolderName is a static field on EpubContent, written here before loadXML so that the
		// page URL, LanguageUpdateTask's file checks and the download paths all use the current
		// car's folder.
		EpubContent.MainFolderName=Values.path+"/"+Values.car_path;
		System.out.println("EPUB:::"+EpubContent.MainFolderName);
		loadXML();
	}
	
	public void loadXML() {
		try{

		if(epubType == EpubContent.HomeEpub){
			epubList = EpubContent.getInstance(this, EpubContent.HomeEpubFile, EpubContent.HomeEpubDir).parseXml();
            pageUrl = "file://"+EpubContent.MainFolderName+"/"+EpubContent.HomeEpubDir+"_"+ m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubList.get(index).html_link);
			// Screen name is car name, a per-type tag and the entry title; the button branch takes
			// its name from the "ar_name" extra, the info branch sends no title, and the tyre
			// branch sends nothing.
			sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+".eqrg."+StringHelper.convertFromUTF8(epubList.get(index).title));
		}
		else if(epubType == EpubContent.ButtonEpub){
			epubList = EpubContent.getInstance(this, EpubContent.ButtonEpubFile, EpubContent.ButtonEpubDir).parseXml();
            pageUrl = "file://"+EpubContent.MainFolderName+"/"+EpubContent.ButtonEpubDir+"_"+ m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubList.get(index).html_link);
			sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+".ar."+StringHelper.convertFromUTF8(getIntent().getStringExtra("ar_name")));
		}
		else if(epubType == EpubContent.CombiEpub){
			epubList = EpubContent.getInstance(this, EpubContent.CombiEpubFile, EpubContent.CombiEpubDir).parseXml();
            pageUrl = "file://"+EpubContent.MainFolderName+"/"+EpubContent.CombiEpubDir+"_"+ m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubList.get(index).html_link);
			sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+".wl."+StringHelper.convertFromUTF8(epubList.get(index).title));
		}
		else if(epubType == EpubContent.InfoEpub){
			epubList = EpubContent.getInstance(this, EpubContent.InfoEpubFile, EpubContent.InfoEpubDir).parseXml();
            pageUrl = "file://"+EpubContent.MainFolderName+"/"+EpubContent.InfoEpubDir+"_"+ m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubList.get(index).html_link);
			sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+".info");
		}
		else if(epubType == EpubContent.TyreEpub){
			epubList = EpubContent.getInstance(this, EpubContent.TyreEpubFile, EpubContent.TyreEpubDir).parseXml();
            pageUrl = "file://"+EpubContent.MainFolderName+"/"+EpubContent.TyreEpubDir+"_"+ m2_shared_pref.getString("m2_lang", "").toLowerCase().trim()+"/OEBPS/"+Uri.decode(epubList.get(index).html_link);
		}

		// Invalidate asks the view to redraw straight after the new URL is queued.
		webview.loadUrl(pageUrl);
		webview.invalidate();
		}catch(Exception e){
			showContentAlert();
		}
	}

	/**
	 * Maps the device's default locale language to one of eight supported codes, with "en" for
	 * anything else. It persists that code as "m2_lang" and builds a Resources object for that
	 * locale in the resources field.
	 */
	public void checkLang() {
		System.out.println("LOCALE:::1"+this.getResources().getConfiguration().locale.getLanguage().toString());
		SharedPreferences.Editor editor = m2_shared_pref.edit();
		conf = getResources().getConfiguration();
		if(Locale.getDefault().getLanguage().equals("en")){
			System.out.println("LOCALE:::en");
			editor.putString("m2_lang", "en");
			conf.locale = new Locale("en");
		}
		else if(Locale.getDefault().getLanguage().equals("de")){
			System.out.println("LOCALE:::de");
			editor.putString("m2_lang", "de");
			conf.locale = new Locale("de");
		}
		else if(Locale.getDefault().getLanguage().equals("es")){
			System.out.println("LOCALE:::es");
			editor.putString("m2_lang", "es");
			conf.locale = new Locale("es");
		}
		else if(Locale.getDefault().getLanguage().equals("fr")){
			System.out.println("LOCALE:::fr");
			editor.putString("m2_lang", "fr");
			conf.locale = new Locale("fr");
		}
		else if(Locale.getDefault().getLanguage().equals("it")){
			System.out.println("LOCALE:::it");
			editor.putString("m2_lang", "it");
			conf.locale = new Locale("it");
		}
		else if(Locale.getDefault().getLanguage().equals("nl")){
			System.out.println("LOCALE:::nl");
			editor.putString("m2_lang", "nl");
			conf.locale = new Locale("nl");
		}
		else if(Locale.getDefault().getLanguage().equals("ru")){
			System.out.println("LOCALE:::ru");
			editor.putString("m2_lang", "ru");
			conf.locale = new Locale("ru");
		}
		else if(Locale.getDefault().getLanguage().equals("sv")){
			System.out.println("LOCALE:::sv");
			editor.putString("m2_lang", "sv");
			conf.locale = new Locale("sv");
		}else{
			System.out.println("LOCALE:::en");
			editor.putString("m2_lang", "en");
			conf.locale = new Locale("en");
		}
		// commit writes synchronously, so the stored code is visible to any read that follows.
		editor.commit();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A Resources object built from the app's assets, the display metrics and the modified
		// configuration returns strings in the chosen locale.
		resources = new Resources(getAssets(), metrics, conf);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(epubType != EpubContent.HomeEpub){
			getMenuInflater().inflate(R.menu.activity_menu, menu);
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = m2_shared_pref.edit();
		if (item.getItemId() == R.id.menu_en) {
			editor.putString("m2_lang", "en");
		} else if (item.getItemId() == R.id.menu_de) {
			editor.putString("m2_lang", "de");
		} else if (item.getItemId() == R.id.menu_es) {
			editor.putString("m2_lang", "es");
		} else if (item.getItemId() == R.id.menu_fr) {
			editor.putString("m2_lang", "fr");
		} else if (item.getItemId() == R.id.menu_it) {
			editor.putString("m2_lang", "it");
		} else if (item.getItemId() == R.id.menu_nl) {
			editor.putString("m2_lang", "nl");
		} else if (item.getItemId() == R.id.menu_rs) {
			editor.putString("m2_lang", "ru");
		} else if (item.getItemId() == R.id.menu_bg) {
			editor.putString("m2_lang", "bg");
		} else if (item.getItemId() == R.id.menu_cs) {
			editor.putString("m2_lang", "cs");
		} else if (item.getItemId() == R.id.menu_hu) {
			editor.putString("m2_lang", "hu");
		} else if (item.getItemId() == R.id.menu_pl) {
			editor.putString("m2_lang", "pl");
		}
		editor.commit();
		loadWebView();
		return super.onOptionsItemSelected(item);

	}

	@SuppressLint("DefaultLocale")
	public void onLangClick(View v) {

		custom = new Dialog(this);
		custom.setContentView(R.layout.lang_alert);

		Configuration conf = this.getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
		Log.i("llllr", m2_shared_pref.getString("m2_lang", ""));
		// An empty stored language leaves the configuration's locale as it is, so the title then
		// uses the current locale.
		if (!m2_shared_pref.getString("m2_lang", "").equals("")) {
			if (m2_shared_pref.getString("m2_lang", "").contentEquals("ru")) {
				conf.locale = new Locale("ru");
			} else {
				conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
			}
		}

		// A separate Resources object for the stored locale is used only to read the dialog title.
		Resources resources = new Resources(getAssets(), metrics, conf);
		custom.setTitle(resources.getString(R.string.alert_title7));
		RadioButton buttonEng = (RadioButton) custom.findViewById(R.id.menu_en);
		RadioButton buttonBul = (RadioButton) custom.findViewById(R.id.menu_bg);
		RadioButton buttonCze = (RadioButton) custom.findViewById(R.id.menu_cs);
		RadioButton buttonDutch = (RadioButton) custom.findViewById(R.id.menu_nl);
		RadioButton buttonFr = (RadioButton) custom.findViewById(R.id.menu_fr);
		RadioButton buttonDe = (RadioButton) custom.findViewById(R.id.menu_de);
		RadioButton buttonHung = (RadioButton) custom.findViewById(R.id.menu_hu);
		RadioButton buttonIt = (RadioButton) custom.findViewById(R.id.menu_it);
		RadioButton buttonPol = (RadioButton) custom.findViewById(R.id.menu_pl);
		RadioButton buttonEs = (RadioButton) custom.findViewById(R.id.menu_es);
		RadioButton buttonNl = (RadioButton) custom.findViewById(R.id.menu_nl);
		RadioButton buttonRs = (RadioButton) custom.findViewById(R.id.menu_rs);

		// For Values.type 5 or 6 the Russian option is hidden.
		if (Values.type == 5 || Values.type == 6) {
			buttonRs.setVisibility(View.GONE);
		}

		// An unset preference counts as "en". "sv" has no button, so no button is pre-checked for
		// it, and neither is any other unlisted code.
		lang2 = m2_shared_pref.getString("m2_lang", "en").toLowerCase();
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
		} else if (lang2.equals("bg")) {
			buttonBul.setChecked(true);
		} else if (lang2.equals("cs")) {
			buttonCze.setChecked(true);
		} else if (lang2.equals("hu")) {
			buttonHung.setChecked(true);
		} else if (lang2.equals("pl")) {
			buttonPol.setChecked(true);
		}

		// Listeners are attached only after the pre-check above, so pre-checking the current
		// language does not start a task. Each listener reacts only when its button becomes
		// checked, which ignores the uncheck event of the button that was checked before.
		buttonHung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("hu", isChecked);
				}
			}

		});

		buttonDutch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("nl", isChecked);
				}
			}
		});

		buttonEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("en", isChecked);
				}
			}
		});

		buttonBul.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("bg", isChecked);
				}
			}
		});

		buttonCze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("cs", isChecked);
				}
			}
		});

		buttonDe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("de", isChecked);
				}
			}
		});

		buttonEs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("es", isChecked);
				}
			}
		});

		buttonFr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("fr", isChecked);
				}
			}
		});

		buttonIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("it", isChecked);
				}
			}
		});

		buttonNl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("nl", isChecked);
				}
			}
		});

		buttonRs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("ru", isChecked);
				}
			}
		});

		buttonPol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					languageButtonEvent("pl", isChecked);
				}
			}
		});

		// If showing the dialog fails, the exception is dropped and no dialog appears.
		try {
			custom.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Passes the choice through fields because LanguageUpdateTask reads lang2 and isChecked
	 * directly. The "" argument only comes back as doInBackground's result, which onPostExecute
	 * does not use.
	 */
	public void languageButtonEvent(String lang, Boolean Checked) {
		lang2 = lang;
		isChecked = Checked;
		new LanguageUpdateTask(this).execute("");

	}

	/**
	 * Error dialog for content that cannot be loaded or fetched; its only button closes the
	 * activity.
	 */
	public void showContentAlert(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.alert_msg36))
				.setPositiveButton(getResources().getString(R.string.alert_msg11),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						finish();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}


    /**
     * Shown when LanguageUpdateTask finds no internet connection; the button just closes the
     * dialog.
     */
    public void showInternetAlert(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));

		alertDialogBuilder
				.setMessage(getResources().getString(R.string.alert_msg23))
				.setPositiveButton(getResources().getString(R.string.alert_msg11),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

    /**
     * Warning shown when the connection is not fast. The positive button only closes the dialog,
     * and the negative button, labelled with the same string that starts a download in
     * showDownloadAlert, still starts the download.
     */
    public void showConnectionTypeAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));

        alertDialogBuilder
                .setMessage(getResources().getString(R.string.alert_msg35))
                .setPositiveButton(getResources().getString(R.string.alert_msg16),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_msg14),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        initDownload();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

	/**
	 * Asks whether to download the missing language. Agreeing starts the download at once on a
	 * fast connection, and otherwise shows the connection warning first.
	 */
	public void showDownloadAlert(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));

		alertDialogBuilder
				.setMessage(getResources().getString(R.string.alert_msg13))
				.setPositiveButton(getResources().getString(R.string.alert_msg14),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
                        if(Connectivity.isConnectedFast(ChapterContent.this)){
                            initDownload();
                        }else{
                            showConnectionTypeAlert();
                        }
					}
				})
				.setNegativeButton(getResources().getString(R.string.alert_msg34),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	/**
	 * The reachability check runs on a background thread because it opens a network connection.
	 * The Handler is created here on the UI thread, so the result runnable runs there and can
	 * touch the dialogs. Since the thread posts only after setting con, the runnable sees the
	 * finished check: it downloads when con is true and otherwise shows the content error.
	 */
	public void initDownload(){
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(this.getResources().getString(R.string.alert_title8));
		progressDialog.setMessage(this.getResources().getString(R.string.alert_msg5)); // Setting Message
		progressDialog.show(); // Display Progress Dialog
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		final Handler mHandler = new Handler();
		// Create runnable for posting
		final Runnable mUpdateResults = new Runnable() {
			public void run() {
				progressDialog.dismiss();
                if(con){
                    System.out.println("Server:::Yes"+contentUrl);
                    // Records the language being downloaded as the car name plus "." plus the
                    // code.
                    sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+"."+lang2);
                    downloadFile(contentUrl, contentPath);
                }else{
                    System.out.println("Server:::No");
                    showContentAlert();
                }
			} // end run()
		};

		Thread checkServer = new Thread() {
			public void run() {
                try{
                    con = isURLReachable(ChapterContent.this, contentUrl);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
				mHandler.post(mUpdateResults);
			}
		};
		checkServer.start();
	}

	/**
	 * Returns true only when an active network reports connected and an HTTP connection to the
	 * address answers with status 200, within a 30 second connect timeout. A malformed address, an
	 * I/O failure or any other status gives false.
	 */
	public static boolean isURLReachable(Context context, String address) {
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			try {
				URL url = new URL(address);
				HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
				urlc.setConnectTimeout(30000);
				urlc.connect();
				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.wtf("Connection", "Success !");
					result = true;
				}
            } catch (MalformedURLException e1) {

            } catch (IOException e) {

            }
		}

		return result;
	}

	/**
	 * Rounds through the float's decimal string, so the digits printed for the float are the ones
	 * rounded. With HALF_UP, 12.345f and 2 places becomes 12.35, and the result is then turned
	 * back into the nearest float.
	 */
	public static float round(float value, int decimalPlace) {
		BigDecimal bd = new BigDecimal(Float.toString(value));

		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);

		return bd.floatValue();
	}

	/**
	 * Ion fetches src into the file dest while a progress dialog that cannot be cancelled stays on
	 * screen. The completion callback unpacks the file when one is returned and closes this dialog
	 * afterwards.
	 */
	public void downloadFile(String src, String dest){
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.alert_title11));
		progressDialog.setMessage(getResources().getString(R.string.alert_msg24)); // Setting Message
		progressDialog.show(); // Display Progress Dialog
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
        Ion.with(this)
                .load(src)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        System.out.println(downloaded+" / "+total);
                        // Bytes are converted to float so the division below is not an integer
                        // division; 512 of 2048 gives 25.0, shown as "25.0%".
                        float downloadedValue=Float.parseFloat(downloaded+"");
                        float totalValue=Float.parseFloat(total+"");
						float percent = (downloadedValue/totalValue)*100;
                        System.out.println(percent+"");
                        progressDialog.setMessage(getResources().getString(R.string.alert_msg25) + " " + round(percent,2) + "%");
                    }
                })
				.write(new File(dest))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        m2_shared_pref.getString("m2_lang", "");
                        System.out.println("Done");
                        // On an error the partial archive at contentPath is deleted, and a failing
                        // delete is ignored.
                        if(e!=null){
                            e.printStackTrace();
                            try {

                                FileUtils.forceDelete(new File(contentPath));

                            }
                            catch (Exception ee) {

                            }
                        }
                        // extractFile opens its own progress dialog before this one is dismissed
                        // below, so a dialog stays on screen between the two steps.
                        if(file!=null){
                            System.out.println("Done"+file.getAbsolutePath());
                            extractFile(file);
                        }
						else {
							System.out.println("DoneError");
						}

                        progressDialog.dismiss();
                    }
                });
	}
    /**
     * Unpacks the archive into the m2_epub folder under MainFolderName on a background thread and
     * reports back through a Handler made on the UI thread. On success LanguageUpdateTask runs
     * again and should now find the language files. On failure the content error is shown, which
     * closes the activity.
     */
    public void extractFile(final File archive){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(this.getResources().getString(R.string.alert_title8));
        progressDialog.setMessage(this.getResources().getString(R.string.alert_msg5)); // Setting Message
        progressDialog.show(); // Display Progress Dialog
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        final Handler mHandler = new Handler();
        // Create runnable for posting
        final Runnable mUpdateResults = new Runnable() {
            public void run() {
                progressDialog.dismiss();
                if(success==true){
                    success=false;
                    new LanguageUpdateTask(ChapterContent.this).execute("");
                }else {
                    showContentAlert();
                }
            } // end run()
        };

        Thread extractThread = new Thread() {
            public void run() {
                String archive_file=archive.getAbsolutePath();
                String Dir=EpubContent.MainFolderName+"/m2_epub/";
                try{
                    ZipFile zipFile = new ZipFile(archive_file);
                    // If any entry would land outside the destination folder, the whole archive is
                    // rejected with a ZipException, so the same catch marks the extraction as
                    // failed and nothing is extracted.
                    if(!entriesStayInside(zipFile, Dir)){
                        throw new ZipException("archive entry outside destination folder");
                    }
                    zipFile.extractAll(Dir);
                    System.out.println("Unzip Done");
                    // The archive is deleted only after extraction succeeds; after a failure
                    // lang.zip stays in place until the next download overwrites it.
                    archive.delete();
                    success=true;
                }
                catch (ZipException e) {
                    e.printStackTrace();
                    success=false;
                }
                mHandler.post(mUpdateResults);
            }
        };
        extractThread.start();
    }

	/**
	 * Resolves every entry's path with getCanonicalPath, which removes ".." parts and follows
	 * links, and requires it to start with the destination's canonical path. A separator is added
	 * to both sides so that a sibling such as /a/m2_epub_old/f does not pass as inside
	 * /a/m2_epub/, while the folder itself still matches. An entry "../x" under /a/m2_epub/
	 * resolves to /a/x/ and fails the check. An IOException while resolving counts as outside.
	 */
	private static boolean entriesStayInside(ZipFile zipFile, String dir) throws ZipException {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			for (Object header : zipFile.getFileHeaders()) {
				String target = new File(dir, ((FileHeader) header).getFileName()).getCanonicalPath();
				if (!(target + File.separator).startsWith(base)) {
					return false;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if any network the ConnectivityManager lists is in the CONNECTED state, and
	 * false when there is none or the service is missing.
	 */
	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}

		}
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadWebView();
	}

	/**
	 * Fetches the app tracker from MyApplication on each call. The screen name is lowercased, and
	 * each call sends one app view hit with advertising ID collection switched on.
	 */
	private void sendMsgToGoogleAnalytics(String msgName) {
		// Get tracker.
		tracker = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);

		tracker.setScreenName(msgName.toLowerCase());
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	 @Override
	protected void onPostResume() {
	    super.onPostResume();
	}

	/**
	 * Decides whether a language switch can happen from local files or needs a download. The file
	 * paths are fixed in onPreExecute from lang2 at that moment; doInBackground only logs, and all
	 * decisions and dialogs happen in onPostExecute on the UI thread.
	 */
	class LanguageUpdateTask extends AsyncTask<String, String, String> {
		Context context;
		File homeFile;
		File infoFile;
        File combiFile;
        File buttonFile;
		public LanguageUpdateTask(Activity c) {
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Needs custom to have been set by onLangClick; when the task re-runs after
            // extraction, this dismisses a dialog that is already closed.
            custom.dismiss();
			// Each path is the m2_epub folder under MainFolderName plus the EPUB's file name, "_",
			// the language code and ".epub".
			homeFile=new File(EpubContent.MainFolderName + "/m2_epub/"+EpubContent.HomeEpubFile+"_" + lang2+".epub");
			infoFile=new File(EpubContent.MainFolderName + "/m2_epub/"+EpubContent.InfoEpubFile+"_" + lang2+".epub");
            combiFile=new File(EpubContent.MainFolderName + "/m2_epub/"+EpubContent.CombiEpubFile+"_" + lang2+".epub");
            buttonFile=new File(EpubContent.MainFolderName + "/m2_epub/"+EpubContent.ButtonEpubFile+"_" + lang2+".epub");
            Log.i("file exists", " "+homeFile.exists()+":"+infoFile.exists()+"::"+combiFile.exists()+"::"+buttonFile.exists()+":");
            if(homeFile.exists() && infoFile.exists() && combiFile.exists() && !buttonFile.exists()){
            }
		}

		@Override
		protected String doInBackground(String... f_url) {
            Log.i("file exists", " "+homeFile.exists()+":"+infoFile.exists()+"::"+combiFile.exists()+"::"+buttonFile.exists()+":");
			if(!homeFile.exists() || !infoFile.exists() || !combiFile.exists() || !buttonFile.exists()){
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
			// Both callers pass "", so this returns "".
			return f_url[0];
		}

		@Override
		protected void onPostExecute(String lang) {

			// Only the home, info and combi files are required here; the button file is not
			// checked. For example, with lang2 "fr", those three present and isChecked true, "fr"
			// is stored and the page reloads, while with isChecked false nothing changes.
			if(homeFile.exists() && infoFile.exists() && combiFile.exists()){
				if (isChecked) {
					editor=m2_shared_pref.edit();
					editor.putString("m2_lang", lang2);
					editor.commit();
					loadWebView();
				}
			}else{
                // Picks a URL by lang2 and by Values.type 1, 2 or 3; any other type gives an empty
                // contentUrl, and an unlisted language falls back to the English URLs. Without a
                // connection only the internet alert is shown.
                if(DetectConnection.checkInternetConnection(ChapterContent.this)){
                    if(lang2.contentEquals("en")) {
                        if(Values.type==1){
                            contentUrl = Values.q30_en;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_en;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_en;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("es")) {
                        if(Values.type==1){
                            contentUrl = Values.q30_es;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_es;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_es;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("de")) {
                        if(Values.type==1){
                            contentUrl = Values.q30_de;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_de;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_de;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("fr")){
                        if(Values.type==1){
                            contentUrl = Values.q30_fr;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_fr;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_fr;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("nl")){
                        if(Values.type==1){
                            contentUrl = Values.q30_nl;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_nl;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_nl;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("ru")){
                        if(Values.type==1){
                            contentUrl = Values.q30_ru;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_ru;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_ru;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("it")){
                        if(Values.type==1){
                            contentUrl = Values.q30_it;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_it;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_it;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("sv")){
                        if(Values.type==1){
                            contentUrl = Values.q30_sv;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_sv;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_sv;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("bg")){
                        if(Values.type==1){
                            contentUrl = Values.q30_bg;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_bg;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_bg;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("cs")){
                        if(Values.type==1){
                            contentUrl = Values.q30_cs;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_cs;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_cs;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("hu")){
                        if(Values.type==1){
                            contentUrl = Values.q30_hu;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_hu;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_hu;
                        }else{
                            contentUrl="";
                        }
                    }else if(lang2.contentEquals("pl")){
                        if(Values.type==1){
                            contentUrl = Values.q30_pl;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_pl;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_pl;
                        }else{
                            contentUrl="";
                        }
                    }else{
                        if(Values.type==1){
                            contentUrl = Values.q30_en;
                        }else if(Values.type==2){
                            contentUrl = Values.qx30_en;
                        }else if(Values.type==3){
                            contentUrl = Values.q60_en;
                        }else{
                            contentUrl="";
                        }
                    }
                    // Every language downloads to the same lang.zip, so a new download overwrites
                    // any earlier archive.
                    contentPath = EpubContent.MainFolderName+"/"+"m2_epub/" + "lang.zip";
                    showDownloadAlert();
                }else{
                    showInternetAlert();
                }

			}
		}
	}
}
