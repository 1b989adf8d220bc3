package com.ibopro.ultra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in of one of the host's screens that the kids profile blocks. */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        TextView t = new TextView(this);
        t.setText("Ajustes");
        setContentView(t);
    }
}
