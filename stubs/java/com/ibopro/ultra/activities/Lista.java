package com.ibopro.ultra.activities;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host's list views: one row per item, a selected position, a pick handler. */
public class Lista<T> extends LinearLayout {

    public interface OnPick<T> {
        void pick(T item, Integer position, Boolean focus);
    }

    OnPick<T> alElegir;
    private List<T> items = new ArrayList<>();

    public Lista(Context c) {
        super(c);
        setOrientation(VERTICAL);
    }

    void mostrar(List<T> l) {
        items = l;
        removeAllViews();
        for (int i = 0; i < l.size(); i++) {
            final int pos = i;
            TextView t = new TextView(getContext());
            t.setText(String.valueOf(l.get(i)));
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(16);
            t.setPadding(16, 12, 16, 12);
            t.setFocusable(true);
            t.setOnClickListener(v -> alElegir.pick(items.get(pos), pos, true));
            addView(t);
        }
    }

    public void setSelectedPosition(int position) {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setBackgroundColor(i == position ? 0xFF1782AC : 0);
    }
}
