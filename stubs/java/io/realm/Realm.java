package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.EpisodeModel;
import com.ibopro.ultra.models.LiveChannelModel;
import com.ibopro.ultra.models.MovieModel;
import com.ibopro.ultra.models.Season;
import com.ibopro.ultra.models.SeriesModel;

/**
 * Stand-in of Realm's database (its Android library needs native code that does not load on a
 * JVM): tables in memory, filled from the host's catalogue in stubs/data/catalogo.json.
 */
public class Realm {

    static final Map<String, List<Object>> TABLAS = new HashMap<>();

    /**
     * Unlike Realm's init, which only sets up the library, this one ignores the Context, loads
     * every table from stubs/data/catalogo.json and throws IllegalStateException if that file is
     * missing or malformed.
     */
    public static void init(Context c) {
        try {
            JSONObject cat = new JSONObject(new String(Files.readAllBytes(
                    Paths.get("stubs/data/catalogo.json")), "UTF-8"));
            TABLAS.clear();
            for (String k : new String[]{"live_categories", "vod_categories", "series_categories"})
                TABLAS.put(k, llenar(cat.getJSONArray(k), CategoryModel.class));
            TABLAS.put("LiveChannelModel", llenar(cat.getJSONArray("channels"), LiveChannelModel.class));
            TABLAS.put("MovieModel", llenar(cat.getJSONArray("movies"), MovieModel.class));
            JSONArray series = cat.getJSONArray("series");
            List<Object> ss = llenar(series, SeriesModel.class);
            for (int i = 0; i < ss.size(); i++) {
                JSONArray temps = series.getJSONObject(i).getJSONArray("seasons");
                List<Season> lista = new ArrayList<>();
                for (Object t : llenar(temps, Season.class)) lista.add((Season) t);
                for (int j = 0; j < lista.size(); j++)
                    for (Object e : llenar(temps.getJSONObject(j).getJSONArray("episodes"), EpisodeModel.class))
                        lista.get(j).episodes.add((EpisodeModel) e);
                ((SeriesModel) ss.get(i)).seasons = lista;
            }
            TABLAS.put("SeriesModel", ss);
        } catch (Exception e) {
            throw new IllegalStateException("catalogo", e);
        }
    }

    /** Each JSON key fills the public field of the same name. */
    static List<Object> llenar(JSONArray a, Class<?> c) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Object m = c.getConstructor().newInstance();
            for (Field f : c.getFields()) {
                if (!o.has(f.getName()) || o.get(f.getName()) instanceof JSONArray) continue;
                Class<?> t = f.getType();
                f.set(m, t == int.class ? o.getInt(f.getName()) : t == long.class ? o.getLong(f.getName())
                        : t == boolean.class ? o.getBoolean(f.getName()) : o.getString(f.getName()));
            }
            out.add(m);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static <E> List<E> tabla(String nombre) {
        List<Object> t = TABLAS.get(nombre);
        return t == null ? new ArrayList<>() : (List<E>) t;
    }

    /**
     * Unlike Realm, this opens no database: every instance reads the same static tables.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> c) {
        return new RealmQuery<>(Realm.<E>tabla(c.getSimpleName()));
    }

    /**
     * Does nothing here, while Realm would release the instance.
     */
    public void close() {
    }
}
