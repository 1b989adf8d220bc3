/*
 * Holds app-wide static settings: the panel base address, seven preset colors and a WhatsApp link,
 * with mBaseURl building panel addresses from mPanelURL.
 */
package com.renvavo.niceibo;

import android.graphics.Color;

public class mURL {

    public static String mPanelURL = "https://panel.example/cherotv/panel17ibo/";

    public static int color_a = Color.parseColor("#B6B6B6");
    public static int color_b = Color.parseColor("#D83159");
    public static int color_c = Color.parseColor("#1782AC");
    public static int color_d = Color.parseColor("#19830D");
    public static int color_e = Color.parseColor("#9F7E0A");
    public static int color_f = Color.parseColor("#900A9F");
    public static int color_g = Color.parseColor("#6D9809");
    public static  String weblink = "https://wa.me/51900000000";

    /**
     * No separator is added; mPanelURL already ends with a slash, so a path like "api.php" needs
     * none of its own.
     */
    public static String mBaseURl(String baseURl) {
        return mPanelURL + baseURl;
    }
}
