/*
 * Shows a screen of scheduled and live matches for the channels found in the categories whose name
 * contains "EVENTO". onCreate builds the view tree and reads those channels once by reflection.
 * Each onResume starts a fetch that posts the channel names to the events endpoint on a background
 * thread, then renders on PtyExt.MAIN, and while the screen stays visible it re-arms itself every
 * minute. The chip filter and the search box both re-run render over the last event array held in
 * lastEvents, with no new request. Focus is tracked by channel name across redraws so a
 * remote-driven TV layout keeps its place.
 */
package com.elbemex.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/** Categoría de eventos — partidos sobre los canales de las categorías de eventos. */
public class EventosActivity extends Activity {

    /**
     * Package-visible, so other classes in the package can read the endpoint.
     */
    static final String EVENTOS_URL = "https://events-host.example/api/eventos.php";

    /**
     * Delay between two fetches while the screen is visible, one minute.
     */
    private static final long REFRESH_MS = 60_000;
    /**
     * Two fixed chip labels; passes and renderFilters compare the current filter against them, and
     * any other filter value is a league or category name.
     */
    private static final String F_ALL = "TODOS", F_LIVE = "EN VIVO";

    /**
     * ARGB colours shared by the header, chips, cards and badges.
     */
    private static final int BG = 0xFF0E0E18;
    private static final int CARD = 0xFF1C1C2B;
    private static final int ACCENT = 0xFFFF2D55;
    private static final int LIVE = 0xFF2ECC71;
    private static final int MUTED = 0xFF9A9AB0;

    /** channelName → categoría, leído de Realm al crear la pantalla. */
    private final Map<String, String> channelCategory = new HashMap<>();
    /**
     * Channel names in the order they were first met, with no duplicates; fetch sends this list
     * and renderOffline builds one card per entry.
     */
    private final List<String> channelNames = new ArrayList<>();

    private LinearLayout list, filterBar;
    private TextView clock, status;
    private ProgressBar spinner;
    private EditText search;
    /**
     * visible gates the refresh chain between onResume and onPause; focusedOnce records that
     * render has already placed the focus at least once.
     */
    private boolean visible, focusedOnce;
    /**
     * lastFocused holds the channel tag of the last focused card, filter the active chip label,
     * query the folded search text.
     */
    private String lastFocused, filter = F_ALL, query = "";
    /**
     * Last array passed to render, reused when the filter or query changes and kept when a fetch
     * fails.
     */
    private JSONArray lastEvents;

