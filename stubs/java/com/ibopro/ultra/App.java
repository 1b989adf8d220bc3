package com.ibopro.ultra;

import android.app.Application;
import android.content.SharedPreferences;

import com.elbemex.ext.PtyExt;

import io.realm.Realm;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in of the host player app's Application: opens its database, logs in with the first
 * account of stubs/data/cuentas.json when nobody is logged in, and starts the extension.
 */
public class App extends Application {

    public static final String SERVER = "https://iptv.example";

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        SharedPreferences sp = getSharedPreferences("PREF", MODE_PRIVATE);
        if (!sp.contains("user_name")) {
            try {
                JSONObject c = new JSONArray(new String(Files.readAllBytes(
                        Paths.get("stubs/data/cuentas.json")), "UTF-8")).getJSONObject(0);
                sp.edit().putString("user_name", c.getString("username"))
                        .putString("password", c.getString("password"))
                        .putString("server_url", SERVER).putString("user_id", "7").commit();
            } catch (Exception e) {
                throw new IllegalStateException("cuentas", e);
            }
        }
        PtyExt.init(this);
    }
}
