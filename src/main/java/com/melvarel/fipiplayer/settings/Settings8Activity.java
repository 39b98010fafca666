/*
 * Edits playback settings: one of three decoder choices, stored as 0, 1 or 2 in default_decoder,
 * and two flags, opensl_es and opengl. onCreate shows the stored values in the radio buttons and
 * checkboxes. save writes all three keys, shows a toast and closes the screen.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings8Activity extends AppCompatActivity {
    
    RadioButton decoder1;
    RadioButton decoder2;
    RadioButton decoder3;
    CheckBox openslEs;
    CheckBox openGl;
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings8);
        
        decoder1 = findViewById(R.id.decoder_1);
        decoder2 = findViewById(R.id.decoder_2);
        decoder3 = findViewById(R.id.decoder_3);
        openslEs = findViewById(R.id.opensl_es);
        openGl = findViewById(R.id.opengl);
        
        int dec = AppUtils.getInt(this, "default_decoder", 0);

        // Each branch checks exactly one button and clears the other two. A stored value outside 0
        // to 2 leaves the layout defaults.
        if(dec == 0) {
            this.decoder1.setChecked(true);
            this.decoder2.setChecked(false);
            this.decoder3.setChecked(false);
        } else if (dec == 1) {
            this.decoder1.setChecked(false);
            this.decoder2.setChecked(true);
            this.decoder3.setChecked(false);
        } else if (dec == 2) {
            this.decoder1.setChecked(false);
            this.decoder2.setChecked(false);
            this.decoder3.setChecked(true);
        }
        
        // Both flags read as false until they are first saved.
        openslEs.setChecked(AppUtils.getBoolean(this, "opensl_es", false));
        openGl.setChecked(AppUtils.getBoolean(this, "opengl", false));
        
    }

    public void save(View view) {
        
        // The first checked button in the order 1, 2, 3 wins, giving 0, 1 or 2. With none checked,
        // the value falls back to 0.
        int dec = decoder1.isChecked() ? 0 : (decoder2.isChecked() ? 1 : (decoder3.isChecked() ? 2 : 0));
        AppUtils.save(this, "default_decoder", dec);
        
        AppUtils.save(this, "opensl_es", openslEs.isChecked());
        AppUtils.save(this, "opengl", openGl.isChecked());
        
        AppUtils.showToast(this, R.string.text71);
        finish();
        
    }
}
