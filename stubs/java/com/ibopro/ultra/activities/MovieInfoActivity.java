package com.ibopro.ultra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in of the host's movie info screen: its title plays the movie. */
public class MovieInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        TextView t = new TextView(this);
        t.setText(getIntent().getStringExtra("name"));
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(24);
        t.setBackgroundColor(0xFF101018);
        t.setOnClickListener(v -> startActivity(new Intent(this, MoviePlayerActivity.class)
                .putExtra("stream_id", getIntent().getStringExtra("stream_id"))));
        setContentView(t);
    }
}
