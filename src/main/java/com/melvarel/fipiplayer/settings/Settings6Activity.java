/*
 * Shows and saves two on/off preferences, automation_1 and automation_2, each bound to one
 * checkbox; both read as false until first saved. save writes both flags, shows the saved toast
 * and closes the screen.
 */
package com.melvarel.fipiplayer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.R;

public class Settings6Activity extends AppCompatActivity {
    
    CheckBox automation1;
    CheckBox automation2;
    
    public void goBack(View view) {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings6);

        automation1 = findViewById(R.id.automation_1);
        automation2 = findViewById(R.id.automation_2);

        automation1.setChecked(AppUtils.getBoolean(this, "automation_1", false));
        automation2.setChecked(AppUtils.getBoolean(this, "automation_2", false));

    }

    public void save(View view) {
        AppUtils.save(this, "automation_1", this.automation1.isChecked());
        AppUtils.save(this, "automation_2", this.automation2.isChecked());
        
        // The toast uses the same string resource, text71, as the other settings screens' save
        // paths.
        AppUtils.showToast(this, R.string.text71);
        finish();
    }
}
