package com.ibopro.ultra.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.MovieModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in of the host's preferences: SharedPreferences "PREF", with the host's keys. */
public class PreferenceHelper {

    private final SharedPreferences sp;

    public PreferenceHelper(Context c) {
        sp = c.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    public String getSharedPreferenceUsername() { return sp.getString("user_name", ""); }
    public String getSharedPreferencePassword() { return sp.getString("password", ""); }
    public String getSharedPreferenceServerUrl() { return sp.getString("server_url", ""); }
    public String getSharedPreferenceLiveStreamFormat() { return sp.getString("live_format", "wav"); }
    public boolean getSharedPreferenceISM3U() { return sp.getBoolean("is_m3u", false); }
    public boolean getSharedPreferenceIsProtocol() { return sp.getBoolean("is_protocol", false); }
    public int getSharedPreferenceLiveOrder() { return sp.getInt("live_order", 0); }

    /** The categories the host stored at login: none without an account. */
    private List<CategoryModel> categorias(String tabla) {
        return getSharedPreferenceUsername().isEmpty() ? new ArrayList<>() : Realm.tabla(tabla);
    }

    public List<CategoryModel> getSharedLiveCategoryModels() { return categorias("live_categories"); }
    public List<CategoryModel> getSharedPreferenceVodCategory() { return categorias("vod_categories"); }
    public List<CategoryModel> getSharedPreferenceSeriesCategoryModel() { return categorias("series_categories"); }

    private List<String> lista(String key) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    public List<String> getSharedPreferenceInvisibleLiveCategories() { return lista("invisible_live"); }
    public List<String> getSharedPreferenceInvisibleVodCategories() { return lista("invisible_vod"); }
    public List<String> getSharedPreferenceInvisibleSeriesCategories() { return lista("invisible_series"); }

    public void setSharedPreferenceInvisibleLiveCategories(List<String> l) { guardar("invisible_live", l); }
    public void setSharedPreferenceInvisibleVodCategories(List<String> l) { guardar("invisible_vod", l); }
    public void setSharedPreferenceInvisibleSeriesCategories(List<String> l) { guardar("invisible_series", l); }

    private void guardar(String key, List<String> l) {
        sp.edit().putString(key, new JSONArray(l).toString()).apply();
    }

    /** The movies' resume list, as the host keeps it for the account's user_id. */
    public void setSharedPreferenceResumeModel(List<MovieModel> movies) {
        JSONArray a = new JSONArray();
        try {
            for (MovieModel m : movies)
                a.put(new JSONObject().put("name", m.name).put("tmdb_id", m.tmdb_id)
                        .put("last_position", m.last_position).put("pro", m.pro));
        } catch (Exception ignored) {
        }
        sp.edit().putString("vod_resume_model" + sp.getString("user_id", ""), a.toString()).apply();
    }
}
