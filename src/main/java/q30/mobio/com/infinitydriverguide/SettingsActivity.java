/*
 * Settings screen that shows a button only for cars whose folder exists, re-checked on every
 * resume. A tap sets Values.type to the car's 1-based number and opens LanguageActivity with that
 * same number as the "car" extra.
 */
package q30.mobio.com.infinitydriverguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.infiniti.idg.R;

import java.io.File;

import q30.mobio.com.infinitydriverguide.utility.Values;

/**
 * Settings: a button per downloaded car, each opening the languages of that car.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    private static final int[] BUTTONS = {R.id.settings_q30, R.id.settings_qx30, R.id.settings_q60};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume, not onCreate, so a car downloaded or deleted elsewhere shows or
        // hides its button on return.
        for (int i = 0; i < BUTTONS.length; i++) {
            boolean downloaded = new File(Values.path + Values.getCarFolder(i + 1)).exists();
            findViewById(BUTTONS[i]).setVisibility(downloaded ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == v.getId()) {
                // 0-based index to 1-based car number, e.g. the third button gives type 3 and
                // extra 3.
                Values.type = i + 1;
                Intent intent = new Intent(this, LanguageActivity.class);
                intent.putExtra("car", i + 1);
                startActivity(intent);
            }
        }
    }
}
