/*
 * Stores the clock style picked with two radio buttons in two keys: the index in time_format and a
 * matching pattern string in time_format_string. onCreate checks the button for the stored index.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings4Activity extends AppCompatActivity {
    
    RadioButton hours24;
    RadioButton hours12;
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings4);

        hours24 = findViewById(R.id.hours_24);
        hours12 = findViewById(R.id.hours_12);
        
        // 0 selects the 24-hour button and 1 the 12-hour button. Any other value leaves the layout
        // defaults.
        int fmt = AppUtils.getInt(this, "time_format", 0);

        if (fmt == 0) {
            hours24.setChecked(true);
            hours12.setChecked(false);
        } else if (fmt == 1) {
            hours24.setChecked(false);
            hours12.setChecked(true);
        }

    }

    public void save(View view) {
        int pos = hours24.isChecked() ? 0 : (hours12.isChecked() ? 1 : 0);
        AppUtils.save(this, "time_format", pos);

        // pos is always 0 or 1 here, so one branch always runs and the pattern key is updated. In
        // date-format pattern letters, 14:05 shows as "14:05" with HH:mm and, in an English
        // locale, as "02:05 PM" with hh:mm a.
        String pattern = "";

        if (pos == 0) {
            pattern = "HH:mm";
            AppUtils.save(this, "time_format_string", pattern);
        } else if (pos == 1) {
            pattern = "hh:mm a";
            AppUtils.save(this, "time_format_string", pattern);
        }

        AppUtils.showToast(this, R.string.text71);
        finish();
    }
}
