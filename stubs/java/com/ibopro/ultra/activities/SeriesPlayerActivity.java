package com.ibopro.ultra.activities;

import android.os.Bundle;

import com.elbemex.ext.Continuar;
import com.ibopro.ultra.helper.RealmController;
import com.ibopro.ultra.models.EpisodeModel;
import com.ibopro.ultra.models.Season;
import com.ibopro.ultra.models.SeriesModel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host's episode player; it hands its position to Continuar when released. */
public class SeriesPlayerActivity extends ReproductorActivity {

    String series_name = "", season_name = "", name = "", resume_key = "";
    List<EpisodeModel> episodeModels = new ArrayList<>();
    int episode_position;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(vista);
        series_name = getIntent().getStringExtra("series_name");
        season_name = getIntent().getStringExtra("season_name");
        SeriesModel s = RealmController.with().getSeriesByName(series_name);
        for (Season t : s.seasons) if (t.name.equals(season_name)) episodeModels = t.episodes;
        playEpisode(getIntent().getIntExtra("episode_position", 0));
    }

    private void playEpisode(int position) {
        episode_position = position;
        EpisodeModel e = episodeModels.get(position);
        name = e.title;
        resume_key = e.id;
        reproducir(url("series", e.id, e.container_extension), 0);
    }

    private void releaseMediaPlayer() {
        Continuar.alSoltar(this);
        soltar();
    }

    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }
}
