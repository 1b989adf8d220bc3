package com.ibopro.ultra.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.ibopro.ultra.helper.GetSharedInfo;
import com.ibopro.ultra.helper.RealmController;
import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.LiveChannelModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's live screen: categories without the invisible ones, their channels, and
 * the player. The static handlers take the screen first, as the host's compiled click handlers do.
 */
public class LiveActivity extends ReproductorActivity {

    List<CategoryModel> categoryModels = new ArrayList<>();
    List<LiveChannelModel> epgChannels = new ArrayList<>();
    Lista<CategoryModel> recycler_category;
    Lista<LiveChannelModel> recycler_channel;
    String channel_name = "", cont_url = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        List<String> off = prefs.getSharedPreferenceInvisibleLiveCategories();
        for (CategoryModel c : prefs.getSharedLiveCategoryModels())
            if (!off.contains(c.getId())) categoryModels.add(c);
        recycler_category = new Lista<>(this);
        recycler_category.alElegir = (c, pos, f) -> elegirCategoria(this, c, pos, f);
        recycler_channel = new Lista<>(this);
        recycler_channel.alElegir = (c, pos, f) -> elegirCanal(this, c, pos, true, false);
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(0xFF101018);
        root.addView(recycler_category, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(recycler_channel, new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(vista, new LinearLayout.LayoutParams(0, -1, 2));
        setContentView(root);
        recycler_category.mostrar(categoryModels);
        if (!categoryModels.isEmpty()) elegirCategoria(this, categoryModels.get(0), 0, false);
    }

    protected static void elegirCategoria(LiveActivity a, CategoryModel c, Integer pos, Boolean focus) {
        a.epgChannels = RealmController.with().getLiveChannelsByCategory(c, "", false, 0);
        a.recycler_category.setSelectedPosition(pos);
        a.recycler_channel.mostrar(a.epgChannels);
    }

    protected static void elegirCanal(LiveActivity a, LiveChannelModel c, Integer pos, Boolean play, Boolean full) {
        a.channel_name = c.getName();
        a.recycler_channel.setSelectedPosition(pos);
        a.playVideo(GetSharedInfo.getLiveChannelUrl(a.prefs.getSharedPreferenceServerUrl(),
                a.prefs.getSharedPreferenceUsername(), a.prefs.getSharedPreferencePassword(),
                c.getStream_id(), a.prefs.getSharedPreferenceLiveStreamFormat()), 0);
    }

    private void playVideo(String url, long position) {
        cont_url = url;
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
