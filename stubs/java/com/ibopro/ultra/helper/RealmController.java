/*
 * Every query scans a whole table from Realm.tabla and matches names exactly, the first match
 * winning; the write methods change the found model in place and then call the listener, which the
 * position method skips when no movie has that name.
 */
package com.ibopro.ultra.helper;

import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.LiveChannelModel;
import com.ibopro.ultra.models.MovieModel;
import com.ibopro.ultra.models.SeriesModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host's database helper, over the Realm stand-in's tables. */
public class RealmController {

    public static RealmController with() {
        return new RealmController();
    }

    public List<LiveChannelModel> getLiveChannelsByCategory(CategoryModel c, String search,
                                                            boolean m3u, int order) {
        List<LiveChannelModel> out = new ArrayList<>();
        for (LiveChannelModel m : Realm.<LiveChannelModel>tabla("LiveChannelModel"))
            if (m.category_id.equals(c.getId()) && m.name.toLowerCase().contains(search.toLowerCase()))
                out.add(m);
        return out;
    }

    public LiveChannelModel getEpgChannelByName(String name) {
        for (LiveChannelModel m : Realm.<LiveChannelModel>tabla("LiveChannelModel"))
            if (m.name.equals(name)) return m;
        return null;
    }

    public SeriesModel getSeriesByName(String name) {
        for (SeriesModel m : Realm.<SeriesModel>tabla("SeriesModel"))
            if (m.name.equals(name)) return m;
        return null;
    }

    private static MovieModel movie(String name) {
        for (MovieModel m : Realm.<MovieModel>tabla("MovieModel"))
            if (m.name.equals(name)) return m;
        return null;
    }

    /** Movies with a saved position, the latest first. */
    public List<MovieModel> getResumeMovies() {
        List<MovieModel> out = new ArrayList<>();
        for (MovieModel m : Realm.<MovieModel>tabla("MovieModel")) if (m.pro > 0) out.add(m);
        out.sort((a, b) -> Long.compare(b.recent_mil, a.recent_mil));
        return out;
    }

    public void addPositionToMovies(String name, String tmdb, boolean add, long position, int pro,
                                    RealmChangeItemListener l) {
        MovieModel m = movie(name);
        if (m == null) return;
        m.last_position = add ? position : 0;
        m.pro = add ? pro : 0;
        m.recent_mil = add ? System.currentTimeMillis() : 0;
        l.onChanged();
    }

    public void addToFavMovie(String name, boolean fav, RealmChangeItemListener l) {
        MovieModel m = movie(name);
        if (m != null) m.is_favorite = fav;
        l.onChanged();
    }

    public void addToFavSeries(String name, boolean fav, RealmChangeItemListener l) {
        SeriesModel m = getSeriesByName(name);
        if (m != null) m.is_favorite = fav;
        l.onChanged();
    }
}
