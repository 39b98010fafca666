/*
 * Lets the user choose between two EPG timeline options, kept as 0 or 1 in the epg_timeline
 * preference. onCreate checks the matching radio button, and save writes the choice and closes the
 * screen.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings5Activity extends AppCompatActivity {
    
    RadioButton epgTimeline1;
    RadioButton epgTimeline2;
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings5);

        epgTimeline1 = findViewById(R.id.epg_timeline_1);
        epgTimeline2 = findViewById(R.id.epg_timeline_2);
        
        int fmt = AppUtils.getInt(this, "epg_timeline", 0);

        // Stored values other than 0 or 1 leave both buttons as the layout sets them.
        if (fmt == 0) {
            epgTimeline1.setChecked(true);
            epgTimeline2.setChecked(false);
        } else if (fmt == 1) {
            epgTimeline1.setChecked(false);
            epgTimeline2.setChecked(true);
        }

    }

    public void save(View view) {
        // If neither button is checked, 0 is saved.
        AppUtils.save(this, "epg_timeline", epgTimeline1.isChecked() ? 0 : (epgTimeline2.isChecked() ? 1 : 0));
        finish();
    }
}
