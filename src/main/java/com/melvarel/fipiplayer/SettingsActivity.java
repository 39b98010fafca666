/*
 * Settings hub that opens the numbered settings screens, stores a parental password and shows a
 * clock. onCreate publishes the instance through a static field. It also starts a one-second timer
 * that posts date and time updates to the main thread, and leaving by back or destroy cancels that
 * timer. The seventh entry shows a dialog rather than opening a screen.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarel.fipiplayer.settings.Settings1Activity;
import com.melvarel.fipiplayer.settings.Settings2Activity;
import com.melvarel.fipiplayer.settings.Settings3Activity;
import com.melvarel.fipiplayer.settings.Settings4Activity;
import com.melvarel.fipiplayer.settings.Settings5Activity;
import com.melvarel.fipiplayer.settings.Settings6Activity;
import com.melvarel.fipiplayer.settings.Settings8Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends BaseActivity {
    /**
     * Set in every onCreate and never cleared here, so it refers to the most recently created
     * instance.
     */
    public static SettingsActivity instance;
    TextView timeView;
    TextView dateView;
    public void goBack(View view) {
        finish();
    }

    /**
     * Behaves like goBack: both simply close this screen.
     */
    public void goToHome(View view) {
        finish();
    }

    Timer clockTimer = new Timer();

    /**
     * super is not called; finish gives the same exit, after the timer has been cancelled.
     */
    @Override
    public void onBackPressed() {
        try {
            clockTimer.cancel();
        }catch(Exception err) {
            err.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_settings);
        timeView = findViewById(R.id.time);
        dateView = findViewById(R.id.date);

        timeView.setText(new SimpleDateFormat(getTimeFormat()).format(new Date()));
        dateView.setText(new SimpleDateFormat("dd MMMM yyyy").format(new Date()));

        // Ticks first at once, then every second. TimerTask runs off the main thread, so the views
        // are touched only inside runOnMainThread.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        timeView.setText(new SimpleDateFormat(getTimeFormat()).format(new Date()));
                        dateView.setText(new SimpleDateFormat("dd MMMM yyyy").format(new Date()));
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Each selectSettingsN opens its matching screen, except 7, which shows the password dialog.
     */
    public void selectSettings1(View view) {
        startActivity(new Intent(this, Settings1Activity.class));
    }

    public void selectSettings2(View view) {
        startActivity(new Intent(this, Settings2Activity.class));
    }

    public void selectSettings3(View view) {
        startActivity(new Intent(this, Settings3Activity.class));
    }

    public void selectSettings4(View view) {
        startActivity(new Intent(this, Settings4Activity.class));
    }

    public void selectSettings5(View view) {
        startActivity(new Intent(this, Settings5Activity.class));
    }

    public void selectSettings6(View view) {
        startActivity(new Intent(this, Settings6Activity.class));
    }

    /**
     * Both fields are masked. The dialog is non-cancelable, so it closes only on a valid save or
     * on close.
     */
    public void selectSettings7(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.set_password, null);
        final EditText password = dialogView.findViewById(R.id.password);
        final EditText repeatPassword = dialogView.findViewById(R.id.repeat_password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        repeatPassword.setTransformationMethod(new PasswordTransformationMethod());
        Button save = dialogView.findViewById(R.id.save);
        Button close = dialogView.findViewById(R.id.close);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(dialogView)
                .create();

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String pass = password.getText().toString();
                String re = repeatPassword.getText().toString();
                // Rejected when either field is empty or the two differ, for example abc and abd.
                // A rejected save shows a toast and keeps the dialog open.
                if(pass.equals("") || re.equals("") || !pass.equals(re)) {
                    showToast(R.string.text82);
                }else{
                    // Stored under parental_password only once both entries match; close dismisses
                    // without saving anything.
                    AppUtils.save(SettingsActivity.this, "parental_password", pass);
                    dialog.dismiss();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void selectSettings8(View view) {
        startActivity(new Intent(this, Settings8Activity.class));
    }
}
