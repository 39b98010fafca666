/*
 * Edits one integer preference, epg_time_shift. onCreate shows the stored value as decimal text,
 * and save parses the field and writes it back, or stays open with a toast when the input is bad.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings2Activity extends AppCompatActivity {

    EditText epgTimeShift;

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings2);

        epgTimeShift = findViewById(R.id.epg_time_shift);

        epgTimeShift.setText("" + AppUtils.getInt(this, "epg_time_shift", 0));

    }

    public void save(View view) {
        String timeshift = epgTimeShift.getText().toString().trim();
        // An empty field saves 0. Text that is not a plain integer is refused before anything is
        // stored.
        if(timeshift.equals("")) timeshift = "0";
        int tshift;
        try {
            // Integer.parseInt accepts a leading sign, so "-2" or "+3" pass. Text that is outside
            // the int range also throws and is refused.
            tshift = Integer.parseInt(timeshift);
        } catch (NumberFormatException e) {
            AppUtils.showLocalizedToast(this, "Mohon masukkan bilangan bulat", "Please enter a whole number");
            // Returning here keeps the screen open with the user's text, so it can be corrected.
            return;
        }
        AppUtils.save(this, "epg_time_shift", tshift);

        AppUtils.showToast(this, R.string.text71);
        finish();
    }
}
