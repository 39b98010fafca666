/*
 * Edits four general preferences through AppUtils: the autostart and subtitle flags, a user-agent
 * string and a language index. onCreate fills the widgets from the stored values. save writes them
 * back, then starts the app's launch activity again and closes the settings and home screens, so
 * startup runs again with the new values.
 */
package com.melvarel.fipiplayer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvarel.fipiplayer.AppUtils;
import com.melvarel.fipiplayer.BaseActivity;
import com.melvarel.fipiplayer.HomeActivity;
import com.melvarel.fipiplayer.R;
import com.melvarel.fipiplayer.SettingsActivity;

public class Settings1Activity extends BaseActivity {

    EditText userAgentInput;

    Spinner languageSpinner;

    CheckBox autostart;
    CheckBox enableSubtitle;

    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings1);

        userAgentInput = findViewById(R.id.user_agent);
        languageSpinner = findViewById(R.id.languages);

        autostart = findViewById(R.id.autostart);
        enableSubtitle = findViewById(R.id.enable_subtitle);

        autostart.setChecked(AppUtils.getBoolean(this, "autostart", false));
        enableSubtitle.setChecked(AppUtils.getBoolean(this, "enable_subtitle", false));

        final ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item, new String[]{"Indonesia", "English"});
        // A blank or whitespace-only stored agent falls back to the platform's http.agent
        // property, so the field never opens empty. Saving without editing therefore stores that
        // default text itself under user_agent.
        String userag = AppUtils.getString(this, "user_agent", "").trim();
        final String USER_AGENT_DEFAULT = System.getProperty("http.agent");
        if (userag.equals("")) userag = USER_AGENT_DEFAULT;

        userAgentInput.setText(userag);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        // The stored index picks the spinner row: 0 is Indonesia and 1 is English, matching the
        // order of the array above.
        languageSpinner.setSelection(AppUtils.getInt(this, "language", 0));

    }

    public void save(View view) {
        String userag = userAgentInput.getText().toString().trim();
        int lpos = languageSpinner.getSelectedItemPosition();

        AppUtils.save(this, "autostart", autostart.isChecked());
        AppUtils.save(this, "enable_subtitle", enableSubtitle.isChecked());

        AppUtils.save(this, "user_agent", userag);
        AppUtils.save(this, "language", lpos);

        AppUtils.showToast(this, R.string.text71);

        // The app's own launcher intent is started with CLEAR_TOP and NEW_TASK after every value
        // has been written, so the relaunch reads the saved settings.
        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);

        // Each static instance is closed in its own try block. A missing instance or a failure in
        // one still lets the other close and this screen finish.
        try {
            SettingsActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            HomeActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();

    }
}
