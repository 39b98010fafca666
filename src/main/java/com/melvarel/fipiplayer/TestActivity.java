/*
 * Shows a test layout and logs the code of every key event while consuming it.
 */
package com.melvarel.fipiplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AppUtils.logError("Key code: " + keyCode);

        return true;
    }

    /**
     * Returning true without calling super skips default dispatch, so onKeyDown is not called by
     * the framework and no key reaches the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        AppUtils.logError("Key code: " + event.getKeyCode());

        return true;
    }
}
