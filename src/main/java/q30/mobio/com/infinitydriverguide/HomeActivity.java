/*
 * Acts as the home screen that lists the car guides already downloaded and routes to the other
 * screens. On first launch, marked by a flag in the "nissan" preferences, it deletes everything
 * under Values.path and clears the flag. Each onResume resets the static popup state in Values and
 * shows an entry only for each model whose folder exists. If no model folder exists, it sends the
 * user to DownloadsActivity and closes itself. A model click stores the choice in the static
 * Values.type before opening MenuActivity; the two image buttons open downloads and settings.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.infiniti.idg.R;

import java.io.File;

import org.apache.commons.io.FileUtils;

import q30.mobio.com.infinitydriverguide.utility.Values;

public class HomeActivity extends Activity implements View.OnClickListener{
    private Button homeButton1;
    private Button homeButton2;
    private Button homeButton3;
    private ImageButton downloads;
    private SharedPreferences sharedPref;
    private Tracker tracker;
    private Analytics analytics;
    private RelativeLayout relative_1, relative_2;
    private ImageButton setting;

    /**
     * file1 and file1_a hold the English and selected-language button epub paths for the last
     * model clicked.
     */
    private File file_asset, file1, file1_a, q30Dir, qx30Dir, q60Dir;

    private SharedPreferences m2_shared_pref;
    /**
     * Language code from "m2_pref"; it is empty when none has been stored, and it is spliced into
     * epub file names in onClick.
     */
    private String lang_chk;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        Log.e("Launched","Home Activity");
        sharedPref = getSharedPreferences("nissan", Context.MODE_PRIVATE);
        // The flag defaults to true, so a missing preference counts as a first launch.
        Values.first =sharedPref.getBoolean("first",true);

        m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
        lang_chk = m2_shared_pref.getString("m2_lang", "");
        System.out.println("LOCALE " + lang_chk);
        // On first launch, wipe any previously stored content
        if(Values.first)
        {
            try
            {
                // Failures are swallowed so the flag below is still cleared even if the delete
                // fails.
                FileUtils.deleteDirectory(new File(Values.path));

            }
            catch(Exception e)
            {

            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("first",false);
            // commit writes synchronously, so the wipe happens only on the launch that first reads
            // the flag as true.
            editor.commit();
        }

        homeButton1=(Button) findViewById(R.id.home_button1);
        homeButton2=(Button) findViewById(R.id.home_button2);
        homeButton3=(Button) findViewById(R.id.home_button3);


        homeButton1.setOnClickListener(this);
        homeButton2.setOnClickListener(this);
        homeButton3.setOnClickListener(this);
        setting = (ImageButton) findViewById(R.id.homebutton2);
        setting.setOnClickListener(this);
        downloads = (ImageButton) findViewById(R.id.homebutton1);
        downloads.setOnClickListener(this);
        relative_1 = (RelativeLayout) findViewById(R.id.rl1_carlist);
        relative_2 = (RelativeLayout) findViewById(R.id.rl2_carlist);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        LinearLayout.LayoutParams params_rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params_rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_rl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
    protected void onResume() {
        super.onResume();
        // Static popup state from earlier screens is reset each time home becomes visible, so a
        // return here starts with no popup open.
        Values.pop_child = false;
        Values.double_pop = false;
        Values.pop2 = false;
        Values.pop2_child_img = "";
        Values.popup_img2 = "";
        q30Dir = new File(Values.path+ Values.q30_folder);
        qx30Dir = new File(Values.path+ Values.qx30_folder);
        q60Dir = new File(Values.path+ Values.q60_folder);
        if(q30Dir.exists())
        {
            relative_1.setVisibility(View.VISIBLE);
        }
        else
        {
            relative_1.setVisibility(View.GONE);
        }
        if(qx30Dir.exists())
        {
            relative_2.setVisibility(View.VISIBLE);
        }
        else
        {
            relative_2.setVisibility(View.GONE);
        }
        if(q60Dir.exists())
        {
            homeButton3.setVisibility(View.VISIBLE);
        }
        else
        {
            homeButton3.setVisibility(View.GONE);
        }
        // Nothing downloaded yet: go straight to the downloads screen
        if(!q30Dir.exists()&&!qx30Dir.exists()&&!q60Dir.exists()) {
            Intent int_mm = new Intent(HomeActivity.this, DownloadsActivity.class);
            startActivity(int_mm);
            finish();
        }
        m2_shared_pref = getSharedPreferences("m2_pref", Context.MODE_PRIVATE);
        // Re-read on every resume so onClick builds paths with the value stored at that moment.
        lang_chk = m2_shared_pref.getString("m2_lang", "");
        System.out.println("LOCALE " + lang_chk);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.home_button1:
                // Values.type is static and set before MenuActivity starts, giving 1, 2 or 3 for
                // the three model buttons in the order handled here.
                Values.type = 1;
                file1 = new File(Values.path+ Values.q30_folder + "/m2_epub/button_en.epub");
                // With lang_chk "fr" this is ".../m2_epub/button_fr.epub"; with no stored language
                // it becomes "button_.epub".
                file1_a = new File(Values.path+ Values.q30_folder + "/m2_epub/button_"+lang_chk+".epub");

                Intent i = new Intent(this, MenuActivity.class);
                startActivity(i);
                break;
            case R.id.home_button2:
                Values.type = 2;
                file1 = new File(Values.path+ Values.qx30_folder + "/m2_epub/button_en.epub");
                file1_a = new File(Values.path+ Values.qx30_folder + "/m2_epub/button_"+lang_chk+".epub");

                Intent i2 = new Intent(this, MenuActivity.class);
                startActivity(i2);
                break;
            case R.id.home_button3:
                Values.type = 3;
                file1 = new File(Values.path+ Values.q60_folder + "/m2_epub/button_en.epub");
                file1_a = new File(Values.path+ Values.q60_folder + "/m2_epub/button_"+lang_chk+".epub");

                Intent i3 = new Intent(this, MenuActivity.class);
                startActivity(i3);
                break;
            // The ids are easy to mix up: homebutton1 opens downloads and homebutton2 opens
            // settings, while home_button1 to home_button3 pick the three models.
            case R.id.homebutton1:
                Intent intenth1 = new Intent(this, DownloadsActivity.class);
                startActivity(intenth1);
                break;
            case R.id.homebutton2:
                Intent intenth2 = new Intent(this, SettingsActivity.class);
                startActivity(intenth2);
                break;

            default:
                break;
        }
    }
}
