/*
 * Lets the user pick the stream_format preference with two radio buttons: 0 for the mpegts button
 * and 1 for the hls button. save stores the choice and closes the screen.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings3Activity extends AppCompatActivity {
    
    RadioButton mpegts;
    RadioButton hls;
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings3);

        mpegts = findViewById(R.id.mpegts);
        hls = findViewById(R.id.hls);
        
        int fmt = AppUtils.getInt(this, "stream_format", 0);

        // A stored value other than 0 or 1 leaves both buttons as the layout sets them.
        if(fmt == 0) {
            mpegts.setChecked(true);
            hls.setChecked(false);
        } else if (fmt == 1) {
            mpegts.setChecked(false);
            hls.setChecked(true);
        }

    }

    public void save(View view) {
        // With neither button checked, the value falls back to 0.
        AppUtils.save(this, "stream_format", mpegts.isChecked() ? 0 : (hls.isChecked() ? 1 : 0));
        finish();
    }
}
