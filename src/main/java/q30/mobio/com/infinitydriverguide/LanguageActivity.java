/*
 * Lists eleven manual languages for the current car and lets the user download, delete or choose
 * the default one. On create it wires the buttons and checkboxes, then a worker thread resolves
 * the car's content folder and scans its file names to set one boolean flag per language. A
 * Handler then posts back to the UI thread, where checkLang redraws icons and checkboxes and
 * checkDefault ticks the stored language. A download checks that the URL is reachable on a worker
 * thread, writes lang.zip with Ion, extracts it into the car folder on another thread, then
 * rescans; a delete removes the language's files and rescans. The chosen language is stored as
 * "m2_lang" in the "m2_pref" preferences and applied to a Configuration used to build a Resources
 * object.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;

import q30.mobio.com.infinitydriverguide.utility.Connectivity;
import q30.mobio.com.infinitydriverguide.utility.DetectConnection;
import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * Implements both listener interfaces so that one onClick and one onCheckedChanged serve all
 * eleven language rows, telling them apart by view id.
 */
public class LanguageActivity extends Activity implements View.OnClickListener,
	CompoundButton.OnCheckedChangeListener {

	/**
	 * One image button per language; checkLang gives it the delete icon when that language's
	 * content was found in the car folder and the download icon otherwise.
	 */
	private ImageView b_en, b_bg, b_cs, b_nl, b_fr, b_de, b_hu, b_it, b_pl, b_rs,
		b_es;

	/**
	 * One checkbox per language marks the default; whenever one is ticked, setDefault unticks all
	 * the others through refreshChecks.
	 */
	private CheckBox c_en, c_bg, c_cs, c_nl, c_fr, c_de, c_hu, c_it, c_pl, c_rs, c_es;

	private View v;

	/**
	 * Sized by checkFiles to the number of entries in the car folder and passed to checkLang by
	 * every refresh path.
	 */
	private String[] file_names = null;

	private Configuration conf;

	/**
	 * Content folder of the current car, written by setPath and getPath; it is an empty string for
	 * car codes other than 1 to 3, and deleteLang and extractLang build every path from it.
	 */
	private String car_path;

	private Resources resources;
	/**
	 * Language code being downloaded, or the stored default after checkDefault reloads it from
	 * preferences; the download dialog sets it only once a connection is confirmed.
	 */
	private String lang = "";
	/**
	 * The eleven language flags are set true only by checkFiles, so every rescan is preceded by
	 * resetting them all to false; con holds the reachability result, written on a worker thread
	 * and read in the runnable it posts.
	 */
	private boolean first = true, en, bg, cs, nl, fr, de, hu, it, pl, rs, es, con;

	private SharedPreferences m2_shared_pref;

	/**
	 * Car code from the launching intent; 1, 2 and 3 select a content folder and a set of download
	 * URLs, while 5 and 6 hide the Russian row.
	 */
	private int car;

	private Tracker tracker;
	
	private Analytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		// A missing extra gives 0, which maps to an empty folder path and empty download URLs.
		car = getIntent().getIntExtra("car", 0);

		m2_shared_pref = this.getSharedPreferences("m2_pref", this.MODE_PRIVATE);

		b_en = (ImageView) findViewById(R.id.button_en);
		b_bg = (ImageView) findViewById(R.id.button_bu);
		b_cs = (ImageView) findViewById(R.id.button_cz);
		b_nl = (ImageView) findViewById(R.id.button_du);
		b_fr = (ImageView) findViewById(R.id.button_fr);
		b_de = (ImageView) findViewById(R.id.button_ge);
		b_hu = (ImageView) findViewById(R.id.button_hu);
		b_it = (ImageView) findViewById(R.id.button_it);
		b_pl = (ImageView) findViewById(R.id.button_po);
		b_rs = (ImageView) findViewById(R.id.button_ru);
		b_es = (ImageView) findViewById(R.id.button_sp);

		c_en = (CheckBox) findViewById(R.id.en_checkBox1);
		c_bg = (CheckBox) findViewById(R.id.bu_checkBox1);
		c_cs = (CheckBox) findViewById(R.id.cz_checkBox1);
		c_nl = (CheckBox) findViewById(R.id.du_checkBox1);
		c_fr = (CheckBox) findViewById(R.id.fr_checkBox1);
		c_de = (CheckBox) findViewById(R.id.ge_checkBox1);
		c_hu = (CheckBox) findViewById(R.id.hu_checkBox1);
		c_it = (CheckBox) findViewById(R.id.it_checkBox1);
		c_pl = (CheckBox) findViewById(R.id.po_checkBox1);
		c_rs = (CheckBox) findViewById(R.id.ru_checkBox1);
		c_es = (CheckBox) findViewById(R.id.sp_checkBox1);

		// GONE removes the Russian row from the layout entirely, so it takes no space and cannot
		// be clicked.
		if (car == 5 || car == 6) {
			LinearLayout russian = (LinearLayout) findViewById(R.id.russian_layout);
			russian.setVisibility(View.GONE);
		}

		b_en.setOnClickListener(this);
		b_bg.setOnClickListener(this);
		b_cs.setOnClickListener(this);
		b_nl.setOnClickListener(this);
		b_fr.setOnClickListener(this);
		b_de.setOnClickListener(this);
		b_hu.setOnClickListener(this);
		b_it.setOnClickListener(this);
		b_pl.setOnClickListener(this);
		b_rs.setOnClickListener(this);
		b_es.setOnClickListener(this);

		c_en.setOnCheckedChangeListener(this);
		c_bg.setOnCheckedChangeListener(this);
		c_cs.setOnCheckedChangeListener(this);
		c_nl.setOnCheckedChangeListener(this);
		c_fr.setOnCheckedChangeListener(this);
		c_de.setOnCheckedChangeListener(this);
		c_hu.setOnCheckedChangeListener(this);
		c_it.setOnCheckedChangeListener(this);
		c_pl.setOnCheckedChangeListener(this);
		c_rs.setOnCheckedChangeListener(this);
		c_es.setOnCheckedChangeListener(this);

		// The folder scan touches storage, so it runs on a worker thread rather than delaying the
		// first draw.
		initList();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Paired with the call in onStop so Google Analytics activity tracking records the span in
	    // which this screen is visible.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * The Handler is created on the thread calling initList, the UI thread when reached from
	 * onCreate, so checkLang runs there and may touch views. An exception from setPath is only
	 * printed, and the redraw is still posted with whatever flags were set.
	 */
	public void initList() {

		final Handler mHandler = new Handler();

		final Runnable mUpdateResults = new Runnable() {

			public void run() {
				checkLang(file_names);
			}
		};

		Thread th = new Thread() {

			public void run() {

				try {
					setPath(car);

				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(mUpdateResults);
			}
		};
		th.start();
	}

	/**
	 * Maps the car code to its epub folder and scans it; for example car 2 gives Values.path + "/"
	 * + Values.qx30_folder + "/m2_epub", and any other code but 1 or 3 gives "".
	 */
	public void setPath(int p) {
		if (p == 1) {
			car_path = Values.path + "/" + Values.q30_folder + "/m2_epub";
		} else if (p == 2) {
			car_path = Values.path + "/" + Values.qx30_folder + "/m2_epub";
		} else if (p == 3) {
			car_path = Values.path + "/" + Values.q60_folder + "/m2_epub";
		} else {
			car_path = "";
		}
		checkFiles(car_path);
	}

	/**
	 * Same mapping as setPath but returns the folder without scanning; it also overwrites car_path
	 * with the same value.
	 */
	public String getPath(int p) {
		if (p == 1) {
			car_path = Values.path + "/" + Values.q30_folder + "/m2_epub";
		} else if (p == 2) {
			car_path = Values.path + "/" + Values.qx30_folder + "/m2_epub";
		} else if (p == 3) {
			car_path = Values.path + "/" + Values.q60_folder + "/m2_epub";
		} else {
			car_path = "";
		}
		return car_path;

	}

	/**
	 * listFiles returns null when the path is not a readable directory, for example "" for an
	 * unknown car, and then no flag changes. Matching is by substring, so "info_en.epub" and the
	 * hidden folder ".ar_homepage_en" both set en, and "_ru" sets rs. A name holding several
	 * suffixes sets several flags, and no flag is cleared here, which is why callers reset them
	 * first.
	 */
	public void checkFiles(String s) {

		File f = new File(s);
		File file[] = f.listFiles();
		if (file != null) {
			file_names = new String[file.length];
			for (int i = 0; i < file.length; i++) {
				System.out.println("Files:::" + file_names[i]);
				if (file[i].getName().contains("_en")) {
					en = true;
				}
				if (file[i].getName().contains("_bg")) {
					bg = true;
				}
				if (file[i].getName().contains("_cs")) {
					cs = true;
				}
				if (file[i].getName().contains("_nl")) {
					nl = true;
				}
				if (file[i].getName().contains("_fr")) {
					fr = true;
				}

				if (file[i].getName().contains("_de")) {
					de = true;
				}

				if (file[i].getName().contains("_hu")) {
					hu = true;
				}
				if (file[i].getName().contains("_it")) {
					it = true;
				}
				if (file[i].getName().contains("_pl")) {
					pl = true;
				}
				if (file[i].getName().contains("_ru")) {
					rs = true;
				}
				if (file[i].getName().contains("_es")) {
					es = true;
				}

			}

		}

	}

	/**
	 * Must run on the UI thread, which is why every caller posts it through a Handler. A present
	 * language gets the delete icon and an enabled checkbox; a missing one gets the download icon
	 * and a disabled checkbox, so only downloaded languages can be ticked by the user.
	 */
	public void checkLang(String[] files) {

		System.out.println("Files:::check");
		if (en) {
			System.out.println("Files:::en");
			b_en.setImageResource(R.drawable.delete);
			c_en.setEnabled(Boolean.TRUE);
		} else {
			b_en.setImageResource(R.drawable.download);
			c_en.setSelected(Boolean.FALSE);
			c_en.setEnabled(Boolean.FALSE);
		}

		if (bg) {
			System.out.println("Files:::bg");
			b_bg.setImageResource(R.drawable.delete);
			c_bg.setEnabled(Boolean.TRUE);
		} else {
			b_bg.setImageResource(R.drawable.download);
			c_bg.setSelected(Boolean.FALSE);
			c_bg.setEnabled(Boolean.FALSE);
		}

		if (cs) {
			System.out.println("Files:::cs");
			b_cs.setImageResource(R.drawable.delete);
			c_cs.setEnabled(Boolean.TRUE);
		} else {
			b_cs.setImageResource(R.drawable.download);
			c_cs.setSelected(Boolean.FALSE);
			c_cs.setEnabled(Boolean.FALSE);
		}

		if (nl) {
			System.out.println("Files:::nl");
			b_nl.setImageResource(R.drawable.delete);
			c_nl.setEnabled(Boolean.TRUE);
		} else {
			b_nl.setImageResource(R.drawable.download);
			c_nl.setSelected(Boolean.FALSE);
			c_nl.setEnabled(Boolean.FALSE);
		}

		if (fr) {
			System.out.println("Files:::fr");
			b_fr.setImageResource(R.drawable.delete);
			c_fr.setEnabled(Boolean.TRUE);
		} else {
			b_fr.setImageResource(R.drawable.download);
			c_fr.setSelected(Boolean.FALSE);
			c_fr.setEnabled(Boolean.FALSE);
		}

		if (de) {
			System.out.println("Files:::de");
			b_de.setImageResource(R.drawable.delete);
			c_de.setEnabled(Boolean.TRUE);
		} else {
			b_de.setImageResource(R.drawable.download);
			c_de.setSelected(Boolean.FALSE);
			c_de.setEnabled(Boolean.FALSE);
		}

		if (hu) {
			System.out.println("Files:::hu");
			b_hu.setImageResource(R.drawable.delete);
			c_hu.setEnabled(Boolean.TRUE);
		} else {
			b_hu.setImageResource(R.drawable.download);
			c_hu.setSelected(Boolean.FALSE);
			c_hu.setEnabled(Boolean.FALSE);
		}

		if (it) {
			System.out.println("Files:::it");
			b_it.setImageResource(R.drawable.delete);
			c_it.setEnabled(Boolean.TRUE);
		} else {
			b_it.setImageResource(R.drawable.download);
			c_it.setSelected(Boolean.FALSE);
			c_it.setEnabled(Boolean.FALSE);
		}

		if (pl) {
			System.out.println("Files:::pl");
			b_pl.setImageResource(R.drawable.delete);
			c_pl.setEnabled(Boolean.TRUE);
		} else {
			b_pl.setImageResource(R.drawable.download);
			c_pl.setSelected(Boolean.FALSE);
			c_pl.setEnabled(Boolean.FALSE);
		}

		if (rs) {
			System.out.println("Files:::ru");
			b_rs.setImageResource(R.drawable.delete);
			c_rs.setEnabled(Boolean.TRUE);
		} else {
			b_rs.setImageResource(R.drawable.download);
			c_rs.setSelected(Boolean.FALSE);
			c_rs.setEnabled(Boolean.FALSE);
		}

		if (es) {
			System.out.println("Files:::es");
			b_es.setImageResource(R.drawable.delete);
			c_es.setEnabled(Boolean.TRUE);
		} else {
			b_es.setImageResource(R.drawable.download);
			c_es.setSelected(Boolean.FALSE);
			c_es.setEnabled(Boolean.FALSE);
		}

		// Runs after every redraw, so each rescan re-ticks the stored default and warns again if
		// its content is gone.
		checkDefault();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * A downloaded language whose checkbox is not ticked offers deletion, while the button of the
	 * ticked default does nothing, so the current default cannot be removed from here; a language
	 * not yet downloaded offers a download.
	 */
	@Override
	public void onClick(View view) {
		v = view;
		switch (view.getId()) {
		case R.id.button_en:
			if (en) {
				if (!c_en.isChecked()) {
					showLangdiag("en");
				}

			} else {
				showLangDownloaddiag("en");
			}
			break;
		case R.id.button_bu:
			if (bg) {
				if (!c_bg.isChecked()) {
					showLangdiag("bg");
				}
			} else {
				showLangDownloaddiag("bg");
			}
			break;
		case R.id.button_cz:
			if (cs) {
				if (!c_cs.isChecked()) {
					showLangdiag("cs");
				}
			} else {
				showLangDownloaddiag("cs");
			}
			break;
		case R.id.button_du:
			if (nl) {
				if (!c_nl.isChecked()) {
					showLangdiag("nl");
				}
			} else {
				showLangDownloaddiag("nl");
			}
			break;
		case R.id.button_fr:
			if (fr) {
				if (!c_fr.isChecked()) {
					showLangdiag("fr");
				}
			} else {
				showLangDownloaddiag("fr");
			}
			break;
		case R.id.button_ge:
			if (de) {
				if (!c_de.isChecked()) {
					showLangdiag("de");
				}
			} else {
				showLangDownloaddiag("de");
			}
			break;
		case R.id.button_hu:
			if (hu) {
				if (!c_hu.isChecked()) {
					showLangdiag("hu");
				}
			} else {
				showLangDownloaddiag("hu");
			}
			break;
		case R.id.button_it:
			if (it) {
				if (!c_it.isChecked()) {
					showLangdiag("it");
				}
			} else {
				showLangDownloaddiag("it");
			}
			break;
		case R.id.button_po:
			if (pl) {
				if (!c_pl.isChecked()) {
					showLangdiag("pl");
				}
			} else {
				showLangDownloaddiag("pl");
			}
			break;
		case R.id.button_ru:
			if (rs) {
				if (!c_rs.isChecked()) {
					showLangdiag("ru");
				}
			} else {
				showLangDownloaddiag("ru");
			}
			break;
		case R.id.button_sp:
			if (es) {
				if (!c_es.isChecked()) {
					showLangdiag("es");
				}
			} else {
				showLangDownloaddiag("es");
			}
			break;
		}
	}

	/**
	 * First of two confirmations before a delete: the positive button opens showDeleteAlert, and
	 * the negative one only closes the dialog.
	 */
	public void showLangdiag(final String lan) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg37));

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg14),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showDeleteAlert(lan);
				}
			});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg34),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * The positive button checks for a connection first; without one it shows the internet alert
	 * and lang stays unchanged. On a fast link the download starts at once, while a slow link
	 * first asks through showConnectionTypeAlert.
	 */
	public void showLangDownloaddiag(final String lan) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg13));

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_title10),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					if (DetectConnection.checkInternetConnection(LanguageActivity.this)) {
						lang = lan;
						if (Connectivity.isConnectedFast(LanguageActivity.this)) {

							startlangDownload();
						} else {
							showConnectionTypeAlert();
						}
					} else {

						showInternetAlert();
					}

				}
			});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg34),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Informs that there is no internet connection; its single button only closes the dialog.
	 */
	public void showInternetAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg23));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Deletes the five epub files named <part>_<l>.epub and the five hidden extracted folders for
	 * language l, removing each folder recursively with FileUtils.deleteDirectory. For l = "fr"
	 * that is info_fr.epub through tyre_fr.epub plus folders such as .combi_fr. The work runs off
	 * the UI thread, and the redraw is posted even when an exception was printed.
	 */
	public void deleteLang(final String l) {

		final Handler mHandler = new Handler();

		final Runnable mUpdateResults = new Runnable() {

			public void run() {
				System.out.println("DEL:::run");
				checkLang(file_names);

			}
		};

		Thread th = new Thread() {

			public void run() {

				try {
					System.out.println("CAR::DEL:::" + car_path + ":::" + l);
					File f1 = new File(car_path + "/info_" + l + ".epub");
					File f2 = new File(car_path + "/homepage_" + l + ".epub");
					File f3 = new File(car_path + "/button_" + l + ".epub");
					File f4 = new File(car_path + "/combimeter_" + l + ".epub");
					File f5 = new File(car_path + "/tyre_" + l + ".epub");
					if (f1.exists()) {
						f1.delete();
					}
					if (f2.exists()) {
						f2.delete();
					}
					if (f3.exists()) {
						f3.delete();
					}
					if (f4.exists()) {
						f4.delete();
					}
					if (f5.exists()) {
						f5.delete();
					}
					
					File dir1 = new File(car_path + "/.ar_homepage_" + l);
					if (dir1.exists()) {
						FileUtils.deleteDirectory(dir1);
					}
					File dir2 = new File(car_path + "/.combi_" + l);
					if (dir2.exists()) {
						FileUtils.deleteDirectory(dir2);
					}
					File dir3 = new File(car_path + "/.ar_button_" + l);
					if (dir3.exists()) {
						FileUtils.deleteDirectory(dir3);
					}
					File dir4 = new File(car_path + "/.info_" + l);
					if (dir4.exists()) {
						FileUtils.deleteDirectory(dir4);
					}
					File dir5 = new File(car_path + "/.tyre_" + l);
					if (dir5.exists()) {
						FileUtils.deleteDirectory(dir5);
					}

					// checkFiles only ever sets flags to true, so all eleven are cleared first;
					// the rescan then rebuilds them from the files that are left.
					bg = false;
					cs = false;
					nl = false;
					en = false;
					de = false;
					fr = false;
					hu = false;
					it = false;
					pl = false;
					rs = false;
					es = false;
					checkFiles(car_path);
					System.out.println("DEL:::try");
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(mUpdateResults);
			}
		};
		th.start();
	}

	/**
	 * Picks the download URL constant for car 1, 2 or 3 by substring match on the language code,
	 * tested in the order en, de, es, fr, it, nl, ru, sv, bg, cs, hu, pl, where the first match
	 * wins. For example car 3 with "nl" gives Values.q60_nl, and any other car code or an
	 * unmatched code gives "".
	 */
	private String getURL(int car, String lang) {

		String url = "";
		switch (car) {
		case 1:
			if (lang.contains("en")) {
				url = Values.q30_en;
			} else if (lang.contains("de")) {
				url = Values.q30_de;
			} else if (lang.contains("es")) {
				url = Values.q30_es;
			} else if (lang.contains("fr")) {
				url = Values.q30_fr;
			} else if (lang.contains("it")) {
				url = Values.q30_it;
			} else if (lang.contains("nl")) {
				url = Values.q30_nl;
			} else if (lang.contains("ru")) {
				url = Values.q30_ru;
			} else if (lang.contains("sv")) {
				url = Values.q30_sv;
			} else if (lang.contains("bg")) {
				url = Values.q30_bg;
			} else if (lang.contains("cs")) {
				url = Values.q30_cs;
			} else if (lang.contains("hu")) {
				url = Values.q30_hu;
			} else if (lang.contains("pl")) {
				url = Values.q30_pl;
			}
			break;
		case 2:
			if (lang.contains("en")) {
				url = Values.qx30_en;
			} else if (lang.contains("de")) {
				url = Values.qx30_de;
			} else if (lang.contains("es")) {
				url = Values.qx30_es;
			} else if (lang.contains("fr")) {
				url = Values.qx30_fr;
			} else if (lang.contains("it")) {
				url = Values.qx30_it;
			} else if (lang.contains("nl")) {
				url = Values.qx30_nl;
			} else if (lang.contains("ru")) {
				url = Values.qx30_ru;
			} else if (lang.contains("sv")) {
				url = Values.qx30_sv;
			} else if (lang.contains("bg")) {
				url = Values.qx30_bg;
			} else if (lang.contains("cs")) {
				url = Values.qx30_cs;
			} else if (lang.contains("hu")) {
				url = Values.qx30_hu;
			} else if (lang.contains("pl")) {
				url = Values.qx30_pl;
			}
			break;
		case 3:
			if (lang.contains("en")) {
				url = Values.q60_en;
			} else if (lang.contains("de")) {
				url = Values.q60_de;
			} else if (lang.contains("es")) {
				url = Values.q60_es;
			} else if (lang.contains("fr")) {
				url = Values.q60_fr;
			} else if (lang.contains("it")) {
				url = Values.q60_it;
			} else if (lang.contains("nl")) {
				url = Values.q60_nl;
			} else if (lang.contains("ru")) {
				url = Values.q60_ru;
			} else if (lang.contains("sv")) {
				url = Values.q60_sv;
			} else if (lang.contains("bg")) {
				url = Values.q60_bg;
			} else if (lang.contains("cs")) {
				url = Values.q60_cs;
			} else if (lang.contains("hu")) {
				url = Values.q60_hu;
			} else if (lang.contains("pl")) {
				url = Values.q60_pl;
			}
			break;
		default:
			break;
		}
		return url;
	}

	/**
	 * Returns "english" when lang contains "en" and "" for every other code.
	 */
	private String getLangName() {
		String lang_str = "";
		if (lang.contains("en")) {
			lang_str = "english";
		}

		return lang_str;
	}

	/**
	 * The reachability check is a blocking network call, so it runs on a worker thread and its
	 * result travels through con to a runnable posted on the UI thread. On success the runnable
	 * records the download in analytics as "settings.<car name>.<lang>" and fetches into lang.zip
	 * in the car folder; otherwise it shows the content alert.
	 */
	public void startlangDownload() {

		final Handler mHandler = new Handler();

		final Runnable mUpdateResults = new Runnable() {

			public void run() {
				if (con) {
					sendMsgToGoogleAnalytics(
						("settings." + Values.getCarName(Values.type) + "." + lang));
					downloadLang(getURL(car, lang), getPath(car) + "/lang.zip");

				} else {
					showContentAlert();
				}
			}
		};

		Thread th = new Thread() {

			public void run() {

				if (isURLReachable(LanguageActivity.this, getURL(car, lang))) {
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
	 * Shown on a slow connection. The negative button proceeds by calling startlangDownload, which
	 * tests reachability but not speed again, so the download goes ahead; the positive button only
	 * closes the dialog.
	 */
	public void showConnectionTypeAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg35));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg16),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg14),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					startlangDownload();

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * Reports content as unavailable; shown when the download URL cannot be reached and by
	 * checkDefault when the stored default language has no files.
	 */
	public void showContentAlert() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title9));
		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg36));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_msg11),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	/**
	 * The progress dialog cannot be cancelled, so the user waits until Ion finishes writing src to
	 * dest. When the completion callback receives a file it starts extraction; when it receives
	 * none, nothing is extracted and the flags stay as they were. The download dialog is dismissed
	 * in both cases.
	 */
	public void downloadLang(String src, String dest) {

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.alert_title11));
		progressDialog.setMessage(getResources().getString(R.string.alert_msg24));
		progressDialog.show();
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		System.out.println(src);
		Ion.with(this).load(src).progressHandler(new ProgressCallback() {
			@Override
			public void onProgress(long downloaded, long total) {
				System.out.println("" + downloaded + " / " + total);
				// Converts the byte counts to float before dividing so the percentage is not cut
				// by integer division; 1,536,000 of 4,096,000 bytes gives 37.5, shown as "37.5%".
				float d = Float.parseFloat("" + downloaded);
				float t = Float.parseFloat("" + total);
				float p = d / t * 100;
				System.out.println("" + p);

				progressDialog.setMessage(getResources().getString(R.string.alert_msg25) + " "
					+ round(p, 2) + "%");
			}
		}).write(new File(dest)).setCallback(new FutureCallback<File>() {
			@Override
			public void onCompleted(Exception e, File file) {

				m2_shared_pref.getString("m2_lang", "");

				System.out.println("Done");

				if (e != null) {

					e.printStackTrace();

				}

				if (file == null) {
					System.out.println("DoneError");
				} else {
					System.out.println("Done" + file.getAbsolutePath());
					// extractLang shows its own progress dialog before this one is dismissed on
					// the next line, so one of the two dialogs is always on screen.
					extractLang(file);
				}

				progressDialog.dismiss();
			}

		});

	}

	/**
	 * zip4j unpacks every entry of the archive into car_path on a worker thread, and the archive
	 * is deleted after success or a ZipException. On success the flags are reset and rescanned,
	 * and the posted runnable saves lang as the new default and redraws; after a ZipException,
	 * lang is first restored from the stored preference, so the saved default stays the previous
	 * language.
	 */
	public void extractLang(final File f) {

		final ProgressDialog progressDialog2 = new ProgressDialog(this);
		progressDialog2.setTitle(getResources().getString(R.string.alert_title8));
		progressDialog2.setMessage(getResources().getString(R.string.alert_msg5));
		progressDialog2.show();
		progressDialog2.setIndeterminate(true);
		progressDialog2.setCancelable(false);

		final Handler mHandler = new Handler();

		final Runnable mUpdateResults = new Runnable() {

			public void run() {

				progressDialog2.dismiss();
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				// getConfiguration returns the activity's own Configuration, so the locale set on
				// it is what the new Resources object is built with.
				conf = getResources().getConfiguration();
				SharedPreferences.Editor editor = m2_shared_pref.edit();
				editor.putString("m2_lang", lang);
				editor.commit();
				if (lang.contentEquals("ru")) {
					conf.locale = new Locale(("ru"));
				} else {
					conf.locale = new Locale((lang));
				}

				conf.locale = new Locale((lang));
				resources = new Resources(LanguageActivity.this.getAssets(), displaymetrics, conf);

				checkLang(file_names);
			}
		};

		Thread th = new Thread() {
			public void run() {

				String source = f.getAbsolutePath();
				String destination = car_path;

				System.out.println("PATH:::" + car_path);

				try {
					ZipFile zipFile = new ZipFile(source);
					zipFile.extractAll(destination);
					System.out.println("Unzip Done");
					f.delete();
					bg = false;
					cs = false;
					nl = false;
					en = false;
					de = false;
					fr = false;
					hu = false;
					it = false;
					pl = false;
					rs = false;
					es = false;
					checkFiles(car_path);
				} catch (ZipException e1) {
					e1.printStackTrace();
					f.delete();
					lang = m2_shared_pref.getString("m2_lang", "");
				}
				mHandler.post(mUpdateResults);
			}
		};
		th.start();
	}

	/**
	 * Going through Float.toString keeps the float's short decimal form instead of its exact
	 * binary expansion before HALF_UP rounding; 37.456f becomes 37.46 and 0.125f becomes 0.13.
	 */
	public static float round(float d, int decimalPlace) {
		// BigDecimal has a round function , within it you can pass the rounding
		// mode along with the decimal position
		return new BigDecimal(Float.toString(d)).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP)
			.floatValue();
	}

	/**
	 * Returns true only when a network is active and connected and the server answers HTTP 200; a
	 * malformed URL, no network, an I/O error or any other status gives false. The connect timeout
	 * is 30 seconds, and because getResponseCode blocks on the network, callers must invoke this
	 * off the main thread as startlangDownload does.
	 */
	public static boolean isURLReachable(Context context, String urlString) {
		try {
			final URL url = new URL(urlString);
			ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				try {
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
		} catch (MalformedURLException e) {
			return false;
		}
		return false;
	}

	/**
	 * Second confirmation before a delete; the positive button records "settings.<car
	 * name>.<lan>.remove" in analytics and then starts deleteLang.
	 */
	public void showDeleteAlert(final String lan) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getResources().getString(R.string.alert_title10));

		alertDialogBuilder.setMessage(getResources().getString(R.string.alert_msg38));

		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.alert_title10),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					sendMsgToGoogleAnalytics(
						("settings." + Values.getCarName(Values.type) + "." + lan + ".remove"));
					deleteLang(lan);
				}
			});

		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.alert_msg34),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Only ticks are handled; unticks, including those made by refreshChecks, fall through, so
	 * clearing the other boxes does not call setDefault again. The setChecked(true) in
	 * checkDefault also lands here and saves the same language again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.en_checkBox1:
			if (isChecked)
				setDefault("en", buttonView);
			break;
		case R.id.bu_checkBox1:
			if (isChecked)
				setDefault("bg", buttonView);
			break;
		case R.id.cz_checkBox1:
			if (isChecked)
				setDefault("cs", buttonView);
			break;
		case R.id.du_checkBox1:
			if (isChecked)
				setDefault("nl", buttonView);
			break;
		case R.id.fr_checkBox1:
			if (isChecked)
				setDefault("fr", buttonView);
			break;
		case R.id.ge_checkBox1:
			if (isChecked)
				setDefault("de", buttonView);
			break;
		case R.id.hu_checkBox1:
			if (isChecked)
				setDefault("hu", buttonView);
			break;
		case R.id.it_checkBox1:
			if (isChecked)
				setDefault("it", buttonView);
			break;
		case R.id.po_checkBox1:
			if (isChecked)
				setDefault("pl", buttonView);
			break;
		case R.id.ru_checkBox1:
			if (isChecked)
				setDefault("ru", buttonView);
			break;
		case R.id.sp_checkBox1:
			if (isChecked)
				setDefault("es", buttonView);
			break;
		}
	}

	/**
	 * Saves the code under "m2_lang" with commit, which writes before returning, and sets it as
	 * the locale on the activity's Configuration before building a Resources object from it.
	 * Ticking French, for example, stores "fr" and then unticks every other box.
	 */
	private void setDefault(String l, CompoundButton check_id) {

		SharedPreferences.Editor editor = m2_shared_pref.edit();
		conf = getResources().getConfiguration();
		System.out.println("LOCALE:::" + l);
		editor.putString("m2_lang", l);
		conf.locale = new Locale(l);
		editor.commit();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		resources = new Resources(getAssets(), displaymetrics, conf);
		System.out.println("LOCALE:::2" + m2_shared_pref.getString("m2_lang", ""));
		refreshChecks(check_id);
	}

	/**
	 * Compares each checkbox with the ticked one by reference and unticks the rest; each untick
	 * reaches onCheckedChanged with isChecked false and is ignored there.
	 */
	private void refreshChecks(CompoundButton cb) {
		if (!(c_en == cb)) {
			c_en.setChecked(false);
		}
		if (!(c_fr == cb)) {
			c_fr.setChecked(false);
		}
		if (!(c_bg == cb)) {
			c_bg.setChecked(false);
		}
		if (!(c_de == cb)) {
			c_de.setChecked(false);
		}
		if (!(c_es == cb)) {
			c_es.setChecked(false);
		}
		if (!(c_cs == cb)) {
			c_cs.setChecked(false);
		}
		if (!(c_nl == cb)) {
			c_nl.setChecked(false);
		}
		if (!(c_it == cb)) {
			c_it.setChecked(false);
		}
		if (!(c_rs == cb)) {
			c_rs.setChecked(false);
		}
		if (!(c_hu == cb)) {
			c_hu.setChecked(false);
		}
		if (!(c_pl == cb)) {
			c_pl.setChecked(false);
		}
	}

	/**
	 * Reads the stored code in lower case and ticks the first language found by substring, in the
	 * order en, es, de, fr, it, bg, cs, ru, nl, hu, pl. Ticking fires onCheckedChanged, which
	 * saves the code again and unticks the others. If that language's flag is false the content
	 * alert appears, so a stored "fr" with no "_fr" file in the folder ticks French and warns; an
	 * empty stored value ticks nothing and shows no alert.
	 */
	private void checkDefault() {

		lang = m2_shared_pref.getString("m2_lang", "").toLowerCase();

		if (lang.contains("en")) {
			c_en.setChecked(true);
			if (!en) {
				showContentAlert();
			}
		} else if (lang.contains("es")) {
			c_es.setChecked(true);
			if (!es) {
				showContentAlert();
			}
		} else if (lang.contains("de")) {
			c_de.setChecked(true);
			if (!de) {
				showContentAlert();
			}
		} else if (lang.contains("fr")) {
			c_fr.setChecked(true);
			if (!fr) {
				showContentAlert();
			}
		} else if (lang.contains("it")) {
			c_it.setChecked(true);
			if (!it) {
				showContentAlert();
			}
		} else if (lang.contains("bg")) {
			c_bg.setChecked(true);
			if (!bg) {
				showContentAlert();
			}
		} else if (lang.contains("cs")) {
			c_cs.setChecked(true);
			if (!cs) {
				showContentAlert();
			}
		} else if (lang.contains("ru")) {
			c_rs.setChecked(true);
			if (!rs) {
				showContentAlert();
			}
		} else if (lang.contains("nl")) {
			c_nl.setChecked(true);
			if (!nl) {
				showContentAlert();
			}
		} else if (lang.contains("hu")) {
			c_hu.setChecked(true);
			if (!hu) {
				showContentAlert();
			}
		} else if (lang.contains("pl")) {
			c_pl.setChecked(true);
			if (!pl) {
				showContentAlert();
			}
		}

	}
	
	/**
	 * Records each download or removal as an app-view hit whose screen name carries the event, for
	 * example "settings.<car name>.de".
	 */
	private void sendMsgToGoogleAnalytics(String msgName) {
		// Get tracker.
		tracker = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

		
		// Lower-casing gives the same screen name whatever case the car name is returned in.
		tracker.setScreenName(msgName.toLowerCase());
		
		// Advertising ID collection is switched on for the tracker before the hit is sent.
		tracker.enableAdvertisingIdCollection(true);

		// Build and send app view.
		tracker.send(new HitBuilders.AppViewBuilder().build());

	}

}
