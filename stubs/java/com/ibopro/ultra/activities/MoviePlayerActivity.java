package com.ibopro.ultra.activities;

import android.os.Bundle;

import com.ibopro.ultra.models.MovieModel;

import io.realm.Realm;

/** Stand-in of the host's movie player, from its saved position. */
public class MoviePlayerActivity extends ReproductorActivity {

    String movie_name = "", stream_id = "", tmdb_id = "", cont_url = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(vista);
        stream_id = String.valueOf(getIntent().getStringExtra("stream_id"));
        for (MovieModel m : Realm.<MovieModel>tabla("MovieModel")) {
            if (!m.stream_id.equals(stream_id)) continue;
            movie_name = m.name;
            tmdb_id = m.tmdb_id;
            cont_url = url("movie", m.stream_id, m.container_extension);
            playVideo(cont_url, m.last_position);
        }
    }

    private void playVideo(String url, long position) {
        reproducir(url, position);
    }

    private void releasePlayer() {
        soltar();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
