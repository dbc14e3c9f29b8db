/*
 * Car menu: it derives the current car's content folder from Values.type into the globals
 * Values.car_path and EpubContent.MainFolderName, then wires the menu buttons. onClick maps each
 * button to a screen. Guide and tyre both open Chapters and differ only by Values.if_tyre, and
 * warning lights pick one of three combimeter screens by car type.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.infiniti.idg.R;

import q30.mobio.com.infinitydriverguide.utility.EpubContent;
import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * The menu of the car chosen on the home screen (Values.type): the guide, the tyre guide, the
 * warning lights, AR (Q60 only) and the info pages.
 */
public class MenuActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_car_menu);

        // Recomputed on every onCreate from the type set by the previous screen (SettingsActivity
        // sets it to button index + 1). For example, type 3 gives getCarFolder(3) and a
        // MainFolderName of Values.path + "/" + that folder.
        Values.car_path = Values.getCarFolder(Values.type);
        EpubContent.MainFolderName = Values.path + "/" + Values.car_path;

        findViewById(R.id.menu_guide).setOnClickListener(this);
        findViewById(R.id.menu_tyre).setOnClickListener(this);
        findViewById(R.id.menu_lights).setOnClickListener(this);
        findViewById(R.id.menu_info).setOnClickListener(this);
        View ar = findViewById(R.id.menu_ar);
        ar.setOnClickListener(this);
        // Only type 3 gets the AR entry; for other types the button is GONE and takes no space.
        ar.setVisibility(Values.type == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.menu_guide:
            case R.id.menu_tyre:
                // The same flag is written on both buttons, so it is true only for the tyre button
                // and a previous tyre visit never carries over.
                Values.if_tyre = v.getId() == R.id.menu_tyre;
                intent = new Intent(this, Chapters.class);
                break;
            case R.id.menu_lights:
                // Types 1 and 2 have their own screens; any other value, not only 3, falls through
                // to CombimeterActivity3.
                if (Values.type == 1) {
                    intent = new Intent(this, CombimeterActivity1.class);
                } else if (Values.type == 2) {
                    intent = new Intent(this, CombimeterActivity2.class);
                } else {
                    intent = new Intent(this, CombimeterActivity3.class);
                }
                break;
            case R.id.menu_ar:
                intent = new Intent(this, ImageTargets.class);
                break;
            case R.id.menu_info:
                intent = new Intent(this, ChapterContent.class);
                intent.putExtra("epubtype", EpubContent.InfoEpub);
                break;
            default:
                // An unlisted id returns here so startActivity is never called with a null intent.
                return;
        }
        startActivity(intent);
    }
}
