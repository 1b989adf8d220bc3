package com.ibopro.ultra.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.cherotv.app.R;

/** Stand-in of the host's home: logo, buttons row, and the bar shown while channels load. */
public class HomeActivity extends Activity {

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_home);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.postDelayed(() -> progressBar.setVisibility(View.GONE), 1500);
    }
}
