package com.ibopro.ultra.helper;

import android.content.Context;

/** Stand-in of the host's shared helpers: stream URLs and the TV check. */
public class GetSharedInfo {

    public static String getLiveChannelUrl(String server, String user, String pass, String streamId,
                                           String format) {
        return server + "/live/" + user + "/" + pass + "/" + streamId + "." + format;
    }

    public static boolean isTVDevice(Context c) {
        return c.getPackageManager().hasSystemFeature("android.software.leanback");
    }
}
