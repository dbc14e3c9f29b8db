/*
 * Shows the table of contents of a locally stored, language-specific guide and opens the chosen
 * entry in ChapterContent. loadEpub parses the guide into the list that the search box filters.
 * Changing the language either reloads an epub already on disk or runs a chain:
 * LanguageDownloadTask picks the download address, two alerts confirm, a worker thread checks
 * reachability, Ion writes the zip, and extractLang unpacks it, stores the language and reloads.
 * The `lang` field, the "m2_lang" preference, `contentUrl`, `contentPath` and `con` carry state
 * between these steps. onResume must run before the dialog, menu or reload code, because it is the
 * only place that opens `m2_shared_pref`.
 */
package q30.mobio.com.infinitydriverguide;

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
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.infiniti.idg.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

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

import q30.mobio.com.infinitydriverguide.adapter.HomePageAdapter;
import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * Acts as its own list-item listener, its own click listener for the search clear icon, and its
 * own TextWatcher for the search box, so all three callbacks arrive as methods below.
 */
public class Chapters extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

	private ListView chapters;
	private ImageButton infoBtn, backBtn, langBtn;
	private SharedPreferences m2_shared_pref;
	/**
	 * Language code of the list on screen. onResume compares it with the stored preference.
	 * languageButtonEvent sets it before a download, and LanguageDownloadTask and extractLang read
	 * it to choose the URL and the locale.
	 */
	private String lang = "";
	private SharedPreferences.Editor editor;

	private ProgressDialog progress;
	/**
	 * Download source and zip target, both set by LanguageDownloadTask.onPostExecute and read
	 * later by startlangDownload and downloadLang.
	 */
	public String contentUrl = "";
	public String contentPath = "";
	/**
	 * Written by the reachability worker thread and read by the runnable it posts back, which
	 * decides between downloading and the content alert.
	 */
	public boolean con;
	/**
	 * Language picker dialog. The download task's onPreExecute and languageButtonEvent dismiss it,
	 * and each onLangClick call replaces it.
	 */
	private Dialog custom;
	private Dialog dialog;
	private int car = 0;

	private boolean lang_check = false;
	private Configuration conf;
	private Resources resources;

	private EditText edTxtSearch;
	private ImageView imgViewCross;
	/**
	 * Stays null until the first successful loadEpub, which is why onTextChanged checks it before
	 * filtering.
	 */
	private HomePageAdapter adapter;
	/**
	 * Full parsed chapter list. onItemClick reads `index` from it by the clicked position.
	 */
	private ArrayList<EpubContent.Epub> list = new ArrayList<>();

	private Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
        RelativeLayout ll = (RelativeLayout)findViewById(R.id.contentbg);
        // Values.type 1, 2 or 3 picks one of three backgrounds; any other value keeps the layout's
        // own background.
        if (Values.type == 1) {
            ll.setBackgroundResource(R.drawable.chapters_back);
        }
		else if (Values.type == 2) {
            ll.setBackgroundResource(R.drawable.qx30_new_blur);
        }
		else if (Values.type == 3) {
            ll.setBackgroundResource(R.drawable.q60_new_blur);
        }

		chapters = (ListView) findViewById(android.R.id.list);
		infoBtn = (ImageButton) findViewById(R.id.info);
		langBtn = (ImageButton) findViewById(R.id.lang);
		backBtn = (ImageButton) findViewById(R.id.back);
		edTxtSearch = (EditText) findViewById(R.id.ed_txt_search);
		imgViewCross = (ImageView) findViewById(R.id.img_view_cross);

		// Each edit of the search box calls onTextChanged below, which filters the adapter and
		// toggles the clear icon.
		edTxtSearch.addTextChangedListener(this);

		imgViewCross.setOnClickListener(this);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;


		// Sizes come from the full display. For a 1080x1920 screen, the list height is 0.75*1920 =
		// 1440 and its top margin is 0.15*1920 = 288.
		LinearLayout.LayoutParams llListView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (0.75*height));
		llListView.setMargins(15, 4, 0, 0);
		int top = (int) (0.15 * height);
		llListView.setMargins(0, top, 0, 0);
		LinearLayout.LayoutParams llBackButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llBackButton.setMargins(30, 0, 0, 0);
		LinearLayout.LayoutParams llLangButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llLangButton.setMargins(260, 0, 0, 0);
		LinearLayout.LayoutParams llInfoButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llInfoButton.setMargins(260, 0, 0, 0);

		Bitmap backBitmap = ((BitmapDrawable)backBtn.getDrawable()).getBitmap();
		int bitmapWidth = backBitmap.getWidth();
		int bitmapHeight = backBitmap.getHeight();
		top = (int) (0.15 * height);
		llListView.setMargins(0, top, 0, 0);
		layout_height = (int) (0.75*height);
		llListView.height = layout_height;
		// With width 1080, leftMargin = (int)(40.5) = 40. For a 100 px wide back icon,
		// distance_of_middle_button = ((1080 - 80 - 200) / 2) - 50 = 350.
		int leftMargin = (int) (width*0.0375);
		int button_width = bitmapWidth;
		int remainingWidth = width - (leftMargin*2) - (button_width*2);
		int distance_of_middle_button = ((width - (leftMargin*2) - (button_width*2))/2) - (button_width/2);
		// The cast covers only the subtraction, and the halving is integer division. With height
		// 1920 and an 80 px tall icon: (int)(192.0 - 80) = 112, and 112 / 2 = 56.
		int button_top_margin = (int) (0.1 * height - bitmapHeight)/2;


		llBackButton.setMargins(leftMargin, button_top_margin, 0, 0);
		llLangButton.setMargins(distance_of_middle_button, button_top_margin, 0, 0);
		llInfoButton.setMargins(distance_of_middle_button, button_top_margin, 0, 0);


		// Reports a screen view named from the car name for Values.type. sendMsgToGoogleAnalytics
		// lowercases it.
		sendMsgToGoogleAnalytics(Values.getCarName(Values.type)+".eqrg");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics sees this activity's visible
		// span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every later use of m2_shared_pref depends on this assignment, including onLangClick,
		// loadEpub, the menu handler and the download callbacks.
		m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);

		// if lang changed then reload the chapter list
		if (!lang.equalsIgnoreCase(m2_shared_pref.getString("m2_lang", "").toLowerCase())) {
			// The reload runs only when the stored code differs from `lang`. On a first resume
			// with nothing stored, both are empty and no list is loaded. When a language was saved
			// while this activity was away, the list is rebuilt here.
			lang = m2_shared_pref.getString("m2_lang", "").toLowerCase();
			// Any exception thrown while parsing or binding the list is caught, so the activity
			// stays open and shows a short toast.
			try {
				loadEpub();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds and shows the language picker. Its title is localised to the stored language, the
	 * radio matching that language is pre-checked, and checking a radio hands its code to
	 * languageButtonEvent.
	 */
	public void onLangClick(View v) {

		custom = new Dialog(this);
		custom.setContentView(R.layout.lang_alert);

		// A separate Resources object is built for the stored locale, so the dialog title follows
		// the chosen language and not the device language.
		conf = getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (!m2_shared_pref.getString("m2_lang", "").equals("")) {
			if (m2_shared_pref.getString("m2_lang", "").contentEquals("ru")) {
				conf.locale = new Locale("ru");
			} else {
				conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
			}
		}

		resources = new Resources(getAssets(), metrics, conf);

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


        // For Values.type 5 or 6, the "ru" radio is hidden.
        if (Values.type == 5 || Values.type == 6) {
            buttonRs.setVisibility(View.GONE);
        }

		lang = m2_shared_pref.getString("m2_lang", "").toLowerCase();

		// Radios are pre-checked before any listener is attached, so this initial check does not
		// start a reload or a download. The "sv" case checks nothing, because the dialog has no
		// radio for it.
		if (lang.equals("en")) {
			buttonEng.setChecked(true);
		} else if (lang.equals("de")) {
			buttonDe.setChecked(true);
		} else if (lang.equals("es")) {
			buttonEs.setChecked(true);
		} else if (lang.equals("fr")) {
			buttonFr.setChecked(true);
		} else if (lang.equals("it")) {
			buttonIt.setChecked(true);
		} else if (lang.equals("nl")) {
			buttonNl.setChecked(true);
		} else if (lang.equals("ru")) {
			buttonRs.setChecked(true);
		} else if (lang.equals("sv")) {

		} else if (lang.equals("bg")) {
			buttonBul.setChecked(true);
		} else if (lang.equals("cs")) {
			buttonCze.setChecked(true);
		} else if (lang.equals("hu")) {
			buttonHung.setChecked(true);
		} else if (lang.equals("pl")) {
			buttonPol.setChecked(true);
		}

		// Each listener reacts only to isChecked true. The unchecked event from the previously
		// selected radio is ignored, so one tap produces one languageButtonEvent call.
		buttonHung.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					languageButtonEvent("hu", isChecked);
				}

			}

		});

		// buttonDutch and buttonNl are found by the same id, so this is the same view as buttonNl.
		// The listener set on buttonNl later replaces this one, and both pass "nl".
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

		custom.show();

		
	}
	
	/**
	 * Switches to `lang3` if its home epub is already on disk, otherwise starts the download
	 * chain. `lang` is set first because the download task reads it to choose the URL.
	 */
	private void languageButtonEvent(String lang3, Boolean isChecked) {
		lang = lang3;
		EpubContent.MainFolderName = Values.path + "/" +  Values.car_path;

		// The existence check always uses the home epub, even when Values.if_tyre is set. For "de"
		// the path is <MainFolderName>/m2_epub/<HomeEpubFile>_de.epub.
		String path =EpubContent.MainFolderName + "/m2_epub/" + EpubContent.HomeEpubFile + "_" + lang + ".epub";

		File f = new File(path);
			
			if(f.exists()){
				if(custom!=null)
					custom.dismiss();
				
				// The preference is committed before loadEpub because loadEpub reads the language
				// from preferences and not from `lang`.
				editor = m2_shared_pref.edit();
				editor.putString("m2_lang",
						lang);
				editor.commit();
				
				loadEpub();
			} else {

                // The language is not saved here. It is stored only after a download has been
                // extracted, so cancelling keeps the old preference.
                new LanguageDownloadTask(this).execute("");
			}

	}

	/**
	 * Returns true as soon as any network reported by the ConnectivityManager is in the CONNECTED
	 * state, and false when none are or when the service is unavailable.
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;

	}

	

	/**
	 * Dismisses the language dialog whichever radio called it. The switch only logs for the
	 * English item.
	 */
	public void onradioButtonClicked(View v) {
		((RadioButton) v).isChecked();

		custom.dismiss();

		switch (v.getId()) {
		case R.id.menu_en:
			System.out.println("English");
			break;

		}

	}

	

	

	public void onButtonClick(View v) {
		finish();
	}

	/**
	 * Opens ChapterContent on the info epub, passing the scroll target that ChapterContent
	 * defines.
	 */
	public void onInfoClick(View v) {
		Intent intent = new Intent(this, ChapterContent.class);
		intent.putExtra( "infoscrollto", ChapterContent.InfoScrollToQR);
		intent.putExtra( "epubtype", EpubContent.InfoEpub);
		startActivity(intent);
	}

	/**
	 * Rebuilds the list for the stored language. It takes the tyre epub when Values.if_tyre is set
	 * and the home epub otherwise. If that file is missing, showContentAlert closes the activity
	 * once the user confirms.
	 */
	private void loadEpub() {
        // Clearing the search first calls onTextChanged, which hides the clear icon and resets the
        // old adapter's filter before the new adapter replaces it.
        edTxtSearch.setText("");
		String path;
		// MainFolderName is static, so setting it here also affects other code that builds epub
		// paths from EpubContent.
		EpubContent.MainFolderName = Values.path + "/" + Values.car_path;
		String filename, directory;

		lang =  m2_shared_pref.getString("m2_lang", "")
				.toLowerCase();

		if (Values.if_tyre) {
			path = EpubContent.MainFolderName + "/m2_epub/" + EpubContent.TyreEpubFile + "_"
					+ lang + ".epub";
			filename = EpubContent.TyreEpubFile;
			directory = EpubContent.TyreEpubDir;
		} else {
			path = EpubContent.MainFolderName + "/m2_epub/" + EpubContent.HomeEpubFile + "_"
					+ lang + ".epub";
			filename = EpubContent.HomeEpubFile;
			directory = EpubContent.HomeEpubDir;
		}
		File file = new File(path);

		if (file.exists()) {
			System.out.println("PATH:" + path);
			// The instance receives the base name and directory without the language suffix. Only
			// the existence check above uses the suffixed path.
			EpubContent ec = EpubContent.getInstance(this, filename, directory);
			list = ec.parseXml();

			// A new adapter is built on every load, so any filter text belongs to the old one.
			// That is why the search box was emptied above.
			adapter = new HomePageAdapter(this, list);
			chapters.setAdapter(adapter);
			chapters.setOnItemClickListener(this);
		} else {
			showContentAlert();
		}
	}

	/**
	 * Maps the device default language to a stored code. Only en, de, es, fr, it, nl, ru, sv and
	 * bg are recognised. Anything else, for example "pl", is stored as "en", and the matching
	 * locale goes into `resources`.
	 */
	public void checkLang() {
		System.out.println("LOCALE:::1" + getResources().getConfiguration().locale.getLanguage().toString());
		SharedPreferences.Editor editor = m2_shared_pref.edit();
		conf = getResources().getConfiguration();
		if (Locale.getDefault().getLanguage().equals("en")) {
			System.out.println("LOCALE:::en");
			editor.putString("m2_lang", "en");
			conf.locale = new Locale("en");
		} else if (Locale.getDefault().getLanguage().equals("de")) {
			System.out.println("LOCALE:::de");
			editor.putString("m2_lang", "de");
			conf.locale = new Locale("de");
		} else if (Locale.getDefault().getLanguage().equals("es")) {
			System.out.println("LOCALE:::es");
			editor.putString("m2_lang", "es");
			conf.locale = new Locale("es");
		} else if (Locale.getDefault().getLanguage().equals("fr")) {
			System.out.println("LOCALE:::fr");
			editor.putString("m2_lang", "fr");
			conf.locale = new Locale("fr");
		} else if (Locale.getDefault().getLanguage().equals("it")) {
			System.out.println("LOCALE:::it");
			editor.putString("m2_lang", "it");
			conf.locale = new Locale("it");
		} else if (Locale.getDefault().getLanguage().equals("nl")) {
			System.out.println("LOCALE:::nl");
			editor.putString("m2_lang", "nl");
			conf.locale = new Locale("nl");
		} else if (Locale.getDefault().getLanguage().equals("ru")) {
			System.out.println("LOCALE:::ru");
			editor.putString("m2_lang", "ru");
			conf.locale = new Locale("ru");
		} else if (Locale.getDefault().getLanguage().equals("sv")) {
			System.out.println("LOCALE:::sv");
			editor.putString("m2_lang", "sv");
			conf.locale = new Locale("sv");
		} else if (Locale.getDefault().getLanguage().equals("bg")) {
			System.out.println("LOCALE:::bg");
			editor.putString("m2_lang", "bg");
			conf.locale = new Locale("bg");
		} else {
			System.out.println("LOCALE:::en");
			editor.putString("m2_lang", "en");
			conf.locale = new Locale("en");
		}

		// The commit is synchronous, so loadEpub and onResume read the new code right after this
		// returns.
		editor.commit();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		resources = new Resources(getAssets(), metrics, conf);
		System.out.println("LOCALE:::2" + m2_shared_pref.getString("m2_lang", ""));

	}

	/**
	 * Its only button finishes the activity, which leaves the chapter screen whenever the needed
	 * epub is missing or the download server is unreachable.
	 */
	public void showContentAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setTitle(getResources()
				.getString(R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg36));

		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg11),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * For the tyre guide, rows 2 and 6 open the slider dialog and store the row in
	 * Values.gif_index. Every other row opens ChapterContent on the entry's `index` in the tyre or
	 * home epub.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		Intent in = new Intent(this, ChapterContent.class);
		if (Values.if_tyre) {
			if (position == 2 || position == 6) {
				Values.gif_index = position;
				showSliderDialog(position);
			} else {
				in.putExtra("epubtype", EpubContent.TyreEpub);
				in.putExtra("index", list.get(position).index);
				startActivity(in);
			}
		} else {
			in.putExtra("epubtype", EpubContent.HomeEpub);
			in.putExtra("index", list.get(position).index);
			startActivity(in);
		}

	}

	/**
	 * The menu is inflated, but returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return false;
	}

	/**
	 * Stores the code for the chosen menu item, then reloads. An item that matches no language
	 * commits nothing new, but the list is still reloaded and redrawn.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		String ln = "";

		SharedPreferences.Editor editor = m2_shared_pref.edit();

		if (item.getItemId() == R.id.menu_en) {
			ln = "en";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_de) {
			ln = "de";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_es) {
			ln = "es";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_fr) {
			ln = "fr";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_it) {
			ln = "it";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_nl) {
			ln = "nl";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_rs) {
			ln = "ru";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_bg) {
			ln = "bg";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_cs) {
			ln = "cs";
			editor.putString("m2_lang", ln);
		}  else if (item.getItemId() == R.id.menu_hu) {
			ln = "hu";
			editor.putString("m2_lang", ln);
		} else if (item.getItemId() == R.id.menu_pl) {
			ln = "pl";
			editor.putString("m2_lang", ln);
		}


		// Committing before loadEpub matters, because loadEpub reads the language back from
		// preferences.
		editor.commit();

		loadEpub();
	
		Log.i("le", "tt");
		chapters.invalidate();
		chapters.invalidateViews();
		
			
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Same reload as after a menu choice, for callers outside the menu path.
	 */
	public void updateChapterView() {
		loadEpub();
		chapters.invalidate();
		chapters.invalidateViews();
	}

	private int height;
	private int width;
	private int layout_height, top;
	private WebView webView;
	private String k;
	
	/**
	 * Only the clear icon is handled. Emptying the text triggers onTextChanged, which hides the
	 * icon and removes the filter.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.img_view_cross:
			edTxtSearch.setText("");
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * The clear icon is visible only while the box has text. The adapter receives the trimmed
	 * query, so "  brake " filters by "brake".
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (s.length() > 0) {
			if (imgViewCross.getVisibility() != View.VISIBLE)
				imgViewCross.setVisibility(View.VISIBLE);
		}else{
			imgViewCross.setVisibility(View.INVISIBLE);
		}

		if(adapter!=null){
			adapter.filter(s.toString().trim());
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Offers the download. On a fast connection, as judged by Connectivity.isConnectedFast, the
	 * download starts at once; otherwise showConnectionTypeAlert asks again. The negative button
	 * just closes the alert.
	 */
	public void showDownloadAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(
				R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg13));

		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg14),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (Connectivity.isConnectedFast(Chapters.this)) {
							startlangDownload();
						} else {
							showConnectionTypeAlert();
						}

					}
				});

		alertDialogBuilder.setNegativeButton(
				getResources().getString(R.string.alert_msg34),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Only informs the user. Its button closes the alert without retrying.
	 */
	public void showInternetAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(
				R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg23));

		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg11),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Here the download starts from the negative button, which carries the same label as the
	 * download button in showDownloadAlert. The positive button just closes the alert.
	 */
	public void showConnectionTypeAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(
				R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(
				R.string.alert_msg35));

		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.alert_msg16),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		alertDialogBuilder.setNegativeButton(
				getResources().getString(R.string.alert_msg14),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startlangDownload();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Returns true only when there is an active, connected network and a GET to `address` answers
	 * HTTP 200 within a 30-second connect timeout. A malformed address, an I/O error or any other
	 * status gives false. It blocks, so startlangDownload calls it on a worker thread.
	 */
	public static boolean isURLReachable(Context context, String address) {
		boolean reachable = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnected()) {

			try {

				URL url = new URL(address);
				HttpURLConnection urlc = (HttpURLConnection) url
						.openConnection();
				urlc.setConnectTimeout(30000);

				urlc.connect();

				if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.wtf("Connection", "Success !");
					reachable = true;
				} else {
					reachable = false;
				}

			} catch (MalformedURLException e1) {
				reachable = false;
			} catch (IOException e) {
				reachable = false;
			}
		}

		return reachable;
	}

	/**
	 * Runs on the UI thread at both ends. Its background step does no work, so the real job
	 * happens in onPostExecute, which chooses the download URL from `lang` and Values.type and
	 * then raises the download alert.
	 */
	class LanguageDownloadTask extends AsyncTask<String, String, String> {
        Context context;
        public LanguageDownloadTask(Activity context) {
            this.context = context;
        }
        File f, f2, f3, f4;

		/**
		 * Dismiss the language dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(custom!=null)
				custom.dismiss();

		}

		/**
		 * Pass the argument through unchanged
		 */
		@Override
		protected String doInBackground(String... f_url) {

			return f_url[0];
		}

		/**
		 * After completing background task
		 */
		@Override
		protected void onPostExecute(String lang1) {
			
			System.out.println("LANG:::" + lang);
			System.out.println("LANG:::" + Values.type);

			// Without a connection no URL is chosen, and the user only sees the internet alert.
			if (DetectConnection.checkInternetConnection(Chapters.this)) {
				// Two-level lookup: the language code picks a row, and Values.type 1, 2 or 3 picks
				// the field. For example, "fr" with type 2 gives Values.qx30_fr. Any other type
				// sets an empty URL, which the reachability check later rejects.
				if (lang.contentEquals("en")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_en;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_en;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_en;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("es")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_es;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_es;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_es;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("de")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_de;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_de;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_de;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("fr")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_fr;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_fr;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_fr;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("nl")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_nl;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_nl;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_nl;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("ru")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_ru;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_ru;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_ru;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("it")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_it;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_it;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_it;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("sv")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_sv;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_sv;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_sv;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("bg")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_bg;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_bg;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_bg;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("cs")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_cs;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_cs;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_cs;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("hu")) {
					if (Values.type == 1) {
						contentUrl = Values.q30_hu;
					} else if (Values.type == 2) {
						contentUrl = Values.qx30_hu;
					} else if (Values.type == 3) {
						contentUrl = Values.q60_hu;
					} else {
						contentUrl = "";
					}
				} else 	if (lang.contentEquals("pl")) {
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
					// Codes with no row of their own fall back to the English addresses for the
					// same type.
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


				System.out.println("LANG:::URL" + contentUrl);

				// The zip is written next to the epubs it will be unpacked into.
				contentPath = EpubContent.MainFolderName + "/m2_epub/lang.zip";

				showDownloadAlert();
			} else {
				showInternetAlert();
			}
		}

	}

	/**
	 * Shows a blocking progress dialog, unzips `file` on a worker thread, then posts back to the
	 * thread that called it. There it stores `lang`, rebuilds the localised resources and reloads
	 * the list. The reload finds the new epub only if the archive holds
	 * <HomeEpubFile>_<lang>.epub, or the tyre file, directly under m2_epub.
	 */
	public void extractLang(final File file) {
		
		final ProgressDialog progressDialog = new ProgressDialog(this);

		progressDialog.setTitle(getResources().getString(R.string.alert_title8));
		progressDialog.setMessage(getResources().getString(R.string.alert_msg5));
		progressDialog.show();
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// The Handler binds to the calling thread's looper, so the runnable below, with its dialog
		// and list updates, runs there and not on the worker.
		final Handler mHandler = new Handler();
		final Runnable mUpdateResults = new Runnable() {

			public void run() {

				progressDialog.dismiss();

				conf = getResources().getConfiguration();
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				if (!lang.equals("")) {
					if (lang.contentEquals("ru")) {
						conf.locale = new Locale("ru");
					} else {
						conf.locale = new Locale(lang);
					}
				}

				resources = new Resources(getAssets(), metrics, conf);

				SharedPreferences.Editor editor = m2_shared_pref.edit();
				// Saving the language happens only at this point, after extraction. From here on,
				// onResume and loadEpub treat it as the current language.
				editor.putString("m2_lang", lang);
				editor.commit();
				
				System.out.println("Unzip Lang Update" + lang);
				
				loadEpub();
			
			}
		};

		Thread th = new Thread() {
			public void run() {

				// Unzipping runs on a worker thread so the UI stays responsive. The result is
				// always posted back, even after a ZipException. In that case the archive is kept,
				// and the stored language is taken back, so the list reloads in it.
				String source = file.getAbsolutePath();

				// Extraction targets the same m2_epub folder that loadEpub and languageButtonEvent
				// look in.
				String destination = Values.path + "/" +  Values.car_path + "/m2_epub";

				try {
					ZipFile zipFile = new ZipFile(source);
					zipFile.extractAll(destination);

					// The zip is deleted only after a successful extractAll.
					file.delete();

					System.out.println("Unzip Done" + lang);

				} catch (ZipException e) {
					e.printStackTrace();
					lang = m2_shared_pref.getString("m2_lang", "");
				}
				
				mHandler.post(mUpdateResults);
			}
		};
		th.start();

	}
	
	/**
	 * Checks on a worker thread that `contentUrl` is reachable, then posts the result to the
	 * calling thread. There it either starts the download into `contentPath` or shows the content
	 * alert, which closes the activity.
	 */
	public void startlangDownload(){
		final Handler mHandler = new Handler();
		final Runnable mUpdateResults = new Runnable() {

			public void run() {

				if (con) {
					System.out.println("Server:::Yes" + contentUrl);
					downloadLang(contentUrl, contentPath);
				} else {
					showContentAlert();
				}

			}
		};

		Thread th = new Thread() {
			public void run() {

				// `con` is written here, before the post, and read only by the posted runnable.
				if (isURLReachable(Chapters.this, contentUrl)) {
					con = true;
				} else {
					con = false;
				}

				mHandler.post(mUpdateResults);
			}
		};

		th.start();
	
	}

	/**
	 * Downloads `src` to `dest` with Ion behind a non-cancelable progress dialog that shows a
	 * rounded percentage. When the request completes, the file goes to extractLang if Ion returned
	 * one. The dialog is dismissed in both cases.
	 */
	public void downloadLang(String src, String dest) {
		final ProgressDialog progressDialog = new ProgressDialog(this);

		progressDialog
				.setTitle(getResources().getString(R.string.alert_title11));
		progressDialog
				.setMessage(getResources().getString(R.string.alert_msg24));
		progressDialog.show();
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		System.out.println(src);

		Ion.with(this).load(src)

				.progressHandler(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						float in = Float.parseFloat(downloaded + "");
						float t = Float.parseFloat(total + "");

						// Example: 512 bytes of 2048 gives 512 / 2048 * 100 = 25.0. After
						// round(..., 2) the message ends in "25.0%".
						float percent = in / t * 100;

						progressDialog.setMessage(getResources()
								.getString(R.string.alert_msg25)
								+ " " + round(percent, 2) + "%");

					}
				})

				.write(new File(dest)).setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {

						String lang2 = m2_shared_pref.getString("m2_lang", "");

						System.out.println("Download Done");

						if (e != null)
							e.printStackTrace();

						// A null file means the download failed. Nothing is extracted, the
						// language preference stays as it was, and only the dialog is closed.
						if (file == null) {
							System.out.println("DoneError");
						} else {
							System.out.println( lang + " Done" + file.getAbsolutePath());
							extractLang(file);
						}
						progressDialog.dismiss();
					}

				});
	}

	/**
	 * Going through Float.toString keeps the decimal digits the float prints as, so 12.345f rounds
	 * HALF_UP to 12.35. For example, 33.333332 becomes 33.33.
	 */
	public static float round(float d, int decimalPlace) {
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	/**
	 * Shown for tyre rows 2 and 6 instead of a chapter. The row chooses the message, and both
	 * buttons only close the dialog.
	 */
	private void showSliderDialog(int position) {

		conf = getResources().getConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (!m2_shared_pref.getString("m2_lang", "").equals("")) {
			if (m2_shared_pref.getString("m2_lang", "").contentEquals("ru")) {
				conf.locale = new Locale("ru");
			} else {
				conf.locale = new Locale(m2_shared_pref.getString("m2_lang", ""));
			}
		}

		// Rebuilds `resources` for the stored locale. The texts below are set by resource id
		// through the view.
		resources = new Resources(getAssets(), metrics, conf);

		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window is transparent, so only the layout's own background shows around the dialog.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.eol_dialog);

		TextView tv = (TextView) dialog.findViewById(R.id.textView1);
		// Rows other than 2 and 6 keep the layout's default text. onItemClick only sends those two
		// rows here.
		if (position == 2) {
			tv.setText(R.string.alert_msg42);
		} else if (position == 6) {
			tv.setText(R.string.alert_msg39);
		}

		Button dialogButton = (Button) dialog.findViewById(R.id.button1);
		dialogButton.setText(R.string.alert_msg40);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button dialogButton2 = (Button) dialog.findViewById(R.id.button2);
		dialogButton2.setText(R.string.alert_msg41);
		// if button is clicked, close the custom dialog
		dialogButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Fetches the app tracker from MyApplication, so getApplication() must be that class. It sets
	 * the lowercased screen name, turns on advertising-ID collection and sends one app-view hit.
	 */
	private void sendMsgToGoogleAnalytics(
			String msgName) {
		tracker = ((MyApplication) getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName(msgName.toLowerCase());
		tracker.enableAdvertisingIdCollection(true);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
