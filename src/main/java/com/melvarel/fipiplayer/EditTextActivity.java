/*
 * Shows the activity_edit_text layout and nothing more; this screen adds no behaviour of its own
 * in code.
 */
package com.melvarel.fipiplayer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class EditTextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_text);
    }
}
