package com.ibopro.ultra.activities.mobile;

import com.ibopro.ultra.activities.LiveActivity;
import com.ibopro.ultra.models.CategoryModel;
import com.ibopro.ultra.models.LiveChannelModel;

/** Stand-in of the host's phone live screen: the live screen with its own click handlers. */
public class LiveMobileActivity extends LiveActivity {

    static void elegirCategoria(LiveMobileActivity a, CategoryModel c, Integer pos, Boolean focus) {
        LiveActivity.elegirCategoria(a, c, pos, focus);
    }

    static void elegirCanal(LiveMobileActivity a, LiveChannelModel c, Integer pos, Boolean play, Boolean full) {
        LiveActivity.elegirCanal(a, c, pos, play, full);
    }
}