    /** Quita los acentos, pasa a minúsculas y recorta los espacios. */
    private static String fold(String s) {
        // NFD splits accented letters into base letter plus combining mark, and the regex drops
        // the marks, so "  Atlético " becomes "atletico"; null folds to the empty string.
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Runs only while visible, so a callback that fires after onPause does nothing.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { if (visible) fetch(); }
    };

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // El teclado no se abre solo al entrar.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The channel map must exist before the first fetch in onResume, which returns early when
        // channelNames is empty.
        buildUi();
        loadChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting visible before fetch lets the fetch callback re-arm the periodic refresh.
        visible = true;
        fetch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        // Drops any pending refresh; a fetch already in flight still renders but will not re-arm
        // because visible is now false.
        PtyExt.MAIN.removeCallbacks(refresh);
    }

    /**
     * A landscape display counts as TV: two card columns, larger text and the search box beside
     * the title.
     */
    private boolean isTv() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels > dm.heightPixels;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen, truncating the
     * fraction.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Side padding is 28dp on TV and 14dp on a phone.
        int px = dp(isTv() ? 28 : 14);
        page.setPadding(px, dp(18), px, 0);

        // cabecera
        boolean tv = isTv();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this);
        t.setText("EVENTOS");
        t.setSingleLine(true);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        t.setTextSize(tv ? 40 : 34);
        t.setLetterSpacing(0.14f);
        t.setShadowLayer(dp(12), 0, 0, 0x88C04DFF); // halo púrpura
        // The gradient needs the measured text width, so it is rebuilt on each layout pass rather
        // than once at creation.
        t.addOnLayoutChangeListener((v, l, tp, r, b, ol, ot, orr, ob) -> {
            // The sweep runs across 1.15 times the text width and is clamped beyond that, so the
            // last colour stops slightly past the end of the word.
            float w = t.getPaint().measureText("EVENTOS") * 1.15f;
            t.getPaint().setShader(new LinearGradient(0, 0, w, 0, new int[]{ // barrido tricolor
                    0xFFFF3B3B, 0xFFC04DFF, 0xFF3D7BFF}, null, Shader.TileMode.CLAMP));
        });
        titles.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView sub = new TextView(this);
        sub.setText("Partidos y transmisiones especiales");
        sub.setSingleLine(true);
        sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
        sub.setTextColor(MUTED);
        sub.setTextSize(tv ? 16 : 14);
        sub.setLetterSpacing(0.03f);
        titles.addView(sub);
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // búsqueda por equipo, liga o canal
        search = new EditText(this);
        search.setHint("🔍  Buscar equipo o liga");
        search.setHintTextColor(MUTED);
        search.setTextColor(0xFFFFFFFF);
        search.setTextSize(isTv() ? 17 : 15);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(dp(16), dp(8), dp(16), dp(8));
        final GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(CARD);
        searchBg.setCornerRadius(dp(20));
        // A transparent 2dp stroke that the focus listener recolours to the accent, giving a focus
        // ring.
        searchBg.setStroke(dp(2), 0);
        search.setBackground(searchBg);
        search.setOnFocusChangeListener((v, hasFocus) ->
                searchBg.setStroke(dp(2), hasFocus ? ACCENT : 0));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // The folded text is stored before the redraw because matchesQuery reads the field;
            // before the first fetch completes nothing is redrawn.
            @Override public void afterTextChanged(Editable s) {
                query = fold(s.toString());
                if (lastEvents != null) render(lastEvents);
            }
        });
        // The search action hides the keyboard and moves focus to the first row, whose request
        // falls through to its first focusable card.
        search.setOnEditorActionListener((v, actionId, event) -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            if (list.getChildCount() > 0) list.getChildAt(0).requestFocus(View.FOCUS_DOWN);
            return true;
        });

        clock = new TextView(this);
        clock.setTextColor(MUTED);
        clock.setTextSize(isTv() ? 20 : 14);
        clock.setSingleLine(true);
        // On TV the search box and clock go into the header row; on a phone only the clock does
        // and the search box drops into the column below it.
        if (isTv()) {
            // en el TV la búsqueda va a la par del título
            LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT);
            swp.rightMargin = dp(18);
            head.addView(search, swp);
            head.addView(clock);
        } else {
            // en el celular la búsqueda va debajo del título
            head.addView(clock);
            LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            swp.topMargin = dp(12);
            column.addView(search, swp);
        }
        page.addView(column);

        View underline = new View(this);
        underline.setBackgroundColor(ACCENT);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(dp(70), dp(4));
        ulp.topMargin = dp(6);
        ulp.bottomMargin = dp(10);
        page.addView(underline, ulp);

        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        filterScroll.setClipToPadding(false);
        filterScroll.setPadding(dp(4), dp(4), dp(4), dp(4));
        filterBar = new LinearLayout(this);
        filterBar.setOrientation(LinearLayout.HORIZONTAL);
        filterScroll.addView(filterBar);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.bottomMargin = dp(6);
        page.addView(filterScroll, flp);

        status = new TextView(this);
        status.setTextColor(MUTED);
        status.setTextSize(18);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        // The status line has a fixed 160dp height and stays gone until showStatus makes it
        // visible.
        page.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));

        ScrollView body = new ScrollView(this);
        body.setVerticalScrollBarEnabled(false);
        body.setClipToPadding(false);
        body.setPadding(0, dp(6), 0, dp(24));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        // Weight 1 with zero height makes the scroll area take all height left after header,
        // filters and status.
        page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(page);
        // The spinner sits centred over the page until the first showStatus or render hides it.
        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));

        setContentView(root);
        // Starts the self-rescheduling clock once the clock view exists.
        tickClock();
    }

    /**
     * Redraws every 20 s, so the shown minute lags by at most 20 s. It keeps ticking while paused
     * and stops once the activity is finishing or destroyed, as on a rotation.
     */
    private void tickClock() {
        // Weekday and month come out in Spanish, for example "sáb 14 jun · 20:30".
        clock.setText(new SimpleDateFormat("EEE d MMM · HH:mm", new Locale("es"))
                .format(new Date()));
        PtyExt.MAIN.postDelayed(new Runnable() {
            @Override public void run() { if (!isFinishing() && !isDestroyed()) tickClock(); }
        }, 20_000);
    }

    // ── datos ────────────────────────────────────────────────────────────────

    private void showStatus(String msg) {
        // Hides the spinner too, so an empty or failed state never leaves it spinning.
        spinner.setVisibility(View.GONE);
        status.setText(msg);
        status.setVisibility(View.VISIBLE);
    }

    /** Lee por reflexión los canales de las categorías cuyo nombre contiene "EVENTO". */
    private void loadChannels() {
        // Classes and methods are looked up by name at run time; any failure is logged and leaves
        // the map and list as they were, which fetch then reports as no events.
        try {
            Class<?> ph = Class.forName("com.ibopro.ultra.helper.PreferenceHelper");
            Object helper = ph.getConstructor(Context.class).newInstance(this);
            @SuppressWarnings("unchecked")
            List<Object> cats = (List<Object>) ph.getMethod("getSharedLiveCategoryModels").invoke(helper);
            boolean ism3u = (Boolean) ph.getMethod("getSharedPreferenceISM3U").invoke(helper);
            int order = (Integer) ph.getMethod("getSharedPreferenceLiveOrder").invoke(helper);

            Class<?> rc = Class.forName("com.ibopro.ultra.helper.RealmController");
            Object realm = rc.getMethod("with").invoke(null);
            Class<?> catCls = Class.forName("com.ibopro.ultra.models.CategoryModel");
            Method getChannels = rc.getMethod("getLiveChannelsByCategory", catCls, String.class, boolean.class, int.class);

            if (cats != null) {
                for (Object cat : cats) {
                    String catName = String.valueOf(catCls.getMethod("getName").invoke(cat));
                    // Upper-casing with the root locale makes the match case-insensitive, so
                    // "Eventos deportivos" and "EVENTOS" both pass.
                    if (!catName.toUpperCase(Locale.ROOT).contains("EVENTO")) continue;
                    @SuppressWarnings("unchecked")
                    List<Object> channels = (List<Object>) getChannels.invoke(realm, cat, "", ism3u, order);
                    if (channels == null) continue;
                    for (Object ch : channels) {
                        String name = String.valueOf(ch.getClass().getMethod("getName").invoke(ch));
                        // A channel listed under two event categories keeps the first category it
                        // was found in.
                        if (!channelCategory.containsKey(name)) {
                            channelNames.add(name);
                            channelCategory.put(name, catName);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable is caught so a missing class or method leaves the screen usable and empty
            // rather than crashing onCreate.
            android.util.Log.e("PtyExt", "eventos canales", e);
        }
    }

    private void fetch() {
        // Clears a pending refresh so an onResume fetch and a queued one do not run two chains in
        // parallel.
        PtyExt.MAIN.removeCallbacks(refresh);
        // With no channels there is nothing to ask for, and no refresh is scheduled.
        if (channelNames.isEmpty()) {
            showStatus("No hay eventos programados por ahora");
            return;
        }
        final org.json.JSONObject req = new org.json.JSONObject();
        // The request body is a JSON object with one "names" array holding every channel name.
        try { req.put("names", new org.json.JSONArray(channelNames)); } catch (Exception ignored) { }
        new Thread(new Runnable() {
            @Override public void run() {
                JSONArray fetched;
                try {
                    // The body from PtyExt.http is decoded as UTF-8 and the "events" array is
                    // taken from the response object; any error leaves fetched null.
                    String raw = new String(PtyExt.http(EVENTOS_URL, req.toString()), "UTF-8");
                    fetched = new org.json.JSONObject(raw).optJSONArray("events");
                } catch (Throwable e) {
                    android.util.Log.w("PtyExt", "eventos: " + e);
                    fetched = null;
                }
                final JSONArray events = fetched;
                PtyExt.MAIN.post(new Runnable() {
                    @Override public void run() {
                        // A response arriving after the activity started finishing is dropped
                        // without touching views.
                        if (isFinishing()) return;
                        // On failure an earlier list stays on screen; offline cards appear only
                        // when nothing has been rendered yet.
                        if (events != null) render(events);
                        else if (lastEvents == null) renderOffline();
                        // The next refresh is armed only after this response is handled, so
                        // fetches never overlap.
                        if (visible) PtyExt.MAIN.postDelayed(refresh, REFRESH_MS);
                    }
                });
            }
        }, "pty-eventos").start();
    }

    /** Sin respuesta del servidor: una tarjeta por canal, sólo con su nombre. */
    private void renderOffline() {
        // Each fake event uses the channel name as the home team and an empty away team, so team()
        // draws one crest with the name's initial and an empty slot opposite, and the "pre" state
        // shows "VS" with "HORA" under it.
        JSONArray events = new JSONArray();
        for (String name : channelNames) {
            try {
                org.json.JSONObject ev = new org.json.JSONObject();
                ev.put("channel", name);
                ev.put("home", new org.json.JSONObject().put("name", name));
                ev.put("away", new org.json.JSONObject().put("name", ""));
                ev.put("state", "pre");
                events.put(ev);
            } catch (Exception ignored) { }
        }
        render(events);
    }

    private void render(JSONArray events) {
        // Stored first so filter chips and the search box can redraw from this same array later.
        lastEvents = events;
        spinner.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        // el foco se guarda antes de vaciar la lista
        View focused = getCurrentFocus();
        // Focus on a chip or in the search box counts as searching: the card focus is not
        // recorded, and after the first render the cards do not take the focus away.
        boolean searching = focused != null && (focused.getParent() == filterBar || focused == search);
        if (focused != null && !searching && focused.getTag() instanceof String) lastFocused = (String) focused.getTag();

        renderFilters(events, searching);

        list.removeAllViews();
        // Cards are laid out in rows of cols; on TV five matching events give rows of 2, 2 and 1.
        int cols = isTv() ? 2 : 1;
        LinearLayout row = null;
        int n = 0;
        View first = null;
        View toFocus = null;
        for (int i = 0; i < events.length(); i++) {
            org.json.JSONObject ev = events.optJSONObject(i);
            if (ev == null) continue;
            String ch = ev.optString("channel");
            if (!channelCategory.containsKey(ch)) continue; // sólo partidos de canales conocidos
            if (!passes(ev)) continue;
            if (!matchesQuery(ev)) continue;
            // A new row starts when none exists yet or the current one already holds cols cards.
            if (row == null || row.getChildCount() == cols) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                list.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View card = card(ev);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(dp(8), dp(8), dp(8), dp(8));
            row.addView(card, lp);
            if (first == null) first = card;
            // Cards are matched by channel, so when two events share a channel the later card gets
            // the focus.
            if (ev.optString("channel").equals(lastFocused)) toFocus = card;
            n++;
        }
        // An incomplete last row gets a weighted empty view, so on TV a lone final card keeps half
        // the width instead of stretching across the row.
        if (row != null && row.getChildCount() < cols) {
            View pad = new View(this);
            row.addView(pad, new LinearLayout.LayoutParams(0, 1, cols - row.getChildCount()));
        }
        // When no event passes, the message names the search text if any, otherwise the active
        // filter, and focus is left where it is.
        if (n == 0) {
            String msg;
            if (!query.isEmpty()) msg = "Ningún partido coincide con \"" + search.getText() + "\"";
            else msg = F_ALL.equals(filter) ? "No hay eventos programados por ahora"
                    : "No hay eventos en \"" + filter + "\"";
            showStatus(msg);
            return;
        }
        // Focus returns to the card of the previously focused channel, or falls back to the first
        // card.
        if (!searching || !focusedOnce)
            (toFocus != null ? toFocus : first).requestFocus();
        focusedOnce = true;
    }

    // ── filtro ───────────────────────────────────────────────────────────────

    private boolean matchesQuery(org.json.JSONObject ev) {
        if (query.isEmpty()) return true;
        // cada palabra buscada debe aparecer en canal, liga o equipos
        org.json.JSONObject home = ev.optJSONObject("home");
        org.json.JSONObject away = ev.optJSONObject("away");
        String hay = fold(ev.optString("channel") + " " + ev.optString("league") + " "
                + (home != null ? home.optString("name") : "") + " "
                + (away != null ? away.optString("name") : ""));
        // Every whitespace-separated word of the folded query must be a substring of the folded
        // text: "real mad" matches a home team "Real Madrid" but "real barca" does not.
        for (String word : query.split("\\s+"))
            if (!hay.contains(word)) return false;
        return true;
    }

    private boolean passes(org.json.JSONObject ev) {
        if (F_ALL.equals(filter)) return true;
        if (F_LIVE.equals(filter)) return "in".equals(ev.optString("state"));
        // El filtro puede ser una liga o la categoría del canal que lleva el partido.
        return filter.equalsIgnoreCase(ev.optString("league").trim())
                || filter.equalsIgnoreCase(String.valueOf(channelCategory.get(ev.optString("channel"))));
    }

    private void renderFilters(JSONArray events, boolean keepFocus) {
        List<String> filters = new ArrayList<>();
        filters.add(F_ALL);
        List<String> categories = new ArrayList<>(); // orden estable
        List<String> leagues = new ArrayList<>();
        boolean live = false;
        for (int i = 0; i < events.length(); i++) {
            org.json.JSONObject ev = events.optJSONObject(i);
            if (ev == null) continue;
            // Events from channels outside the map neither add chips nor mark the list as live,
            // the same rule render applies to cards.
            if (!channelCategory.containsKey(ev.optString("channel"))) continue;
            if ("in".equals(ev.optString("state"))) live = true;
            String category = channelCategory.get(ev.optString("channel"));
            if (category != null && !containsIgnoreCase(categories, category)) categories.add(category);
            String league = ev.optString("league").trim();
            if (!league.isEmpty() && !containsIgnoreCase(leagues, league)) leagues.add(league);
        }
        if (live) filters.add(F_LIVE);
        if (categories.size() > 1) filters.addAll(categories);
        for (String l : leagues) if (!containsIgnoreCase(filters, l)) filters.add(l);
        if (!containsIgnoreCase(filters, filter)) filter = F_ALL;

        filterBar.removeAllViews();
        View activeView = null;
        for (final String f : filters) {
            TextView chip = text(f, isTv() ? 16 : 14, 0xFFFFFFFF, true);
            chip.setSingleLine(true);
            chip.setPadding(dp(16), dp(7), dp(16), dp(7));
            chip.setFocusable(true);
            chip.setClickable(true);
            boolean active = f.equals(filter);
            final GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(20));
            bg.setColor(active ? ACCENT : CARD);
            // Transparent stroke recoloured to white on focus; the fill stays accent only for the
            // active filter.
            bg.setStroke(dp(2), 0);
            chip.setBackground(bg);
            chip.setOnFocusChangeListener((v, hasFocus) ->
                    bg.setStroke(dp(2), hasFocus ? 0xFFFFFFFF : 0));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A click on the active chip does nothing, which avoids a needless redraw.
                    if (f.equals(filter)) return;
                    filter = f;
                    lastFocused = null;
                    // lastFocused is cleared so the new list does not try to focus a card that may
                    // be filtered out; the loop that follows looks the chip up again by label
                    // because the redraw replaced this view.
                    if (lastEvents != null) render(lastEvents);
                    // render() recrea las pastillas: el foco vuelve a la elegida
                    for (int i = 0; i < filterBar.getChildCount(); i++) {
                        View child = filterBar.getChildAt(i);
                        TextView chip = (TextView) child;
                        if (f.equals(chip.getText().toString())) {
                            child.requestFocus();
                            break;
                        }
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(10);
            filterBar.addView(chip, lp);
            if (active) activeView = chip;
        }
        // After the old chips were removed, the rebuilt chip for the active filter takes the focus
        // when keepFocus is set.
        if (keepFocus && activeView != null) activeView.requestFocus();
    }

    /**
     * Linear scan with case-insensitive equality; the lists here hold a handful of labels.
     */
    private static boolean containsIgnoreCase(List<String> l, String s) {
        for (String x : l) if (x.equalsIgnoreCase(s)) return true;
        return false;
    }

    // ── tarjeta ──────────────────────────────────────────────────────────────

    private View card(final org.json.JSONObject ev) {
        // The channel doubles as the card tag, which render reads to restore focus after a redraw.
        final String channel = ev.optString("channel");
        // A missing state counts as "pre"; any state other than "pre" gets a badge, red "● EN
        // VIVO" for "in" and grey "TERMINADO" for everything else.
        String state = ev.optString("state", "pre");
        boolean live = "in".equals(state);
        boolean done = "post".equals(state);
        boolean tv = isTv();

        final LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(16));
        card.setTag(channel);
        card.setFocusable(true);
        card.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(3), 0);
        card.setBackground(bg);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows an accent stroke and a 3% scale-up over 150 ms, undone when focus
                // leaves.
                bg.setStroke(dp(3), hasFocus ? ACCENT : 0);
                v.animate().scaleX(hasFocus ? 1.03f : 1f).scaleY(hasFocus ? 1.03f : 1f)
                        .setDuration(150).start();
            }
        });
        card.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openDetail(ev); }
        });

        // liga + insignia de estado
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        top.addView(logo, new LinearLayout.LayoutParams(dp(22), dp(22)));
        loadInto(logo, ev.optString("league_logo"), 96);
        TextView league = text(ev.optString("league"), 14, MUTED, false);
        league.setPadding(dp(8), 0, 0, 0);
        top.addView(league, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The bell is offered only before kickoff, either when a reminder can be set or when one
        // already is, so a set reminder can still be cleared.
        if (!"pre".equals(state)) {
            TextView badge = text(live ? "● EN VIVO" : "TERMINADO", 13, 0xFFFFFFFF, true);
            GradientDrawable bb = new GradientDrawable();
            bb.setColor(live ? 0xFFE53935 : 0xFF555566);
            bb.setCornerRadius(dp(4));
            badge.setBackground(bb);
            badge.setPadding(dp(8), dp(2), dp(8), dp(2));
            top.addView(badge);
        } else if (Recordatorios.canRemind(ev) || Recordatorios.isSet(this, ev)) {
            // la campanita de recordatorio sólo aparece antes del partido
            top.addView(bell(ev));
        }
        card.addView(top);

        // marcador
        LinearLayout board = new LinearLayout(this);
        board.setGravity(Gravity.CENTER_VERTICAL);
        board.setPadding(0, dp(12), 0, 0);
        org.json.JSONObject home = ev.optJSONObject("home");
        org.json.JSONObject away = ev.optJSONObject("away");
        board.addView(team(home), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        org.json.JSONArray sc = ev.optJSONArray("score");
        String time = ev.optString("time", "");
        // The score shows only for a started event that carries a score array, with the clock
        // above and the detail below; "HT" in the detail reads "Medio tiempo" and a finished match
        // reads "TERMINADO".
        if (sc != null && !"pre".equals(state)) {
            if (!time.isEmpty()) center.addView(text(time, 13, MUTED, true));
            center.addView(text(sc.optString(0) + " - " + sc.optString(1),
                    tv ? 34 : 28, live ? LIVE : 0xFFFFFFFF, true));
            String detail = ev.optString("detail").replace("HT", "Medio tiempo");
            center.addView(text(done ? "TERMINADO" : detail, 13,
                    live ? LIVE : MUTED, false));
        } else {
            center.addView(text(time.isEmpty() ? "VS" : time,
                    tv ? 36 : 30, done ? MUTED : ACCENT, true));
            center.addView(text(live ? "EN VIVO" : (done ? "TERMINADO" : "HORA"),
                    12, live ? LIVE : MUTED, false));
        }
        board.addView(center, new LinearLayout.LayoutParams(
                dp(tv ? 130 : 100), ViewGroup.LayoutParams.WRAP_CONTENT));
        board.addView(team(away), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(board);

        // Finished matches are drawn at 60% opacity so they recede behind upcoming and live ones.
        if (done) card.setAlpha(0.6f);
        return card;
    }

    /** 🔔 para activar o quitar el recordatorio de un partido. */
    private View bell(final org.json.JSONObject ev) {
        final TextView bell = text("🔔", isTv() ? 18 : 16, 0xFFFFFFFF, false);
        bell.setGravity(Gravity.CENTER);
        bell.setFocusable(true);
        bell.setClickable(true);
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setStroke(dp(2), 0);
        bell.setBackground(dot);

        // The bell is filled with the accent while a reminder is set, and paint runs again after
        // each toggle so the dot follows the stored state.
        Runnable paint = new Runnable() {
            @Override public void run() {
                boolean set = Recordatorios.isSet(EventosActivity.this, ev);
                dot.setColor(set ? ACCENT : 0xFF2C2C40);
                bell.setAlpha(set ? 1f : 0.75f);
            }
        };
        paint.run();

        bell.setOnFocusChangeListener((v, hasFocus) -> {
            dot.setStroke(dp(2), hasFocus ? 0xFFFFFFFF : 0);
            v.animate().scaleX(hasFocus ? 1.15f : 1f)
                    .scaleY(hasFocus ? 1.15f : 1f).setDuration(120).start();
        });
        // The channel's category is passed along with the event on each toggle.
        bell.setOnClickListener(v -> {
            Recordatorios.toggle(this, ev, channelCategory.get(ev.optString("channel")));
            paint.run();
        });
        int size = dp(isTv() ? 40 : 36);
        bell.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return bell;
    }

    /** Escudo y nombre de un equipo; sin escudo queda la inicial en un círculo. */
    private View team(org.json.JSONObject side) {
        // A missing side or an empty name returns an empty column, which still holds its weighted
        // slot in the scoreboard.
        String name = side == null ? "" : side.optString("name");
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Returning before substring(0, 1) is what keeps an empty name from throwing.
        if (name.isEmpty()) return col;

        int size = dp(isTv() ? 72 : 60);
        FrameLayout flag = new FrameLayout(this);
        // la inicial va debajo; si el escudo carga, se oculta.
        TextView initial = text(name.substring(0, 1).toUpperCase(Locale.ROOT),
                isTv() ? 30 : 26, 0xFFFFFFFF, true);
        initial.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF2C2C40);
        initial.setBackground(circle);
        flag.addView(initial, new FrameLayout.LayoutParams(size, size));

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flag.addView(img, new FrameLayout.LayoutParams(size, size));
        String url = side.optString("logo");
        // Without a logo URL the image stays empty and the initial circle stays visible.
        if (!url.isEmpty()) loadInto(img, url, 160, initial);
        col.addView(flag, new LinearLayout.LayoutParams(size, size));

        TextView nameView = text(name, isTv() ? 17 : 15, 0xFFFFFFFF, true);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nameView.setPadding(0, dp(8), 0, 0);
        col.addView(nameView);
        return col;
    }

    /**
     * Builds a TextView with size in sp, a colour and an optional bold face; multiline is allowed
     * unless a caller sets single line.
     */
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setSingleLine(false);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private void loadInto(final ImageView view, final String url, int px, final View... coverWhenShown) {
        // An empty URL hides the view, so a league with no logo takes no space beside its name.
        if (url == null || url.isEmpty()) { view.setVisibility(View.GONE); return; }
        view.setTag(url);
        Img.load(url, px, new Img.Callback() {
            @Override public void onBitmap(Bitmap bmp) {
                // The URL tag set before loading guards against a late bitmap landing on a view
                // that has since been given another URL; once shown, every view in coverWhenShown
                // turns invisible but keeps its space.
                if (bmp == null || !url.equals(view.getTag())) return; // la vista ya espera otra imagen
                view.setImageBitmap(bmp);
                for (View c : coverWhenShown) c.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The detail screen gets the whole event as a JSON string and its channel's category as the
     * second extra.
     */
    private void openDetail(org.json.JSONObject ev) {
        startActivity(new Intent(this, EventoDetalleActivity.class)
                .putExtra("pty_event", ev.toString())
                .putExtra("pty_event_category", channelCategory.get(ev.optString("channel"))));
    }
}
